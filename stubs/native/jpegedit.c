/*
 * Stand-in for the native library Native_libJpeg (the JPEG half of the JNI of com.belnonex.pfu.FileEdit.FileEdit),
 * which is not in the repository: checks that a file is a JPEG libturbojpeg can read, and turns a JPEG by a
 * multiple of 90 degrees clockwise without re-encoding (tjTransform; edge blocks that do not fill a whole MCU
 * are trimmed), with the given string as its comment (COM) segment. The result is written to a temporary file
 * in the given folder, then moved over the original.
 * Result codes are FileEdit's FILEEDIT_* values.
 */
#include "common.h"

#include <turbojpeg.h>

#define FILEEDIT_RETURN_OK 0
#define FILEEDIT_JPEGROTATE_FAILED (-7)
#define FILEEDIT_FILE_NOT_ENABLE_USE (-8)

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_CheckJPEGIsEnable(JNIEnv *env, jobject obj,
        jstring jpath)
{
    char *path = jstr(env, jpath);
    unsigned char *buf = NULL;
    size_t len = 0;
    int rc = FILEEDIT_FILE_NOT_ENABLE_USE;
    (void) obj;
    if (path != NULL && read_file(path, &buf, &len) == 0) {
        tjhandle h = tjInitDecompress();
        int w, hgt, sub, cs;
        if (h != NULL) {
            if (tjDecompressHeader3(h, buf, (unsigned long) len, &w, &hgt, &sub, &cs) == 0 && w > 0 && hgt > 0)
                rc = FILEEDIT_RETURN_OK;
            tjDestroy(h);
        }
        free(buf);
    }
    free(path);
    return rc;
}

/* Writes jpeg to f with a COM segment holding text put after the leading APPn segments. */
static int write_with_comment(FILE *f, const unsigned char *jpeg, size_t len, const char *text)
{
    size_t at = 2, tlen = text ? strlen(text) : 0;
    if (tlen > 65533)
        tlen = 65533;
    while (at + 4 <= len && jpeg[at] == 0xFF && jpeg[at + 1] >= 0xE0 && jpeg[at + 1] <= 0xEF)
        at += 2 + ((jpeg[at + 2] << 8) | jpeg[at + 3]);
    if (at > len)
        at = 2;
    if (fwrite(jpeg, 1, at, f) != at)
        return -1;
    if (tlen > 0) {
        unsigned char head[4];
        head[0] = 0xFF;
        head[1] = 0xFE;
        head[2] = (unsigned char) ((tlen + 2) >> 8);
        head[3] = (unsigned char) ((tlen + 2) & 0xFF);
        if (fwrite(head, 1, 4, f) != 4 || fwrite(text, 1, tlen, f) != tlen)
            return -1;
    }
    if (fwrite(jpeg + at, 1, len - at, f) != len - at)
        return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_jpegRotate(JNIEnv *env, jobject obj, jstring jpath,
        jint angle, jstring jtemp, jboolean log_on, jstring jlog, jstring jinfo)
{
    char *path = jstr(env, jpath), *temp_dir = jstr(env, jtemp), *log_path = jstr(env, jlog);
    char *info = jstr(env, jinfo), *tmp = NULL;
    unsigned char *buf = NULL, *out = NULL;
    unsigned long out_len = 0;
    size_t len = 0;
    int a = ((angle % 360) + 360) % 360;
    int rc = FILEEDIT_JPEGROTATE_FAILED;
    tjhandle h = NULL;
    tjtransform xf;
    FILE *f;
    (void) obj;
    if (path == NULL || angle % 90 != 0)
        goto done;
    if (a == 0) {
        rc = FILEEDIT_RETURN_OK;
        goto done;
    }
    if (read_file(path, &buf, &len) != 0)
        goto done;
    h = tjInitTransform();
    if (h == NULL)
        goto done;
    memset(&xf, 0, sizeof xf);
    xf.op = a == 90 ? TJXOP_ROT90 : (a == 180 ? TJXOP_ROT180 : TJXOP_ROT270);
    xf.options = TJXOPT_TRIM;
    if (tjTransform(h, buf, (unsigned long) len, 1, &out, &out_len, &xf, 0) != 0) {
        log_line(log_on, log_path, "Jpeg", "cannot turn %s: %s", path, tjGetErrorStr2(h));
        goto done;
    }
    tmp = temp_file(temp_dir, "jpegrotate_");
    if (tmp == NULL)
        goto done;
    f = fopen(tmp, "wb");
    if (f == NULL)
        goto done;
    if (write_with_comment(f, out, out_len, info) != 0) {
        fclose(f);
        goto done;
    }
    if (fclose(f) != 0)
        goto done;
    if (replace_file(tmp, path) != 0)
        goto done;
    log_line(log_on, log_path, "Jpeg", "turned %s by %d", path, a);
    rc = FILEEDIT_RETURN_OK;
done:
    if (tmp != NULL) {
        if (rc != FILEEDIT_RETURN_OK)
            unlink(tmp);
        free(tmp);
    }
    if (out != NULL)
        tjFree(out);
    if (h != NULL)
        tjDestroy(h);
    free(buf);
    free(path);
    free(temp_dir);
    free(log_path);
    free(info);
    return rc;
}
