/*
 * Wraps an Android MediaCodec video decoder that turns H.264 or HEVC frames into YUV data or
 * renders them to a Surface. init picks a decoder, preferring the first one that reports at least
 * 4K, and fixes an output mode. decodeOneFrame then drives queueInput and dequeueOutput, which
 * share the codec, the outputStarted timeout switch and the pendingFrameNumbers map that links
 * outputs to input frame numbers. Results come back as a ByteBuffer that is reused by later calls,
 * plus caller-owned arrays for the sizes and a status code. unInit tears the codec down and clears
 * the state so init can run again.
 */
package com.tutk.IOTC;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Range;
import android.view.Surface;

import com.tutk.libyuv.YuvUtils;

import java.nio.ByteBuffer;

public class MediaDecoder {

    /**
     * Chosen once in init. The planar mode copies byte buffers, the Image mode converts image
     * planes, and the null mode renders straight to the Surface and hands no data back.
     */
    enum OutputMode {
        YUV420Planar_outputBuffer(0),
        YUV420Flexible_outputImage(1),
        YUV420Flexible_outputNull(2);

        OutputMode(int value) {
            this.value = value;
        }
    private final int value;
    }

    private OutputMode outputMode;
    /**
     * Consecutive-failure counters updated by decodeOneFrame. A success resets each one to 0.
     */
    private int inputErrorCount = 0;
    private int outputErrorCount = 0;
    private int colorFormat = 0;
    private MediaCodec codec;
    private boolean isHighResolution = false;
    /**
     * Becomes true on the first dequeued output buffer, which shortens both dequeue timeouts from
     * 30000 to 10000 microseconds.
     */
    private boolean outputStarted = false;

    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Maps the presentation time given to each queued input to its frame number, so an output's
     * bufferInfo.presentationTimeUs tells which frame was decoded. Entries are removed when
     * matched and cleared in unInit.
     */
    private final ArrayMap<Long, Long> pendingFrameNumbers = new ArrayMap<>();

    /**
     * Copies one whole frame into a codec input buffer. It returns false if no buffer was free
     * within the timeout or if any codec call threw IllegalStateException, and in that case the
     * frame is not recorded in pendingFrameNumbers.
     */
    private boolean queueInput(AVFrame frame) {
        int inputIndex = -1;
        try {
            inputIndex = codec.dequeueInputBuffer(this.outputStarted ? 10000 : 30000);
        }catch (IllegalStateException e){
            e.printStackTrace();
            LogUtils.e("MediaDecode", "inputBuffer",  "IllegalStateException dequeueInputBuffer " + e.getMessage());
        }
        boolean success = inputIndex >= 0;
        if (success) {
            try {
                this.inputBuffer = codec.getInputBuffer(inputIndex);
            }catch (IllegalStateException e){
                this.inputBuffer = null;
                success = false;
                e.printStackTrace();
                LogUtils.e("MediaDecode", "inputBuffer",  "IllegalStateException getInputBuffer " + e.getMessage());
            }

            if (inputBuffer != null) {
                try {
                    inputBuffer.clear();
                    inputBuffer.put(frame.frmData, 0, frame.frmData.length);
                    int flags = frame.isIFrame() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    // The presentation time is the current monotonic clock in microseconds, not
                    // the frame's own timestamp, so it serves only as the key into
                    // pendingFrameNumbers. Two frames queued in the same microsecond would share
                    // one entry.
                    long timestamp = System.nanoTime() / 1000L;
                    codec.queueInputBuffer(inputIndex, 0, frame.frmData.length, timestamp, flags);

                    pendingFrameNumbers.put(timestamp, frame.getFrmNo());
                }catch (IllegalStateException e) {
                    success = false;
                    e.printStackTrace();
                    LogUtils.e("MediaDecode", "inputBuffer",  "IllegalStateException queueInputBuffer " + e.getMessage());
                }
            }
        }

        LogUtils.d("MediaDecode", "inputBuffer",  "inputIndex = " + inputIndex
                        + " number = " + frame.getFrmNo()
                        + " success = " + success);

        return success;
    }

    private ByteBuffer outputBuffer = null;
    private ByteBuffer scratchBuffer = null;

    /**
     * Waits for one decoded buffer and returns its YUV data or null. status[0] becomes -1 when no
     * buffer came out (timeout, format change, buffers change or exception) and 0 otherwise, even
     * when the result is null because the mode returns no data or the frame was dropped. videoSize
     * and memorySize are written only on a format change and read on later calls, so the caller
     * should keep passing the same arrays.
     */
    private ByteBuffer dequeueOutput(int[] videoSize, int[] memorySize, int[] status) {
        int outputIndex = -1;
        try {
            outputIndex = codec.dequeueOutputBuffer(bufferInfo, outputStarted ? 10000 : 30000);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        if (outputIndex >= 0) {
            outputStarted = true;
            // Only the Surface mode renders on release. The other modes release without rendering
            // after copying the data out.
            boolean render = outputMode == OutputMode.YUV420Flexible_outputNull; //不需要回调数据则render = true
            switch (outputMode) {

                case YUV420Flexible_outputImage: {
                    Image image = codec.getOutputImage(outputIndex);
                    if (image != null) {
                        ByteBuffer inputY = image.getPlanes()[0].getBuffer();
                        ByteBuffer inputU = image.getPlanes()[1].getBuffer();
                        ByteBuffer inputV = image.getPlanes()[2].getBuffer();
                        int strideY = image.getPlanes()[0].getRowStride();
                        int strideU = image.getPlanes()[1].getRowStride();
                        int strideV = image.getPlanes()[2].getRowStride();
                        int strideUV = image.getPlanes()[1].getPixelStride();
                        int strideDest = image.getWidth();
                        int heightDest = image.getHeight();

                        // I420 needs width × height × 3 / 2 bytes, so 1920 × 1080 gives 3110400.
                        // The buffer is reallocated only when that size changes.
                        if (outputBuffer == null || outputBuffer.capacity() != strideDest * heightDest * 3 / 2) {
                            outputBuffer = ByteBuffer.allocateDirect(strideDest * heightDest * 3 / 2);
                        }
                        YuvUtils.android420ToI420(
                                inputY, strideY, inputU, strideU, inputV, strideV, strideUV,
                                strideDest, heightDest, outputBuffer.array(), 0, false);

                        image.close();
                    }
                    codec.releaseOutputBuffer(outputIndex, render);
                }
                break;

                case YUV420Planar_outputBuffer: {
                    outputBuffer = codec.getOutputBuffer(outputIndex);
                    if (outputBuffer != null) {
                        // The output is copied into scratchBuffer before the codec gets its
                        // buffer back. Semi-planar output is repacked into planar I420 there, so
                        // callers always receive planar data. The conversion uses the decoder
                        // memory size, not the cropped size.
                        if (scratchBuffer == null || scratchBuffer.capacity() != outputBuffer.capacity()) {
                            scratchBuffer = ByteBuffer.allocateDirect(outputBuffer.capacity());
                        }
                        if (colorFormat == COLOR_FormatYUV420SemiPlanar) {
                            YuvUtils.nv12ToI420Buffer(
                                    outputBuffer, outputBuffer.capacity(),
                                    memorySize[0], memorySize[1], scratchBuffer, 0, false);
                        } else {
                            // clear resets position and limit so that put copies the codec
                            // buffer's full capacity, and rewind leaves scratchBuffer ready to
                            // read from its start.
                            outputBuffer.clear();
                            scratchBuffer.clear();
                            scratchBuffer.put(outputBuffer).rewind();
                        }
                        // outputBuffer now points at the copy, because the codec's own buffer must
                        // not be used after releaseOutputBuffer.
                        outputBuffer = scratchBuffer;
                    }
                    codec.releaseOutputBuffer(outputIndex, render);
                    break;
                }

                default:
                    codec.releaseOutputBuffer(outputIndex, render);
                    break;
            }
        }

        //output not ready
        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            //现在已过时,新的API可以让其自动处理. 表示output buffers发生变化.客户端应该重新指向新的buffers
            LogUtils.w("MediaDecode", "outputBuffer", "output buffers changed");

        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            //输出MediaFormat发生变化,需要更新分辨率和颜色格式
            colorFormat = updateOutputFormat(videoSize, memorySize);
            LogUtils.w("MediaDecode", "outputBuffer", "format changed" +
                    ", videoSize = " + videoSize[0] + "x" + videoSize[1] +
                    ", memorySize = " + memorySize[0] + "x" + memorySize[1] +
                    ", format = " + colorFormat);

        }

        boolean success = outputIndex >= 0;
        Long number = null;
        if (success) {
            // Removing the entry matches this output to its input frame and keeps the map from
            // growing. The number is only logged.
            number = pendingFrameNumbers.remove(bufferInfo.presentationTimeUs);
        }
        LogUtils.d("MediaDecode", "outputBuffer", "outputIndex = " + outputIndex
                + " number = " +number
                + " success = " + success);

        if (!success) {
            status[0] = -1;
            return null;
        }

        status[0] = 0;

        // drop green screen
        if (outputBuffer != null) {
            long startTime = System.currentTimeMillis();
            // The green-screen check runs on the memory-sized layout. A dropped frame returns null
            // while status stays 0.
            if (YuvUtils.isGreenScreen(outputBuffer, memorySize[0], memorySize[1])) {
                LogUtils.e("MediaDecode", "outputBuffer", "Drop this yuvData by GreenScreen" +
                        ", spent = " + (System.currentTimeMillis() - startTime) + " ms");
                return null;
            }
        }
        return outputBuffer ;
    }

    /**
     * Compared with the color format from updateOutputFormat to decide whether planar-mode output
     * needs repacking from semi-planar.
     */
    private static final int COLOR_FormatYUV420SemiPlanar = 21;

    private boolean isResolutionAbove4K(int[] maxResolution) {
        // The threshold is 3840 × 2160 = 8294400 pixels, compared as a product. So 4096 × 2160
        // passes, while 1920 × 4096 = 7864320 does not.
        return maxResolution[0] * maxResolution[1] >= 3840 * 2160;
    }

    private boolean isMsvdxDecoder(String name) {
        return name.startsWith("OMX.IMG.MSVDX");
    }

    // memorySize is the decoder buffer size, videoSize the visible (cropped) size
    private int updateOutputFormat(int[] videoSize, int[] memorySize) {
        MediaFormat format = codec.getOutputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        memorySize[0] = width;
        memorySize[1] = height;
        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
            // Crop edges are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920. A
            // 1920 × 1088 buffer with crop-bottom 1079 is shown as 1080 rows, while memorySize
            // keeps 1088.
            width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
        }
        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
        }
        videoSize[0] = width;
        videoSize[1] = height;
        return format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    /**
     * Returns the first decoder, in list order, that supports mimeType, passes isResolutionAbove4K
     * and is not matched by isMsvdxDecoder. It returns null if none qualifies. The loop does not
     * stop at the first hit, so every decoder supporting the type is still logged.
     */
    private String findHardwareCodec(String mimeType) {
        String codecName = null;

        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    int[] maxResolution = getMaxResolution(codecInfo, type);

                    if (codecName == null && isResolutionAbove4K(maxResolution)
                            && !isMsvdxDecoder(codecInfo.getName())) {
                        codecName = codecInfo.getName();
                    }

                    LogUtils.i("MediaDecode", "printfMediaCodec", "MediaCodec：" + codecInfo.getName() + ", Support Max: " + maxResolution[0] + " x " + maxResolution[1]);
                }
            }
        }
        return codecName;
    }

    /**
     *不同手机,不同Mediacodec支持的最大分辨率可能不一样
     */
    private int[] getMaxResolution(MediaCodecInfo codecInfo, String type) {
        MediaCodecInfo.VideoCapabilities videoCapabilities = codecInfo.getCapabilitiesForType(type).getVideoCapabilities();
        Range<Integer> widths = videoCapabilities.getSupportedWidths();
        Range<Integer> heights = videoCapabilities.getSupportedHeights();
        // Width and height come from separate ranges, so the pair is each axis's maximum taken on
        // its own.
        return new int[]{widths.getUpper(), heights.getUpper()};
    }

    /**
     * Creates, configures and starts a decoder for the frame's codec id, which must be H.264 or
     * HEVC. Any other id, or a failure while creating or configuring, returns false.
     * decodeOneFrame relies on a successful call, and unInit releases what it created.
     */
    public boolean init(Surface surface, Camera.RenderType renderType, AVFrame frame) {
        String mime = null;
        if (frame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_H264) {
            mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        } else if (frame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_HEVC) {
            mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
        } else {
            LogUtils.e("MediaDecode", "init", "no support codecId = " + frame.getCodecId());
            return false;
        }

        LogUtils.i("MediaDecode", "init", "codecId = " + frame.getCodecId());

        try {
            String codecName = findHardwareCodec(mime);
            if (codecName != null) {
                codec = MediaCodec.createByCodecName(codecName);
            } else {
                // Falls back to the platform's default decoder for the type when no decoder passed
                // the 4K check.
                codec = MediaCodec.createDecoderByType(mime);
            }
            // 解码能力,是否支持高分辨率解码
            int[] maxResolution = getMaxResolution(codec.getCodecInfo(), mime);
            isHighResolution = isResolutionAbove4K(maxResolution);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        // choose default
        MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1080);
        // 1920 × 1080 is only the starting size. The max width and height set below let the
        // decoder accept streams up to 3840 × 2160, and the actual sizes arrive later through
        // format changes.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        //可以和MediaCodec协商好最大视频分辨率
        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 3840);
        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 2160);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setFloat(MediaFormat.KEY_OPERATING_RATE, 30f);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_FULL);
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER,MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
        }

        // choose appropriate
        if (!renderType.needOutputData()) {
            // When no output data is needed the decoder draws to the Surface. One named HEVC
            // decoder is read through Images, and every other decoder is asked for planar byte
            // buffers.
            outputMode = OutputMode.YUV420Flexible_outputNull;
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        } else if ("OMX.qcom.video.decoder.hevc".equalsIgnoreCase(codec.getName())) {
            outputMode = OutputMode.YUV420Flexible_outputImage;
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        } else {
            outputMode = OutputMode.YUV420Planar_outputBuffer;
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        }

        LogUtils.i("MediaDecode", "init", "Select MediaCodec = " + codec.getName() + ", outputMode = " + outputMode.name());

        try {
            if (outputMode == OutputMode.YUV420Flexible_outputNull) {
                // The Surface is attached only in the rendering mode. The data-returning modes
                // need their output in byte buffers or Images.
                codec.configure(format, surface, null, 0);
            } else {
                codec.configure(format, null, null, 0);
            }
            codec.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void unInit() {
        // Each teardown step has its own try, so a failure in flush, stop or reset still lets
        // release run. The state is then reset so that init can be called again.
        LogUtils.i("MediaDecode", "unInit", "");

        try {
            if (codec != null) {
                codec.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (codec != null) {
                codec.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (codec != null) {
                codec.reset();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (codec != null) {
                codec.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        pendingFrameNumbers.clear();
        inputErrorCount = 0;
        outputErrorCount = 0;
        codec = null;
        outputStarted = false;
        inputBuffer = null;
        outputBuffer = null;
        scratchBuffer = null;
    }

    private ByteBuffer inputBuffer = null;

    /**
     * Feeds one frame and tries to take one output, in up to three rounds. Once the input is
     * queued it is not queued again, while output keeps being retried. Before any output, each
     * round can wait 30 ms for input and 30 ms for output, so a single call may block about 180
     * ms.
     */
    public ByteBuffer decodeOneFrame(AVFrame frame, int[] videoSize, int[] memorySize, int[] status) {
        ByteBuffer yuvData = null;
        boolean inputSuccess = false;
        boolean outputSuccess = false;

        for (int i = 0; i < 3; i++) {
            if (inputSuccess && outputSuccess) {
                break;
            }
            if (!inputSuccess) {
                inputSuccess = queueInput(frame);
            }

            if (!outputSuccess) {
                yuvData = dequeueOutput(videoSize, memorySize, status);
                outputSuccess = DecodeVideoThread.isSuccessCode(status[0]);
            }
        }

        if (inputSuccess) {
            inputErrorCount = 0;
        } else {
            inputErrorCount++;
        }

        if (outputSuccess) {
            outputErrorCount = 0;
        } else {
            outputErrorCount++;
        }

        // The counters carry across calls. status -2 is returned when they reach exactly 5 input
        // failures or 20 output failures in a row.
        if (inputErrorCount == 5 || outputErrorCount == 20) {
            LogUtils.e("MediaDecode", "decodeOneFrame", "no support " +
                    "inputErrorCount = " + inputErrorCount + " outputErrorCount = " + outputErrorCount);
            status[0] = -2;
            return null;
        }

        // An input failure replaces the output status with -3, but any data dequeued in this call
        // is still returned.
        if (!inputSuccess) {
            status[0] = -3;
            return yuvData;
        }
        return yuvData;
    }
}
