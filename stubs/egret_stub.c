/*
 * Stand-in for the native engine library libegret.so, which cannot be had here. It implements
 * every native method of the project plainly: encode returns its input, every other method
 * records its call as "name(arg,arg,...)" in org.egret.stub.EngineStub, which tests and the
 * example read and clear. It renders nothing and runs no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* The record lives in EngineStub, so that every loaded copy of this library shares it. */
static void add(JNIEnv *env, const char *entry) {
    jclass cls = (*env)->FindClass(env, "org/egret/stub/EngineStub");
    jmethodID record = (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, entry);
    (*env)->CallStaticVoidMethod(env, cls, record, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

/* fmt: one letter per argument: i int, j long, z boolean, s jstring */
static void rec(JNIEnv *env, const char *name, const char *fmt, ...) {
    char buf[8192];
    size_t n = snprintf(buf, sizeof buf, "%s(", name);
    va_list ap;
    va_start(ap, fmt);
    for (const char *f = fmt; *f && n < sizeof buf; f++) {
        const char *sep = f == fmt ? "" : ",";
        if (*f == 'i') {
            n += snprintf(buf + n, sizeof buf - n, "%s%d", sep, va_arg(ap, int));
        } else if (*f == 'j') {
            n += snprintf(buf + n, sizeof buf - n, "%s%lld", sep, (long long) va_arg(ap, jlong));
        } else if (*f == 'z') {
            n += snprintf(buf + n, sizeof buf - n, "%s%s", sep, va_arg(ap, int) ? "true" : "false");
        } else {
            jstring s = va_arg(ap, jstring);
            const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
            n += snprintf(buf + n, sizeof buf - n, "%s%s", sep, c);
            if (s) (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
    va_end(ap);
    if (n < sizeof buf) snprintf(buf + n, sizeof buf - n, ")");
    add(env, buf);
}

#define J(cls, m) JNIEXPORT void JNICALL Java_org_egret_##cls##_##m

/* org.egret.android.gameloader.JniShell */
J(android_gameloader_JniShell, setGameUpdateUrl)(JNIEnv *e, jclass c, jstring a, jstring b) { rec(e, "setGameUpdateUrl", "ss", a, b); }
J(android_gameloader_JniShell, nativeOnDownloadGameZipFailed)(JNIEnv *e, jclass c) { rec(e, "nativeOnDownloadGameZipFailed", ""); }
J(android_gameloader_JniShell, nativeOnDownloadGameZipSuccess)(JNIEnv *e, jclass c) { rec(e, "nativeOnDownloadGameZipSuccess", ""); }
JNIEXPORT jstring JNICALL Java_org_egret_android_gameloader_JniShell_encode(JNIEnv *e, jclass c, jstring s) { return s; }

/* org.egret.runtime.net.JniShell */
J(runtime_net_JniShell, requestCallback)(JNIEnv *e, jclass c, jint h, jint ok, jstring info) { rec(e, "requestCallback", "iis", h, ok, info); }
J(runtime_net_JniShell, progressCallback)(JNIEnv *e, jclass c, jint h, jint now, jint total) { rec(e, "progressCallback", "iii", h, now, total); }
J(runtime_net_JniShell, downloadCallback)(JNIEnv *e, jclass c, jint h, jint ok) { rec(e, "downloadCallback", "ii", h, ok); }

/* org.egret.egretframeworknative.egretjni */
J(egretframeworknative_egretjni_BitmapTool, nativeLoadTextureCallBack)(JNIEnv *e, jclass c, jint id, jboolean limited, jstring url, jobject wrapper) { rec(e, "nativeLoadTextureCallBack", "izs", id, limited, url); }
J(egretframeworknative_egretjni_PluginHelper, nativeRecivePluginInfo)(JNIEnv *e, jclass c, jstring info) { rec(e, "nativeRecivePluginInfo", "s", info); }
J(egretframeworknative_egretjni_EGTSound, nativePreloadEffectAsyncCallback)(JNIEnv *e, jclass c, jlong id) { rec(e, "nativePreloadEffectAsyncCallback", "j", id); }
J(egretframeworknative_editbox_EditBoxDialog, nativeSetEditBoxText)(JNIEnv *e, jclass c, jstring text) { rec(e, "nativeSetEditBoxText", "s", text); }
J(bridge_core_RuntimeInterfaceBridge, nativeCallInterface)(JNIEnv *e, jclass c, jstring name, jstring content) { rec(e, "nativeCallInterface", "ss", name, content); }

/* org.egret.egretframeworknative.GL2JNIView */
J(egretframeworknative_GL2JNIView, nativeOnStart)(JNIEnv *e, jclass c) { rec(e, "nativeOnStart", ""); }
J(egretframeworknative_GL2JNIView, nativeOnPause)(JNIEnv *e, jclass c) { rec(e, "nativeOnPause", ""); }
J(egretframeworknative_GL2JNIView, nativeOnResume)(JNIEnv *e, jclass c) { rec(e, "nativeOnResume", ""); }
J(egretframeworknative_GL2JNIView, nativeReload)(JNIEnv *e, jclass c) { rec(e, "nativeReload", ""); }
J(egretframeworknative_GL2JNIView, nativeOnSurfaceCreated)(JNIEnv *e, jclass c) { rec(e, "nativeOnSurfaceCreated", ""); }
J(egretframeworknative_GL2JNIView, nativeOnSurfaceChanged)(JNIEnv *e, jclass c, jint w, jint h) { rec(e, "nativeOnSurfaceChanged", "ii", w, h); }
J(egretframeworknative_GL2JNIView, nativeOnDrawFrame)(JNIEnv *e, jclass c) { rec(e, "nativeOnDrawFrame", ""); }
