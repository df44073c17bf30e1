package com.tutk.IOTC;

import android.os.SystemClock;

/**
 * Receives the channel's audio frames into audioFrameQueue, which AudioDecodeThread pops to play
 * and to record them.
 */
public class RecvAudioThread extends Thread {
    private final AVChannel avChannel;
    private final Camera camera;
    private final boolean queueFrames;
    private volatile boolean running = true;

    /**
     * Frames are queued when they are wanted for playing (recv) or recording (record); otherwise
     * they are received and dropped.
     */
    public RecvAudioThread(AVChannel avChannel, Camera camera, boolean recv, boolean record) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.queueFrames = recv || record;
    }

    /**
     * bStop is the stop task's stop-recording flag; this thread is stopped only while nothing
     * records, so it has nothing to end.
     */
    public void stopThread(boolean bStop) {
        LogUtils.i("ThreadRecvAudio", "stopThread", "bStop = " + bStop);
        running = false;
    }

    @Override
    public void run() {
        LogUtils.i("ThreadRecvAudio", "run", "------------ start thread ------------, channel = " + avChannel.getChannel());
        byte[] buf = new byte[8192];
        byte[] frameInfo = new byte[64];
        int[] frameIdx = new int[1];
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
            int size = AVAPIs.avRecvAudioData(avChannel.getAVIndex(), buf, buf.length, frameInfo, frameInfo.length, frameIdx);
            if (size < 0) {
                if (size != AVAPIs.AV_ER_DATA_NOREADY) {
                    LogUtils.e("ThreadRecvAudio", "run", "[AVAPIs.avRecvAudioData] result = " + size);
                }
                SystemClock.sleep(size == AVAPIs.AV_ER_DATA_NOREADY ? 4 : 33);
                continue;
            }
            if (queueFrames) {
                avChannel.audioFrameQueue.push(new AVFrame(frameIdx[0], (byte) 0, frameInfo, buf, size));
            }
        }
        // Frames left behind would be played ahead of the next start's own.
        avChannel.audioFrameQueue.clear();
        LogUtils.i("ThreadRecvAudio", "run", "------------ thread exit ------------, channel = " + avChannel.getChannel());
    }
}
