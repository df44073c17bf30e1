/*
 * Sends queued JSON control requests for one AV channel on its own thread and reports each outcome
 * to the camera's IOTC listeners. Until both the camera's SID and the channel's AV index are
 * non-negative, it waits in 100 ms steps on the camera lock. After that it dequeues one request
 * per pass and sleeps 100 ms when the queue is empty. stopThread only clears the flag the loop
 * checks.
 */
package com.tutk.IOTC;

import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;

public class JsonCtrlThread extends Thread {
    private final AVChannel avChannel;
    private final Camera camera;
    private volatile boolean running = true;

    public JsonCtrlThread(AVChannel avChannel, Camera camera) {
        this.avChannel = avChannel;
        this.camera = camera;
    }

    private void dispatchJsonResult(String request, String response, int ret) {
        for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
            listener.sendJsonCtrlData(camera, avChannel.getAVIndex(), request, response, ret);
        }
    }

    public void stopThread(){
        LogUtils.i("ThreadJsonCtrl", "stopThread", "");
        running = false;
    }

    @Override
    public void run() {
        LogUtils.i("ThreadJsonCtrl", "run","------------ start thread ------------");
        while (running) {
            if (camera.getSID() < 0 || avChannel.getAVIndex() < 0) {
                try {
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                MessageQueue.Message request = avChannel.getJsonCtrlQueue().dequeue();
                if (!running || request == null) {
                    SystemClock.sleep(100L);
                } else {
                    // The response is read from args[0] after the call. Listeners get it with the
                    // return code whether or not the call succeeded; a negative code is only
                    // logged as an error.
                    int ret = AVAPIs.avSendJSONCtrlRequest(avChannel.getAVIndex(), request.name, request.args, request.flags);
                    String response = request.args[0];
                    dispatchJsonResult(request.name, response, ret);
                    if (ret >= 0) {
                        LogUtils.w("ThreadJsonCtrl", "run","[AVAPIs.avSendJSONCtrlRequest] request = " + request.name + ", response = " + response + "  return = " + ret);
                    } else {
                        LogUtils.e("ThreadJsonCtrl", "run","[AVAPIs.avSendJSONCtrlRequest] request = " + request.name + ", response = " + response + "  return = " + ret);
                    }
                }
            }
        }
        LogUtils.i("ThreadJsonCtrl", "run","------------ thread exit ------------");
    }
}
