/*
 * Stand-in for the modem's native driver (libyoda_phy_*): each native method of
 * org.zaldalor.yoda.Physical is forwarded to the static method of the same name and signature in
 * the Groovy device stand-in org.zaldalor.yoda.ModemDriver (stubs/).
 */
#include <jni.h>

#define FWD(ret, call, name, sig, params, ...) \
  JNIEXPORT ret JNICALL Java_org_zaldalor_yoda_Physical_##name(JNIEnv *env, jobject self params) { \
    jclass c = (*env)->FindClass(env, "org/zaldalor/yoda/ModemDriver"); \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, #name, sig) : NULL; \
    if (!m) return 0; \
    return (*env)->call(env, c, m __VA_ARGS__); \
  }
#define P(...) , __VA_ARGS__

FWD(jint, CallStaticIntMethod, nativeInit, "(Ljava/lang/String;ILjava/lang/String;)I", P(jstring a, jint b, jstring c2), , a, b, c2)
FWD(jint, CallStaticIntMethod, nativeShutdown, "()I", , )
FWD(jint, CallStaticIntMethod, nativeLogLevel, "(I)I", P(jint a), , a)
FWD(jint, CallStaticIntMethod, nativeSleep, "(J)I", P(jlong a), , a)
FWD(jobject, CallStaticObjectMethod, msgrcv, "()Ljava/lang/Object;", , )
FWD(jboolean, CallStaticBooleanMethod, isNativeParamReadOnly, "(Ljava/lang/String;I)Z", P(jstring a, jint b), , a, b)
FWD(jobject, CallStaticObjectMethod, getNativeParam, "(Ljava/lang/String;I)Ljava/lang/Object;", P(jstring a, jint b), , a, b)
FWD(jobject, CallStaticObjectMethod, setNativeParam, "(Ljava/lang/String;ILjava/lang/Object;)Ljava/lang/Object;", P(jstring a, jint b, jobject v), , a, b, v)
FWD(jint, CallStaticIntMethod, clear, "()I", , )
FWD(jint, CallStaticIntMethod, txFrame, "(I[BJZJ)I", P(jint a, jbyteArray b, jlong t, jboolean w, jlong id), , a, b, t, w, id)
FWD(jint, CallStaticIntMethod, fecDecode, "(I[FJ)I", P(jint a, jfloatArray b, jlong t), , a, b, t)
FWD(jint, CallStaticIntMethod, txBasebandSignal, "(I[FFFJZJ)I", P(jint a, jfloatArray b, jfloat fc, jfloat fs, jlong t, jboolean w, jlong id), , a, b, fc, fs, t, w, id)
FWD(jint, CallStaticIntMethod, rxBasebandSignal, "(I[FFF)I", P(jint a, jfloatArray b, jfloat fc, jfloat fs), , a, b, fc, fs)
FWD(jint, CallStaticIntMethod, record, "(IIIJ)I", P(jint a, jint b, jint adc, jlong id), , a, b, adc, id)
FWD(jint, CallStaticIntMethod, setHFMPreamble, "(IIIIF)I", P(jint a, jint b, jint sps, jint len, jfloat fc), , a, b, sps, len, fc)
FWD(jint, CallStaticIntMethod, setMSeqPreamble, "(IIIF)I", P(jint a, jint sps, jint len, jfloat fc), , a, sps, len, fc)
FWD(jint, CallStaticIntMethod, setPreamble, "(I[F)I", P(jint a, jfloatArray b), , a, b)
FWD(jint, CallStaticIntMethod, setJanusPreamble, "(I)I", P(jint a), , a)
FWD(jstring, CallStaticObjectMethod, getLastError, "()Ljava/lang/String;", , )
