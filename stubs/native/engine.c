/*
 * Stand-in for the native game engine (not rebuilt): every `native` method of
 * com.eldeto.rcl.RCLMainActivity and com.game.common.GameBindingClass. Each call appends one
 * line, the method's name and its arguments, to engine-calls.log in the directory that
 * cppSetDataDirectory gives. cppSwappyIsInitialized is true from cppSwappyInitialize until
 * cppSwappyFinalize. Nothing else.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

static char log_path[4096];
static int swappy_initialized;

static void record(const char *fmt, ...) {
  if (!log_path[0]) return;
  FILE *f = fopen(log_path, "a");
  if (!f) return;
  va_list ap;
  va_start(ap, fmt);
  vfprintf(f, fmt, ap);
  va_end(ap);
  fputc('\n', f);
  fclose(f);
}

/* Copies a Java string (or "null") into buf. */
static const char *cstr(JNIEnv *env, jstring s, char *buf, size_t n) {
  if (!s) return "null";
  const char *u = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(buf, n, "%s", u ? u : "");
  if (u) (*env)->ReleaseStringUTFChars(env, s, u);
  return buf;
}

static const char *boolstr(jboolean b) { return b ? "true" : "false"; }

#define RCL(name) JNIEXPORT void JNICALL Java_com_eldeto_rcl_RCLMainActivity_##name
#define GAME(name) JNIEXPORT void JNICALL Java_com_game_common_GameBindingClass_##name
/* A method without arguments: only its name is recorded. */
#define RCL_PLAIN(name) RCL(name)(JNIEnv *env, jobject self) { record(#name); }

RCL(cppSetDataDirectory)(JNIEnv *env, jclass cls, jstring path, jstring libDir, jstring pkg) {
  char p[2048], l[1024], k[256];
  cstr(env, path, p, sizeof p);
  snprintf(log_path, sizeof log_path, "%s/engine-calls.log", p);
  record("cppSetDataDirectory %s %s %s", p, cstr(env, libDir, l, sizeof l),
         cstr(env, pkg, k, sizeof k));
}

RCL_PLAIN(cppHandleAppStarted)
RCL_PLAIN(cppHandleAppStopped)
RCL_PLAIN(cppHandleAppResumed)
RCL_PLAIN(cppHandleAppPaused)
RCL_PLAIN(cppHandleAppDestroyed)
RCL_PLAIN(cppHandleSoftwareKeyboardDisappear)
RCL_PLAIN(cppHandleFinishComposing)
RCL_PLAIN(cppSwappyInit)
RCL_PLAIN(cppSwappyStart)
RCL_PLAIN(cppSwappyStop)
RCL_PLAIN(cppSwappyResetSurface)
RCL_PLAIN(cppSwappyRequestDraw)

RCL(cppSwappyInitialize)(JNIEnv *env, jobject self) {
  swappy_initialized = 1;
  record("cppSwappyInitialize");
}

RCL(cppSwappyFinalize)(JNIEnv *env, jobject self) {
  swappy_initialized = 0;
  record("cppSwappyFinalize");
}

JNIEXPORT jboolean JNICALL Java_com_eldeto_rcl_RCLMainActivity_cppSwappyIsInitialized(
    JNIEnv *env, jobject self) {
  record("cppSwappyIsInitialized %s", boolstr(swappy_initialized));
  return swappy_initialized ? JNI_TRUE : JNI_FALSE;
}

RCL(cppSwappySetSurface)(JNIEnv *env, jobject self, jobject surface, jint w, jint h) {
  record("cppSwappySetSurface %s %d %d", surface ? "surface" : "null", (int)w, (int)h);
}

RCL(cppSwappyResize)(JNIEnv *env, jobject self, jint w, jint h) {
  record("cppSwappyResize %d %d", (int)w, (int)h);
}

RCL(cppHandleCutoutSizeChanged)(JNIEnv *env, jclass cls, jint left, jint right) {
  record("cppHandleCutoutSizeChanged %d %d", (int)left, (int)right);
}

RCL(cppHandleSoftwareKeyboardAppear)(JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h) {
  record("cppHandleSoftwareKeyboardAppear %d %d %d %d", (int)x, (int)y, (int)w, (int)h);
}

RCL(cppHandleSoftwareKeyboardResize)(JNIEnv *env, jclass cls, jint ox, jint oy, jint ow, jint oh,
                                      jint nx, jint ny, jint nw, jint nh) {
  record("cppHandleSoftwareKeyboardResize %d %d %d %d %d %d %d %d", (int)ox, (int)oy, (int)ow,
         (int)oh, (int)nx, (int)ny, (int)nw, (int)nh);
}

RCL(cppHandleComposingRegionChanged)(JNIEnv *env, jclass cls, jint start, jint end) {
  record("cppHandleComposingRegionChanged %d %d", (int)start, (int)end);
}

RCL(cppHandleDeviceButton)(JNIEnv *env, jclass cls, jint button, jdouble t) {
  record("cppHandleDeviceButton %d %g", (int)button, t);
}

RCL(cppHandleDeviceRotated)(JNIEnv *env, jclass cls, jint rotation) {
  record("cppHandleDeviceRotated %d", (int)rotation);
}

RCL(cppHandleKey)(JNIEnv *env, jclass cls, jint key, jboolean pressed, jint unicode, jdouble t,
                  jboolean repeated) {
  record("cppHandleKey %d %s %d %g %s", (int)key, boolstr(pressed), (int)unicode, t, boolstr(repeated));
}

RCL(cppHandleScreenResized)(JNIEnv *env, jclass cls, jint w, jint h) {
  record("cppHandleScreenResized %d %d", (int)w, (int)h);
}

RCL(cppHandleText)(JNIEnv *env, jclass cls, jstring text, jboolean composing, jdouble t) {
  char b[1024];
  record("cppHandleText %s %s %g", cstr(env, text, b, sizeof b), boolstr(composing), t);
}

#define TOUCH(name)                                                                       \
  RCL(name)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jdouble t, jlong id) {           \
    record(#name " %g %g %g %lld", (double)x, (double)y, t, (long long)id);               \
  }
TOUCH(cppHandleTouchBegin)
TOUCH(cppHandleTouchMove)
TOUCH(cppHandleTouchEnd)

RCL(cppHandleTouchCancel)(JNIEnv *env, jclass cls, jdouble t) {
  record("cppHandleTouchCancel %g", t);
}

GAME(clientSignAutoLoginCheck)(JNIEnv *env, jclass cls, jint type, jstring token, jboolean ok) {
  char b[1024];
  record("clientSignAutoLoginCheck %d %s %s", (int)type, cstr(env, token, b, sizeof b), boolstr(ok));
}

GAME(clientSignInReceive)(JNIEnv *env, jclass cls, jint type, jstring token, jboolean ok,
                          jint error) {
  char b[1024];
  record("clientSignInReceive %d %s %s %d", (int)type, cstr(env, token, b, sizeof b), boolstr(ok),
         (int)error);
}

GAME(clientPermissionsRequestReceive)(JNIEnv *env, jclass cls, jstring name, jint state) {
  char b[256];
  record("clientPermissionsRequestReceive %s %d", cstr(env, name, b, sizeof b), (int)state);
}

GAME(clientDeviceInfoReceive)(JNIEnv *env, jclass cls, jstring buildType, jint versionCode,
                              jstring versionName, jint resourcesVersion, jstring extra) {
  char a[64], b[64], c[256];
  record("clientDeviceInfoReceive %s %d %s %d %s", cstr(env, buildType, a, sizeof a),
         (int)versionCode, cstr(env, versionName, b, sizeof b), (int)resourcesVersion,
         cstr(env, extra, c, sizeof c));
}

GAME(clientUuidReceive)(JNIEnv *env, jclass cls, jstring uuid) {
  char b[128];
  record("clientUuidReceive %s", cstr(env, uuid, b, sizeof b));
}

GAME(clientPushTokenReceive)(JNIEnv *env, jclass cls, jstring token) {
  char b[1024];
  record("clientPushTokenReceive %s", cstr(env, token, b, sizeof b));
}

GAME(clientShopListReceive)(JNIEnv *env, jclass cls, jstring id, jstring price, jlong micros,
                            jstring currency) {
  char a[256], b[128], c[16];
  record("clientShopListReceive %s %s %lld %s", cstr(env, id, a, sizeof a),
         cstr(env, price, b, sizeof b), (long long)micros, cstr(env, currency, c, sizeof c));
}

GAME(clientShopListEndReceive)(JNIEnv *env, jclass cls) { record("clientShopListEndReceive"); }

GAME(clientShopBuyReceive)(JNIEnv *env, jclass cls, jboolean ok, jint code, jstring id,
                           jstring order, jstring token, jstring json, jstring signature) {
  char a[256], b[256], c[1024], d[2048], e[1024];
  record("clientShopBuyReceive %s %d %s %s %s %s %s", boolstr(ok), (int)code,
         cstr(env, id, a, sizeof a), cstr(env, order, b, sizeof b),
         cstr(env, token, c, sizeof c), cstr(env, json, d, sizeof d),
         cstr(env, signature, e, sizeof e));
}

GAME(clientShopConsumeReceive)(JNIEnv *env, jclass cls, jboolean ok, jint code, jstring order) {
  char b[256];
  record("clientShopConsumeReceive %s %d %s", boolstr(ok), (int)code, cstr(env, order, b, sizeof b));
}
