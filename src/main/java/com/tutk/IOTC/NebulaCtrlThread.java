/*
 * Turns queued control messages into Nebula commands and reports each response. The queue thread
 * wraps each message in a task, registers it in a static list shared by every instance, and runs
 * it on the pool. The task sends the command with its own abort handle and takes itself out of the
 * list. It reads the response from args[0], updates channel audio settings after a capability
 * query, and notifies listeners. stopThread aborts every registered task, including tasks started
 * by other instances.
 */
package com.tutk.IOTC;

import android.text.TextUtils;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.IOTC.command.CommandGetAudioOutFormat;
import com.tutk.utils.ThreadPoolUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the send queue and runs each command on ThreadPoolUtils so slow commands do not block the
 * loop.
 */
public class NebulaCtrlThread extends Thread{

	private final Camera camera;
	private volatile boolean running = true;
	private static final ArrayList<SendCommandTask> activeSends = new ArrayList<>();
	private final MessageQueue sendQueue;
	private final Object lock = new Object();

	public NebulaCtrlThread(Camera cam) {
		this.camera = cam;
		sendQueue = new MessageQueue();
	}

	public MessageQueue getSendQueue() {
		return sendQueue;
	}

	public void stopThread() {
		LogUtils.i("ThreadNebulaCtrl", "stopThread", "");
		running = false;
		ThreadPoolUtils.shutdown();
		synchronized (activeSends) {
			for(SendCommandTask task : activeSends)
				task.stopSend();
			activeSends.clear();
		}
		synchronized (lock) {
			// Wakes the loop out of its 100 ms wait so it sees the stop at once.
			lock.notify();
		}
	}

	public void run() {
		super.run();
		LogUtils.i("ThreadNebulaCtrl", "run", "------------ start thread ------------");

		while(running) {

			MessageQueue.Message sendData = sendQueue.dequeue();
			if(sendData != null) {
				SendCommandTask task = new SendCommandTask(camera, sendData);
				synchronized (activeSends) {
					activeSends.add(task);
				}
				// After a stop the task is still registered but is not submitted.
				if(running)
					ThreadPoolUtils.execute(task);
				continue;
			}

			synchronized (lock) {
				try {
					lock.wait(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		LogUtils.i("ThreadNebulaCtrl", "run", "------------ thread exit ------------");
	}

	public static class SendCommandTask implements Runnable {

		private final Camera camera;
		private final MessageQueue.Message request;
		private final NebulaAbort abort;
		/**
		 * Set by stopSend(); a task stopped before it starts returns without sending anything.
		 */
		private boolean aborted;

		public SendCommandTask(Camera camera, MessageQueue.Message sendData) {
			this.abort = new NebulaAbort();
			this.aborted = false;
			this.camera = camera;
			this.request = sendData;
		}

		private void notifyJsonCtrlData(String simpleRequest, String response, int result) {
			for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
				listener.sendJsonCtrlData(camera, 0, simpleRequest, response, result);
			}
		}

		public void stopSend() {
			abort.abort();
			LogUtils.e("SendCommand", "abort", "stopSend with abort request = " + request.name);
			aborted = true;
		}

		@Override
		public void run() {

			if(aborted)
				return;

			LogUtils.w("SendCommand", "run", "[NebulaAPIs.Nebula_Client_Send_Command] start request = " + request.name);
			int result = NebulaAPIs.Nebula_Client_Send_Command(
					camera.getNebulaClientId(),
					request.name, request.args, request.flags,
					abort);
			// Removed after the send whether it succeeded or not, so a later stopThread does not
			// abort a finished task.
			synchronized (activeSends) {
				activeSends.remove(this);
			}

			// The response is read back from the first argument slot after the call.
			String response = request.args[0];
			LogUtils.w("SendCommand", "run", "[NebulaAPIs.Nebula_Client_Send_Command] request = " + request.name + " response = " + response + " result = " + result);
			if (!TextUtils.isEmpty(response)) {

				String func = "";
				try {
					// The request name is parsed as JSON. A parse failure or a missing "func"
					// leaves an empty string, which falls to the default case.
					JSONObject func_json = new JSONObject(request.name);
					func = func_json.optString("func");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				switch (func) {
					case "getCameraCapability":
						CommandGetAudioOutFormat command = new CommandGetAudioOutFormat();
						if (command.nebulaResponse(response)) {
							for (AVChannel channel : camera.getChannels()) {
								if (channel.getChannel() == command.channel) {
									// A channel with custom sound-to-device settings keeps its
									// codec and sample rate, but its AV server channel is still
									// updated.
									if (!channel.audioCustomSoundToDevice) {
										channel.audioSoundToDeviceCodecId = command.format;
										channel.audioAvFrameSampleRate = command.sample_rate;
									}
									channel.setAvServChannel(command.avservchannel);
									break;
								}
							}
						}
						break;

					default:
						break;
				}
			}

			// Listeners are called whether the send worked or not, always with channel 0.
			notifyJsonCtrlData(request.name, response, result);
		}
	}
}
