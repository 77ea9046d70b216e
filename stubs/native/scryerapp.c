/*
 * Stand-in for the native game engine "scryerapp", which can't be had here.
 *
 * It implements every native method of com.tordetix.scryer.ScryerJNI and
 * TextFieldImpl.sendTextToWidget. System properties that it is given are kept and
 * getSystemProperty(name, def) answers from them, else def. Every other call is printed as one
 * line on System.out, and the arguments of the last call of each method are kept as the property
 * named after the method (sendEvent(30001, null) -> "30001 null"), so a test can see what reached
 * the engine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **names, **values;
static int count, room;

/* Sets name to value, replacing an earlier value; both are copied. */
static void put(const char *name, const char *value) {
    int i;
    pthread_mutex_lock(&lock);
    for (i = 0; i < count && strcmp(names[i], name) != 0; i++) {}
    if (i == count) {
        if (count == room) {
            room = room ? room * 2 : 64;
            names = realloc(names, room * sizeof(char *));
            values = realloc(values, room * sizeof(char *));
        }
        names[count] = strdup(name);
        values[count++] = NULL;
    }
    free(values[i]);
    values[i] = strdup(value);
    pthread_mutex_unlock(&lock);
}

/* A growing text of one call's arguments, separated by spaces. */
typedef struct { char *text; size_t len, room; int fields; } Args;

static void append(Args *a, const char *s) {
    size_t n = strlen(s);
    if (a->len + n + 1 > a->room) {
        a->room = (a->len + n + 1) * 2;
        a->text = realloc(a->text, a->room);
    }
    memcpy(a->text + a->len, s, n + 1);
    a->len += n;
}

static void add(Args *a, const char *s) {
    if (a->fields++ > 0) append(a, " ");
    append(a, s);
}

static void addInt(Args *a, long long v) {
    char s[32];
    snprintf(s, sizeof s, "%lld", v);
    add(a, s);
}

static void addFloat(Args *a, double v) {
    char s[32];
    snprintf(s, sizeof s, "%g", v);
    add(a, s);
}

static void addString(JNIEnv *env, Args *a, jstring s) {
    if (s == NULL) {
        add(a, "null");
    } else {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        add(a, c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

/* Arrays are written as [a,b,c]. */
static void addInts(JNIEnv *env, Args *a, jintArray arr) {
    Args list = {0};
    char s[32];
    jsize i, n;
    jint *v;
    if (arr == NULL) { add(a, "null"); return; }
    n = (*env)->GetArrayLength(env, arr);
    v = (*env)->GetIntArrayElements(env, arr, NULL);
    append(&list, "[");
    for (i = 0; i < n; i++) {
        snprintf(s, sizeof s, i ? ",%d" : "%d", (int) v[i]);
        append(&list, s);
    }
    append(&list, "]");
    (*env)->ReleaseIntArrayElements(env, arr, v, JNI_ABORT);
    add(a, list.text);
    free(list.text);
}

static void addFloats(JNIEnv *env, Args *a, jfloatArray arr) {
    Args list = {0};
    char s[40];
    jsize i, n;
    jfloat *v;
    if (arr == NULL) { add(a, "null"); return; }
    n = (*env)->GetArrayLength(env, arr);
    v = (*env)->GetFloatArrayElements(env, arr, NULL);
    append(&list, "[");
    for (i = 0; i < n; i++) {
        snprintf(s, sizeof s, i ? ",%g" : "%g", (double) v[i]);
        append(&list, s);
    }
    append(&list, "]");
    (*env)->ReleaseFloatArrayElements(env, arr, v, JNI_ABORT);
    add(a, list.text);
    free(list.text);
}

/* Keeps the arguments under the method's name and prints the call on System.out. */
static void record(JNIEnv *env, const char *method, Args *a) {
    const char *text = a->text ? a->text : "";
    Args line = {0};
    put(method, text);
    add(&line, "scryerapp:");
    add(&line, method);
    add(&line, text);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line.text));
    free(line.text);
    free(a->text);
}

#define JNI(name) JNIEXPORT void JNICALL Java_com_tordetix_scryer_ScryerJNI_##name

JNI(init)(JNIEnv *env, jclass c, jint api, jint width, jint height, jstring apkPath, jstring cachePath,
          jstring uiModel, jstring scriptModel, jstring clientVersion, jstring phoneModel, jstring channelCode,
          jstring revision, jstring deviceID, jstring macAddress, jstring phoneNumber) {
    Args a = {0};
    jstring strings[] = {apkPath, cachePath, uiModel, scriptModel, clientVersion, phoneModel, channelCode,
                         revision, deviceID, macAddress, phoneNumber};
    int i;
    addInt(&a, api);
    addInt(&a, width);
    addInt(&a, height);
    for (i = 0; i < 11; i++) addString(env, &a, strings[i]);
    record(env, "init", &a);
}

JNIEXPORT jstring JNICALL Java_com_tordetix_scryer_ScryerJNI_getSystemProperty(JNIEnv *env, jclass c, jstring name,
                                                                               jstring def) {
    jstring answer = def;
    int i;
    if (name == NULL) return def;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    for (i = 0; i < count; i++) {
        if (strcmp(names[i], n) == 0) {
            answer = values[i] ? (*env)->NewStringUTF(env, values[i]) : NULL;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return answer;
}

JNI(setSystemProperty)(JNIEnv *env, jclass c, jstring name, jstring value) {
    Args n = {0}, v = {0};
    if (name == NULL) return;
    addString(env, &n, name);
    if (value != NULL) {
        addString(env, &v, value);
        put(n.text, v.text);
    } else {
        put(n.text, "");
    }
    free(n.text);
    free(v.text);
}

JNI(sendEvent)(JNIEnv *env, jclass c, jint event, jstring data) {
    Args a = {0};
    addInt(&a, event);
    addString(env, &a, data);
    record(env, "sendEvent", &a);
}

JNI(onKeyEvent)(JNIEnv *env, jclass c, jint key, jint action) {
    Args a = {0};
    addInt(&a, key);
    addInt(&a, action);
    record(env, "onKeyEvent", &a);
}

JNI(onTouchEvent)(JNIEnv *env, jclass c, jint action, jint x, jint y) {
    Args a = {0};
    addInt(&a, action);
    addInt(&a, x);
    addInt(&a, y);
    record(env, "onTouchEvent", &a);
}

JNI(onMultiTouchEvent)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys, jint action) {
    Args a = {0};
    addInts(env, &a, ids);
    addFloats(env, &a, xs);
    addFloats(env, &a, ys);
    addInt(&a, action);
    record(env, "onMultiTouchEvent", &a);
}

#define NOARGS(name) JNI(name)(JNIEnv *env, jclass c) { Args a = {0}; record(env, #name, &a); }
NOARGS(initWindow)
NOARGS(loadApp)
NOARGS(update)
NOARGS(resume)
NOARGS(pause)
NOARGS(destroy)

JNI(wakeupVM)(JNIEnv *env, jclass c, jint vm, jint result) {
    Args a = {0};
    addInt(&a, vm);
    addInt(&a, result);
    record(env, "wakeupVM", &a);
}

JNI(inputSensorValue)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z, jlong timestamp) {
    Args a = {0};
    addFloat(&a, x);
    addFloat(&a, y);
    addFloat(&a, z);
    addInt(&a, timestamp);
    record(env, "inputSensorValue", &a);
}

JNIEXPORT void JNICALL Java_com_tordetix_scryer_TextFieldImpl_sendTextToWidget(JNIEnv *env, jclass c, jint handle,
                                                                               jstring text, jint reason) {
    Args a = {0};
    addInt(&a, handle);
    addString(env, &a, text);
    addInt(&a, reason);
    record(env, "sendTextToWidget", &a);
}
