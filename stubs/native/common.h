/*
 * Stand-in (shared by the JNI stand-ins in this folder): small helpers to read a whole file, replace a file
 * by a new one written elsewhere, and append to a log file.
 */
#ifndef STANDIN_COMMON_H
#define STANDIN_COMMON_H

#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* Reads a whole file into a malloc'd buffer. Returns 0, -1 when it does not exist, -2 when unreadable,
 * -3 when out of memory. */
static inline int read_file(const char *path, unsigned char **buf, size_t *len)
{
    struct stat st;
    FILE *f;
    if (path == NULL || stat(path, &st) != 0 || !S_ISREG(st.st_mode))
        return -1;
    f = fopen(path, "rb");
    if (f == NULL)
        return -2;
    *buf = malloc(st.st_size > 0 ? (size_t) st.st_size : 1);
    if (*buf == NULL) {
        fclose(f);
        return -3;
    }
    *len = fread(*buf, 1, (size_t) st.st_size, f);
    fclose(f);
    if (*len != (size_t) st.st_size) {
        free(*buf);
        *buf = NULL;
        return -2;
    }
    return 0;
}

/* Moves src over dst; copies when they are on different file systems. Returns 0 on success. */
static inline int replace_file(const char *src, const char *dst)
{
    FILE *in, *out;
    char block[65536];
    size_t n;
    int rc = 0;
    if (rename(src, dst) == 0)
        return 0;
    if (errno != EXDEV)
        return -1;
    in = fopen(src, "rb");
    if (in == NULL)
        return -1;
    out = fopen(dst, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    while ((n = fread(block, 1, sizeof block, in)) > 0) {
        if (fwrite(block, 1, n, out) != n) {
            rc = -1;
            break;
        }
    }
    if (ferror(in))
        rc = -1;
    fclose(in);
    if (fclose(out) != 0)
        rc = -1;
    unlink(src);
    return rc;
}

/* A temporary file name "<dir>/<prefix>XXXXXX" created empty; NULL when dir is unusable. */
static inline char *temp_file(const char *dir, const char *prefix)
{
    size_t n;
    char *name;
    int fd;
    if (dir == NULL || dir[0] == 0)
        return NULL;
    n = strlen(dir) + strlen(prefix) + 9;
    name = malloc(n);
    if (name == NULL)
        return NULL;
    snprintf(name, n, "%s%s%sXXXXXX", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", prefix);
    fd = mkstemp(name);
    if (fd < 0) {
        free(name);
        return NULL;
    }
    close(fd);
    return name;
}

/* Appends a time-stamped line to the log file when logging is on. */
static inline void log_line(int on, const char *log_path, const char *tag, const char *fmt, ...)
{
    FILE *f;
    va_list ap;
    time_t t;
    char when[32];
    if (!on || log_path == NULL || log_path[0] == 0)
        return;
    f = fopen(log_path, "a");
    if (f == NULL)
        return;
    t = time(NULL);
    strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", localtime(&t));
    fprintf(f, "%s %s: ", when, tag);
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

/* A malloc'd copy of a Java string (modified UTF-8), or NULL. */
static inline char *jstr(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (s == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

#endif
