// Stand-in for the maker's libImageSDK.so: the forwarders that Forwarders.java writes hand each
// native method of ImageSDK to ImageSDKStub's method of its name less the UFM_ or UFE_ prefix.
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
