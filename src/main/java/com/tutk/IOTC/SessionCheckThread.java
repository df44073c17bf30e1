/*
 * Background thread that checks the camera's IOTC session about once a second, keeps the camera's
 * session mode in step with the check result and reports failures to the camera's IOTC listeners.
 * While the camera's SID is negative it only waits up to 100 ms on the camera lock and retries.
 * stopSessionCheck clears the run flag and wakes the one-second wait, so the loop ends without
 * waiting out the interval.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public class SessionCheckThread extends Thread {
    private final Camera camera;

    /**
     * Volatile so a stop from another thread is seen by the loop at its next check.
     */
    private volatile boolean running = true;
    private final Object waitLock = new Object();

    public SessionCheckThread(Camera camera) {
        this.camera = camera;
    }

    private void notifySessionListeners(int sessionMode, int errorCode) {
        for (InterfaceCtrl.IOTCListener listener: camera.getIOTCListeners()) {
            listener.receiveSessionInfo(camera, sessionMode, errorCode);
        }
    }

    public void stopSessionCheck() {
        LogUtils.i("ThreadSessionCheck", "stopThread", "");
        running = false;
        synchronized (waitLock) {
            // Wakes the one-second wait in run so the loop sees running == false at once.
            waitLock.notify();
        }
    }

    @Override
    public void run() {
        LogUtils.i("ThreadSessionCheck", "run", "------------ start thread ------------");

        // One St_SInfo is reused and filled by each session check.
        St_SInfo sInfo = new St_SInfo();
        while (running) {
            // A negative SID means no session to check; the loop waits at most 100 ms on the
            // camera's lock and retries.
            if (camera.getSID() < 0) {
                try {
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }

            int result = IOTCAPIs.IOTC_Session_Check(camera.getSID(), sInfo);
            if (result >= 0) {
                // The camera is updated only when the reported mode differs from the stored one.
                if (camera.getSessionMode() != sInfo.Mode) {
                    camera.setSessionMode(sInfo.Mode);
                }
            } else {
                // A failing check is reported again on every pass, so listeners hear about it
                // about once a second until the SID changes or the thread stops.
                LogUtils.e("ThreadSessionCheck", "run", "[IOTCAPIs.IOTC_Session_Check] uid = " + camera.getDevUID() + " result = " + result + " sid = " + camera.getSID());

                // error codes -13 and -23 report status 6, any other failure status 8
                if (result == -13 ||
                        result == -23) {
                    notifySessionListeners(Camera.CONNECTION_STATE_TIMEOUT, result);
                } else {
                    notifySessionListeners(Camera.CONNECTION_STATE_CONNECT_FAILED, result);
                }
            }

            // Waiting on waitLock instead of sleeping lets stopSessionCheck end the pause early.
            synchronized (waitLock) {
                try {
                    waitLock.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtils.i("ThreadSessionCheck", "run", "------------ thread exit ------------");
    }
}
