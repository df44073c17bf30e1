/*
 * Opens one AV client channel on an existing IOTC session in the background and reports progress
 * to the camera's IOTC listeners. run polls until the camera has a session ID, makes a single
 * avClientStartEx attempt and stores the result on the AVChannel. It then saves or resets the
 * security mode kept in preferences and exits. stopThread may be called from another thread: it
 * clears the volatile flag and calls avClientStop or avClientExit for this channel. Listeners
 * receive step codes, each paired with an AV index, a session ID or an error code.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.DebugFileUtils;
import com.tutk.utils.IOTCameraSpUtils;

public class DeviceStartThread extends Thread {
    private final String tag = "ThreadStartDev";
    private final Camera camera;
    private final AVChannel channel;
    private final Camera.AuthType authType;
    private final Camera.SecurityMode securityMode;
    /**
     * Volatile because stopThread writes it from a different thread than the one where run reads
     * it.
     */
    private volatile boolean isRunning = true;

    public DeviceStartThread(AVChannel channel, Camera camera, Camera.AuthType authType, Camera.SecurityMode securityMode) {
        this.channel = channel;
        this.camera = camera;
        this.authType = authType;
        this.securityMode = securityMode;
    }

    /**
     * Step and value are forwarded as-is to every listener; the value is an error code, an AV
     * index or a session ID, depending on the step.
     */
    private void notifyChannelInfo(int step, int errorCode) {
        for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
            listener.receiveChannelInfo(camera, channel.getChannel(), step, errorCode);
        }
    }

    public void stopThread() {
        LogUtils.i(tag, "stopThread", "class id:" + this.getId());
        isRunning = false;
        // With a non-negative AV index, the started client is stopped; otherwise, if a session
        // exists, avClientExit is called with the session ID and channel number.
        if (channel.getAVIndex() >= 0) {
            AVAPIs.avClientStop(channel.getAVIndex());
            LogUtils.w(tag, "stopThread", "[AVAPIs.avClientStop] uid = " + camera.getDevUID() + " avIndex = " + channel.getAVIndex());
        } else if (camera.getSID() >= 0) {
            AVAPIs.avClientExit(camera.getSID(), channel.getChannel());
            LogUtils.w(tag, "stopThread", "[AVAPIs.avClientExit] uid = " + camera.getDevUID() + " sid = " + camera.getSID() + " avChannel = " + channel.getChannel());
        }
    }

    @Override
    public void run() {
        LogUtils.i(tag, "run", "------------ start thread ------------, class id:" + this.getId());
        while (isRunning) {
            // While there is no session, run waits up to 100 ms on the camera lock, which a notify
            // on that lock can cut short, then rechecks both the flag and the session ID.
            if (camera.getSID() < 0) {
                try {
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // Step 1 is sent once, just before the start attempt, with -1 as its value.
            notifyChannelInfo(Camera.CONNECTION_STATE_CONNECTING, -1);
            int avIndex, servType[] = new int[1], resend[] = new int[1];
            servType[0] = -1;
            LogUtils.i(tag, "run", "uid = " + camera.getDevUID() + " account = " + camera.getAccount() + " password = ******" +
                    " authType = " + authType + ", class id:" + this.getId());
            St_AVClientStartInConfig inConfig = new St_AVClientStartInConfig();
            St_AVClientStartOutConfig outConfig = new St_AVClientStartOutConfig();
            inConfig.iotc_session_id = camera.getSID();
            inConfig.iotc_channel_id = channel.getChannel();
            inConfig.timeout_sec = 30;
            inConfig.account_or_identity = camera.getAccount();
            inConfig.password_or_token = camera.getPassword();
            inConfig.resend = 1;
            inConfig.security_mode = securityMode.getValue();
            // 验证
            inConfig.auth_type = authType.getValue();
            // This is the last check before the start call, so a stop requested during setup
            // reports step 8 with the session ID and opens nothing.
            if (!isRunning) {
                notifyChannelInfo(Camera.CONNECTION_STATE_CONNECT_FAILED, camera.getSID());
                break;
            }
            avIndex = AVAPIs.avClientStartEx(inConfig, outConfig);
            if (avIndex >= 0) {
                // On success, the security mode reported in outConfig is saved under a key made of
                // the prefix, the device UID and the channel number.
                IOTCameraSpUtils.put("sp_security_mode" + camera.getDevUID() + channel.getChannel(), outConfig.security_mode);
            }
            long serverType = outConfig.server_type;
            // These are set whatever the result, so after a failed attempt the channel's AV index
            // holds the negative error code.
            channel.setAVIndex(avIndex);
            channel.setPassword(camera.getPassword());
            channel.setServiceType(serverType);
            LogUtils.w(tag, "run", "[AVAPIs.avClientStartEx] uid = " + camera.getDevUID() + " result = " + avIndex + " avChannel = "
                    + channel.getChannel() + " sid = " + camera.getSID() + " servType = " + servType[0] + " resend = " + resend[0] + ", class id:" + this.getId());
            // The session may have dropped, or a stop been asked, while the start was in progress;
            // in that case the new AV index is stopped again, no longer kept on the channel, and
            // step 8 is reported instead of success.
            if ((camera.getSID() < 0 || !isRunning) && avIndex >= 0) {
                AVAPIs.avClientStop(avIndex);
                channel.setAVIndex(-1);
                notifyChannelInfo(Camera.CONNECTION_STATE_CONNECT_FAILED, camera.getSID());
            } else if (avIndex >= 0) {
                // Caps this index's receive buffer at 10 * 1024 = 10240 bytes.
                AVAPIs.avClientSetRecvBufMaxSize(avIndex, 10 * 1024);
                if (DebugFileUtils.debugEnabled) {
                    LogUtils.i(tag, "TK_connect", "连线测试, 开通道成功, uid = " + camera.getDevUID() + ", ret = " + avIndex + ", channel = " + channel.getChannel()
                            + ", spent = " + (System.currentTimeMillis() - camera.getConnectStartTime()));
                }
                notifyChannelInfo(Camera.CONNECTION_STATE_CONNECTED, avIndex);
            } else {
                if (DebugFileUtils.debugEnabled) {
                    LogUtils.e(tag, "TK_connect", "连线测试, 开通道失败, uid = " + camera.getDevUID() + ", ret = " + avIndex + ", channel = "
                            + channel.getChannel() + ", spent = " + (System.currentTimeMillis() - camera.getConnectStartTime()));
                }
                // On failure, the stored mode is reset to AUTO, replacing any mode saved by an
                // earlier success for this UID and channel.
                IOTCameraSpUtils.put("sp_security_mode" + camera.getDevUID() + channel.getChannel(), Camera.SecurityMode.AUTO.getValue());

                // Failures map to steps: -20016 and -20011 give step 6, -20009 and -20040 give
                // step 5, and any other code gives step 8; the code itself is passed as the value.
                if (avIndex == -20016 || avIndex == -20011) {
                    notifyChannelInfo(Camera.CONNECTION_STATE_TIMEOUT, avIndex);
                } else if (avIndex == -20009 || avIndex == -20040) {
                    notifyChannelInfo(Camera.CONNECTION_STATE_WRONG_PASSWORD, avIndex);
                } else {
                    notifyChannelInfo(Camera.CONNECTION_STATE_CONNECT_FAILED, avIndex);
                }
            }
            // Only one start attempt is ever made; the loop repeats only while waiting for a
            // session.
            break;
        }
        LogUtils.i(tag, "run", "------------ thread exit ------------, class id:" + this.getId());
    }
}
