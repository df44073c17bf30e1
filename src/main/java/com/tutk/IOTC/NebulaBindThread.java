/*
 * Binds the app to a camera through the Nebula SDK in one of three ways, chosen by the bind type.
 * With a PIN code it makes a client and retries the bind. With a credential it rebuilds a client
 * from that string. In AP mode it sets up LAN Wi-Fi, trades a bind request for a cipher, and
 * builds a client from the cipher. Whichever way runs, a successful client ID is stored on the
 * camera, and every listener gets the credential and result code.
 */
package com.tutk.IOTC;

import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;

public class NebulaBindThread extends Thread{

	private volatile boolean running = true;

	private final Camera camera;
	private final String credential;
	private final Camera.BindType bindType;
	private NebulaAbort abortHandle;

	public NebulaBindThread(Camera camera, Camera.BindType bindType, String info) {
		this.camera = camera;
		this.credential = info;
		this.bindType = bindType;
	}

	/**
	 * Returns 0 and stores the cipher in bind_cipher[0], or returns the first negative SDK code. A
	 * reply of any other IOCtrl type gives -1. It allows 5 s for the TCP connect and 10 s for the
	 * reply, read into a 4096-byte buffer.
	 */
	private int localBind(String[] bind_cipher, String uid, String pincode) {

		int result = NebulaLANAPIs.Nebula_App_Request_TCP_Connect_On_LAN(uid, pincode, 5000);
		LogUtils.w("ThreadNebulaBind", "localBind", "[NebulaAPIs.Nebula_App_Request_TCP_Connect_On_LAN] result = " + result);
		if (result < 0) {
			return result;
		}

		NebulaWiFiConfig.NebulaBindIOCtrlRequest send = new NebulaWiFiConfig.NebulaBindIOCtrlRequest();
		result = NebulaLANAPIs.Nebula_Send_IOCtrl_On_LAN(
				send);
		LogUtils.w("ThreadNebulaBind", "localBind", "[NebulaAPIs.Nebula_Send_IOCtrl_On_LAN] result = " + result);
		if (result < 0) {
			return result;
		}

		int[] typePtr = new int[1];
		byte[] data = new byte[4096];
		result = NebulaLANAPIs.Nebula_Recv_IOCtrl_From_LAN(
				typePtr,
				data, data.length, 10 * 1000
		);
		LogUtils.w("ThreadNebulaBind", "localBind", "[NebulaAPIs.Nebula_Recv_IOCtrl_From_LAN] result = " + result);
		if (result < 0) {
			return result;
		}

		LogUtils.w("ThreadNebulaBind", "localBind", "[NebulaAPIs.Nebula_Recv_IOCtrl_From_LAN] typePtr[0] = " + typePtr[0]);
		if (typePtr[0] != NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_NEBULA_BIND_RESP.getValue()) {
			return -1;
		}

		NebulaWiFiConfig.NebulaIOCtrlMsgNebulaBindResp response = new NebulaWiFiConfig.NebulaIOCtrlMsgNebulaBindResp(data);
		LogUtils.w("ThreadNebulaBind", "localBind", "[NebulaAPIs.NebulaIOCtrlMsgNebulaBindResp] bind_cipher received");
		bind_cipher[0] = response.bind_cipher;

		return 0;
	}

	/**
	 * Listeners get status 2 for a non-negative code and 8 for a negative one, with the code
	 * itself as well.
	 */
	private void notifyBindResult(String credential, int errCode) {
		for(InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
			listener.receiveBindInfo(camera, credential,
					errCode >= 0 ? 2 : 8,
					errCode);
		}
	}

	/**
	 * Aborts a bind call in progress; a stop before the abort handle exists only stops further
	 * attempts.
	 */
	public void stopThread() {
		LogUtils.i("ThreadNebulaBind", "stopThread", "");
		running = false;
		if (abortHandle != null) {
			abortHandle.abort();
		}
	}

	public void run() {
		super.run();
		LogUtils.i("ThreadNebulaBind", "run", "------------ start thread ------------");

		int result = -1;
		// This local shadows the field. It holds the credential reported to listeners and stays
		// null on the failure paths.
		String credential = null;
		long[] clientIdPtr = new long[1];
		String[] bind_cipher = new String[1];
		
		if (bindType == Camera.BindType.PIN_CODE) {
			result = NebulaAPIs.Nebula_Client_New(
					camera.getDevUID(),
					clientIdPtr);
			LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_New] result = " + result);

			if (result < 0) {
				notifyBindResult(null, result);
				return;
			}

			abortHandle = new NebulaAbort();
			String pincode = this.credential;
			// A stop before the first try leaves a failure, not the client-creation code.
			result = -1;
			// Up to 5 attempts of 30 s each, with 1 s between them; a stop ends the loop before
			// the next attempt.
			for(int i = 0; i < 5 && running; i++) {
				LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_Bind] start");
				result = NebulaAPIs.Nebula_Client_Bind(
						clientIdPtr[0],
						pincode,
						bind_cipher,
						30 * 1000,
						abortHandle);
				LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_Bind] result = " + result);

				if (result >= 0) {
					credential = NebulaAPIs.Nebula_Client_To_String(clientIdPtr[0]);
					LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_To_String] credential received");
					break;
				}

				SystemClock.sleep(1 * 1000);
			}
			// The client is deleted when every attempt fails, so no client ID is kept.
			if (result < 0) {
				NebulaAPIs.Nebula_Client_Delete(clientIdPtr[0]);
			}

		} else if (bindType == Camera.BindType.CREDENTIAL) {
			credential = this.credential;

			LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_New_From_String] start udid = " + camera.getDevUID());
			result = NebulaAPIs.Nebula_Client_New_From_String(
					camera.getDevUID(),
					credential,
					clientIdPtr);
			LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_New_From_String] result = " + result);

		} else if (bindType == Camera.BindType.AP) {
			String password = this.credential;
			LogUtils.i("ThreadNebulaBind", "run", "localBind udid = " + camera.getDevUID());
			// Stops any LAN setup still running before the first attempt.
			NebulaLANAPIs.Nebula_WiFi_Setup_Stop_On_LAN();

			// Up to 4 attempts. After a failed localBind, setup is stopped and the thread waits
			// 200 ms before retrying.
			for (int i = 0; i < 4; i++) {
				result = NebulaLANAPIs.Nebula_WiFi_Setup_Start_On_LAN(
						NebulaLANAPIs.LanSearchRole.CLIENT,
						1
				);
				LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_WiFi_Setup_Start_On_LAN] result = " + result);

				if (result >= 0) {
					result = localBind(bind_cipher, camera.getDevUID(), password);

					if (result < 0) {
						NebulaLANAPIs.Nebula_WiFi_Setup_Stop_On_LAN();
						try {
							Thread.sleep(200);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				if (result >= 0) {
					break;
				}
			}

			if (result < 0) {
				notifyBindResult(null, result);
				return;
			}

			// The cipher from the device becomes the credential reported to listeners.
			credential = bind_cipher[0];
			LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_New_From_String] start udid = " + camera.getDevUID());
			result = NebulaAPIs.Nebula_Client_New_From_String(
					camera.getDevUID(),
					bind_cipher[0],
					clientIdPtr);
			LogUtils.w("ThreadNebulaBind", "run", "[NebulaAPIs.Nebula_Client_New_From_String] result = " + result);
		}

		// Any bind type other than the three leaves result at -1, so listeners get a failure with
		// a null credential.
		if (result >= 0) {
			camera.setNebulaClientId(clientIdPtr[0]);
		}
		notifyBindResult(credential, result);

		LogUtils.i("ThreadNebulaBind", "run", "------------ thread exit ------------");
	}
}
