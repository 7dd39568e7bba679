/*
 * Stand-in for the maker's libImageSDK.so, which can't be had: each native method of
 * com.norlezo.ImageSDK is forwarded to the static method of com.norlezo.stub.ImageSDKStub
 * of the same name less its UFM_ or UFE_ prefix. The forwarders are made by Forwarders.java.
 */
#include <stdarg.h>
#include <jni.h>

//A missing method or an exception thrown by it answers -112 (ERR_INVALID_PARAMETERS).
static jint forward(JNIEnv *env, const char *name, const char *signature, ...)
{
	jint ret = -112;
	jclass stub = (*env)->FindClass(env, "com/norlezo/stub/ImageSDKStub");
	jmethodID method = stub ? (*env)->GetStaticMethodID(env, stub, name, signature) : NULL;
	if(method)
	{
		va_list args;
		va_start(args, signature);
		ret = (*env)->CallStaticIntMethodV(env, stub, method, args);
		va_end(args);
	}
	if((*env)->ExceptionCheck(env))
	{
		(*env)->ExceptionClear(env);
		ret = -112;
	}
	return ret;
}

#include "forwarders.h"
