package com.tutk.IOTC;

import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;

/**
 * Receives the channel's video frames. Every frame passed on tells onRecvVideoFrame of the media
 * listeners and, while decoding is on, goes through videoReceivedFrameQueue on to
 * videoDecodeFrameQueue, which DecodeVideoThread pops (and records from). The channel's codec and
 * timing fields are set here.
 */
public class RecvVideoThread extends Thread {
    private final AVChannel avChannel;
    private final Camera camera;
    private final boolean decode;
    private final boolean keyFrameOnly;
    private final boolean fromKeyFrame;
    private volatile boolean running = true;

    /**
     * @param decode       whether a decode thread pops the frames (only then are they queued)
     * @param keyFrameOnly pass on I-frames only
     * @param fromKeyFrame pass on frames only from the first I-frame
     */
    public RecvVideoThread(AVChannel avChannel, Camera camera, boolean decode, boolean keyFrameOnly, boolean fromKeyFrame) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.decode = decode;
        this.keyFrameOnly = keyFrameOnly;
        this.fromKeyFrame = fromKeyFrame;
    }

    /**
     * With bStopRecord, a recording of the channel ends too, since its video ends here.
     */
    public void stopThread(boolean bStopRecord) {
        LogUtils.i("ThreadRecvVideo", "stopThread", "bStopRecord = " + bStopRecord);
        running = false;
        if (bStopRecord && avChannel.localRecording.isRecording()) {
            avChannel.localRecording.stopRecording();
        }
    }

    @Override
    public void run() {
        LogUtils.i("ThreadRecvVideo", "run", "------------ start thread ------------, channel = " + avChannel.getChannel());
        byte[] buf = new byte[1024 * 1024];
        byte[] frameInfo = new byte[64];
        int[] outBufSize = new int[1];
        int[] outFrameSize = new int[1];
        int[] outFrameInfoSize = new int[1];
        int[] frameIdx = new int[1];
        boolean keyFrameSeen = false;
        long lastTimestamp = -1;
        long windowStart = SystemClock.elapsedRealtime();
        int windowFrames = 0;
        int windowBytes = 0;
        while (running) {
            if (camera.getSID() < 0 || avChannel.getAVIndex() < 0) {
                try {
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            int size = AVAPIs.avRecvFrameData2(avChannel.getAVIndex(), buf, buf.length, outBufSize, outFrameSize, frameInfo, frameInfo.length, outFrameInfoSize, frameIdx);
            if (size < 0) {
                if (size != AVAPIs.AV_ER_DATA_NOREADY) {
                    LogUtils.e("ThreadRecvVideo", "run", "[AVAPIs.avRecvFrameData2] result = " + size);
                }
                SystemClock.sleep(size == AVAPIs.AV_ER_DATA_NOREADY ? 4 : 33);
                continue;
            }
            AVFrame frame = new AVFrame(frameIdx[0], (byte) 0, frameInfo, buf, size);
            avChannel.videoCodec = frame.getCodecId();
            if (lastTimestamp >= 0 && frame.getTimeStamp() > lastTimestamp) {
                avChannel.videoTimestampDiff = frame.getTimeStamp() - lastTimestamp;
            }
            lastTimestamp = frame.getTimeStamp();
            // Once a second: frames and bits received in it, and the mean time between frames.
            windowFrames++;
            windowBytes += size;
            long now = SystemClock.elapsedRealtime();
            if (now - windowStart >= 1000) {
                avChannel.videoFPS = windowFrames;
                avChannel.videoBPS = windowBytes * 8;
                avChannel.videoAverageDuringTimeMs = (now - windowStart) / windowFrames;
                windowStart = now;
                windowFrames = 0;
                windowBytes = 0;
            }
            LogUtils.v("ThreadRecvVideo", "run", "channel = " + avChannel.getChannel() + ", frmNo = " + frame.getFrmNo() + " size = " + size + " isIFrame = " + frame.isIFrame() + " timestamp = " + frame.getTimeStamp());

            keyFrameSeen |= frame.isIFrame();
            if ((keyFrameOnly || fromKeyFrame && !keyFrameSeen) && !frame.isIFrame()) {
                continue;
            }
            for (InterfaceCtrl.MediaDataListener listener : camera.getMediaDataListeners()) {
                listener.onRecvVideoFrame(camera, avChannel.getChannel(), frame);
            }
            if (decode) {
                avChannel.videoReceivedFrameQueue.push(frame);
                for (AVFrame queued; (queued = avChannel.videoReceivedFrameQueue.pop()) != null; ) {
                    avChannel.videoDecodeFrameQueue.push(queued);
                }
            }
        }
        // Frames left behind would reach the next decoder ahead of its own.
        avChannel.videoReceivedFrameQueue.clear();
        avChannel.videoDecodeFrameQueue.clear();
        LogUtils.i("ThreadRecvVideo", "run", "------------ thread exit ------------, channel = " + avChannel.getChannel());
    }
}
