/*
 * Stand-in for the SDK's native library libgarlador.so on this machine, written from the
 * Java callers in JNI.java. Frames (saved as 32-bit BMP files) and GIF encoding are done
 * for real; there is no GPU and no GL render thread, so the renderer calls do nothing.
 * Pixels arrive in the byte order of Bitmap.copyPixelsToBuffer on this host, B, G, R, A (the
 * host's native Skia order; a device gives R, G, B, A), which is also a 32-bit BMP's order.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* guards all state below */
static int cap_w, cap_h;        /* capture size from initializeScreenCapture */
static int debug, logger_ready; /* kept flags; nothing else reads them */

static void put16(uint8_t *p, unsigned v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }
static void put32(uint8_t *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }
static uint32_t get16(const uint8_t *p) { return p[0] | (uint32_t)p[1] << 8; }
static uint32_t get32(const uint8_t *p) { return get16(p) | get16(p + 2) << 16; }

/* ---- Frames: uncompressed 32-bit BMP (BITMAPINFOHEADER, BI_RGB, rows bottom-up) ---- */

static void write_bmp(const char *path, const uint8_t *bgra, int w, int h, int flip)
{
    uint8_t hdr[54] = {'B', 'M'};
    uint32_t size = (uint32_t)w * h * 4;
    FILE *f = fopen(path, "wb");
    if (!f)
        return;
    put32(hdr + 2, 54 + size); /* file size */
    put32(hdr + 10, 54);       /* pixel data offset */
    put32(hdr + 14, 40);       /* header size, width, height, 1 plane, 32 bits, BI_RGB */
    put32(hdr + 18, w);
    put32(hdr + 22, h);
    put16(hdr + 26, 1);
    put16(hdr + 28, 32);
    put32(hdr + 34, size);     /* image size; the rest stays 0 */
    int ok = fwrite(hdr, sizeof hdr, 1, f) == 1;
    /* The file holds the bottom image row first; with flip, image row y is input row h-1-y. */
    for (int y = h - 1; ok && y >= 0; y--)
        ok = fwrite(bgra + (size_t)(flip ? h - 1 - y : y) * w * 4, (size_t)w * 4, 1, f) == 1;
    if (fclose(f) != 0 || !ok)
        remove(path);
}

static void save_frame(JNIEnv *env, jbyteArray data, jstring dir, jint index, int flip)
{
    pthread_mutex_lock(&lock);
    int w = cap_w, h = cap_h;
    pthread_mutex_unlock(&lock);
    if (!data || !dir || w <= 0 || h <= 0
            || (*env)->GetArrayLength(env, data) != (int64_t)w * h * 4)
        return;
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    if (!d)
        return;
    size_t len = strlen(d) + 16;
    char *path = malloc(len);
    if (path)
        snprintf(path, len, "%s/%d", d, (int)index);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    jbyte *px = path ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    if (px) {
        write_bmp(path, (const uint8_t *)px, w, h, flip);
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    }
    free(path);
}

/* Returns the pixels (top row first) of a BMP as written above, or NULL. */
static jbyteArray bmp_pixels(JNIEnv *env, const uint8_t *f, long size)
{
    if (size < 54 || f[0] != 'B' || f[1] != 'M' || get32(f + 14) < 40
            || get16(f + 28) != 32 || get32(f + 30) != 0)
        return NULL;
    int32_t w = (int32_t)get32(f + 18), h = (int32_t)get32(f + 22);
    int64_t off = get32(f + 10), rows = h < 0 ? -(int64_t)h : h;
    if (w <= 0 || rows == 0 || w * rows > INT32_MAX / 4 || off + w * rows * 4 > size)
        return NULL;
    jbyteArray out = (*env)->NewByteArray(env, (jsize)(w * rows * 4));
    jbyte *px = out ? (*env)->GetByteArrayElements(env, out, NULL) : NULL;
    if (!px)
        return NULL;
    for (int64_t y = 0; y < rows; y++)
        memcpy((uint8_t *)px + y * w * 4, f + off + (h > 0 ? rows - 1 - y : y) * w * 4, w * 4);
    (*env)->ReleaseByteArrayElements(env, out, px, 0);
    return out;
}

/* ---- GIF: median-cut global palette, one LZW-compressed image per frame ---- */

#define BINS 32768  /* histogram of colours quantised to 5 bits per channel */
#define CACHE 65536 /* nearest-palette-colour cache, indexed by a hash of the colour */
#define HASH 8192   /* LZW string table: (prefix code, index) -> code */

struct buf { uint8_t *p; size_t n, cap; int fail; };

static struct {
    int w, h, frames;
    char *path;
    uint64_t (*hist)[4];       /* per bin: pixel count and sums of the 3 colour bytes */
    int ncol, bits;            /* palette size (0 until built), colour table bits */
    uint8_t pal[256][3];
    uint32_t cache_key[CACHE]; /* colour | 1 << 24 once the entry is set */
    uint8_t cache_idx[CACHE];
    struct buf out;            /* encoded frames, ready to be written after the header */
} gif;

static void gif_reset(void)
{
    free(gif.path);
    free(gif.hist);
    free(gif.out.p);
    memset(&gif, 0, sizeof gif);
}

static void buf_put(struct buf *b, const void *src, size_t n)
{
    if (b->fail)
        return;
    if (b->n + n > b->cap) {
        size_t cap = b->cap ? b->cap : 65536;
        while (cap < b->n + n)
            cap *= 2;
        uint8_t *p = realloc(b->p, cap);
        if (!p) {
            b->fail = 1;
            return;
        }
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, src, n);
    b->n += n;
}

static void histogram_add(const uint8_t *px, size_t n)
{
    for (size_t i = 0; i < n; i++, px += 4) {
        uint64_t *b = gif.hist[(px[0] >> 3) << 10 | (px[1] >> 3) << 5 | px[2] >> 3];
        b[0]++;
        b[1] += px[0];
        b[2] += px[1];
        b[3] += px[2];
    }
}

struct bin { uint64_t n; uint8_t c[3]; }; /* pixel count and mean colour of a bin */
static int sort_axis;                    /* read by cmp_bin, under the lock */

static int cmp_bin(const void *a, const void *b)
{
    return ((const struct bin *)a)->c[sort_axis] - ((const struct bin *)b)->c[sort_axis];
}

/* Median cut over the non-empty bins: the box with the widest channel range is split at its
 * pixel-count median until there are 256 boxes or none can be split. Each box's mean colour
 * becomes a palette entry, so a bin holding a single colour keeps it exactly. */
static int build_palette(void)
{
    struct bin *bins = malloc(BINS * sizeof *bins);
    int nb = 0, nbox = 1, lo[256] = {0}, hi[256];
    if (!bins)
        return 0;
    for (int i = 0; i < BINS; i++) {
        uint64_t *h = gif.hist[i];
        if (!h[0])
            continue;
        bins[nb].n = h[0];
        for (int k = 0; k < 3; k++)
            bins[nb].c[k] = (h[k + 1] + h[0] / 2) / h[0];
        nb++;
    }
    hi[0] = nb;
    while (nbox < 256) {
        int best = -1, axis = 0, range = 0;
        for (int j = 0; j < nbox; j++)
            for (int k = 0; k < 3; k++) {
                int mn = 255, mx = 0;
                for (int i = lo[j]; i < hi[j]; i++) {
                    mn = bins[i].c[k] < mn ? bins[i].c[k] : mn;
                    mx = bins[i].c[k] > mx ? bins[i].c[k] : mx;
                }
                if (mx - mn > range) {
                    range = mx - mn;
                    best = j;
                    axis = k;
                }
            }
        if (best < 0)
            break;
        sort_axis = axis;
        qsort(bins + lo[best], hi[best] - lo[best], sizeof *bins, cmp_bin);
        uint64_t total = 0, acc = bins[lo[best]].n;
        for (int i = lo[best]; i < hi[best]; i++)
            total += bins[i].n;
        int m = lo[best] + 1; /* first bin of the second half; each half keeps one bin */
        for (; m < hi[best] - 1 && acc * 2 < total; m++)
            acc += bins[m].n;
        lo[nbox] = m;
        hi[nbox++] = hi[best];
        hi[best] = m;
    }
    for (int j = 0; j < nbox; j++) {
        uint64_t n = 0, s[3] = {0};
        for (int i = lo[j]; i < hi[j]; i++) {
            n += bins[i].n;
            for (int k = 0; k < 3; k++)
                s[k] += bins[i].n * bins[i].c[k];
        }
        for (int k = 0; k < 3 && n; k++)
            gif.pal[j][k] = (s[k] + n / 2) / n;
    }
    free(bins);
    gif.ncol = nbox;
    for (gif.bits = 1; (1 << gif.bits) < nbox; gif.bits++)
        ;
    return 1;
}

/* Index of the palette colour nearest (in RGB distance) to the pixel. */
static int nearest(const uint8_t *p)
{
    uint32_t key = 1u << 24 | (uint32_t)p[0] << 16 | p[1] << 8 | p[2];
    uint32_t slot = (key * 2654435761u) >> 16;
    if (gif.cache_key[slot] == key)
        return gif.cache_idx[slot];
    int best = 0, bestd = INT_MAX;
    for (int i = 0; i < gif.ncol; i++) {
        int dr = p[0] - gif.pal[i][0], dg = p[1] - gif.pal[i][1], db = p[2] - gif.pal[i][2];
        int d = dr * dr + dg * dg + db * db;
        if (d < bestd) {
            bestd = d;
            best = i;
        }
    }
    gif.cache_key[slot] = key;
    gif.cache_idx[slot] = best;
    return best;
}

/* LZW bit writer: codes packed LSB first into data sub-blocks of up to 255 bytes. */
struct lzw { uint32_t acc; int nbits, size; uint8_t blk[256]; }; /* blk[0]: block length */

static void put_code(struct lzw *z, int code)
{
    z->acc |= (uint32_t)code << z->nbits;
    for (z->nbits += z->size; z->nbits >= 8; z->nbits -= 8, z->acc >>= 8) {
        z->blk[++z->blk[0]] = z->acc & 0xff;
        if (z->blk[0] == 255) {
            buf_put(&gif.out, z->blk, 256);
            z->blk[0] = 0;
        }
    }
}

/* Appends one frame: Graphic Control Extension, image descriptor and LZW image data. */
static void encode_frame(const uint8_t *px, int delay_ms)
{
    static uint32_t keys[HASH]; /* (prefix << 8 | index) + 1; 0 marks a free slot */
    static uint16_t codes[HASH];
    int min = gif.bits < 2 ? 2 : gif.bits, clear = 1 << min, next = clear + 2;
    int cs = delay_ms <= 0 ? 0 : delay_ms >= 655350 ? 65535 : (delay_ms + 5) / 10;
    uint8_t head[] = {0x21, 0xF9, 4, 0, cs & 0xff, cs >> 8, 0, 0,
                      0x2C, 0, 0, 0, 0, gif.w & 0xff, gif.w >> 8, gif.h & 0xff, gif.h >> 8, 0,
                      min};
    struct lzw z = {0, 0, min + 1, {0}};
    buf_put(&gif.out, head, sizeof head);
    memset(keys, 0, sizeof keys);
    put_code(&z, clear);
    int cur = nearest(px);
    for (size_t i = 1, n = (size_t)gif.w * gif.h; i < n; i++) {
        int c = nearest(px + i * 4);
        uint32_t key = ((uint32_t)cur << 8 | c) + 1, h = (key * 2654435761u) >> 19;
        while (keys[h] && keys[h] != key)
            h = (h + 1) & (HASH - 1);
        if (keys[h]) {
            cur = codes[h];
            continue;
        }
        put_code(&z, cur);
        if (next < 4095) {
            keys[h] = key;
            codes[h] = next++;
            if (next > 1 << z.size)
                z.size++;
        } else { /* table full: start over */
            put_code(&z, clear);
            memset(keys, 0, sizeof keys);
            next = clear + 2;
            z.size = min + 1;
        }
        cur = c;
    }
    put_code(&z, cur);
    if (next >= 1 << z.size && z.size < 12) /* the decoder adds one more entry here */
        z.size++;
    put_code(&z, clear + 1);
    if (z.nbits)
        z.blk[++z.blk[0]] = z.acc & 0xff;
    if (z.blk[0])
        buf_put(&gif.out, z.blk, z.blk[0] + 1);
    buf_put(&gif.out, "", 1); /* block terminator */
    gif.frames++;
}

/* Locks a byte array of exactly w*h*4 bytes for the current GIF, or returns NULL. */
static jbyte *gif_frame(JNIEnv *env, jbyteArray data)
{
    if (!data || !gif.hist || (*env)->GetArrayLength(env, data) != (int64_t)gif.w * gif.h * 4)
        return NULL;
    return (*env)->GetByteArrayElements(env, data, NULL);
}

/* ---- JNI exports ---- */

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeGif(
        JNIEnv *env, jclass cls, jint width, jint height, jstring path, jint colorTable)
{
    /* colorTable: the only mode is a dynamic palette, so the value is not used. */
    pthread_mutex_lock(&lock);
    gif_reset();
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    if (p && width > 0 && width <= 65535 && height > 0 && height <= 65535) {
        gif.w = width;
        gif.h = height;
        gif.path = malloc(strlen(p) + 1);
        if (gif.path)
            strcpy(gif.path, p);
        gif.hist = calloc(BINS, sizeof *gif.hist);
        if (!gif.path || !gif.hist)
            gif_reset();
    }
    if (p)
        (*env)->ReleaseStringUTFChars(env, path, p);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1analyzeGifFrame(
        JNIEnv *env, jclass cls, jbyteArray data)
{
    pthread_mutex_lock(&lock);
    jbyte *px = gif.ncol ? NULL : gif_frame(env, data);
    if (px) {
        histogram_add((const uint8_t *)px, (size_t)gif.w * gif.h);
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1addGifFrame(
        JNIEnv *env, jclass cls, jbyteArray data, jint delayMs)
{
    pthread_mutex_lock(&lock);
    jbyte *px = gif_frame(env, data);
    if (px) {
        if (!gif.ncol && !build_palette()) /* analysis is over */
            gif.out.fail = 1;
        if (gif.ncol)
            encode_frame((const uint8_t *)px, delayMs);
        (*env)->ReleaseByteArrayElements(env, data, px, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_co_garlador_garlador_JNI_native_1persistGif(
        JNIEnv *env, jclass cls)
{
    static const uint8_t loop[19] = {0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E',
                                     '2', '.', '0', 3, 1, 0, 0, 0}; /* loop count 0: forever */
    pthread_mutex_lock(&lock);
    int ok = 0;
    FILE *f = gif.frames && !gif.out.fail ? fopen(gif.path, "wb") : NULL;
    if (f) {
        uint8_t head[13 + 768 + sizeof loop] = {'G', 'I', 'F', '8', '9', 'a'};
        size_t n = 13 + 3 * ((size_t)1 << gif.bits);
        put16(head + 6, gif.w);
        put16(head + 8, gif.h);
        head[10] = 0xF0 | (gif.bits - 1); /* global table, 8-bit primaries, its size */
        for (int j = 0; j < gif.ncol; j++) { /* palette entries are B, G, R like the pixels */
            head[13 + 3 * j] = gif.pal[j][2];
            head[14 + 3 * j] = gif.pal[j][1];
            head[15 + 3 * j] = gif.pal[j][0];
        }
        memcpy(head + n, loop, sizeof loop);
        n += sizeof loop;
        ok = fwrite(head, n, 1, f) == 1 && fwrite(gif.out.p, gif.out.n, 1, f) == 1
             && fputc(0x3B, f) != EOF; /* trailer */
        ok = fclose(f) == 0 && ok;
        if (!ok)
            remove(gif.path);
    }
    gif_reset();
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initializeScreenCapture(
        JNIEnv *env, jclass cls, jint width, jint height)
{
    pthread_mutex_lock(&lock);
    cap_w = width;
    cap_h = height;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jintArray JNICALL Java_co_garlador_garlador_JNI_native_1getSize(
        JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jint size[2] = {cap_w, cap_h};
    pthread_mutex_unlock(&lock);
    jintArray out = (*env)->NewIntArray(env, 2);
    if (out)
        (*env)->SetIntArrayRegion(env, out, 0, 2, size);
    return out;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1saveFrame(
        JNIEnv *env, jclass cls, jbyteArray data, jstring dir, jint index)
{
    save_frame(env, data, dir, index, 0);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1saveFrameFlip(
        JNIEnv *env, jclass cls, jbyteArray data, jstring dir, jint index, jboolean flip)
{
    save_frame(env, data, dir, index, flip);
}

JNIEXPORT jbyteArray JNICALL Java_co_garlador_garlador_JNI_native_1readFrame(
        JNIEnv *env, jclass cls, jbyteArray path)
{
    jsize n = path ? (*env)->GetArrayLength(env, path) : 0;
    char *p = path ? malloc((size_t)n + 1) : NULL;
    if (!p)
        return NULL;
    (*env)->GetByteArrayRegion(env, path, 0, n, (jbyte *)p);
    p[n] = 0;
    FILE *f = fopen(p, "rb");
    free(p);
    if (!f)
        return NULL;
    long size = fseek(f, 0, SEEK_END) == 0 ? ftell(f) : -1;
    uint8_t *file = size > 0 ? malloc(size) : NULL;
    int ok = file && fseek(f, 0, SEEK_SET) == 0 && fread(file, size, 1, f) == 1;
    fclose(f);
    jbyteArray out = ok ? bmp_pixels(env, file, size) : NULL;
    free(file);
    return out;
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebug(
        JNIEnv *env, jclass cls, jboolean enabled)
{
    pthread_mutex_lock(&lock);
    debug = enabled;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setDebugLogger(
        JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    logger_ready = 1;
    pthread_mutex_unlock(&lock);
}

/* Renderer: no GPU and no GL render thread here, so these do nothing. */

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initCapture(
        JNIEnv *env, jclass cls, jint bufferId, jint fps, jstring path) {}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initRenderThread(
        JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1notifyRenderComplete(
        JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1signalCaptureSemaphore(
        JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1setRenderThreadInitMethod(
        JNIEnv *env, jclass cls, jobject object, jstring methodName) {}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1initBackgroundCaptureThread(
        JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_co_garlador_garlador_JNI_native_1resetCaptureBuffers(
        JNIEnv *env, jclass cls) {}
