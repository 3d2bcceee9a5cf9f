/*
 * Stand-in for the native game engine (libbedrock.so), which is not rebuilt here. It implements
 * exactly the native methods that the Java layer declares: BedrockWrapper's and
 * brFacebookManager's delegates. Each call prints one line naming itself and its arguments
 * through java.lang.System.out, so that a run shows what reached the engine.
 */
#include <jni.h>
#include <stdio.h>

#define kBedrockVersionString "1.0.0-stub"
#define kBackKeyCode 4

static jboolean s_loggedOnAnonymously = JNI_FALSE;

static void printLine(JNIEnv *env, const char *line)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jclass printStreamClass = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStreamClass, "println", "(Ljava/lang/String;)V");
	jmethodID flush = (*env)->GetMethodID(env, printStreamClass, "flush", "()V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
	(*env)->CallVoidMethod(env, out, flush);
}

JNIEXPORT jstring JNICALL Java_com_alrono_bedrock_wrapper_BedrockWrapper_brGetBedrockVersionString(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: brGetBedrockVersionString() -> " kBedrockVersionString);
	return (*env)->NewStringUTF(env, kBedrockVersionString);
}

JNIEXPORT jboolean JNICALL Java_com_alrono_bedrock_wrapper_BedrockWrapper_onKeyEvent(JNIEnv *env, jobject obj, jint keyCode, jint action)
{
	char line[128];
	jboolean consumed = (keyCode == kBackKeyCode) ? JNI_TRUE : JNI_FALSE;
	snprintf(line, sizeof(line), "engine: onKeyEvent(%d, %d) -> %s", (int)keyCode, (int)action, consumed ? "true" : "false");
	printLine(env, line);
	return consumed;
}

JNIEXPORT jboolean JNICALL Java_com_alrono_bedrock_wrapper_BedrockWrapper_GetLoggedOnAnonymously(JNIEnv *env, jobject obj)
{
	printLine(env, s_loggedOnAnonymously ? "engine: GetLoggedOnAnonymously() -> true" : "engine: GetLoggedOnAnonymously() -> false");
	return s_loggedOnAnonymously;
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_wrapper_BedrockWrapper_LogOut(JNIEnv *env, jobject obj)
{
	s_loggedOnAnonymously = JNI_TRUE;
	printLine(env, "engine: LogOut()");
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookEnable(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: delegateFacebookEnable()");
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookRequestLoadedCallback(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: delegateFacebookRequestLoadedCallback()");
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookRequestFailedCallback(JNIEnv *env, jclass cls, jint errorCode)
{
	char line[128];
	snprintf(line, sizeof(line), "engine: delegateFacebookRequestFailedCallback(%d)", (int)errorCode);
	printLine(env, line);
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookLoginForReadCallback(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: delegateFacebookLoginForReadCallback()");
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookLoginForPublishCallback(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: delegateFacebookLoginForPublishCallback()");
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookLoginFailedCallback(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: delegateFacebookLoginFailedCallback()");
}

JNIEXPORT void JNICALL Java_com_alrono_bedrock_facebook_brFacebookManager_delegateFacebookCreateSessionCallback(JNIEnv *env, jclass cls)
{
	printLine(env, "engine: delegateFacebookCreateSessionCallback()");
}
