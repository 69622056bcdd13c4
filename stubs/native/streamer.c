/* Stand-in for the native video decoder libraries: ffmpeg-streamer (VideoStreamPlayer) and,
 * built with -DLOCAL_STREAMER, local-ffmpeg-streamer (CallLogDetailFragment). It decodes and
 * draws nothing. Opening an input tells whether it can be opened (a local file must exist and be
 * Matroska; its duration and video size are read from the header; a multicast SDP, udp:// or
 * rtp:// input counts as opened). naPlay runs a playback clock on its own thread, which makes the
 * callbacks a decoder makes: onMediaDecodeStart, onVideoResolutionChange, onSnapshotTaken,
 * onSystemSnapshotTaken, and onMediaDecodeFinished when a file's clock reaches its end. */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#ifdef LOCAL_STREAMER
#define NA(name) Java_cz_ixnenia_android_hipmo_app_fragment_CallLogDetailFragment_##name
#else
#define NA(name) Java_cz_ixnenia_android_hipmo_app_player_VideoStreamPlayer_##name
#endif

/* ffmpeg's error codes: AVERROR(e) is -e, the named ones are negated four-letter tags. */
#define AVERROR_INVALIDDATA (-('I' | 'N' << 8 | 'D' << 16 | 'A' << 24))
#define AVERROR_PROTOCOL_NOT_FOUND (-(0xF8 | 'P' << 8 | 'R' << 16 | 'O' << 24))

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;

/* The opened input. */
static int opened = -1;           /* 0, or the AVERROR of the last open */
static int live;                  /* a network stream: it has no end */
static long long duration_ms;     /* 0 when unknown */
static int video_w, video_h;      /* 0 when the input has no video size */

/* The playback clock. Every naPlay and naStop bumps session; a session thread ends once it
 * differs from the one it was started for. */
static unsigned session;
static int playing;
static long long base_ms, base_pos;
static int snapshot_req, system_snapshot_req;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static long long position(void) {
    long long p = base_pos + (playing ? now_ms() - base_ms : 0);
    return !live && p > duration_ms ? duration_ms : p;
}

static unsigned long long be(const unsigned char *p, long long n) {
    unsigned long long v = 0;
    while (n-- > 0) v = v << 8 | *p++;
    return v;
}

/* An EBML variable-length number; element IDs keep their length marker, sizes drop it. */
static long long vint(const unsigned char **p, const unsigned char *end, int keep_marker) {
    int len = 1;
    unsigned char mask = 0x80;
    if (*p >= end) return -1;
    while (len <= 8 && !(**p & mask)) { mask >>= 1; len++; }
    if (len > 8 || len > end - *p) return -1;
    long long v = keep_marker ? **p : **p & (mask - 1);
    for (int i = 1; i < len; i++) v = v << 8 | (*p)[i];
    *p += len;
    return v;
}

/* Reads the Segment Info (TimecodeScale, Duration) and the first video track's size from the
 * header of a Matroska file, up to its first Cluster. */
static int read_matroska(const char *path) {
    static unsigned char buf[65536];
    FILE *f = fopen(path, "rb");
    if (!f) return -errno;
    size_t n = fread(buf, 1, sizeof buf, f);
    fclose(f);
    if (n < 4 || memcmp(buf, "\x1A\x45\xDF\xA3", 4)) return AVERROR_INVALIDDATA;
    const unsigned char *p = buf, *end = buf + n;
    double duration = 0;
    long long scale = 1000000;
    while (p < end) {
        long long id = vint(&p, end, 1), size = vint(&p, end, 0);
        if (id < 0 || size < 0) break;
        /* Segment, Info, Tracks, TrackEntry and Video hold the elements read here: step inside. */
        if (id == 0x18538067 || id == 0x1549A966 || id == 0x1654AE6B || id == 0xAE || id == 0xE0) continue;
        if (id == 0x1F43B675 || size > end - p) break;
        unsigned long long u = size <= 8 ? be(p, size) : 0;
        float fl;
        if (id == 0x4489 && size == 4) { unsigned int u4 = u; memcpy(&fl, &u4, 4); duration = fl; }
        else if (id == 0x4489 && size == 8) memcpy(&duration, &u, 8);
        else if (id == 0x2AD7B1) scale = u;
        else if (id == 0xB0 && !video_w) video_w = u;
        else if (id == 0xBA && !video_h) video_h = u;
        p += size;
    }
    duration_ms = duration * scale / 1000000;
    return 0;
}

/* Called with the lock held. A new input starts at position 0. */
static int open_input(const char *url) {
    live = 0;
    duration_ms = 0;
    video_w = video_h = 0;
    base_pos = 0;
    if (!strncmp(url, "data:", 5)) {
        live = 1;
        return strstr(url, "\nm=") ? 0 : AVERROR_INVALIDDATA;
    }
    if (!strncmp(url, "udp://", 6) || !strncmp(url, "rtp://", 6)) {
        live = 1;
        return 0;
    }
    if (!strncmp(url, "file:", 5)) url += 5;
    else if (strstr(url, "://")) return AVERROR_PROTOCOL_NOT_FOUND;
    return read_matroska(url);
}

static int open_url(JNIEnv *env, jstring url) {
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    pthread_mutex_lock(&lock);
    int ret = opened = open_input(s);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, url, s);
    return ret;
}

/* Calls back into Java unless the session has been stopped or replaced. The lock is released
 * first: the Java callbacks take the player's monitor, which naStop's caller may hold. */
static void call(JNIEnv *env, jobject obj, unsigned gen, const char *name, const char *sig, ...) {
    int current = gen == session;
    pthread_mutex_unlock(&lock);
    if (current) {
        va_list ap;
        jclass cls = (*env)->GetObjectClass(env, obj);
        jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, obj, m, ap);
        va_end(ap);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, cls);
    }
    pthread_mutex_lock(&lock);
}

struct session_args { jobject obj; unsigned gen; int video_w, video_h; };

static void *run(void *arg) {
    struct session_args *a = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    pthread_mutex_lock(&lock);
    call(env, a->obj, a->gen, "onMediaDecodeStart", "()V");
    if (a->video_w && a->video_h)
        call(env, a->obj, a->gen, "onVideoResolutionChange", "(II)V", a->video_w, a->video_h);
    while (a->gen == session) {
        if (snapshot_req) {
            snapshot_req = 0;
            call(env, a->obj, a->gen, "onSnapshotTaken", "()V");
        } else if (system_snapshot_req) {
            system_snapshot_req = 0;
            call(env, a->obj, a->gen, "onSystemSnapshotTaken", "()V");
        } else if (live) {
            pthread_cond_wait(&wake, &lock);
        } else if (position() >= duration_ms) {
            base_pos = duration_ms;
            playing = 0;
            call(env, a->obj, a->gen, "onMediaDecodeFinished", "()V");
            break;
        } else {
            struct timespec t;
            clock_gettime(CLOCK_REALTIME, &t);
            long long ns = t.tv_nsec + (duration_ms - position()) * 1000000;
            t.tv_sec += ns / 1000000000;
            t.tv_nsec = ns % 1000000000;
            pthread_cond_timedwait(&wake, &lock, &t);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, a->obj);
    free(a);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL NA(naOneTimeInit)(JNIEnv *env, jobject thiz) {}

/* Nothing is drawn, so the surface is not used. */
JNIEXPORT void JNICALL NA(naSurfaceChanged)(JNIEnv *env, jobject thiz, jobject surface) {}

/* No audio is output. */
JNIEXPORT void JNICALL NA(naEnableAudio)(JNIEnv *env, jobject thiz, jint enable) {}

JNIEXPORT jint JNICALL NA(naInit)(JNIEnv *env, jobject thiz, jint mode, jstring url) {
    return open_url(env, url);
}

/* The output size only matters for drawing, which the stand-in does not do. */
JNIEXPORT jint JNICALL NA(naSetup)(JNIEnv *env, jobject thiz, jint mode, jstring url, jint width, jint height) {
    return open_url(env, url);
}

/* Starts the clock on a new thread and returns; a running session is replaced. Without an opened
 * input nothing plays and no callback comes. The video size is reported only in the modes with
 * video, ActiveMedia.AUDIO_VIDEO (0) and VIDEO (2). */
JNIEXPORT void JNICALL NA(naPlay)(JNIEnv *env, jobject thiz, jint mode) {
    pthread_t t;
    pthread_mutex_lock(&lock);
    session++;
    playing = 0;
    snapshot_req = system_snapshot_req = 0;
    pthread_cond_broadcast(&wake);
    if (opened == 0) {
        struct session_args *a = malloc(sizeof *a);
        a->obj = (*env)->NewGlobalRef(env, thiz);
        a->gen = session;
        a->video_w = mode == 0 || mode == 2 ? video_w : 0;
        a->video_h = mode == 0 || mode == 2 ? video_h : 0;
        playing = 1;
        base_ms = now_ms();
        pthread_create(&t, NULL, run, a);
        pthread_detach(t);
    }
    pthread_mutex_unlock(&lock);
}

/* Does not wait for the session thread: its callbacks take the monitor that the Java caller of
 * naStop holds. No onMediaDecodeFinished follows a stop. */
JNIEXPORT void JNICALL NA(naStop)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    base_pos = position();
    session++;
    playing = 0;
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

#ifdef LOCAL_STREAMER
/* Nothing is read while playing, so there is no blocking read to interrupt. */
JNIEXPORT void JNICALL NA(naEnablePlayInterrupt)(JNIEnv *env, jobject thiz, jint onOff) {}

JNIEXPORT void JNICALL NA(naSeekMedia)(JNIEnv *env, jobject thiz, jint position_ms) {
    pthread_mutex_lock(&lock);
    base_pos = position_ms;
    base_ms = now_ms();
    pthread_cond_broadcast(&wake);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL NA(naGetCurrentMediaPosition)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    long long p = position();
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT jlong JNICALL NA(naGetMediaDuration)(JNIEnv *env, jobject thiz) {
    return duration_ms;
}
#else
/* A snapshot is taken on the session thread; the bitmap is left as it is, since nothing is
 * decoded into it. Without a playing session the request is dropped, as there is no frame. */
static void request(int *req) {
    pthread_mutex_lock(&lock);
    if (playing) {
        *req = 1;
        pthread_cond_broadcast(&wake);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NA(naRequestSnapshot)(JNIEnv *env, jobject thiz) { request(&snapshot_req); }

JNIEXPORT void JNICALL NA(naRequestSystemSnapshot)(JNIEnv *env, jobject thiz) { request(&system_snapshot_req); }

JNIEXPORT jint JNICALL NA(naUpdateSnapshotBitmap)(JNIEnv *env, jobject thiz, jobject texture, jint width, jint height) {
    return 0;
}
#endif
