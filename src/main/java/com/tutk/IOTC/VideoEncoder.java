/*
 * Encodes raw video frames with an Android MediaCodec encoder on a background thread and passes
 * each encoded frame to an OnEncodeListener. startEncode picks the first encoder for the MIME
 * type, sets profile, color format, bitrate, frame rate and key-frame interval, starts the codec
 * and then launches EncodeThread. queueFrame appends frames to a synchronized list, and the thread
 * drains it: it converts each frame to the codec's input color layout, feeds it in, drains all
 * output that is ready, keeps the codec-config buffer and prepends it to each key frame.
 * stopEncode stops and joins the thread before it resets and releases the codec, so the thread
 * never calls a codec that is being torn down.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.tutk.IOTC.camera.OnEncodeListener;
import com.tutk.libyuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class VideoEncoder {

    private static final String TAG = "VideoEncode";

    /**
     * May be null; each callback site checks it before calling.
     */
    private OnEncodeListener listener;
    /**
     * One queued input: the raw pixels and the caller's pts. The pts is handed back to the
     * listener unchanged, while the codec gets a timestamp from computeTimestamp instead.
     */
    private static class EncodeFrame {
        byte[] data;
        long timestamp;
    }

    private class EncodeThread extends Thread {
        /**
         * Volatile so that a stopThread call from another thread is seen by the loop; queueFrame
         * also reads it through isRunning to reject frames once stopping starts.
         */
        private volatile boolean running = true;
        /**
         * Counts consecutive fed frames that yielded no output; any output resets it.
         */
        private int unsupportedCount = 0;
        public void stopThread() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        public synchronized void run() {
            super.run();
            LogUtils.i(TAG, "run", "------------ start thread ------------");
            EncodeFrame frame = null;
            byte[] data;
            long inputFrameIndex = 0;
            byte[] config = null;
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // With the software encoder the counter starts at 0, so frames since the last key
            // frame are counted; with any other encoder it is -1, the counter never moves, and
            // only the codec's key-frame flags mark key frames.
            final boolean isSoftwareCodec = "OMX.google.h264.encoder".equals(codec.getName());
            int intraFrames = isSoftwareCodec ? 0 : -1;
            while (running) {
                // Polls every 10 ms instead of blocking, so a stop request is seen within about
                // one sleep plus the frame in progress.
                if (frameQueue.isEmpty()) {
                    SystemClock.sleep(10);
                    continue;
                }
                // The synchronized list is filled by queueFrame on another thread. This remove is
                // the only consumer.
                frame = frameQueue.remove(0);
                if (frame == null) {
                    continue;
                }
                // Converted before an input buffer is requested, so a frame that then finds no
                // free buffer still pays for the conversion.
                data = convertFrame(frame.data);
                int inputIndex = -1;
                try {
                    // Zero timeout: if no input buffer is free, the frame is dropped, because it
                    // has already been removed from the queue.
                    inputIndex = codec.dequeueInputBuffer(0);
                } catch (IllegalStateException ex) {
                    LogUtils.e(TAG, "run", "MediaCodec.dequeueInputBuffer", ex);
                }
                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        inputBuffer.put(data);
                        // Codec timestamps are built from the count of frames fed, not from
                        // frame.timestamp, so they rise evenly at the configured rate.
                        long presentationTimeUs = computeTimestamp(inputFrameIndex);
                        int outputIndex = -1;
                        try {
                            codec.queueInputBuffer(inputIndex, 0, data.length, presentationTimeUs, 0);
                            // Incremented only after a successful queueInputBuffer, so a failed
                            // feed does not leave a gap in the timestamps.
                            inputFrameIndex++;
                            // Output is polled with zero wait right after feeding; encoders often
                            // lag, so output for this frame may only arrive on a later pass.
                            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                        } catch (IllegalStateException ex) {
                            LogUtils.e(TAG, "run", "MediaCodec.dequeueOutputBuffer", ex);
                        }
                        if (outputIndex >= 0) {
                            unsupportedCount = 0;
                            while (outputIndex >= 0) {
                                ByteBuffer outputBuffer = null;
                                try {
                                    outputBuffer = codec.getOutputBuffer(outputIndex);
                                } catch (IllegalStateException ex) {
                                    LogUtils.e(TAG, "run", "MediaCodec.getOutputBuffer", ex);
                                    break;
                                }
                                // Copied into a new array so the listener can keep the bytes after
                                // the codec buffer is released below.
                                byte[] videoData = new byte[bufferInfo.size];
                                if (outputBuffer != null) {
                                    outputBuffer.get(videoData);
                                }
                                // Flags are compared with ==, so a buffer counts as config only
                                // when that is its only flag. Config data is stored here and never
                                // sent to the listener alone.
                                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                    config = videoData;
                                } else {
                                    // Treated as a key frame when the software counter reaches
                                    // iFrameInterval * frameRate or the flags equal KEY_FRAME or
                                    // KEY_FRAME plus PARTIAL_FRAME. For example, 2 s at 15 fps
                                    // gives 30: after 30 counted delta frames the next output is
                                    // labelled a key frame whatever its flags.
                                    if (intraFrames == iFrameInterval * frameRate || bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME || bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME + MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) {
                                        intraFrames = 0;
                                        // A key frame that arrives before any config buffer is not
                                        // delivered at all.
                                        if (config != null) {
                                            // Config bytes go first, then the frame, so a decoder
                                            // can start from any delivered key frame.
                                            byte[] keyFrameWithConfig = new byte[bufferInfo.size + config.length];
                                            System.arraycopy(config, 0, keyFrameWithConfig, 0, config.length);
                                            System.arraycopy(videoData, 0, keyFrameWithConfig, config.length, videoData.length);
                                            if (listener != null) {
                                                // width and height are the values given to
                                                // startEncode, not the swapped ones used for the
                                                // rotated format.
                                                listener.onVideoEncodeCallback(keyFrameWithConfig, width, height, true, frame.timestamp);
                                            }
                                        }
                                    } else {
                                        if (intraFrames != -1) {
                                            ++intraFrames;
                                        }
                                        if (listener != null) {
                                            listener.onVideoEncodeCallback(videoData, width, height, false, frame.timestamp);
                                        }
                                    }

                                }
                                try {
                                    // Each output buffer is released, then the next one is polled
                                    // with zero wait, so every output that is ready now is drained
                                    // before the next frame is fed.
                                    codec.releaseOutputBuffer(outputIndex, false);
                                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                                } catch (IllegalStateException ex) {
                                    LogUtils.e(TAG, "run", "MediaCodec.dequeueOutputBuffer", ex);
                                    // -1 ends the drain loop for this frame.
                                    outputIndex = -1;
                                }
                            }
                        } else {
                            // For example, five fed frames in a row with no output trigger
                            // onVideoEncodeUnSupport once; the count then restarts, so the
                            // callback repeats every fifth such frame.
                            unsupportedCount++;
                            if (unsupportedCount >= 5) {
                                if (listener != null) {
                                    listener.onVideoEncodeUnSupport();
                                }
                                unsupportedCount = 0;
                            }
                        }
                    }
                }
            }
            LogUtils.i(TAG, "run", "------------ thread exit ------------");
        }
    }

    private MediaCodec codec;
    /**
     * The synchronized list makes each single add or remove atomic. The isEmpty check followed by
     * remove(0) in the thread holds only because that thread is the sole consumer.
     */
    private final List<EncodeFrame> frameQueue = Collections.synchronizedList(new ArrayList<>());

    private EncodeThread encodeThread;

    private int width;
    private int height;
    private int frameRate;
    private int bitrate;
    private int iFrameInterval;
    /**
     * The color format the started codec reports for its input; convertFrame switches on it.
     */
    private int yuvOutputFormat;

    /**
     * Returns the first encoder, in MediaCodecList order, that lists the MIME type
     * (case-insensitive); later matches are only logged. Returns null if none match.
     */
    private MediaCodecInfo selectEncoder(String mimeType) {
        MediaCodecInfo codecInfo = null;
        for (int i = 0, N = MediaCodecList.getCodecCount(); i < N; ++i) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; ++j) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    if (codecInfo == null) {
                        codecInfo = info;
                    }
                    LogUtils.i(TAG, "selectEncodeMediaCodec", "codecInfo：" + info.getName());
                }
            }
        }
        return codecInfo;
    }

    /**
     * Microseconds: 132 + index * 1,000,000 / fps in long arithmetic. For example, fps 25 and
     * index 3 give 132 + 120000 = 120132. frameRate must be nonzero.
     */
    private long computeTimestamp(long frameIndex) {
        return 132 + frameIndex * 1000 * 1000 / frameRate;
    }

    /**
     * The semi-planar format goes through i420ToNv12 and the packed semi-planar format through
     * i420ToNv21, each into a new array the same length as the input; any other format returns the
     * input array itself.
     */
    private byte[] convertFrame(byte[] frameData) {
        byte[] bytes = null;
        switch (yuvOutputFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                bytes = new byte[frameData.length];
                YuvUtils.i420ToNv12(frameData, frameData.length, this.width, this.height, bytes, 0, false);
                return bytes;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                bytes = new byte[frameData.length];
                YuvUtils.i420ToNv21(frameData, frameData.length, this.width, this.height, bytes, 0, false);
                return bytes;
            default:
                return frameData;
        }
    }

    /**
     * Prefers planar YUV420, then semi-planar, whatever order the codec lists them in. -1 means
     * neither is offered, and startEncode still puts -1 into the format.
     */
    public static int selectColorFormat(MediaCodecInfo.CodecCapabilities capabilities) {
        for (int colorFormat : capabilities.colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                return colorFormat;
            }
        }
        for (int colorFormat : capabilities.colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                return colorFormat;
            }
        }
        return -1;
    }

    /**
     * rotateDegree only swaps width and height in the format. width and height given to the
     * listener stay unswapped. If no encoder matches mimeType, this reports unsupported and
     * returns false.
     */
    protected boolean startEncode(String mimeType, int rotateDegree, int w, int h, int fps, int bps, int iFrameIntervalSeconds, int encProfile) {
        this.width = w;
        this.height = h;
        this.frameRate = fps;
        this.bitrate = bps;
        this.iFrameInterval = iFrameIntervalSeconds;
        MediaFormat format = (rotateDegree == 90 || rotateDegree == 270) ? MediaFormat.createVideoFormat(mimeType, h, w) : MediaFormat.createVideoFormat(mimeType, w, h);
        MediaCodecInfo encoder = selectEncoder(mimeType);
        if (encoder == null) {
            if (listener != null) {
                listener.onVideoEncodeUnSupport();
            }
            return false;
        }
        MediaCodecInfo.CodecCapabilities capabilities = encoder.getCapabilitiesForType(mimeType);
        MediaCodecInfo.CodecProfileLevel profileLevel = null;
        // The first level whose profile matches the requested one wins. For a MIME type other than
        // HEVC or AVC nothing matches, so KEY_PROFILE and KEY_LEVEL are left unset.
        for (MediaCodecInfo.CodecProfileLevel level : capabilities.profileLevels) {
            LogUtils.w(TAG, "startEncodeVideo", "support level = " + level.level + " profile = " + level.profile);
            boolean matched = false;
            if(MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mimeType)) {
                matched = encProfile == PreviewFormat.PROFILE_MAIN && level.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
            } else if(MediaFormat.MIMETYPE_VIDEO_AVC.equals(mimeType)) {
                matched = (encProfile == PreviewFormat.PROFILE_BASELINE && level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                        || (encProfile == PreviewFormat.PROFILE_MAIN && level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain)
                        || (encProfile == PreviewFormat.PROFILE_HIGH && level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            }
            if (matched) {
                profileLevel = level;
                break;
            }
        }
        if (profileLevel != null) {
            format.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
        }
        for (int colorFormat : capabilities.colorFormats) {
            LogUtils.i(TAG, "startEncodeVideo", "support colorFormat = " + colorFormat);
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, selectColorFormat(capabilities));
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        try {
            codec = MediaCodec.createByCodecName(encoder.getName());
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // Read back after start because the codec's actual input format decides how
            // convertFrame lays out each frame.
            yuvOutputFormat = codec.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
            LogUtils.i(TAG, "startEncodeVideo", "yuvOutputFormat = " + yuvOutputFormat);
        } catch (Exception ex) {
            LogUtils.e(TAG, "startEncodeVideo", "MediaCodec.start error", ex);
            if (listener != null) {
                listener.onVideoEncodeUnSupport();
            }
            // Releases the codec that was only partly set up; this also stops and joins any thread
            // still held from an earlier start.
            stopEncode();
            return false;
        }

        LogUtils.i(TAG, "startEncodeVideo", "Select MediaCodec：" + codec.getName());
        // Started only after the codec is running, because run reads codec.getName() straight away
        // and feeds the codec.
        encodeThread = new EncodeThread();
        encodeThread.start();
        return true;
    }

    public void setEncodeListener(OnEncodeListener listener) {
        this.listener = listener;
    }

    /**
     * Stops and joins the thread before touching the codec, so no thread call overlaps the
     * teardown. Each codec step has its own try, so one failure does not skip the rest. A repeated
     * call finds null fields and does nothing to the codec.
     */
    protected void stopEncode() {
        LogUtils.i(TAG, "stopEncodeVideo", "start");
        if (encodeThread != null) {
            encodeThread.stopThread();
            try {
                encodeThread.join();
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "stopEncodeVideo", "EncodeThread.stopThread", e);
            }
            encodeThread = null;
        }
        try {
            if (codec != null) {
                codec.reset();
                LogUtils.i(TAG, "stopEncodeVideo", "reset");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (codec != null) {
                codec.stop();
                LogUtils.i(TAG, "stopEncodeVideo", "stop");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (codec != null) {
                codec.release();
                LogUtils.i(TAG, "stopEncodeVideo", "release");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        codec = null;
        // Frames still queued are discarded, so a later start does not encode stale input.
        frameQueue.clear();
        LogUtils.i(TAG, "stopEncodeVideo", "end");
    }

    protected void queueFrame(byte[] frameData, long pts) {
        // Frames offered before startEncode or after stopEncode begins are dropped. The array is
        // stored without a copy, so the caller must not overwrite it until it is encoded.
        if (encodeThread == null || !encodeThread.isRunning()) {
            return;
        }
        EncodeFrame frame = new EncodeFrame();
        frame.data = frameData;
        frame.timestamp = pts;
        frameQueue.add(frame);
    }

}
