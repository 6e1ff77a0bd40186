/* Stand-in for the protection SDK's native library gvradio (not served by any registry):
 * FirstActivity loads it and calls mimiminit(), which here only reports that it ran. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_obtefen_main_FirstActivity_mimiminit(JNIEnv *env, jobject thiz)
{
    fprintf(stderr, "[gvradio stand-in] mimiminit\n");
}
