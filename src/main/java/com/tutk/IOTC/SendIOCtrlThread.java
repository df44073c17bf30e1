/*
 * A single loop takes at most one frame from the queue per pass, and only while the camera's
 * session id and the channel's AV index are both non-negative. When either is negative, or the
 * queue is empty, the thread waits up to 100 ms on the camera's shared lock, so a notify on that
 * lock wakes it early. stopThread clears the flag, and the loop ends at its next check.
 */
package com.tutk.IOTC;

/**
 * Sends the IOCtrls queued on the channel's IOCtrlQueue, in order, once the session and the AV
 * index are valid.
 */
public class SendIOCtrlThread extends Thread {
    private final AVChannel avChannel;
    private final Camera camera;
    /**
     * Written by stopThread on the caller's thread and read by run; volatile makes the write
     * visible without taking a lock.
     */
    private volatile boolean running = true;

    public SendIOCtrlThread(AVChannel avChannel, Camera camera) {
        this.avChannel = avChannel;
        this.camera = camera;
    }

    public void stopThread() {
        LogUtils.i("ThreadSendIOCtrl", "stopThread", "");
        running = false;
    }

    @Override
    public void run() {
        LogUtils.i("ThreadSendIOCtrl", "run", "------------ start thread ------------");
        while (running) {
            FrameQueue2.Frame frame = null;
            if (camera.getSID() >= 0 && avChannel.getAVIndex() >= 0) {
                frame = avChannel.getIOCtrlQueue().pollFrame();
            }
            if (frame == null) {
                try {
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // The frame has already left the queue, so a negative result is only logged and the
            // command is not sent again. frame.data must not be null.
            int ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), frame.type, frame.data, frame.data.length);
            String log = "[AVAPIs.avSendIOCtrl](" + avChannel.getAVIndex() + ", 0x" + Integer.toHexString(frame.type) + ", " + LogUtils.getHex(frame.data, frame.data.length) + ") return " + ret;
            if (ret >= 0) {
                LogUtils.w("ThreadSendIOCtrl", "run", log);
            } else {
                LogUtils.e("ThreadSendIOCtrl", "run", log);
            }
        }
        LogUtils.i("ThreadSendIOCtrl", "run", "------------ thread exit ------------");
    }
}
