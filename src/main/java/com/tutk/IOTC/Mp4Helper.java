/*
 * Records a live stream of encoded video and audio frames into an MP4 container through
 * MediaMuxer. Callers set the video parameters and the audio sample rate, call startRecord to open
 * the muxer on a content Uri or a file path, and then feed frames through writeVideoFrame and
 * writeAudioFrame. Tracks are added lazily: video on the first key frame whose codec config
 * parses, audio on the first audio frame. The muxer starts once every expected track exists. Two
 * worker threads poll the shared queues every 10 ms, map timestamps onto one common clock base and
 * write samples in non-decreasing time order. stopRecord joins the threads, finalizes the muxer
 * and deletes the output if the muxer never started.
 */
package com.tutk.IOTC;

import android.content.ContentResolver;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.tutk.IOTC.camera.FrameParse;
import com.tutk.utils.IOTCameraProvider;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedDeque;

class Mp4Helper {
    /**
     * Held by startRecord, both write methods and stopRecord, so track setup and muxer start never
     * interleave with teardown.
     */
    private final Object lock = new Object();
    private MediaMuxer muxer;
    private ParcelFileDescriptor fileDescriptor;
    private Uri fileUri;
    private String filePath;
    /**
     * Milliseconds added to every frame timestamp so the first frame written lands on the current
     * wall-clock time; 0 means not yet set, and both tracks share it so audio and video stay
     * aligned.
     */
    private volatile long timestampOffset = 0;
    /**
     * Becomes true only right after muxer.start(); the worker threads and writeAudioFrame wait on
     * it, and stopRecord uses it to decide whether the output is kept or deleted.
     */
    private volatile boolean muxerStarted = false;
    /**
     * Thread-safe FIFOs of VideoFrame and AudioFrame objects, filled at the tail by the write
     * methods and drained from the head by the matching worker thread.
     */
    private final ConcurrentLinkedDeque<VideoFrame> videoQueue = new ConcurrentLinkedDeque<>();
    private final ConcurrentLinkedDeque<AudioFrame> audioQueue = new ConcurrentLinkedDeque<>();
    private VideoThread videoThread;
    /**
     * Stays -1 until addTrack succeeds; writeVideoFrame also uses it as the gate for queuing
     * frames.
     */
    private volatile int videoTrackIndex = -1;
    private FrameParse frameParser;
    /**
     * -1 means unset for each of these; stopRecord resets them all, so a new recording needs
     * setVideoParams again before startRecord.
     */
    private int codecType = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int orientation = -1;
    /**
     * A negative value means no audio track is expected, and initVideoFormat then starts the muxer
     * with video alone.
     */
    private int audioSampleRate = -1;
    private AudioThread audioThread;
    private volatile int audioTrackIndex = -1;
    private StartCallback startCallback;
    /**
     * When true, the workers use the arrival time stamped by the write methods instead of the
     * frame's own timestamp; stopRecord resets it to false.
     */
    private boolean useWallClock;

    /**
     * Starts both worker threads first; they idle until muxerStarted. It then opens the muxer. A
     * Uri is used only on API 26 and later, through a read-write descriptor. Otherwise the path is
     * used. If neither applies, or opening throws, muxer stays null and every later write is
     * dropped. Orientation is applied here, so setVideoParams must be called before this.
     */
    public void startRecord(Uri fileUri, String filePath, StartCallback startCallback) {
        synchronized (lock) {
            if (fileUri != null) {
                LogUtils.i("Mp4Helper", "startRecord", "uri = " + fileUri.getPath());
            }

            if (filePath != null) {
                LogUtils.i("Mp4Helper", "startRecord", "path = " + filePath);
            }

            this.fileUri = fileUri;
            this.filePath = filePath;
            this.startCallback = startCallback;

            audioThread = new AudioThread();
            audioThread.start();

            videoThread = new VideoThread();
            videoThread.start();

            try {
                if (fileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    fileDescriptor = IOTCameraProvider.appContext.getContentResolver().openFileDescriptor(fileUri, "rw");
                    if (fileDescriptor != null) {
                        // Output format 0 is MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4; the
                        // descriptor stays open in the field until stopRecord closes it after
                        // releasing the muxer.
                        muxer = new MediaMuxer(fileDescriptor.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    }
                } else if (filePath != null) {
                    muxer = new MediaMuxer(filePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                }

                if (muxer != null) {
                    muxer.setOrientationHint(orientation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isMuxerStarted() {
        return muxerStarted;
    }

    /**
     * Reports whether startRecord managed to open an output.
     */
    public boolean hasMuxer() {
        return muxer != null;
    }

    /**
     * Must precede startRecord (orientation) and the first key frame, because initVideoFormat
     * rejects non-positive sizes and picks the parser by codecType.
     */
    public void setVideoParams(int width, int height, int codecType, int orientation) {
        videoWidth = width;
        videoHeight = height;
        this.codecType = codecType;
        this.orientation = orientation;
    }

    /**
     * Leaving this at -1 records video only; any other value makes the muxer wait for an audio
     * track before starting.
     */
    public void setAudioSampleRate(int audioSampleRate) {
        this.audioSampleRate = audioSampleRate;
    }

    public void setUseWallClock(boolean useWallClock) {
        this.useWallClock = useWallClock;
    }

    /**
     * Frames before the first key frame that yields a video track are dropped, so the recording
     * begins on a key frame. Once the track exists, frames are queued even before the muxer
     * starts, for example while waiting for audio. VideoThread writes them once it starts.
     */
    public void writeVideoFrame(byte[] data, boolean keyFrame, long timestamp) {
        synchronized (lock) {
            if (muxer == null) {
                return;
            }

            // A failed parse leaves the index at -1, so the next key frame retries the setup.
            if (videoTrackIndex == -1 && keyFrame) {
                initVideoFormat(data, data.length);
            }

            if (videoTrackIndex == -1) {
                return;
            }

            VideoFrame videoFrame = new VideoFrame();
            videoFrame.keyFrame = keyFrame;
            videoFrame.data = data;
            videoFrame.timestamp = timestamp;
            videoFrame.wallTime = System.currentTimeMillis();
            videoQueue.add(videoFrame);
        }
    }

    /**
     * The audio track is added on the first call, but unlike video, frames are discarded until the
     * muxer has started. Audio arriving while the video key frame is still awaited is therefore
     * lost.
     */
    public void writeAudioFrame(byte[] data, long timestamp) {
        synchronized (lock) {
            if (muxer == null) {
                return;
            }

            if (audioTrackIndex == -1) {
                initAudioFormat();
            }

            if (!muxerStarted) {
                return;
            }

            AudioFrame audioFrame = new AudioFrame();
            audioFrame.data = data;
            audioFrame.timestamp = timestamp;
            audioFrame.wallTime = System.currentTimeMillis();
            audioQueue.add(audioFrame);
        }
    }

    /**
     * Returns whether the muxer had started, i.e. whether a recording was kept. The workers are
     * stopped and joined first, so no writeSampleData runs during stop and release. Exceptions
     * from stop or release are only printed. Holding lock through the joins blocks writers until
     * both threads exit.
     */
    public boolean stopRecord() {
        boolean isMuxerStarted;
        synchronized (lock) {
            LogUtils.i("Mp4Helper", "stopRecord", "begin");

            if (videoThread != null) {
                // The thread leaves its loop on the next check, after at most one sleep or one
                // in-progress write.
                videoThread.running = false;

                try {
                    videoThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            frameParser = null;
            videoThread = null;
            videoWidth = -1;
            videoHeight = -1;
            orientation = -1;
            videoTrackIndex = -1;
            codecType = -1;
            videoQueue.clear();

            if (audioThread != null) {
                audioThread.running = false;

                try {
                    audioThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            audioThread = null;
            audioSampleRate = -1;
            audioTrackIndex = -1;
            audioQueue.clear();

            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            muxer = null;
            startCallback = null;
            // Captured here because muxerStarted is cleared further down, before the method
            // returns.
            isMuxerStarted = muxerStarted;
            // An output whose muxer never started holds no usable recording, so both the file and
            // the content entry are removed.
            if (!muxerStarted) {
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        boolean succeed = file.delete();
                        LogUtils.i("Mp4Helper", "stopRecord", "file path = " + file.getPath() + " delete = " + succeed);
                    }
                }

                if (fileUri != null) {
                    ContentResolver resolver = IOTCameraProvider.appContext.getContentResolver();
                    resolver.delete(fileUri, null, null);
                    LogUtils.i("Mp4Helper", "stopRecord", "file uri = " + fileUri.getPath() + " delete");
                }
            }

            muxerStarted = false;

            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            fileDescriptor = null;
            filePath = null;
            fileUri = null;
            useWallClock = false;
            timestampOffset = 0;
            LogUtils.i("Mp4Helper", "stopRecord", "finish");
            return isMuxerStarted;
        }
    }

    /**
     * Builds an AAC track from a fixed two-byte csd-0 chosen per sample rate. An unsupported rate
     * leaves data null, so no track is added and the muxer never starts if audio is expected. Here
     * the muxer is started only when the video track already exists; otherwise initVideoFormat
     * starts it.
     */
    private void initAudioFormat() {
        if (audioSampleRate < 0) {
            LogUtils.e("Mp4Helper", "initAudioFormat", "failed audioSampleRate = " + audioSampleRate);
            return;
        }

        // AAC-LC AudioSpecificConfig (mono) for the given sample rate
        byte[] data = null;
        switch (audioSampleRate) {
            case 8000:
                data = new byte[]{21, -120};
                break;
            case 11025:
                data = new byte[]{21, 8};
                break;
            case 12000:
                data = new byte[]{20, -120};
                break;
            case 16000:
                data = new byte[]{20, 8};
                break;
            case 22050:
                data = new byte[]{19, -120};
                break;
            case 24000:
                data = new byte[]{19, 8};
                break;
            case 32000:
                data = new byte[]{18, -120};
                break;
            case 44100:
                data = new byte[]{18, 8};
                break;
            case 48000:
                data = new byte[]{17, -120};
                break;
            case 64000:
                data = new byte[]{17, 8};
                break;
            case 88200:
                data = new byte[]{16, -120};
                break;
            case 96000:
                data = new byte[]{16, 8};
                break;
        }

        if (data != null) {
            MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioSampleRate, 1);
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(data));
            mediaFormat.setInteger("aac-profile", MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mediaFormat.setInteger("max-input-size", 4096);
            if (muxer != null) {
                // Tracks must be added before start, which is why both init methods add before
                // deciding whether to start.
                audioTrackIndex = muxer.addTrack(mediaFormat);
                LogUtils.i("Mp4Helper", "initAudioFormat", "audioSampleRate = " + audioSampleRate + " audioTrackIndex = " + audioTrackIndex);

                if (videoTrackIndex >= 0) {
                    muxer.start();
                    muxerStarted = true;

                    if (startCallback != null) {
                        startCallback.onStart();
                    }
                }
            }
        }
    }

    /**
     * Extracts codec config from a key frame with a parser chosen by codecType. The parser is
     * created once and later reused by VideoThread. The method then builds the format, adds the
     * track and starts the muxer. Any codec type other than the two listed leaves mediaFormat
     * null, so video never starts.
     */
    private void initVideoFormat(byte[] data, int dataLength) {
        if (videoWidth > 0 && videoHeight > 0) {
            MediaFormat mediaFormat = null;
            // codec type 78 is H.264, 80 is H.265
            if (codecType != AVFrame.MEDIA_CODEC_VIDEO_H264) {
                if (codecType == AVFrame.MEDIA_CODEC_VIDEO_HEVC) {
                    if (frameParser == null) {
                        frameParser = new H265CsdParser();
                    }

                    ArrayList h265Csd = frameParser.getCsd(data, dataLength);
                    if (h265Csd == null) {
                        LogUtils.e("Mp4Helper", "initVideoFormat", "getH265Csd failed h265Csd == null");
                    } else {
                        // For H.265 only the first list entry is used, as csd-0.
                        byte[] csd0 = (byte[])h265Csd.get(0);
                        if (csd0 == null) {
                            LogUtils.e("Mp4Helper", "initVideoFormat", "getH264Csd failed csd0 = null");
                        } else {
                            mediaFormat = MediaFormat.createVideoFormat("video/hevc", videoWidth, videoHeight);
                            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                        }
                    }
                }
            } else {
                if (frameParser == null) {
                    frameParser = new H264FrameParse();
                }

                ArrayList h264Csd = frameParser.getCsd(data, dataLength);
                if (h264Csd == null) {
                    LogUtils.e("Mp4Helper", "initVideoFormat", "getH264Csd failed h264Csd == null");
                } else {
                    // For H.264 the first entry becomes csd-0 and the second csd-1; both must be
                    // present.
                    byte[] sps = (byte[])h264Csd.get(0);
                    byte[] pps = (byte[])h264Csd.get(1);
                    if (sps == null) {
                        LogUtils.e("Mp4Helper", "initVideoFormat", "getH264Csd failed sps = null");
                    } else if (pps == null) {
                        LogUtils.e("Mp4Helper", "initVideoFormat", "getH264Csd failed pps = null");
                    } else {
                        mediaFormat = MediaFormat.createVideoFormat("video/avc", videoWidth, videoHeight);
                        mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                        mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                    }
                }
            }

            if (mediaFormat != null) {
                mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                if (muxer != null) {
                    videoTrackIndex = muxer.addTrack(mediaFormat);
                    LogUtils.i("Mp4Helper", "initVideoFormat", "videoWidth = " + videoWidth + " videoHeight = " + videoHeight + " videoTrackIndex = " + videoTrackIndex);
                    // Example: with audioSampleRate 16000 and no audio frame yet, this returns;
                    // the next writeAudioFrame adds audio and starts the muxer. With
                    // audioSampleRate -1 the muxer starts right here.
                    if (audioSampleRate >= 0 && audioTrackIndex < 0) {
                        return;
                    }

                    muxer.start();
                    muxerStarted = true;
                    if (startCallback != null) {
                        startCallback.onStart();
                    }
                }

            }
        } else {
            LogUtils.e("Mp4Helper", "initVideoFormat", "failed videoWidth = " + videoWidth + " videoHeight = " + videoHeight);
        }
    }

    /**
     * Double-checked so only the first frame to arrive, of either track and on either thread,
     * fixes the offset. Example: if currentTimeMillis is 900000 and the first timestamp is 5000,
     * the offset is 895000. A later frame at 5040 then maps to 900040 ms, written as 900040000 µs.
     */
    private void initTimestamp(long timestamp) {
        if (timestampOffset == 0) {
            // Not lock: stopRecord holds that while it joins the worker threads that call this.
            synchronized (this) {
                if (timestampOffset == 0) {
                    timestampOffset = System.currentTimeMillis() - timestamp;
                }
            }
        }
    }

    private static class VideoFrame {
        long timestamp;
        boolean keyFrame;
        byte[] data;
        long wallTime;
    }

    private static class AudioFrame {
        long timestamp;
        byte[] data;
        long wallTime;
    }

    /**
     * Drains videoQueue only while the muxer is started, so frames queued before start are kept
     * rather than lost.
     */
    private class VideoThread extends Thread {
        private volatile boolean running = true;
        private long lastPresentationUs = 0;

        public void run() {
            while (running) {
                if (muxerStarted && videoTrackIndex != -1 && !videoQueue.isEmpty()) {
                    VideoFrame videoFrame = videoQueue.pollFirst();
                    byte[] data;
                    if (videoFrame == null) {
                        SystemClock.sleep(10);
                    } else {
                        if (videoFrame.keyFrame) {
                            // Key frames pass through the parser's nalLengthCheck, whose result
                            // replaces the data; a null result drops the frame.
                            data = frameParser.nalLengthCheck(videoFrame.data, videoFrame.data.length);
                        } else {
                            data = videoFrame.data;
                        }

                        if (data != null) {
                            long timestamp = useWallClock ? videoFrame.wallTime : videoFrame.timestamp;
                            initTimestamp(timestamp);
                            // The offset-shifted millisecond time is scaled to the microseconds
                            // that BufferInfo expects.
                            long presentationUs = (timestamp + timestampOffset) * 1000L;
                            // A frame whose time goes backwards is logged and dropped, keeping
                            // this track's sample times non-decreasing; equal times are still
                            // written.
                            if (presentationUs >= lastPresentationUs) {
                                lastPresentationUs = presentationUs;
                                ByteBuffer buffer = ByteBuffer.allocate(data.length);
                                buffer.put(data);
                                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                                bufferInfo.offset = 0;
                                bufferInfo.size = data.length;
                                bufferInfo.presentationTimeUs = presentationUs;
                                if (videoFrame.keyFrame) {
                                    bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                                }

                                try {
                                    // A failed write is only printed, and the loop moves on to the
                                    // next frame.
                                    muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LogUtils.e("Mp4Helper", "VideoThread", "videoFrame timestamp = " + timestamp + " timestampValue = " + timestampOffset + " presentationTimeUs = " + presentationUs + " lastTimeUs = " + lastPresentationUs);
                            }
                        }
                    }
                } else {
                    SystemClock.sleep(10);
                }
            }
        }
    }

    /**
     * Follows the same pipeline as VideoThread without the parser step; it shares timestampOffset
     * with video but keeps its own lastPresentationUs.
     */
    private class AudioThread extends Thread {
        private long lastPresentationUs = 0;
        private volatile boolean running = true;

        public void run() {
            while (running) {
                if (muxerStarted && audioTrackIndex != -1 && !audioQueue.isEmpty()) {
                    AudioFrame audioFrame = audioQueue.pollFirst();
                    if (audioFrame == null) {
                        SystemClock.sleep(10);
                    } else {
                        long timestamp = useWallClock ? audioFrame.wallTime : audioFrame.timestamp;
                        initTimestamp(timestamp);
                        long presentationUs = (timestamp + timestampOffset) * 1000L;
                        if (presentationUs < lastPresentationUs) {
                            LogUtils.e("Mp4Helper", "AudioThread", "audioFrame timestamp = " + timestamp + " timestampValue = " + timestampOffset + " presentationTimeUs = " + presentationUs + " lastTimeUs = " + lastPresentationUs);
                        } else {
                            lastPresentationUs = presentationUs;
                            ByteBuffer buffer = ByteBuffer.allocate(audioFrame.data.length);
                            buffer.put(audioFrame.data);
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            bufferInfo.offset = 0;
                            bufferInfo.size = audioFrame.data.length;
                            bufferInfo.presentationTimeUs = presentationUs;

                            try {
                                muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    SystemClock.sleep(10);
                }
            }
        }
    }

    /**
     * Invoked while lock is held, on the thread of the write call that started the muxer.
     */
    interface StartCallback {
        void onStart();
    }
}
