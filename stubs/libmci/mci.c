/*
 * Stand-in for the native streaming library libmci: a JNI body for every native method of
 * com.nortetec.play.SWDataSource. It keeps what setup and the parameter calls give. On start it
 * opens a TCP link to the control address (no protocol but the echo below); while it can't be
 * made, or after it closes, it reports PLAY_ONRECONNECTING and tries again. Once linked it reports
 * "connected" (PLAY_ONCONNECTED) and, the first time, the stream
 * (_onVideoStreamChanged with the play size and SPS/PPS, _onAudioStreamChanged when audio is
 * asked) from its own thread, then hands out a generated frame on popVideoFrame / popAudioFrame
 * at a steady frame rate until stop, stamped with the wall-clock time in ms; AVTransReq(0) pauses
 * the frames and AVTransReq(3) resumes them. While linked it sends a byte on the link every
 * PLAY_INFO_INTERVAL_MS, and posts the round trip of its echo as play info {"rtt": ms}
 * (PLAY_ONINFO). Every input, sensor, audio/video send, quality change and message is counted
 * and printed as one line on stderr, and appended to the file named by the Java system property
 * libmci.stub.log when it is set. A transparent message request is answered like a device app:
 * its payload, unescaped, comes back as a received transparent message (231, control type 2).
 */
#include <arpa/inet.h>
#include <jni.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <sys/socket.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define FN(name) Java_com_nortetec_play_SWDataSource_##name
#define PLAY_ONRECONNECTING 199
#define PLAY_ONCONNECTED 200
/* Reconnect reasons as the SDK reads them: the link was closed, or the server can't be reached. */
#define ERR_NETWORK_CLOSED 196628
#define ERR_CONNECT_FAILED 65539
#define PLAY_ONINFO 204
#define PLAY_INFO_INTERVAL_MS 500
#define PLAY_ONTRANSPARENTMSG_REQ 231
#define AUDIO_FRAMES_PER_SECOND 43

typedef struct {
    jobject thiz;          /* global ref of the SWDataSource */
    jclass clazz;          /* global ref of its class, taken on a Java thread */
    int id;
    char control_ip[64];
    int control_port;
    int width, height, maxfps, bitrate, audio;
    int level_count, video_level;
    volatile int started;
    volatile int streaming;    /* the stream has been announced: frames may flow */
    volatile int paused;       /* 1 after AVTransReq(0), 2 once the video puller has seen it */
    long long next_video_ms, next_audio_ms;
    int frames;
    pthread_t thread;
    int thread_started;
} mci_t;

static JavaVM *g_vm;
static long g_counts[16];
static pthread_mutex_t g_log_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_log_path[512];

jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static mci_t *get(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, c, "mNativeContext", "J");
    return (mci_t *) (intptr_t) (*env)->GetLongField(env, thiz, f);
}

/* Reads libmci.stub.log on a Java thread. */
static void read_log_path(JNIEnv *env) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, m, (*env)->NewStringUTF(env, "libmci.stub.log"));
    g_log_path[0] = 0;
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        snprintf(g_log_path, sizeof(g_log_path), "%s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
}

enum { C_KEY, C_TOUCH, C_SENSOR, C_LOCATION, C_AUDIO, C_VIDEO, C_CONTROLLER, C_MESSAGE, C_QUALITY, C_OTHER };

static void logline(JNIEnv *env, int counter, const char *fmt, ...) {
    char line[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof(line), fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&g_log_lock);
    read_log_path(env);
    long n = ++g_counts[counter];
    fprintf(stderr, "libmci-stub: %s (#%ld)\n", line, n);
    if (g_log_path[0]) {
        FILE *f = fopen(g_log_path, "a");
        if (f) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&g_log_lock);
}

static void post_event(JNIEnv *env, mci_t *m, int what, int arg1, int arg2, const char *msg_id, const char *data) {
    jmethodID post = (*env)->GetStaticMethodID(env, m->clazz, "postEventFromNative",
            "(Ljava/lang/Object;IIILjava/lang/String;Ljava/lang/String;)V");
    jstring jmsg = msg_id ? (*env)->NewStringUTF(env, msg_id) : NULL;
    jstring jdata = data ? (*env)->NewStringUTF(env, data) : NULL;
    (*env)->CallStaticVoidMethod(env, m->clazz, post, m->thiz, what, arg1, arg2, jmsg, jdata);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *data, int size) {
    jbyteArray array = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) data);
    return array;
}

static int connect_control(mci_t *m) {
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) m->control_port);
    if (inet_pton(AF_INET, m->control_ip, &addr.sin_addr) != 1) {
        return -1;
    }
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        close(fd);
        fd = -1;
    }
    return fd;
}

/* Announces the stream once the control link is up, as a server would. */
static void announce_stream(JNIEnv *env, mci_t *m) {
    static const unsigned char sps[] = {0x67, 0x42, 0xc0, 0x1f, 0xda, 0x01, 0x40, 0x16, 0xe8};
    static const unsigned char pps[] = {0x68, 0xce, 0x3c, 0x80};
    jmethodID video = (*env)->GetMethodID(env, m->clazz, "_onVideoStreamChanged", "(II[B[B)V");
    (*env)->CallVoidMethod(env, m->thiz, video, m->width, m->height, bytes(env, sps, sizeof(sps)), bytes(env, pps, sizeof(pps)));
    if (m->audio) {
        jmethodID audio = (*env)->GetMethodID(env, m->clazz, "_onAudioStreamChanged", "(IIII)V");
        (*env)->CallVoidMethod(env, m->thiz, audio, 0, 1, 44100, 2);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    m->next_video_ms = m->next_audio_ms = now_ms();
    m->streaming = 1;
}

/* Keeps the control link: connects, reports, waits for it to close, and reconnects until stop. */
static void *stream_thread(void *arg) {
    mci_t *m = (mci_t *) arg;
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    int attempt = 0;
    usleep(50 * 1000);
    while (m->started) {
        int fd = connect_control(m);
        if (fd < 0) {
            post_event(env, m, PLAY_ONRECONNECTING, ++attempt, ERR_CONNECT_FAILED, NULL, NULL);
            usleep(200 * 1000);
            continue;
        }
        attempt = 0;
        post_event(env, m, PLAY_ONCONNECTED, 0, 0, NULL, NULL);
        if (!m->streaming) {
            announce_stream(env, m);
        }
        struct pollfd pfd = {fd, POLLIN, 0};
        char buf[256];
        long long ping_ms = 0, next_ping_ms = now_ms();
        while (m->started) {
            if (ping_ms == 0 && now_ms() >= next_ping_ms) {
                ping_ms = now_ms();
                send(fd, "p", 1, MSG_NOSIGNAL);
            }
            if (poll(&pfd, 1, 100) > 0) {
                if (recv(fd, buf, sizeof(buf), 0) <= 0) {
                    break;
                }
                char info[64];
                snprintf(info, sizeof(info), "{\"rtt\":%lld}", now_ms() - ping_ms);
                post_event(env, m, PLAY_ONINFO, 0, 0, info, NULL);
                ping_ms = 0;
                next_ping_ms = now_ms() + PLAY_INFO_INTERVAL_MS;
            }
        }
        close(fd);
        if (m->started) {
            post_event(env, m, PLAY_ONRECONNECTING, 0, ERR_NETWORK_CLOSED, NULL, NULL);
        }
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL FN(native_1setup)(JNIEnv *env, jobject thiz, jint id) {
    mci_t *m = calloc(1, sizeof(mci_t));
    m->thiz = (*env)->NewGlobalRef(env, thiz);
    m->clazz = (jclass) (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    m->id = id;
    m->width = 720;
    m->height = 1280;
    m->maxfps = 30;
    m->video_level = -1;
    jfieldID f = (*env)->GetFieldID(env, m->clazz, "mNativeContext", "J");
    (*env)->SetLongField(env, thiz, f, (jlong) (intptr_t) m);
    logline(env, C_OTHER, "setup id=%d", id);
}

static void stop_stream(mci_t *m) {
    m->started = 0;
    m->streaming = 0;
    if (m->thread_started) {
        pthread_join(m->thread, NULL);
        m->thread_started = 0;
    }
}

JNIEXPORT void JNICALL FN(native_1release)(JNIEnv *env, jobject thiz) {
    mci_t *m = get(env, thiz);
    if (!m) {
        return;
    }
    stop_stream(m);
    jfieldID f = (*env)->GetFieldID(env, m->clazz, "mNativeContext", "J");
    (*env)->SetLongField(env, thiz, f, 0);
    (*env)->DeleteGlobalRef(env, m->thiz);
    (*env)->DeleteGlobalRef(env, m->clazz);
    free(m);
    logline(env, C_OTHER, "release");
}

JNIEXPORT void JNICALL FN(native_1setId)(JNIEnv *env, jobject thiz, jint id) {
    get(env, thiz)->id = id;
}

JNIEXPORT jint JNICALL FN(native_1setLoginParams)(JNIEnv *env, jobject thiz, jstring ip, jint port, jint user,
                                                  jstring session, jstring token, jint inst) {
    mci_t *m = get(env, thiz);
    const char *s = ip ? (*env)->GetStringUTFChars(env, ip, NULL) : "";
    snprintf(m->control_ip, sizeof(m->control_ip), "%s", s);
    if (ip) {
        (*env)->ReleaseStringUTFChars(env, ip, s);
    }
    m->control_port = port;
    logline(env, C_OTHER, "login control=%s:%d user=%d", m->control_ip, port, user);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1setPlayParams)(JNIEnv *env, jobject thiz, jstring token, jint encode, jint width,
                                                 jint height, jint maxfps, jint minfps, jint bitrate, jint gop,
                                                 jint fixed, jint maxdelay, jint audio, jint e1, jint e2) {
    mci_t *m = get(env, thiz);
    if (width > 0 && height > 0) {
        m->width = width;
        m->height = height;
    }
    if (maxfps > 0) {
        m->maxfps = maxfps;
    }
    m->bitrate = bitrate;
    m->audio = (audio == 3);
    logline(env, C_OTHER, "play params %dx%d fps=%d bitrate=%d audio=%d", m->width, m->height, m->maxfps, bitrate, m->audio);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1setVideoLevels)(JNIEnv *env, jobject thiz, jbyteArray levels, jint count) {
    get(env, thiz)->level_count = count;
    logline(env, C_QUALITY, "video levels count=%d", count);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1setVideoLevel)(JNIEnv *env, jobject thiz, jint level) {
    get(env, thiz)->video_level = level;
    logline(env, C_QUALITY, "video level %d", level);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1getVideoLevel)(JNIEnv *env, jobject thiz) {
    return get(env, thiz)->video_level;
}

JNIEXPORT jint JNICALL FN(nativeSetVideoLevel2)(JNIEnv *env, jobject thiz, jint level, jint width, jint height,
                                                jint quality, jint bitrate, jint maxfps) {
    get(env, thiz)->video_level = level;
    logline(env, C_QUALITY, "video level %d %dx%d bitrate=%d", level, width, height, bitrate);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1setFixedResolution)(JNIEnv *env, jobject thiz, jboolean fixed) {}

JNIEXPORT void JNICALL FN(native_1setExtraData)(JNIEnv *env, jobject thiz, jint type, jstring data) {
    logline(env, C_OTHER, "extra data type=%d", type);
}

JNIEXPORT void JNICALL FN(native_1setReconnectable)(JNIEnv *env, jobject thiz, jboolean reconnectable) {}

JNIEXPORT void JNICALL FN(native_1setBusinessType)(JNIEnv *env, jobject thiz, jint type) {}

JNIEXPORT void JNICALL FN(native_1setAutoControlVideoQuality)(JNIEnv *env, jobject thiz, jint quality) {
    logline(env, C_QUALITY, "auto video quality %d", quality);
}

JNIEXPORT jint JNICALL FN(native_1start)(JNIEnv *env, jobject thiz) {
    mci_t *m = get(env, thiz);
    if (m->started) {
        return 0;
    }
    m->started = 1;
    m->next_video_ms = m->next_audio_ms = now_ms();
    m->frames = 0;
    m->thread_started = pthread_create(&m->thread, NULL, stream_thread, m) == 0;
    logline(env, C_OTHER, "start control=%s:%d", m->control_ip, m->control_port);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1stop)(JNIEnv *env, jobject thiz) {
    mci_t *m = get(env, thiz);
    if (m) {
        stop_stream(m);
        logline(env, C_OTHER, "stop frames=%d", m->frames);
    }
}

JNIEXPORT jint JNICALL FN(native_1sendControlGrant)(JNIEnv *env, jobject thiz, jboolean reserve) {
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1copyToRemote)(JNIEnv *env, jobject thiz, jbyteArray data) {
    logline(env, C_MESSAGE, "copy to remote %d bytes", (*env)->GetArrayLength(env, data));
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1screenSharing)(JNIEnv *env, jobject thiz, jint reserve) {
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1currentControlMode)(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendAudio)(JNIEnv *env, jobject thiz, jint flag, jbyteArray data) {
    logline(env, C_AUDIO, "audio flag=%d %d bytes", flag, (*env)->GetArrayLength(env, data));
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendVideo)(JNIEnv *env, jobject thiz, jint flag, jbyteArray data) {
    logline(env, C_VIDEO, "video flag=%d %d bytes", flag, (*env)->GetArrayLength(env, data));
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendKeyEvent)(JNIEnv *env, jobject thiz, jint action, jint key) {
    logline(env, C_KEY, "key action=%d code=%d", action, key);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendTouchEvent)(JNIEnv *env, jobject thiz, jint action, jint count, jintArray xs,
                                                  jintArray ys, jfloatArray pressure) {
    jint x = 0, y = 0;
    (*env)->GetIntArrayRegion(env, xs, 0, 1, &x);
    (*env)->GetIntArrayRegion(env, ys, 0, 1, &y);
    logline(env, C_TOUCH, "touch action=%d pointers=%d x=%d y=%d", action, count, x, y);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1collectDecodeTime)(JNIEnv *env, jobject thiz, jint time) {}

JNIEXPORT jint JNICALL FN(native_1sendInputLocation)(JNIEnv *env, jobject thiz, jfloat lng, jfloat lat, jfloat alt,
                                                     jfloat floor_level, jfloat h_acc, jfloat v_acc, jfloat speed,
                                                     jfloat direction, jstring timestamp) {
    logline(env, C_LOCATION, "location lng=%.4f lat=%.4f", lng, lat);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputAccelerometer)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z) {
    logline(env, C_SENSOR, "sensor accelerometer %.2f %.2f %.2f", x, y, z);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputAltimeter)(JNIEnv *env, jobject thiz, jfloat altitude, jfloat accuracy) {
    logline(env, C_SENSOR, "sensor altimeter %.2f %.2f", altitude, accuracy);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputGyro)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z) {
    logline(env, C_SENSOR, "sensor gyro %.2f %.2f %.2f", x, y, z);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputMagnetometer)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z) {
    logline(env, C_SENSOR, "sensor magnetometer %.2f %.2f %.2f", x, y, z);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputGravity)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z) {
    logline(env, C_SENSOR, "sensor gravity %.2f %.2f %.2f", x, y, z);
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputEmpty)(JNIEnv *env, jobject thiz, jbyteArray empty) {
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendTransparentMsgReq)(JNIEnv *env, jobject thiz, jint group, jstring message,
                                                         jstring to) {
    mci_t *m = get(env, thiz);
    const char *payload = (*env)->GetStringUTFChars(env, message, NULL);
    const char *target = to ? (*env)->GetStringUTFChars(env, to, NULL) : NULL;
    size_t len = strlen(payload);
    char *plain = malloc(len + 1);
    size_t j = 0;
    for (size_t i = 0; i < len; i++) {
        if (payload[i] == '\\' && payload[i + 1] == '"') {
            continue;
        }
        plain[j++] = payload[i];
    }
    plain[j] = 0;
    logline(env, C_MESSAGE, "message group=%d to=%s %s", group, target ? target : "", plain);
    post_event(env, m, PLAY_ONTRANSPARENTMSG_REQ, 2, 0, plain, target);
    free(plain);
    (*env)->ReleaseStringUTFChars(env, message, payload);
    if (target) {
        (*env)->ReleaseStringUTFChars(env, to, target);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(native_1sendTransparentMsgRes)(JNIEnv *env, jobject thiz, jint group, jint op, jstring id) {
    logline(env, C_MESSAGE, "message response group=%d op=%d", group, op);
    return 0;
}

/* Waits up to wait_ms for the next frame time; fills the buffer and returns its size, or 0. */
static jint pop(JNIEnv *env, mci_t *m, jobject buffer, jint wait_ms, long long *next_ms, int per_second,
                const unsigned char *frame, int size) {
    if (!m->started || !m->streaming || m->paused) {
        usleep(wait_ms * 1000);
        return 0;
    }
    long long now = now_ms();
    if (*next_ms > now) {
        if (*next_ms - now > wait_ms) {
            usleep(wait_ms * 1000);
            return 0;
        }
        usleep((*next_ms - now) * 1000);
    }
    *next_ms += 1000 / per_second;
    jclass c = (*env)->GetObjectClass(env, buffer);
    (*env)->SetObjectField(env, buffer, (*env)->GetFieldID(env, c, "data", "[B"), bytes(env, frame, size));
    (*env)->SetLongField(env, buffer, (*env)->GetFieldID(env, c, "timeUs", "J"), now_ms());
    return size;
}

JNIEXPORT jint JNICALL FN(native_1popVideoFrame)(JNIEnv *env, jobject thiz, jobject buffer, jint wait_ms) {
    mci_t *m = get(env, thiz);
    if (m->paused == 1) {
        m->paused = 2;
        logline(env, C_VIDEO, "video paused frames=%d", m->frames);
    }
    unsigned char frame[48] = {0, 0, 0, 1, 0x65, 0x88, 0x84};
    frame[7] = (unsigned char) m->frames;
    jint size = pop(env, m, buffer, wait_ms, &m->next_video_ms, m->maxfps, frame, sizeof(frame));
    if (size > 0) {
        m->frames++;
    }
    return size;
}

JNIEXPORT jint JNICALL FN(native_1getVideoFrameCount)(JNIEnv *env, jobject thiz) {
    mci_t *m = get(env, thiz);
    return m->streaming && m->next_video_ms <= now_ms() ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(native_1popAudioFrame)(JNIEnv *env, jobject thiz, jobject buffer, jint wait_ms) {
    mci_t *m = get(env, thiz);
    /* An ADTS header (AAC LC, 44100 Hz, stereo, 64-byte frame) and silence. */
    unsigned char frame[64] = {0xff, 0xf1, 0x50, 0x80, 0x08, 0x1f, 0xfc};
    return pop(env, m, buffer, wait_ms, &m->next_audio_ms, AUDIO_FRAMES_PER_SECOND, frame, sizeof(frame));
}

JNIEXPORT jint JNICALL FN(native_1getAudioFrameCount)(JNIEnv *env, jobject thiz) {
    mci_t *m = get(env, thiz);
    return m->streaming && m->next_audio_ms <= now_ms() ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(native_1sendInputGameController)(JNIEnv *env, jobject thiz, jint type, jint a2, jint a3,
                                                           jint a4, jint a5, jint a6, jint a7, jint a8, jint a9) {
    logline(env, C_CONTROLLER, "controller type=%d action=%d buttons=%d x=%d y=%d rx=%d ry=%d", type, a2, a3, a6, a7, a8, a9);
    return 0;
}

JNIEXPORT void JNICALL FN(native_1saveVideo)(JNIEnv *env, jobject thiz, jstring path) {}

JNIEXPORT void JNICALL FN(native_1saveAudio)(JNIEnv *env, jobject thiz, jstring path) {}

JNIEXPORT void JNICALL FN(native_1saveAV)(JNIEnv *env, jobject thiz, jstring path) {}

JNIEXPORT jint JNICALL FN(native_1AVTransReq)(JNIEnv *env, jobject thiz, jint type) {
    mci_t *m = get(env, thiz);
    if (type == 0 && !m->paused) {
        m->paused = 1;
    } else if (type == 3) {
        m->next_video_ms = m->next_audio_ms = now_ms();
        m->paused = 0;
    }
    logline(env, C_OTHER, "av trans %d frames=%d", type, m->frames);
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeSendInputString)(JNIEnv *env, jobject thiz, jbyteArray data) {
    logline(env, C_MESSAGE, "input string %d bytes", (*env)->GetArrayLength(env, data));
    return 0;
}

JNIEXPORT void JNICALL FN(nativeCollectVideoRenderer)(JNIEnv *env, jobject thiz) {}
