#include <jni.h>

/* Stroke width of the biorhythm curves, as wide as the legend swatches that stand for them. */
static jint curve_width(void) {
    return 3;
}

JNIEXPORT jint JNICALL
Java_jp_gr_java_1conf_siranet_biorhythm_GraphView_sizeFromJNI(JNIEnv *env, jobject view) {
    return curve_width();
}

JNIEXPORT jint JNICALL
Java_jp_gr_java_1conf_siranet_biorhythm_GraphView2_sizeFromJNI(JNIEnv *env, jobject view) {
    return curve_width();
}
