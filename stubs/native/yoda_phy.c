/*
 * Stand-in for the modem's native driver (libyoda_phy_*): each native method of
 * org.zaldalor.yoda.Physical is forwarded to the method of the same name and signature of the
 * Groovy device stand-in org.zaldalor.yoda.ModemDriver (stubs/) that belongs to that agent.
 */
#include <jni.h>

static jobject device(JNIEnv *env, jobject self, jclass *c) {
  *c = (*env)->FindClass(env, "org/zaldalor/yoda/ModemDriver");
  jmethodID of = *c ? (*env)->GetStaticMethodID(env, *c, "of", "(Ljava/lang/Object;)Lorg/zaldalor/yoda/ModemDriver;") : NULL;
  return of ? (*env)->CallStaticObjectMethod(env, *c, of, self) : NULL;
}

#define FWD(ret, call, name, sig, params, ...) \
  JNIEXPORT ret JNICALL Java_org_zaldalor_yoda_Physical_##name(JNIEnv *env, jobject self params) { \
    jclass c; \
    jobject d = device(env, self, &c); \
    jmethodID m = d ? (*env)->GetMethodID(env, c, #name, sig) : NULL; \
    if (!m) return 0; \
    return (*env)->call(env, d, m __VA_ARGS__); \
  }
#define P(...) , __VA_ARGS__

FWD(jint, CallIntMethod, nativeInit, "(Ljava/lang/String;ILjava/lang/String;)I", P(jstring a, jint b, jstring c2), , a, b, c2)
FWD(jint, CallIntMethod, nativeShutdown, "()I", , )
FWD(jint, CallIntMethod, nativeLogLevel, "(I)I", P(jint a), , a)
FWD(jint, CallIntMethod, nativeSleep, "(J)I", P(jlong a), , a)
FWD(jobject, CallObjectMethod, msgrcv, "()Ljava/lang/Object;", , )
FWD(jboolean, CallBooleanMethod, isNativeParamReadOnly, "(Ljava/lang/String;I)Z", P(jstring a, jint b), , a, b)
FWD(jobject, CallObjectMethod, getNativeParam, "(Ljava/lang/String;I)Ljava/lang/Object;", P(jstring a, jint b), , a, b)
FWD(jobject, CallObjectMethod, setNativeParam, "(Ljava/lang/String;ILjava/lang/Object;)Ljava/lang/Object;", P(jstring a, jint b, jobject v), , a, b, v)
FWD(jint, CallIntMethod, clear, "()I", , )
FWD(jint, CallIntMethod, txFrame, "(I[BJZJ)I", P(jint a, jbyteArray b, jlong t, jboolean w, jlong id), , a, b, t, w, id)
FWD(jint, CallIntMethod, fecDecode, "(I[FJ)I", P(jint a, jfloatArray b, jlong t), , a, b, t)
FWD(jint, CallIntMethod, txBasebandSignal, "(I[FFFJZJ)I", P(jint a, jfloatArray b, jfloat fc, jfloat fs, jlong t, jboolean w, jlong id), , a, b, fc, fs, t, w, id)
FWD(jint, CallIntMethod, rxBasebandSignal, "(I[FFF)I", P(jint a, jfloatArray b, jfloat fc, jfloat fs), , a, b, fc, fs)
FWD(jint, CallIntMethod, record, "(IIIJ)I", P(jint a, jint b, jint adc, jlong id), , a, b, adc, id)
FWD(jint, CallIntMethod, setHFMPreamble, "(IIIIF)I", P(jint a, jint b, jint sps, jint len, jfloat fc), , a, b, sps, len, fc)
FWD(jint, CallIntMethod, setMSeqPreamble, "(IIIF)I", P(jint a, jint sps, jint len, jfloat fc), , a, sps, len, fc)
FWD(jint, CallIntMethod, setPreamble, "(I[F)I", P(jint a, jfloatArray b), , a, b)
FWD(jint, CallIntMethod, setJanusPreamble, "(I)I", P(jint a), , a)
FWD(jstring, CallObjectMethod, getLastError, "()Ljava/lang/String;", , )
