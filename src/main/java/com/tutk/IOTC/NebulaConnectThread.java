/*
 * Opens a session to a camera through Nebula. It first makes sure the camera has a Nebula client
 * ID, building one from the credential if none is stored. In quick-connect mode it reports success
 * right away. Otherwise it runs the Nebula connect and then the IOTC connect, with 15 s each, and
 * stores a non-negative IOTC result as the camera's session ID. Listeners get exactly one session
 * report, whichever way the thread exits.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public class NebulaConnectThread extends Thread{

	private final Camera camera;
	private final String credential;
	private final String avToken;
	private final String realm;
	private final NebulaAbort abort = new NebulaAbort();
	private final boolean skipConnect;

	public NebulaConnectThread(
			Camera camera,
			String credential,
			String avToken,
			String realm,
			boolean pushMode,
			boolean quickConnectMode
	) {
		this.camera = camera;
		this.credential = credential;
		this.avToken = avToken;
		this.realm = realm;
		// pushMode is not kept.
		this.skipConnect = quickConnectMode;
	}

	/**
	 * A non-negative code is reported as connected, and a negative one as connect failed.
	 */
	private void notifySessionInfo(int errCode) {
		for(InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners())
			listener.receiveSessionInfo(camera,
				errCode >= 0 ? Camera.CONNECTION_STATE_CONNECTED : Camera.CONNECTION_STATE_CONNECT_FAILED,
				errCode);
	}

	public void stopThread() {
		LogUtils.i("ThreadNebulaConnect", "stopThread", "");
		if (abort != null) {
			abort.abort();
		}
	}

	public void run() {
		super.run();
		LogUtils.i("ThreadNebulaConnect", "run", "------------ start thread ------------");

		int result;
		long[] clientIds = new long[1];

		// A negative ID means no client exists yet; an existing one, such as one stored by a bind,
		// is reused.
		if (camera.getNebulaClientId() < 0) {
			LogUtils.w("ThreadNebulaConnect", "run", "[NebulaAPIs.Nebula_Client_New_From_String] start udid = " + camera.getDevUID());
			result = NebulaAPIs.Nebula_Client_New_From_String(
					camera.getDevUID(),
					credential,
					clientIds);
			LogUtils.w("ThreadNebulaConnect", "run", "[NebulaAPIs.Nebula_Client_New_From_String] result = " + result);
			if (result < 0) {
				notifySessionInfo(result);
				return;
			}

			camera.setNebulaClientId(clientIds[0]);
		}

		if(skipConnect) {
			notifySessionInfo(0);
			return;
		}

		// One abort handle, made with the thread, is shared by both connect calls, so stopThread
		// cancels whichever is running, or the first before it starts.
		result = NebulaAPIs.Nebula_Client_Connect(
				camera.getNebulaClientId(),
				new ConnectStateHandler(),
				15*1000,
				abort);
		LogUtils.w("ThreadNebulaConnect", "run", "[NebulaAPIs.Nebula_Client_Connect] -- result = " + result);
		if (result < 0) {
			notifySessionInfo(result);
			return;
		}

		LogUtils.w("ThreadNebulaConnect", "run", "[IOTCAPIs.IOTC_Client_Connect_By_Nebula] start realm = " + realm);
		result = IOTCAPIs.IOTC_Client_Connect_By_Nebula(camera.getNebulaClientId(), avToken, realm, 15*1000, abort);
		LogUtils.w("ThreadNebulaConnect", "run", "[IOTCAPIs.IOTC_Client_Connect_By_Nebula] result = " + result);

		if(result >= 0)
			camera.setSID(result);

		notifySessionInfo(result);

		LogUtils.i("ThreadNebulaConnect", "run", "------------ thread exit ------------");
	}

	/**
	 * State changes during the connect are ignored; only the return code decides the outcome.
	 */
	private class ConnectStateHandler implements NebulaAPIs.NebulaClientConnectStateFn {
		@Override
		public void connect_state_handler(long client_id, int connect_state) {}
	}
}
