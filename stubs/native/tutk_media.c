/*
 * Stand-in for the native library libtutk_media: the natives of com.tutk.libyuv.YuvUtils (YUV
 * conversions, done for real), com.tutk.webrtc.AudioProcessing (samples pass through unchanged)
 * and com.tutk.utils.PermissionCheck (the licence checks, which always refuse).
 *
 * Every caller of the I420/NV12 conversions and of i420ToArgb passes (data, data length, width,
 * height, output, 0, flip), and every caller of android420ToI420 passes (..., uv pixel stride,
 * width, height, output, rotation, flip): the arguments are read here the way they are passed.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned char u8;

/* Copies a w x h plane whose samples lie pix bytes apart in rows row bytes apart into a packed
 * plane (samples step bytes apart), turned clockwise by rot degrees and, with flip, upside down. */
static void plane(const u8 *s, int row, int pix, int w, int h, u8 *d, int step, int rot, int flip)
{
    int dw = (rot == 90 || rot == 270) ? h : w;
    for (int y = 0; y < h; y++) {
        const u8 *sr = s + (flip ? h - 1 - y : y) * row;
        for (int x = 0; x < w; x++) {
            int dx = x, dy = y;
            if (rot == 90) { dx = h - 1 - y; dy = x; }
            else if (rot == 180) { dx = w - 1 - x; dy = h - 1 - y; }
            else if (rot == 270) { dx = y; dy = w - 1 - x; }
            d[(dy * dw + dx) * step] = sr[x * pix];
        }
    }
}

/* I420 to NV12 (vu 0) or NV21 (vu 1). */
static void i420_to_nv(JNIEnv *env, jbyteArray src, jint w, jint h, jbyteArray dst, jboolean flip, int vu)
{
    u8 *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    u8 *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    int cw = w / 2, ch = h / 2;
    plane(s, w, 1, w, h, d, 1, 0, flip);
    plane(s + w * h, cw, 1, cw, ch, d + w * h + vu, 2, 0, flip);
    plane(s + w * h + cw * ch, cw, 1, cw, ch, d + w * h + 1 - vu, 2, 0, flip);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_tutk_libyuv_YuvUtils_nativeI420ToNV12(JNIEnv *env, jclass c, jbyteArray src,
        jint len, jint w, jint h, jbyteArray dst, jint stride, jboolean flip)
{
    i420_to_nv(env, src, w, h, dst, flip, 0);
}

JNIEXPORT void JNICALL Java_com_tutk_libyuv_YuvUtils_nativeI420ToNV21(JNIEnv *env, jclass c, jbyteArray src,
        jint len, jint w, jint h, jbyteArray dst, jint stride, jboolean flip)
{
    i420_to_nv(env, src, w, h, dst, flip, 1);
}

JNIEXPORT void JNICALL Java_com_tutk_libyuv_YuvUtils_nativeNV12ToI420ByteBuffer(JNIEnv *env, jclass c, jobject src,
        jint len, jint w, jint h, jobject dst, jint stride, jboolean flip)
{
    u8 *s = (*env)->GetDirectBufferAddress(env, src), *d = (*env)->GetDirectBufferAddress(env, dst);
    int cw = w / 2, ch = h / 2;
    plane(s, w, 1, w, h, d, 1, 0, flip);
    plane(s + w * h, w, 2, cw, ch, d + w * h, 1, 0, flip);
    plane(s + w * h + 1, w, 2, cw, ch, d + w * h + cw * ch, 1, 0, flip);
}

JNIEXPORT void JNICALL Java_com_tutk_libyuv_YuvUtils_nativeAndroid420ToI420(JNIEnv *env, jclass c,
        jobject yb, jint yRow, jobject ub, jint uRow, jobject vb, jint vRow, jint pix, jint w, jint h,
        jbyteArray dst, jint rot, jboolean flip)
{
    u8 *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    int cw = w / 2, ch = h / 2;
    plane((*env)->GetDirectBufferAddress(env, yb), yRow, 1, w, h, d, 1, rot, flip);
    plane((*env)->GetDirectBufferAddress(env, ub), uRow, pix, cw, ch, d + w * h, 1, rot, flip);
    plane((*env)->GetDirectBufferAddress(env, vb), vRow, pix, cw, ch, d + w * h + cw * ch, 1, rot, flip);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
}

static u8 clamp(int v)
{
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* BT.601 video range; bytes R, G, B, A per pixel as Bitmap.copyPixelsFromBuffer reads ARGB_8888. */
JNIEXPORT void JNICALL Java_com_tutk_libyuv_YuvUtils_nativeI420ToARGB(JNIEnv *env, jclass c, jbyteArray src,
        jint len, jint w, jint h, jbyteArray dst)
{
    u8 *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    u8 *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    int cw = w / 2;
    const u8 *u = s + w * h, *v = u + cw * (h / 2);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int Y = 298 * (s[y * w + x] - 16), U = u[(y / 2) * cw + x / 2] - 128, V = v[(y / 2) * cw + x / 2] - 128;
            u8 *p = d + (y * w + x) * 4;
            p[0] = clamp((Y + 409 * V + 128) >> 8);
            p[1] = clamp((Y - 100 * U - 208 * V + 128) >> 8);
            p[2] = clamp((Y + 516 * U + 128) >> 8);
            p[3] = 255;
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

/* An I420 frame is green where the decoder left it unwritten (Y, U, V all 0): the check looks at
 * the last rows of U and V, which a partly written frame leaves at 0 too. */
JNIEXPORT jboolean JNICALL Java_com_tutk_libyuv_YuvUtils_nativeIsGreenScreen(JNIEnv *env, jclass c, jobject buf,
        jint w, jint h)
{
    const u8 *s = (*env)->GetDirectBufferAddress(env, buf);
    int cw = w / 2, ch = h / 2;
    if (s == NULL || (*env)->GetDirectBufferCapacity(env, buf) < (jlong) w * h * 3 / 2)
        return JNI_FALSE;
    for (int x = 0; x < cw; x++)
        if (s[w * h + (ch - 1) * cw + x] || s[w * h + cw * ch + (ch - 1) * cw + x])
            return JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_com_tutk_libyuv_YuvUtils_nativeBufferToByteArray(JNIEnv *env, jclass c, jobject buf,
        jint len)
{
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (*env)->GetDirectBufferAddress(env, buf));
    return out;
}

/* Audio processing: a handle that keeps the delay; near-end samples are left as they are. */
JNIEXPORT jlong JNICALL Java_com_tutk_webrtc_AudioProcessing_initAudioProcessor(JNIEnv *env, jclass c, jint rate)
{
    return (jlong) (intptr_t) calloc(1, sizeof(jint));
}

JNIEXPORT void JNICALL Java_com_tutk_webrtc_AudioProcessing_setDelayMs(JNIEnv *env, jclass c, jlong handle, jint ms)
{
    *(jint *) (intptr_t) handle = ms;
}

JNIEXPORT jint JNICALL Java_com_tutk_webrtc_AudioProcessing_processNearStream(JNIEnv *env, jclass c, jlong handle,
        jbyteArray frame, jint len)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_tutk_webrtc_AudioProcessing_releaseAudioProcessor(JNIEnv *env, jclass c, jlong handle)
{
    free((void *) (intptr_t) handle);
}

/* Licence checks: always refused. */
JNIEXPORT jint JNICALL Java_com_tutk_utils_PermissionCheck_nativeCheckLocalPackageName(JNIEnv *env, jclass c, jstring name)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_com_tutk_utils_PermissionCheck_nativeGetPrivateKeyCode(JNIEnv *env, jclass c)
{
    return -10000;
}

/* No request is made: the key-check server's answer is always a refusal with HTTP 200. */
JNIEXPORT jstring JNICALL Java_com_tutk_utils_PermissionCheck_nativeStartPrivateKeyCheck(JNIEnv *env, jclass c,
        jstring key, jint region)
{
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, "privateKeyHttpCode", "I"), 200);
    return (*env)->NewStringUTF(env, "{\"code\":-10000,\"msg\":\"Invalid private key\"}");
}
