/* Stand-in for the game's native library: each native method logs its call through android.util.Log. */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *msg) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "native"), (*env)->NewStringUTF(env, msg));
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeInitPlugins(JNIEnv *env, jclass cls) {
	say(env, "nativeInitPlugins");
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_AppBaseActivity_nativeNewScheme(JNIEnv *env, jclass cls) {
	say(env, "nativeNewScheme");
}

JNIEXPORT void JNICALL Java_com_belsalix_gameclientlib3_ConnectionChangeReceiver_nativeNetStatusChange(JNIEnv *env, jclass cls, jint type) {
	char msg[40];
	snprintf(msg, sizeof msg, "nativeNetStatusChange %d", (int) type);
	say(env, msg);
}
