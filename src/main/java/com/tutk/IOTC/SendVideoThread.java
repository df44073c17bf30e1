package com.tutk.IOTC;

import android.media.MediaFormat;

/**
 * Sends the phone's encoded video to the device. The thread opens the AV server channel the way
 * AudioSendThread does (the two share it) and then waits; sendVideoData sends on it from the
 * caller's thread.
 */
public class SendVideoThread extends Thread {
    private final AVChannel avChannel;
    private final Camera camera;
    private final Object lock = new Object();
    private volatile boolean running = true;
    private volatile int avIndex = -1;

    public SendVideoThread(AVChannel avChannel, Camera camera) {
        this.avChannel = avChannel;
        this.camera = camera;
    }

    /**
     * Like AudioSendThread, the AV server is stopped before the flag is cleared.
     */
    public void stopThread() {
        LogUtils.i("ThreadSendVideo", "stopThread", "");
        avChannel.avServStop(camera);
        running = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Dropped until the AV server channel is up or after the thread stopped. encodeType is the
     * encoder's MIME type: HEVC is sent as codec 80, anything else as H.264 (78).
     */
    public void sendVideoData(byte[] data, long timestamp, boolean isIFrame, String encodeType) {
        if (!running || avIndex < 0) {
            return;
        }
        int codec = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(encodeType) ? AVFrame.MEDIA_CODEC_VIDEO_HEVC : AVFrame.MEDIA_CODEC_VIDEO_H264;
        byte[] frameInfo = AVFrame.parseFrameInfo((short) codec, (byte) (isIFrame ? 1 : 0), (byte) 0, (byte) 0, (int) timestamp);
        int ret = AVAPIs.avSendFrameData(avIndex, data, data.length, frameInfo, frameInfo.length);
        if (ret < 0) {
            LogUtils.e("ThreadSendVideo", "sendVideoData", "[AVAPIs.avSendFrameData] avIndex = " + avIndex + " size = " + data.length + " result = " + ret);
        }
    }

    @Override
    public void run() {
        LogUtils.i("ThreadSendVideo", "run", "------------ start thread ------------");
        while (running && (camera.getSID() < 0 || avChannel.getAVIndex() < 0)) {
            try {
                synchronized (camera.getLock()) {
                    camera.getLock().wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (camera.getSID() < 0) {
            LogUtils.e("ThreadSendVideo", "run", "------------ thread exit ------------ by sid = " + camera.getSID());
            return;
        }
        // As for talk-back: a server channel of 0 means serving on a free channel; Nebula devices
        // and devices that named a server channel use the AV index.
        int index;
        if (avChannel.getAvServChannel() == 0 && !camera.isNebula()) {
            index = avChannel.getFreeChannel(camera);
            if (index >= 0) {
                index = avChannel.avServStart(camera, true);
            }
        } else {
            index = avChannel.getAVIndex();
        }
        if (index < 0) {
            LogUtils.e("ThreadSendVideo", "run", "------------ thread exit ------------ by index = " + index);
            return;
        }
        avIndex = index;
        synchronized (lock) {
            while (running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        avIndex = -1;
        LogUtils.i("ThreadSendVideo", "run", "------------ thread exit ------------");
    }
}
