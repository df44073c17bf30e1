/*
 * Connects the camera to its device on a background thread and reports each connection state to
 * the camera's IOTC listeners. A pass takes a session id, then connects with the auth key and
 * region when an auth key is set, or with the parallel connect otherwise, and stores the result as
 * the camera's SID. On success it checks the session, records auth-key support, reports connected
 * and wakes a waiter on the camera lock. It then loops back so that the stored SID ends the
 * thread; any failure is mapped to a state and ends it. stopThread can run at any time and stops a
 * session id that is still pending.
 */
package com.tutk.IOTC;

import android.text.TextUtils;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.DebugFileUtils;

public class ConnectThread extends Thread {
	
	private final Camera camera;
	
	private final String authKey;
	
	private final String region;
	
	/**
	 * Holds a session id that has been taken but not yet stored in the camera, or -1. stopThread
	 * reads it from another thread, and it is cleared under this object's lock when the result is
	 * stored.
	 */
	private volatile int sessionId = -1;
	
	private volatile boolean running = true;
	
	public ConnectThread(Camera camera, String region) {
		this.camera = camera;
		this.authKey = camera.getAuthKey();
		this.region = region;
	}

	private void notifySessionInfo(int connectState, int errorCode) {
		for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
			listener.receiveSessionInfo(camera, connectState, errorCode);
		}
	}

	/**
	 * Shares this object's lock with the block that stores the result, so a session id is either
	 * stopped here or already handed to the camera. The connect call itself runs outside the lock,
	 * so this method can run while that call is pending.
	 */
	public synchronized void stopThread() {
		LogUtils.i("ThreadConnectDev", "stopThread", "class id:" + getId());
		running = false;
		if(sessionId >= 0) {
			IOTCAPIs.IOTC_Connect_Stop_BySID(sessionId);
			LogUtils.w("ThreadConnectDev", "stopThread", "[IOTC_Connect_Stop_BySID] uid = " + camera.getDevUID() + " get_SID = " + sessionId + ", class id:" + getId());
			sessionId = -1;
		}
	}
	
	@Override
	public void run() {
		LogUtils.i("ThreadConnectDev", "run", "------------ start thread ------------, class id:" + getId());

		while (running) {

			int sid = camera.getSID();
			// A non-negative SID ends the thread. After a successful connect, the continue below
			// comes back here and exits.
			if(sid >= 0) {
				break; // 检测 SID 再连接
			}

			notifySessionInfo(Camera.CONNECTION_STATE_CONNECTING, camera.getSID());

			sessionId = IOTCAPIs.IOTC_Get_SessionID();

			LogUtils.w("ThreadConnectDev", "run", "[IOTCAPIs.IOTC_Get_SessionID] uid = " + camera.getDevUID() + " result = " + sessionId + " authKey = " + (TextUtils.isEmpty(authKey) ? "" : "****") + " region = " + region + ", class id:" + getId());

			int connectResult = -1;

			// If no session id could be taken, connectResult stays -1 and is reported below as a
			// plain connect failure.
			if (sessionId >= 0) {

				if (!TextUtils.isEmpty(authKey)) {

					St_IOTCConnectInput input = new St_IOTCConnectInput();

					input.authenticationType = 0;
					input.authKey = authKey;
					input.timeout = 10;

					if(TextUtils.isEmpty(region)){
						input.deviceRegion = "all";
					}else {
						input.deviceRegion = region;
					}

					connectResult = IOTCAPIs.IOTC_Connect_ByUIDEx(camera.getDevUIDTail(), sessionId, input);

					LogUtils.w("ThreadConnectDev", "run", "[IOTCAPIs.IOTC_Connect_ByUIDEx] uid = " + camera.getDevUID() + " result = " + connectResult + ", class id:" + getId());
				} else {

					connectResult = IOTCAPIs.IOTC_Connect_ByUID_Parallel(camera.getDevUIDTail(), sessionId);

					LogUtils.w("ThreadConnectDev", "run", "[IOTCAPIs.IOTC_Connect_ByUID_Parallel] uid = " + camera.getDevUID() + " result = " + connectResult + ", class id:" + getId());
				}

				synchronized (this) {
					// The result is stored as the camera's SID even when it is a negative error
					// code.
					camera.setSID(connectResult);

					sessionId = -1;
				}
			}

			if (connectResult >= 0) {

				St_SInfoEx sInfo = new St_SInfoEx();

				int result = IOTCAPIs.IOTC_Session_Check_Ex(connectResult, sInfo);

				LogUtils.w("ThreadConnectDev", "run", "[IOTCAPIs.IOTC_Session_Check_Ex] uid = " + camera.getDevUID() + " result = " + result + " St_SInfoEx.isUseAuthkey = " + sInfo.isUseAuthkey + ", class id:" + getId());

				camera.setSupportAuthKey(sInfo.isUseAuthkey != 0);

				notifySessionInfo(Camera.CONNECTION_STATE_CONNECTED, connectResult);

				// Wakes one thread waiting on the camera lock for the connect result.
				synchronized (camera.getLock()) {
					camera.getLock().notify();
					continue;
				}
			}

			if(DebugFileUtils.debugEnabled){
				LogUtils.e("ThreadConnectDev", "TK_connect", "连线测试, 连线失败, uid = " + camera.getDevUID() + ", ret = " + connectResult + ", spent = " + (System.currentTimeMillis() - camera.getConnectStartTime()));
			}

			// map the connect error code to a connection state
			if (connectResult == -27) {
				notifySessionInfo(Camera.CONNECTION_STATE_SELF_DISCONNECT, connectResult);
			} else if (connectResult == -10) {
				notifySessionInfo(Camera.CONNECTION_STATE_UNKNOWN_LICENSE, connectResult);
			} else if (connectResult == -13 || connectResult == -23) {
				notifySessionInfo(Camera.CONNECTION_STATE_TIMEOUT, connectResult);
			} else if (connectResult == -15) {
				notifySessionInfo(Camera.CONNECTION_STATE_UNKNOWN_DEVICE, connectResult);
			} else if (connectResult == -40) {
				notifySessionInfo(Camera.CONNECTION_STATE_UNSUPPORTED, connectResult);
			} else if (connectResult == -64 || connectResult == -67) {
				notifySessionInfo(Camera.CONNECTION_STATE_SLEEP, connectResult);
			} else if (connectResult == -48) {
				notifySessionInfo(Camera.CONNECTION_STATE_DEVICE_MAX_SESSION, connectResult);
			} else if (connectResult == -42 || connectResult == -19) {
				notifySessionInfo(Camera.CONNECTION_STATE_POOR_NETWORKSIGNA, connectResult);
			} else if (connectResult == -46 || connectResult == -68) {
				notifySessionInfo(Camera.CONNECTION_STATE_WRONG_AUTH_KEY, connectResult);
			} else {
				notifySessionInfo(Camera.CONNECTION_STATE_CONNECT_FAILED, connectResult);
			}
			// Every failure ends the thread here, so the loop repeats only after a success.
			break;
		}
		
		LogUtils.i("ThreadConnectDev", "run", "------------ thread exit ------------, class id:" + getId());
	}
}
