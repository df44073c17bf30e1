/*
 * Uploads a queue of local files to the device over an AV server started on the camera's session
 * channel, and reports progress and errors to the camera's IOTC listeners. The constructor queues
 * the first file, and addFilePath can append more from other threads while run drains the queue.
 * Each file is sent in chunks of up to 10240 bytes, each with a 76-byte header. The finish flag
 * goes only on the last chunk sent while the queue is empty, after which the thread waits for the
 * resend buffer to drain. When the queue runs dry, stopThread releases the server and channel and
 * removes the thread from the camera.
 */
package com.tutk.IOTC;

import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class UploadThread extends Thread {
	
	private final Camera camera;
	
	private final int channel;

	/**
	 * Drained by run() while addFilePath may append from another thread; both take and add under
	 * its lock.
	 */
	private final LinkedList<String> filePaths = new LinkedList<>();

	/** Set under filePaths' lock once the last chunk is flagged as finished. */
	private boolean lastChunkFlagged = false;
	
	private volatile boolean running = true;
	/**
	 * Makes the teardown in stopThread run only once, since run calls it on every exit path and
	 * other threads may call it too.
	 */
	private volatile boolean stopped = false;

	/**
	 * Stays -1 until avServStartEx succeeds. stopThread stops the server when one was started, and
	 * otherwise calls avServExit on the session channel.
	 */
	private int avServId = -1;
	
	public UploadThread(Camera camera, String filePath, int channel) {
		this.camera = camera;
		this.channel = channel;
		addFilePath(filePath);
	}

	/**
	 * Bytes 0 to 63 hold the file name in the platform charset, cut at 64 bytes and zero-padded.
	 * Bytes 64 to 67 hold the file size and bytes 68 to 71 this chunk's length, both
	 * little-endian. Byte 72 holds the finish flag. For the 4520-byte last chunk of a 25000-byte
	 * file, the size fields hold 25000 and 4520.
	 */
	private byte[] buildHeader(String fileName, int fileSize, int dataSize, int finishValue) {

		byte header[] = new byte[76];

		byte fileName_buffer[] = fileName.getBytes();

		System.arraycopy(fileName_buffer, 0, header, 0, Math.min(fileName_buffer.length, 64));

		byte fileSize_buffer[] = Packet.intToByteArray_Little(fileSize);	
		System.arraycopy(fileSize_buffer, 0, header, 64, 4);

		byte dataSize_buffer[] = Packet.intToByteArray_Little(dataSize);	
		System.arraycopy(dataSize_buffer, 0, header, 68, 4);
		
		header[72] = (byte)finishValue;
		
		return header;
	}
	
	/**
	 * The value is 0 for normal progress and a negative code on failure, such as the SID, the
	 * server start result, the send result, or -1 after an exception.
	 */
	private void notifyProgress(String filePath, int progress, int value, int channel) {
		for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
			listener.downloadUploadOutput(camera, channel, filePath, progress, 1, value);
		}
	}

	/**
	 * Returns false, queuing nothing, once run() has found the queue empty or the thread was
	 * stopped; the caller then starts a new thread for the file.
	 */
	public boolean addFilePath(String filePath) {
		synchronized (filePaths) {
			if (!running || lastChunkFlagged) {
				return false;
			}
			filePaths.add(filePath);
		}
		LogUtils.i("ThreadAvapiUpload", "addFilePath", "filePath = " + filePaths.size());
		return true;
	}

	/** The next queued file, or null after which addFilePath refuses. */
	private String nextFilePath() {
		synchronized (filePaths) {
			// Polling and clearing running under the same lock as addFilePath means a file added
			// concurrently is either polled here or refused there, never left queued unsent.
			String filePath = running ? filePaths.pollFirst() : null;
			if (filePath == null) {
				running = false;
			}
			return filePath;
		}
	}

	/** True when no file is queued; addFilePath then refuses, so no file follows the finish flag. */
	private boolean isLastFile() {
		synchronized (filePaths) {
			lastChunkFlagged = filePaths.isEmpty();
			return lastChunkFlagged;
		}
	}

	/**
	 * Clearing running stops the send loops at their next check and makes addFilePath refuse new
	 * files. The camera then drops this thread by its channel.
	 */
	public synchronized void stopThread() {
		LogUtils.i("ThreadAvapiUpload", "stopThread", "channel = " + channel);
		if (stopped) {
			return;
		}
		stopped = true;
		running = false;
		if(avServId >= 0 ) {
			AVAPIs.avServStop(avServId);
			LogUtils.w("ThreadAvapiUpload", "stopThread", "[AVAPIs.avServStop] " + avServId);
		}else if (channel >= 0) {
			AVAPIs.avServExit(camera.getSID(), channel);
			LogUtils.w("ThreadAvapiUpload", "stopThread", "[AVAPIs.avServExit]  sid = " + camera.getSID() + " mAVChannel = " + channel);
		}
		
		if (channel >= 0) {
			IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSID(), channel);
			LogUtils.w("ThreadAvapiUpload", "stopThread",
					"[IOTCAPIs.IOTC_Session_Channel_OFF] sid = " + camera.getSID() + " mAVChannel = " + channel);
		}
		camera.removeUploadThread(channel);
	}
	
	@Override
	public void run() {
		// The labeled block lets each early failure leave run straight after its own stopThread
		// and error report.
		GLOBAL_NOTE: {

			LogUtils.i("ThreadAvapiUpload", "run", "------------ start thread ------------, channel = " + channel);

			if (camera.getSID() < 0) {
				LogUtils.e("ThreadAvapiUpload", "run", "------------ thread exit ------------, by sid < 0, channel = " + channel);

				stopThread();
				notifyProgress("", 0, camera.getSID(), channel);
				break GLOBAL_NOTE;
			}

			St_AVServStartInConfig serv_start_config = new St_AVServStartInConfig();
			St_AVServStartOutConfig serv_start_result = new St_AVServStartOutConfig();
			serv_start_config.iotc_session_id = camera.getSID();
			serv_start_config.iotc_channel_id = channel;
			serv_start_config.timeout_sec = 30;
			serv_start_config.server_type = 0;
			serv_start_config.resend = 1;

			serv_start_config.security_mode = 0;
			serv_start_config.password_auth = new PasswordAuth();

			serv_start_config.token_auth = new TokenAuth();
			serv_start_config.token_request = new TokenRequest();
			serv_start_config.token_delete = new TokenDelete();
			serv_start_config.identity_array_request = new IdentityArrayRequest();
			serv_start_config.ability_request = new AbilityRequest();
			serv_start_config.change_password_request = new ChangePasswordRequest();
			serv_start_config.json_request = new JsonRequest();
			serv_start_config.dtls_cipher_suites = "";

			avServId = AVAPIs.avServStartEx(serv_start_config, serv_start_result);
			if (avServId < 0) {
				LogUtils.e("ThreadAvapiUpload", "run", "------------ thread exit ------------, by [AVAPIs.avServStartEx] = " + this.avServId + ", channel = "
						+ channel);

				stopThread();
				notifyProgress("", 0, avServId, channel);
				break GLOBAL_NOTE;
			}

			String filePath;

			// A send error or exception ends the whole upload, not only the current file
			FILE_LOOP:
			while ((filePath = nextFilePath()) != null) {

				LogUtils.i("ThreadAvapiUpload", "run", "start upload filePath = " + filePath + " channel = " + channel);

				FileInputStream fis = null;
				try {
					byte[] buffer = new byte[10240];
					File file = new File(filePath);
					String fileName = file.getName();
					int fileSize = (int) file.length();

					int fileFinish = 0;
					int fileUploadSize = 0;
					int readLength = -1;
					int ret = -1;

					fis = new FileInputStream(file);

					// An empty file reads -1 at once, so no chunk, header or progress is sent for
					// it. A stop ends the file between chunks.
					while (running && (readLength = fis.read(buffer)) != -1) {
						fileUploadSize += readLength;

						// Gives the truncated share of the file sent so far: 20480 of 25000 bytes
						// gives 81, and the last chunk always gives 100.
						int progress = (int) ((double) fileUploadSize / (double) fileSize * 100d);

						// The queue is checked only on the chunk that completes a file. A
						// 25000-byte file goes as 10240, 10240 and 4520 bytes, and only the third
						// chunk can carry the flag, and only if no other file is queued.
						if (fileUploadSize == fileSize && isLastFile()) {
							fileFinish = 1;
						} else {
							fileFinish = 0;
						}

						byte head[] = buildHeader(fileName, fileSize, readLength, fileFinish);

						// AV_ER_EXCEED_MAX_SIZE is retried with the same chunk every 10 ms until
						// the send returns anything else or the thread stops.
						while (running && (ret = AVAPIs.avSendFrameData(avServId, buffer, readLength, head, head.length)) == AVAPIs.AV_ER_EXCEED_MAX_SIZE) {
							SystemClock.sleep(10);
						}

						// Once stopped, a send cut short or never made is not reported as an error.
						if (ret < 0) {
							LogUtils.e("ThreadAvapiUpload", "run", "[AVAPIs.avSendFrameData] = " + ret + " channel = " + channel);
							if (running) {
								notifyProgress(filePath, 0, ret, channel);
							}
							break FILE_LOOP;
						}

						// After the finishing chunk, waits 100 ms and then polls
						// avResendBufUsageRate every 20 ms until it reaches 0, so the server is
						// not torn down before that buffer empties.
						if (running && fileFinish == 1) {
							SystemClock.sleep(100);
							while (running && (ret = (int) AVAPIs.avResendBufUsageRate(avServId)) != 0) {
								LogUtils.e("ThreadAvapiUpload", "run", "[AVAPIs.avResendBufUsageRate] = " + ret);
								SystemClock.sleep(20);
							}
						}

						LogUtils.v("ThreadAvapiUpload", "run", "fileUploadSize = " + fileUploadSize + " fileSize = " + fileSize + " progress = " + progress
								+ " channel = " + channel);

						notifyProgress(filePath, progress, 0, channel);
					}

				} catch (Exception e) {
					e.printStackTrace();
					notifyProgress(filePath, 0, -1, channel);
					// This break ends the file loop, dropping any files still queued.
					break;

				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Reached when the queue is empty, the thread was stopped, or a file failed; this
			// releases the server and channel.
			stopThread();

			LogUtils.i("ThreadAvapiUpload", "run", "------------ thread exit ------------, channel = " + channel);
		}
	}
	/*
	 * Get Password
	 */
	private class PasswordAuth implements AVAPIs.avPasswordAuthFn {
		@Override
		public int password_auth(String view_acc, String[] view_pwd) {
			// Puts the camera password into the first slot of the output array; 0 is returned
			// either way.
			if (view_pwd != null) {
				view_pwd[0] = camera.getPassword();
			}
			return 0;
		}
	}

	private class TokenAuth implements AVAPIs.avTokenAuthFn {
		@Override
		public int token_auth(String remote_addr, String[] token) {
			token[0] = camera.getPassword();
			return 0;
		}
	}

	private static class TokenRequest implements AVAPIs.avTokenRequestFn {
		/**
		 * The callbacks below keep no state. Token request, token delete and password change
		 * return 1, identity and ability requests leave their outputs alone, and JSON requests
		 * return 0.
		 */
		@Override
		public int token_request(int avIndex, String remote_addr, String view_acc, String[] token) {
			return 1;
		}
	}

	private static class TokenDelete implements AVAPIs.avTokenDeleteFn {
		@Override
		public int token_delete(int avIndex, String remote_addr) {
			return 1;
		}
	}

	private static class IdentityArrayRequest implements AVAPIs.avIdentityArrayRequestFn {
		@Override
		public void identity_array_request(int avIndex, ArrayList identity_array, int[] identity_count) {
		}
	}

	private static class AbilityRequest implements AVAPIs.avAbilityRequestFn {
		@Override
		public void ability_request(int avIndex, String[] in_buf) {
		}
	}

	private static class ChangePasswordRequest implements AVAPIs.avChangePasswordRequestFn {

		@Override
		public int change_password_request(int avIndex, String data, String in_old_password, String in_new_password, String out_new_password) {
			return 1;
		}
	}

	private static class JsonRequest implements AVAPIs.avJsonCtrlRequestFn {

		@Override
		public int json_request(int avIndex, String build_in_msg_id, String json_val, String[] out_json_val) {
			return 0;
		}
	}
}
