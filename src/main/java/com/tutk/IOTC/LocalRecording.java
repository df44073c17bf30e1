/*
 * Records a live audio and video stream into a file through an Mp4Helper muxer. Callers set the
 * video track with setRecorderVideoTrack and the audio sample rate with setAudioEnvironment, which
 * may come from another thread, then call startRecording, feed frames through recodeAudioFrame and
 * recordVideoFrame, and finish with stopRecording. Audio is encoded by a platform AAC MediaCodec
 * encoder when one exists, and by FFmpeg otherwise. Video of formats 80 and 78 is written as it
 * is; any other format goes through a VideoEncoder whose listener forwards its output to the
 * muxer.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;

import com.tutk.IOTC.camera.OnEncodeListener;
import com.tutk.ffmpeg.FFmpeg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LocalRecording {
    /**
     * Serves two purposes: beginRecording waits on it for the sample rate, and recodeAudioFrame
     * holds it while an encoder is used, as stopRecording does while releasing the encoders.
     */
    private final Object audioLock = new Object();
    /**
     * beginRecording waits on this until the muxer's start callback or stopRecording notifies it.
     */
    private final Object callbackLock = new Object();

    /**
     * A value of -1 means not set yet; stopRecording puts every one of these back to -1, so each
     * recording needs fresh parameters.
     */
    private int sampleRate = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int videoFormat = -1;
    private int videoFps = -1;
    private boolean skipAudio = false;
    private boolean useLocalTimestamp = false;

    private final Mp4Helper muxer = new Mp4Helper();

    /* FFmpeg */
    private FFmpeg ffmpeg;
    /**
     * Raw audio collects here until 2048 bytes are ready for FFmpeg; bytes past that boundary wait
     * in overflowBuffer, and bufferedLength counts what is held.
     */
    private final byte[] audioBuffer = new byte[2048];
    private byte[] overflowBuffer = null;
    private int bufferedLength = 0;

    /* MediaCodec */
    private MediaCodec mediaCodec = null;

    /* MediaCodec video encoding */
    private VideoEncoder videoEncoder;

    /**
     * Exactly one of uri and path is non-null, depending on which startRecording overload was
     * called.
     */
    private boolean beginRecording(Uri uri, String path) {
        // Waits at most 3000 ms for setAudioEnvironment. If the rate is still unset after that, no
        // audio encoder is created, so recodeAudioFrame writes nothing and the file has no audio.
        if (!skipAudio && sampleRate <= 0) {
            synchronized (audioLock) {
                try {
                    audioLock.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only a positive rate creates an encoder, but the muxer is given the rate even when it is
        // still -1. Skipping audio takes -1 even while audio is decoded for playback.
        int rate = skipAudio ? -1 : sampleRate;
        if (rate > 0) {
            initAudioEncoder(rate);
        }
        muxer.setAudioSampleRate(rate);
        muxer.setVideoParams(videoWidth, videoHeight, videoFormat, videoFps);
        muxer.setUseWallClock(useLocalTimestamp);

        // The encoder and its listener are in place before the muxer starts, so encoded frames
        // have a path to the muxer.
        if (useSoftwareVideo()) {
            startVideoEncoder();
        }

        muxer.startRecord(uri, path, () -> {
            synchronized (callbackLock) {
                callbackLock.notify();
            }
        });

        // When the muxer opened but has not started by the time startRecord returns, this blocks
        // with no timeout until the start callback or stopRecording wakes it; the result is the
        // muxer state after that. The check is made under callbackLock, so a start callback that
        // fires meanwhile is not missed.
        synchronized (callbackLock) {
            if (muxer.hasMuxer() && !muxer.isMuxerStarted()) {
                try {
                    callbackLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // An output that could not be opened ends the recording, so its threads and encoders stop.
        if (!muxer.hasMuxer()) {
            stopRecording();
        }
        return muxer.isMuxerStarted();
    }

    /**
     * Returns null until 2048 bytes have collected. Example: with 1500 bytes held and 1024
     * arriving, 548 bytes fill the buffer, the other 476 go to overflowBuffer, 2048 bytes are
     * encoded, and the 476 move to the front with bufferedLength set to 476.
     */
    private byte[] encodeAudioFfmpeg(byte[] data, int length) {
        if (bufferedLength < 2048) {
            if (bufferedLength + length < 2048) {
                System.arraycopy(data, 0, audioBuffer, bufferedLength, length);
                bufferedLength += length;
                return null;
            } else {
                System.arraycopy(data, 0, audioBuffer, bufferedLength, 2048 - bufferedLength);
                overflowBuffer = new byte[bufferedLength + length - 2048];
                System.arraycopy(data, 2048 - bufferedLength, overflowBuffer, 0, overflowBuffer.length);
            }
        }

        byte[] retData = null;
        // When ffmpeg is null the buffer still shifts, but the result is null.
        if (ffmpeg != null) {
            retData = ffmpeg.EncodeOneAudio(audioBuffer, 2048);
        }

        // Whatever was encoded, the leftover bytes become the start of the next block.
        System.arraycopy(overflowBuffer, 0, audioBuffer, 0, overflowBuffer.length);
        bufferedLength = overflowBuffer.length;

        return retData;
    }

    /**
     * dequeueInputBuffer(-1) blocks until an input slot is free. All output that is ready is then
     * drained without waiting and joined together, so the result can be a zero-length array while
     * the encoder is still filling.
     */
    private byte[] encodeAudioMediaCodec(byte[] data, int length) {
        if (mediaCodec == null) return null;

        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer buffer = mediaCodec.getInputBuffer(inputBufferIndex);
            if (buffer == null) return null;
            buffer.clear();
            buffer.put(data);
            buffer.limit(length);
            // Queued with presentation time 0 and no flags; the muxer gets the caller's timestamp
            // separately.
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, length, 0, 0);
        }

        int outputBufferIndex;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        List<byte[]> encDatas = new ArrayList<>();
        int totalSize = 0;

        // Any negative index, including the try-again and format-changed signals, ends this call's
        // drain.
        while ((outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            ByteBuffer buffer = mediaCodec.getOutputBuffer(outputBufferIndex);
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] encData = new byte[bufferInfo.size];
            buffer.get(encData, 0, encData.length);

            // The position is reset before the buffer goes back to the codec.
            buffer.position(bufferInfo.offset);
            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

            encDatas.add(encData);
            totalSize += encData.length;
        }

        byte[] retData = new byte[totalSize];
        int offset = 0;
        for (int i = 0; i < encDatas.size(); i++) {
            byte[] encData = encDatas.get(i);
            System.arraycopy(encData, 0, retData, offset, encData.length);
            offset += encData.length;
        }

        return retData;
    }

    /**
     * MediaCodec is tried first. Any exception while it starts leaves mediaCodec null, and FFmpeg
     * takes over, so at most one of the two is active.
     */
    private void initAudioEncoder(int sampleRate) {
        if (mediaCodec == null) {
            try {
                startAacEncoder(sampleRate);
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
                mediaCodec = null;
            }
        }

        if (mediaCodec == null) {
            ffmpeg = new FFmpeg();
            ffmpeg.startEncodeAudio(AVFrame.MEDIA_CODEC_AUDIO_AAC_ADTS, sampleRate, 1, 0);
        }
    }

    /**
     * Configures mono AAC LC at 64 kbps with up to 4096 input bytes. The found codec only proves
     * that an encoder exists, because createEncoderByType chooses by MIME type. A missing encoder
     * throws, and initAudioEncoder catches it.
     */
    private void startAacEncoder(int sampleRate) throws IOException {
        final String mime = "audio/mp4a-latm";
        MediaCodecInfo codecInfo = findAacEncoder();
        if (codecInfo != null) {
            int channelCount = 1;
            MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            int bitRate = 64 * 1000;
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);

            mediaCodec = MediaCodec.createEncoderByType(mime);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } else {
            throw new RuntimeException(mime + " encoder is not available");
        }
    }

    /**
     * Returns the first encoder whose supported types match the AAC MIME type, ignoring case, or
     * null when none does.
     */
    private MediaCodecInfo findAacEncoder() {
        final String mime = "audio/mp4a-latm";
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) continue;

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mime)) return codecInfo;
            }
        }
        return null;
    }

    // Formats 80 and 78 go to the muxer as they are; any other format is encoded first.
    private boolean useSoftwareVideo() {
        return videoFormat != AVFrame.MEDIA_CODEC_VIDEO_HEVC && videoFormat != AVFrame.MEDIA_CODEC_VIDEO_H264;
    }

    /**
     * The frame rate is fixed at 30 whatever videoFps holds. The bitrate is width*height*1.5, so
     * 1280x720 gives 1,382,400. index and bpp are passed to VideoEncoder unchanged.
     */
    private void startVideoEncoder() {
        videoEncoder = new VideoEncoder();
        final String mime = "video/avc";
        int index = 0;
        int frameRate = 30;
        int iFrameInterval = 10;
        int bpp = 2;
        int bitrate = (int) (videoWidth * videoHeight * 1.5f);
        videoEncoder.startEncode(mime, index, videoWidth, videoHeight, frameRate, bitrate, iFrameInterval, bpp);
        videoEncoder.setEncodeListener(encodeListener);
    }

    /**
     * Each frame the encoder produces goes straight to the muxer with the encoder's key-frame flag
     * and timestamp; the unsupported notice is ignored.
     */
    private final OnEncodeListener encodeListener = new OnEncodeListener() {
        @Override
        public void onVideoEncodeCallback(byte[] data, int width, int height, boolean isKeyFrame, long timestamp) {
            muxer.writeVideoFrame(data, isKeyFrame, timestamp);
        }

        @Override
        public void onVideoEncodeUnSupport() {
        }
    };

    /***
     * 设置录制时是否不需要音频
     *
     * @param isSkipAudio 是否忽略音频
     */
    public void setSkipAudio(boolean isSkipAudio) {
        skipAudio = isSkipAudio;
    }

    /***
     * 调用此接口来设置音频参数
     * 注意：这个参数不调用或调用时间超过了3000ms的超时时间，录像文件将转为静音模式
     *
     * @param sampleRate 采样率
     */
    public void setAudioEnvironment(int sampleRate) {
        // The field is set before the notify so that the woken beginRecording sees it. A call
        // after the 3000 ms wait has no effect on the recording already running, because the
        // encoder is only created in beginRecording.
        this.sampleRate = sampleRate;
        synchronized (audioLock) {
            audioLock.notify();
        }
    }

    /***
     * 调用此接口来设置视频帧参数
     *
     * @param format 视频格式
     * @param width  宽
     * @param height 高
     * @param fps    帧率
     */
    public void setRecorderVideoTrack(int format, int width, int height, int fps) {
        // Must come before startRecording: beginRecording passes these to the muxer and uses the
        // format to choose between pass-through and software encoding.
        this.videoFormat = format;
        this.videoWidth = width;
        this.videoHeight = height;
        this.videoFps = fps;
    }

    /***
     * 使用本地时间戳
     * */
    public void setUseLocalTimestamp(boolean useLocalTimestamp) {
        this.useLocalTimestamp = useLocalTimestamp;
    }

    /***
     * 调用此接口开始录像
     *
     * @param dstUri 文件路径
     * @return true 成功,否则 失败
     */
    public boolean startRecording(Uri dstUri) {
        return beginRecording(dstUri, null);
    }

    /***
     * 调用此接口开始录像
     *
     * @param fileName 文件路径
     * @return true 成功,否则 失败
     */
    public boolean startRecording(String fileName) {
        return beginRecording(null, fileName);
    }

    /***
     * 调用此接口停止录像
     *
     * @return true 成功,否则 失败
     */
    public synchronized boolean stopRecording() {
        // Clears skipAudio and wakes any beginRecording blocked waiting for the muxer to start, so
        // a stop can end a start that is hanging.
        skipAudio = false;
        synchronized (callbackLock) {
            callbackLock.notify();
        }

        // The muxer is stopped first; the audio encoders are released after it, under audioLock
        // so that no recodeAudioFrame is using them.
        boolean bRet = muxer.stopRecord();

        synchronized (audioLock) {
            if (ffmpeg != null) {
                ffmpeg.stopEncodeAudio();
            }
            ffmpeg = null;
            bufferedLength = 0;

            // stop and release each have their own try, so a failing stop still lets release run.
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    mediaCodec.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mediaCodec = null;
        }

        if (videoEncoder != null) {
            // The listener is cleared before stopping, so encodeListener no longer forwards frames
            // to the muxer.
            videoEncoder.setEncodeListener(null);
            videoEncoder.stopEncode();
        }
        videoEncoder = null;

        sampleRate = -1;
        videoWidth = -1;
        videoHeight = -1;
        videoFormat = -1;
        videoFps = -1;
        useLocalTimestamp = false;

        return bRet;
    }

    /**
     * 调用此接口开始录像时持续回调写音频帧
     *
     * @param data      音频数据
     * @param length    音频数据大小
     * @param timestamp timestamp
     */
    public void recodeAudioFrame(byte[] data, int length, long timestamp) {
        // Encoding happens under audioLock; the wait in beginRecording gives up this lock while it
        // waits, so frames are not blocked by it.
        byte[] encData = null;
        synchronized (audioLock) {
            // A MediaCodec exception is swallowed and only that frame is dropped.
            if (mediaCodec != null) {
                try {
                    encData = encodeAudioMediaCodec(data, length);
                } catch (Exception ignored) {
                }
            } else if (ffmpeg != null) {
                // The first 7 bytes of FFmpeg's output are dropped before muxing.
                byte[] retData = encodeAudioFfmpeg(data, length);
                if (retData != null) {
                    encData = new byte[retData.length - 7];
                    System.arraycopy(retData, 7, encData, 0, encData.length);
                }
            }
        }

        // null here means there is no encoder, FFmpeg is still collecting bytes, or MediaCodec
        // failed.
        if (encData == null) return;

        muxer.writeAudioFrame(encData, timestamp);
    }

    /**
     * 调用此接口开始录像时持续回调写视频帧
     *
     * @param data        视频帧数据
     * @param hasKeyFrame 是否为I帧
     * @param timestamp   timestamp
     */
    public void recordVideoFrame(byte[] data, boolean hasKeyFrame, long timestamp) {
        // Software-encoded formats are queued to VideoEncoder and dropped when it is not running;
        // pass-through formats keep the caller's key-frame flag.
        if (useSoftwareVideo()) {
            if (videoEncoder != null) {
                videoEncoder.queueFrame(data, timestamp);
            }
        } else {
            muxer.writeVideoFrame(data, hasKeyFrame, timestamp);
        }
    }

    /***
     * 查询是否正在录像
     * */
    public boolean isRecording() {
        // Reports whether the muxer exists, not whether frames are arriving.
        return muxer.hasMuxer();
    }
}
