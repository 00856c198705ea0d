/*
 * Stand-in for the native library Native_libPDFEdit (the PDF half of the JNI of
 * com.belnonex.pfu.FileEdit.FileEdit), which is not in the repository: opens a PDF with libqpdf's C API,
 * turns pages (/Rotate), marks pages deleted, and on save removes the marked pages and writes the file
 * through a temporary file in the given folder, with the given string as /Producer. Pages are always named
 * by their number in the file as opened, so deleting one does not renumber the others.
 * Result codes are FileEdit's FILEEDIT_* values; an open handle is a positive number.
 */
#include "common.h"

#include <pthread.h>
#include <qpdf/qpdf-c.h>

#define FILEEDIT_RETURN_OK 0
#define FILEEDIT_PDFOPEN_FAILED (-2)
#define FILEEDIT_PDFROTATE_FAILED (-3)
#define FILEEDIT_PDFDELETE_FAILED (-4)
#define FILEEDIT_PDFSAVE_FAILED (-5)
#define FILEEDIT_PDFID_NOT_CREATE (-6)
#define FILEEDIT_FILE_NOT_ENABLE_USE (-8)

#define MAX_DOCS 16

typedef struct {
    qpdf_data q;
    char *path;
    int npages;
    qpdf_oh *pages;
    unsigned char *deleted;
    int log_on;
    char *log_path;
} document;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static document *g_docs[MAX_DOCS + 1];
/* The page being written by the save in progress (from 1), read by getPDFProPageNo. */
static volatile int g_save_page = 0;

static qpdf_data open_qpdf(const char *path)
{
    qpdf_data q = qpdf_init();
    qpdf_silence_errors(q);
    qpdf_set_suppress_warnings(q, QPDF_TRUE);
    if (qpdf_read(q, path, "") & QPDF_ERRORS) {
        qpdf_get_error(q);
        qpdf_cleanup(&q);
        return NULL;
    }
    return q;
}

static void free_doc(document *d)
{
    if (d == NULL)
        return;
    if (d->q != NULL)
        qpdf_cleanup(&d->q);
    free(d->pages);
    free(d->deleted);
    free(d->path);
    free(d->log_path);
    free(d);
}

/* Opens a document; returns its handle (> 0) or FILEEDIT_PDFOPEN_FAILED. */
static int open_doc(JNIEnv *env, jstring jpath, jboolean log_on, jstring jlog)
{
    document *d = calloc(1, sizeof *d);
    int i, id = 0;
    if (d == NULL)
        return FILEEDIT_PDFOPEN_FAILED;
    d->path = jstr(env, jpath);
    d->log_on = log_on ? 1 : 0;
    d->log_path = jstr(env, jlog);
    if (d->path == NULL || (d->q = open_qpdf(d->path)) == NULL) {
        log_line(d->log_on, d->log_path, "PDFEdit", "cannot open %s", d->path ? d->path : "");
        free_doc(d);
        return FILEEDIT_PDFOPEN_FAILED;
    }
    /* /Rotate may be inherited from the page tree: give each page its own */
    qpdf_push_inherited_attributes_to_page(d->q);
    d->npages = qpdf_get_num_pages(d->q);
    if (d->npages < 0 || qpdf_has_error(d->q)) {
        free_doc(d);
        return FILEEDIT_PDFOPEN_FAILED;
    }
    d->pages = calloc(d->npages + 1, sizeof *d->pages);
    d->deleted = calloc(d->npages + 1, 1);
    if (d->pages == NULL || d->deleted == NULL) {
        free_doc(d);
        return FILEEDIT_PDFOPEN_FAILED;
    }
    for (i = 0; i < d->npages; i++)
        d->pages[i] = qpdf_get_page_n(d->q, (size_t) i);
    pthread_mutex_lock(&g_lock);
    for (i = 1; i <= MAX_DOCS; i++) {
        if (g_docs[i] == NULL) {
            g_docs[i] = d;
            id = i;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (id == 0) {
        free_doc(d);
        return FILEEDIT_PDFOPEN_FAILED;
    }
    log_line(d->log_on, d->log_path, "PDFEdit", "opened %s (%d pages)", d->path, d->npages);
    return id;
}

static document *get_doc(jlong id)
{
    document *d = NULL;
    if (id < 1 || id > MAX_DOCS)
        return NULL;
    pthread_mutex_lock(&g_lock);
    d = g_docs[id];
    pthread_mutex_unlock(&g_lock);
    return d;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_CheckPDFIsEnable(JNIEnv *env, jobject obj,
        jstring jpath)
{
    char *path = jstr(env, jpath);
    qpdf_data q;
    int rc = FILEEDIT_FILE_NOT_ENABLE_USE;
    (void) obj;
    if (path == NULL)
        return rc;
    q = open_qpdf(path);
    if (q != NULL) {
        if (qpdf_get_num_pages(q) > 0 && !qpdf_has_error(q))
            rc = FILEEDIT_RETURN_OK;
        qpdf_cleanup(&q);
    }
    free(path);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_pdfOpen(JNIEnv *env, jobject obj, jstring jpath,
        jboolean log_on, jstring jlog)
{
    (void) obj;
    return open_doc(env, jpath, log_on, jlog);
}

JNIEXPORT jlongArray JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_highOSpdfOpen(JNIEnv *env, jobject obj,
        jstring jpath, jboolean log_on, jstring jlog)
{
    jlong v[2];
    jlongArray ret;
    int id = open_doc(env, jpath, log_on, jlog);
    (void) obj;
    if (id > 0) {
        v[0] = 0;
        v[1] = id;
    } else {
        v[0] = id;
        v[1] = 0;
    }
    ret = (*env)->NewLongArray(env, 2);
    if (ret != NULL)
        (*env)->SetLongArrayRegion(env, ret, 0, 2, v);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_pdfRotate(JNIEnv *env, jobject obj, jlong id,
        jint page_no, jint angle)
{
    document *d = get_doc(id);
    qpdf_oh page, rot;
    long long cur = 0;
    int turned;
    (void) env;
    (void) obj;
    if (d == NULL)
        return FILEEDIT_PDFID_NOT_CREATE;
    if (page_no < 1 || page_no > d->npages || angle % 90 != 0)
        return FILEEDIT_PDFROTATE_FAILED;
    page = d->pages[page_no - 1];
    rot = qpdf_oh_get_key(d->q, page, "/Rotate");
    if (qpdf_oh_is_integer(d->q, rot))
        cur = qpdf_oh_get_int_value(d->q, rot);
    turned = (int) (((cur + angle) % 360 + 360) % 360);
    qpdf_oh_replace_key(d->q, page, "/Rotate", qpdf_oh_new_integer(d->q, turned));
    if (qpdf_has_error(d->q))
        return FILEEDIT_PDFROTATE_FAILED;
    log_line(d->log_on, d->log_path, "PDFEdit", "page %d turned to %d", page_no, turned);
    return FILEEDIT_RETURN_OK;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_pdfDeletePage(JNIEnv *env, jobject obj, jlong id,
        jint page_no)
{
    document *d = get_doc(id);
    (void) env;
    (void) obj;
    if (d == NULL)
        return FILEEDIT_PDFID_NOT_CREATE;
    if (page_no < 1 || page_no > d->npages)
        return FILEEDIT_PDFDELETE_FAILED;
    d->deleted[page_no - 1] = 1;
    log_line(d->log_on, d->log_path, "PDFEdit", "page %d deleted", page_no);
    return FILEEDIT_RETURN_OK;
}

static void report_progress(int percent, void *data)
{
    int remain = *(int *) data;
    int page = (percent * remain + 99) / 100;
    if (page < 1)
        page = 1;
    if (page > remain)
        page = remain;
    g_save_page = page;
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_pdfSave(JNIEnv *env, jobject obj, jlong id,
        jstring jinfo, jstring jtemp)
{
    document *d = get_doc(id);
    char *info, *temp_dir, *tmp;
    int i, remain = 0, rc = FILEEDIT_RETURN_OK;
    (void) obj;
    if (d == NULL)
        return FILEEDIT_PDFID_NOT_CREATE;
    g_save_page = 0;
    for (i = 0; i < d->npages; i++) {
        if (d->deleted[i]) {
            if (qpdf_remove_page(d->q, d->pages[i]) & QPDF_ERRORS)
                return FILEEDIT_PDFSAVE_FAILED;
        } else {
            remain++;
        }
    }
    /* the marks are used up: a second save does not remove them again */
    memset(d->deleted, 0, d->npages);
    info = jstr(env, jinfo);
    if (info != NULL && info[0] != 0)
        qpdf_set_info_key(d->q, "/Producer", info);
    free(info);
    temp_dir = jstr(env, jtemp);
    tmp = temp_file(temp_dir, "pdfedit_");
    free(temp_dir);
    if (tmp == NULL)
        return FILEEDIT_PDFSAVE_FAILED;
    if (qpdf_init_write(d->q, tmp) & QPDF_ERRORS) {
        rc = FILEEDIT_PDFSAVE_FAILED;
    } else {
        qpdf_register_progress_reporter(d->q, report_progress, &remain);
        if (qpdf_write(d->q) & QPDF_ERRORS)
            rc = FILEEDIT_PDFSAVE_FAILED;
    }
    if (rc == FILEEDIT_RETURN_OK && replace_file(tmp, d->path) != 0)
        rc = FILEEDIT_PDFSAVE_FAILED;
    if (rc != FILEEDIT_RETURN_OK) {
        qpdf_error e = qpdf_get_error(d->q);
        log_line(d->log_on, d->log_path, "PDFEdit", "cannot save %s: %s", d->path,
                e ? qpdf_get_error_full_text(d->q, e) : strerror(errno));
        unlink(tmp);
    } else {
        g_save_page = remain;
        log_line(d->log_on, d->log_path, "PDFEdit", "saved %s (%d pages)", d->path, remain);
    }
    free(tmp);
    return rc;
}

JNIEXPORT void JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_pdfClose(JNIEnv *env, jobject obj, jlong id)
{
    document *d = NULL;
    (void) env;
    (void) obj;
    if (id < 1 || id > MAX_DOCS)
        return;
    pthread_mutex_lock(&g_lock);
    d = g_docs[id];
    g_docs[id] = NULL;
    pthread_mutex_unlock(&g_lock);
    free_doc(d);
}

JNIEXPORT jint JNICALL Java_com_belnonex_pfu_FileEdit_FileEdit_getPDFProPageNo(JNIEnv *env, jobject obj)
{
    (void) env;
    (void) obj;
    return g_save_page;
}
