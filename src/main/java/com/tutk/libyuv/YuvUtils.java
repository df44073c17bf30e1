package com.tutk.libyuv;

import java.nio.ByteBuffer;

/**
 * Thin Java front for native YUV conversions; every public method forwards its arguments unchanged
 * to the matching native method.
 */
public abstract class YuvUtils {
    static {
        // Loaded in the static initializer so the native methods are bound before any conversion
        // call; if the library is absent, the first use of this class fails.
        System.loadLibrary("tutk_media");
    }

    /**
     * Converts a packed I420 array into NV12 in the caller's output array; strides are row lengths
     * in bytes, and flip is passed straight through.
     */
    public static void i420ToNv12(byte[] i420, int length, int width, int height, byte[] outputNV12, int strideNV12, boolean flip) {
        nativeI420ToNV12(i420, length, width, height, outputNV12, strideNV12, flip);
    }

    private static native void nativeI420ToNV12(byte[] i420, int length, int width, int height, byte[] outputNV12, int strideNV12, boolean flip);

    /**
     * Same as i420ToNv12 but writes NV21, which differs from NV12 only in the order of the
     * interleaved chroma bytes.
     */
    public static void i420ToNv21(byte[] i420, int length, int width, int height, byte[] outputNV21, int strideNV21, boolean flip) {
        nativeI420ToNV21(i420, length, width, height, outputNV21, strideNV21, flip);
    }

    private static native void nativeI420ToNV21(byte[] i420, int length, int width, int height, byte[] outputNV21, int strideNV21, boolean flip);

    /**
     * 将 NV12 ByteBuffer 数据转换为 I420 ByteBuffer 数据
     *
     * @param nv12         NV12 数据
     * @param width        宽度
     * @param height       高度
     * @param length       NV12 数据的字节数
     * @param outputI420   I420 数据
     * @param strideI420   I420 数据一行的长度
     * @param flip         是否翻转
     */
    public static void nv12ToI420Buffer(ByteBuffer nv12, int length, int width, int height, ByteBuffer outputI420, int strideI420, boolean flip){
        // Takes ByteBuffers rather than arrays, so the native side reads and writes the buffers
        // passed in, not a Java copy.
        nativeNV12ToI420ByteBuffer(nv12, length, width, height, outputI420, strideI420, flip);
    }

    /**
     * 将 NV12 ByteBuffer 数据转换为 I420 ByteBuffer 数据
     * @param nv12         NV12 数据
     * @param width        宽度
     * @param height       高度
     * @param length       NV12 数据的字节数
     * @param outputI420   I420 数据
     * @param strideI420   I420 数据一行的长度
     * @param flip         是否翻转
     */
    private static native void nativeNV12ToI420ByteBuffer(ByteBuffer nv12, int length, int width, int height, ByteBuffer outputI420, int strideI420, boolean flip);


    /**
     * Android视频帧数据类型 YUV_420_888 转 I420 数据类型
     *
     * @param yBuffer      视频帧Y数据
     * @param yRowStride   视频帧Y数据一行的长度
     * @param uBuffer      视频帧U数据
     * @param uRowStride   视频帧U数据一行的长度
     * @param vBuffer      视频帧V数据
     * @param vRowStride   视频帧V数据一行的长度
     * @param width        视频帧的宽度
     * @param height       视频帧的高度
     * @param uvPixelStride 视频帧UV数据的PixelStride
     * @param i420Output   转换后的 I420 数据
     * @param rotation     旋转角度
     * @param flip         是否翻转
     */
    public static void android420ToI420(ByteBuffer yBuffer, int yRowStride, ByteBuffer uBuffer, int uRowStride, ByteBuffer vBuffer, int vRowStride, int uvPixelStride, int width, int height, byte[]i420Output, int rotation, boolean flip){
        // The three planes come separately with their own row strides; uvPixelStride is the byte
        // step between chroma samples, for example 1 for planar and 2 for interleaved chroma.
        nativeAndroid420ToI420(yBuffer, yRowStride, uBuffer, uRowStride, vBuffer, vRowStride, uvPixelStride, width,height,i420Output,rotation, flip);
    }

    /**
     * Android视频帧数据类型（YUV_420_888） 转 I420 数据类型
     *
     * @param yBuffer      视频帧Y数据
     * @param yRowStride   视频帧Y数据一行的长度
     * @param uBuffer      视频帧U数据
     * @param uRowStride   视频帧U数据一行的长度
     * @param vBuffer      视频帧V数据
     * @param vRowStride   视频帧V数据一行的长度
     * @param width        视频帧的宽度
     * @param height       视频帧的高度
     * @param uvPixelStride 视频帧UV数据的PixelStride
     * @param i420Output   转换后的 I420 数据
     * @param rotation     旋转角度
     * @param flip         是否翻转
     */
    private static native void nativeAndroid420ToI420(ByteBuffer yBuffer, int yRowStride, ByteBuffer uBuffer, int uRowStride, ByteBuffer vBuffer, int vRowStride, int uvPixelStride, int width, int height, byte[] i420Output, int rotation, boolean flip);

    /**
     * The output array must hold the whole ARGB image; for 4 bytes per pixel, a 640x480 frame
     * needs 1,228,800 bytes.
     */
    public static void i420ToArgb(byte[] i420, int length, int width, int height, byte[] argb) {
        nativeI420ToARGB(i420, length, width, height, argb);
    }

    private static native void nativeI420ToARGB(byte[] i420, int length, int width, int height, byte[] argb);

    /**
     * The verdict comes entirely from the native side; this method adds no checks of its own.
     */
    public static boolean isGreenScreen(ByteBuffer data, int width, int height) {
        return nativeIsGreenScreen(data, width, height);
    }

    private static native boolean nativeIsGreenScreen(ByteBuffer data, int width, int height);

    /**
     * Copies len bytes of the buffer into a new array on the native side.
     */
    public static byte[] bufferToByteArray(ByteBuffer buffer, int len) {
        return nativeBufferToByteArray(buffer, len);
    }

    private static native byte[] nativeBufferToByteArray(ByteBuffer buffer, int len);
}
