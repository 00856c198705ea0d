/*
 * Stand-in for the native library Native_Jpeg2PDF (JNI of com.belnonex.pfu.PDF.PDFCreator), which is not in the
 * repository: builds a PDF page by page with libqpdf's C API. Each page is one image filling the page, sized
 * from the image's resolution (72 dpi when it has none): a JPEG goes in as it is (DCTDecode), a bilevel CCITT
 * TIFF (one strip) as its strip (CCITTFaxDecode, K -1 for G4). The file is written when the PDF is closed,
 * with the creator string as /Creator.
 * Result codes are those of edit/PDFCreater.PDFCreaterErrCode.
 */
#include "common.h"

#include <stdint.h>
#include <pthread.h>
#include <qpdf/qpdf-c.h>

#define RTN_SUCCESS 0
#define RTN_ERR_PARAM (-1)
#define RTN_ERR_PDF_NOT_CREATE (-10)
#define RTN_ERR_FILE_WRITE (-11)
#define RTN_ERR_FILE_NOT_SUPPORTED (-12)
#define RTN_ERR_FILE_NOT_EXIST (-13)
#define RTN_ERR_IMAGE_NOT_VALIDATE (-14)
#define RTN_ERR_NO_MEM (-15)
#define RTN_ERR_NO_PAGE (-17)

typedef struct {
    qpdf_data q;
    char *path;
    int pages;
    int log_on;
    char *log_path;
} creator;

static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_last_log[1024] = "";

static void note(creator *c, const char *fmt, const char *arg)
{
    pthread_mutex_lock(&g_log_lock);
    snprintf(g_last_log, sizeof g_last_log, fmt, arg ? arg : "");
    pthread_mutex_unlock(&g_log_lock);
    if (c != NULL)
        log_line(c->log_on, c->log_path, "Jpeg2PDF", fmt, arg ? arg : "");
}

/* ---------------------------------------------------------------- image headers */

typedef struct {
    int width, height;
    int components;     /* JPEG: 1, 3 or 4 */
    int adobe;          /* JPEG: an Adobe APP14 marker (CMYK stored inverted) */
    double xdpi, ydpi;
    /* TIFF */
    int k;              /* -1 G4, 0 G3 1-D, 1 G3 2-D */
    int black_is_1;
    size_t strip_off, strip_len;
    int fill_order;
} image_info;

static int be16(const unsigned char *p)
{
    return (p[0] << 8) | p[1];
}

/* Reads the JPEG's size, components and density. Returns 0 or an RTN_ERR code. */
static int jpeg_info(const unsigned char *b, size_t len, image_info *info)
{
    size_t i = 2;
    int found = 0;
    while (i + 4 <= len) {
        int m, seg;
        if (b[i] != 0xFF)
            return RTN_ERR_IMAGE_NOT_VALIDATE;
        m = b[i + 1];
        if (m == 0xFF) {
            i++;
            continue;
        }
        if (m == 0xD8 || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) {
            i += 2;
            continue;
        }
        if (m == 0xD9 || m == 0xDA)
            break;
        seg = be16(b + i + 2);
        if (seg < 2 || i + 2 + seg > len)
            return RTN_ERR_IMAGE_NOT_VALIDATE;
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && seg >= 8) {
            if (b[i + 4] != 8)
                return RTN_ERR_FILE_NOT_SUPPORTED;
            info->height = be16(b + i + 5);
            info->width = be16(b + i + 7);
            info->components = b[i + 9];
            found = 1;
        } else if (m == 0xE0 && seg >= 16 && memcmp(b + i + 4, "JFIF\0", 5) == 0) {
            int units = b[i + 11];
            double xd = be16(b + i + 12), yd = be16(b + i + 14);
            if (units == 1 && xd > 0 && yd > 0) {
                info->xdpi = xd;
                info->ydpi = yd;
            } else if (units == 2 && xd > 0 && yd > 0) {
                info->xdpi = xd * 2.54;
                info->ydpi = yd * 2.54;
            }
        } else if (m == 0xEE && seg >= 7 && memcmp(b + i + 4, "Adobe", 5) == 0) {
            info->adobe = 1;
        }
        i += 2 + seg;
    }
    if (!found || info->width <= 0 || info->height <= 0)
        return RTN_ERR_IMAGE_NOT_VALIDATE;
    if (info->components != 1 && info->components != 3 && info->components != 4)
        return RTN_ERR_FILE_NOT_SUPPORTED;
    return 0;
}

static int tiff_big;

static unsigned t16(const unsigned char *p)
{
    return tiff_big ? (unsigned) ((p[0] << 8) | p[1]) : (unsigned) ((p[1] << 8) | p[0]);
}

static unsigned long t32(const unsigned char *p)
{
    return tiff_big ? ((unsigned long) t16(p) << 16) | t16(p + 2)
                    : ((unsigned long) t16(p + 2) << 16) | t16(p);
}

/* Reads the first image of a bilevel CCITT TIFF. Returns 0 or an RTN_ERR code. */
static int tiff_info(const unsigned char *b, size_t len, image_info *info)
{
    unsigned long ifd, n, i;
    int compression = 1, bits = 1, photometric = 0, unit = 2, strips = 0;
    unsigned long t4 = 0;
    double xres = 0, yres = 0;
    tiff_big = b[0] == 'M';
    if (len < 8 || t16(b + 2) != 42)
        return RTN_ERR_IMAGE_NOT_VALIDATE;
    ifd = t32(b + 4);
    if (ifd + 2 > len)
        return RTN_ERR_IMAGE_NOT_VALIDATE;
    n = t16(b + ifd);
    if (ifd + 2 + n * 12 > len)
        return RTN_ERR_IMAGE_NOT_VALIDATE;
    info->fill_order = 1;
    for (i = 0; i < n; i++) {
        const unsigned char *e = b + ifd + 2 + i * 12;
        unsigned tag = t16(e), type = t16(e + 2);
        unsigned long count = t32(e + 4);
        unsigned long v = type == 3 ? t16(e + 8) : t32(e + 8);
        if (tag == 282 || tag == 283) {
            /* RATIONAL at an offset */
            unsigned long off = t32(e + 8);
            double r = 0;
            if (type == 5 && off + 8 <= len && t32(b + off + 4) != 0)
                r = (double) t32(b + off) / (double) t32(b + off + 4);
            if (tag == 282)
                xres = r;
            else
                yres = r;
            continue;
        }
        switch (tag) {
        case 256: info->width = (int) v; break;
        case 257: info->height = (int) v; break;
        case 258: bits = (int) v; break;
        case 259: compression = (int) v; break;
        case 262: photometric = (int) v; break;
        case 266: info->fill_order = (int) v; break;
        case 273: strips = (int) count; info->strip_off = v; break;
        case 279: info->strip_len = v; if ((int) count != 1) strips = (int) count; break;
        case 292: t4 = v; break;
        case 296: unit = (int) v; break;
        default: break;
        }
    }
    if (info->width <= 0 || info->height <= 0)
        return RTN_ERR_IMAGE_NOT_VALIDATE;
    if (bits != 1 || strips != 1)
        return RTN_ERR_FILE_NOT_SUPPORTED;
    if (compression == 4)
        info->k = -1;
    else if (compression == 3)
        info->k = (t4 & 1) ? 1 : 0;
    else
        return RTN_ERR_FILE_NOT_SUPPORTED;
    if (info->strip_len == 0 || info->strip_off + info->strip_len > len)
        return RTN_ERR_IMAGE_NOT_VALIDATE;
    info->black_is_1 = photometric == 1;
    if (unit == 3) {
        xres *= 2.54;
        yres *= 2.54;
    }
    if (unit != 1 && xres > 0 && yres > 0) {
        info->xdpi = xres;
        info->ydpi = yres;
    }
    return 0;
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT jlong JNICALL Java_com_belnonex_pfu_PDF_PDFCreator_PDFCreate(JNIEnv *env, jobject obj, jstring jpath,
        jboolean debug, jstring jlog)
{
    creator *c;
    FILE *f;
    (void) obj;
    c = calloc(1, sizeof *c);
    if (c == NULL)
        return 0;
    c->path = jstr(env, jpath);
    c->log_on = debug ? 1 : 0;
    c->log_path = jstr(env, jlog);
    if (c->path == NULL)
        goto fail;
    /* the file must be creatable now */
    f = fopen(c->path, "wb");
    if (f == NULL) {
        note(c, "cannot create %s", c->path);
        goto fail;
    }
    fclose(f);
    c->q = qpdf_init();
    qpdf_silence_errors(c->q);
    qpdf_set_suppress_warnings(c->q, QPDF_TRUE);
    if (qpdf_empty_pdf(c->q) & QPDF_ERRORS) {
        unlink(c->path);
        goto fail;
    }
    note(c, "created %s", c->path);
    return (jlong) (intptr_t) c;
fail:
    if (c->q != NULL)
        qpdf_cleanup(&c->q);
    free(c->path);
    free(c->log_path);
    free(c);
    return 0;
}

static qpdf_oh name(qpdf_data q, const char *n)
{
    return qpdf_oh_new_name(q, n);
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_PDF_PDFCreator_PDFAdd(JNIEnv *env, jobject obj, jlong handle,
        jstring jimage)
{
    creator *c = (creator *) (intptr_t) handle;
    char *path;
    unsigned char *buf = NULL;
    size_t len = 0;
    image_info info;
    int rc, is_jpeg;
    qpdf_data q;
    qpdf_oh img, dict, filter, parms, content, page, res, xobj;
    double w_pt, h_pt;
    char text[160];
    (void) obj;
    if (c == NULL)
        return RTN_ERR_PDF_NOT_CREATE;
    path = jstr(env, jimage);
    if (path == NULL)
        return RTN_ERR_PARAM;
    rc = read_file(path, &buf, &len);
    if (rc != 0) {
        note(c, "cannot read %s", path);
        free(path);
        return rc == -1 ? RTN_ERR_FILE_NOT_EXIST : (rc == -3 ? RTN_ERR_NO_MEM : RTN_ERR_IMAGE_NOT_VALIDATE);
    }
    memset(&info, 0, sizeof info);
    info.xdpi = info.ydpi = 72;
    if (len >= 4 && buf[0] == 0xFF && buf[1] == 0xD8) {
        is_jpeg = 1;
        rc = jpeg_info(buf, len, &info);
    } else if (len >= 8 && ((buf[0] == 'I' && buf[1] == 'I') || (buf[0] == 'M' && buf[1] == 'M'))) {
        is_jpeg = 0;
        rc = tiff_info(buf, len, &info);
    } else {
        rc = RTN_ERR_FILE_NOT_SUPPORTED;
    }
    if (rc != 0) {
        note(c, "image not usable: %s", path);
        free(buf);
        free(path);
        return rc;
    }

    q = c->q;
    img = qpdf_oh_new_stream(q);
    if (is_jpeg) {
        filter = name(q, "/DCTDecode");
        parms = qpdf_oh_new_null(q);
        qpdf_oh_replace_stream_data(q, img, buf, len, filter, parms);
    } else {
        unsigned char *strip = buf + info.strip_off;
        if (info.fill_order == 2) {
            size_t i;
            for (i = 0; i < info.strip_len; i++) {
                unsigned char v = strip[i], r = 0;
                int bit;
                for (bit = 0; bit < 8; bit++)
                    r |= ((v >> bit) & 1) << (7 - bit);
                strip[i] = r;
            }
        }
        filter = name(q, "/CCITTFaxDecode");
        snprintf(text, sizeof text, "<< /K %d /Columns %d /Rows %d /BlackIs1 %s >>", info.k, info.width,
                info.height, info.black_is_1 ? "true" : "false");
        parms = qpdf_oh_parse(q, text);
        qpdf_oh_replace_stream_data(q, img, strip, info.strip_len, filter, parms);
    }
    free(buf);
    dict = qpdf_oh_get_dict(q, img);
    qpdf_oh_replace_key(q, dict, "/Type", name(q, "/XObject"));
    qpdf_oh_replace_key(q, dict, "/Subtype", name(q, "/Image"));
    qpdf_oh_replace_key(q, dict, "/Width", qpdf_oh_new_integer(q, info.width));
    qpdf_oh_replace_key(q, dict, "/Height", qpdf_oh_new_integer(q, info.height));
    if (is_jpeg) {
        qpdf_oh_replace_key(q, dict, "/BitsPerComponent", qpdf_oh_new_integer(q, 8));
        qpdf_oh_replace_key(q, dict, "/ColorSpace", name(q, info.components == 1 ? "/DeviceGray"
                : (info.components == 3 ? "/DeviceRGB" : "/DeviceCMYK")));
        if (info.components == 4 && info.adobe)
            qpdf_oh_replace_key(q, dict, "/Decode", qpdf_oh_parse(q, "[1 0 1 0 1 0 1 0]"));
    } else {
        qpdf_oh_replace_key(q, dict, "/BitsPerComponent", qpdf_oh_new_integer(q, 1));
        qpdf_oh_replace_key(q, dict, "/ColorSpace", name(q, "/DeviceGray"));
    }

    w_pt = info.width * 72.0 / info.xdpi;
    h_pt = info.height * 72.0 / info.ydpi;
    content = qpdf_oh_new_stream(q);
    snprintf(text, sizeof text, "q %.4f 0 0 %.4f 0 0 cm /Im0 Do Q\n", w_pt, h_pt);
    qpdf_oh_replace_stream_data(q, content, (const unsigned char *) text, strlen(text), qpdf_oh_new_null(q),
            qpdf_oh_new_null(q));

    snprintf(text, sizeof text, "<< /Type /Page /MediaBox [0 0 %.4f %.4f] >>", w_pt, h_pt);
    page = qpdf_oh_parse(q, text);
    res = qpdf_oh_new_dictionary(q);
    xobj = qpdf_oh_new_dictionary(q);
    qpdf_oh_replace_key(q, xobj, "/Im0", img);
    qpdf_oh_replace_key(q, res, "/XObject", xobj);
    qpdf_oh_replace_key(q, res, "/ProcSet", qpdf_oh_parse(q, is_jpeg ? "[/PDF /ImageC /ImageB]" : "[/PDF /ImageB]"));
    qpdf_oh_replace_key(q, page, "/Resources", res);
    qpdf_oh_replace_key(q, page, "/Contents", content);
    page = qpdf_make_indirect_object(q, page);
    if (qpdf_has_error(q) || (qpdf_add_page(q, q, page, QPDF_FALSE) & QPDF_ERRORS)) {
        qpdf_error e = qpdf_get_error(q);
        note(c, "cannot add page: %s", e ? qpdf_get_error_full_text(q, e) : "");
        free(path);
        return RTN_ERR_NO_MEM;
    }
    c->pages++;
    note(c, "added %s", path);
    free(path);
    return RTN_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_PDF_PDFCreator_PDFClose(JNIEnv *env, jobject obj, jlong handle,
        jstring jcreator)
{
    creator *c = (creator *) (intptr_t) handle;
    int rc = RTN_SUCCESS;
    char *text;
    (void) obj;
    if (c == NULL)
        return RTN_ERR_PDF_NOT_CREATE;
    if (c->pages == 0) {
        note(c, "no page in %s", c->path);
        unlink(c->path);
        rc = RTN_ERR_NO_PAGE;
    } else {
        text = jstr(env, jcreator);
        if (text != NULL) {
            qpdf_set_info_key(c->q, "/Creator", text);
            free(text);
        }
        if ((qpdf_init_write(c->q, c->path) & QPDF_ERRORS) || (qpdf_write(c->q) & QPDF_ERRORS)) {
            qpdf_error e = qpdf_get_error(c->q);
            note(c, "cannot write: %s", e ? qpdf_get_error_full_text(c->q, e) : "");
            unlink(c->path);
            rc = RTN_ERR_FILE_WRITE;
        } else {
            note(c, "written %s", c->path);
        }
    }
    qpdf_cleanup(&c->q);
    free(c->path);
    free(c->log_path);
    free(c);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_belnonex_pfu_PDF_PDFCreator_GetLog(JNIEnv *env, jobject obj, jint level)
{
    jstring s;
    (void) obj;
    (void) level;
    pthread_mutex_lock(&g_log_lock);
    s = (*env)->NewStringUTF(env, g_last_log);
    pthread_mutex_unlock(&g_log_lock);
    return s;
}
