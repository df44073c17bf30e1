/*
 * Pulls encoded audio frames from the channel's queue on its own thread, decodes each one to PCM,
 * and passes the result to local recording, the camera's media-data listeners and the channel's
 * playback queue. The decoder starts once, with parameters read from the first frame whose codec
 * passes the support check. If the decoder fails to start, IOTC listeners are told that sound to
 * the phone is unsupported and the loop ends. stopThread only clears a flag, so the loop finishes
 * its current frame and then releases the decoder.
 */
package com.tutk.IOTC;

import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

public class AudioDecodeThread extends Thread {

	private final AVChannel avChannel;
	private final Camera camera;
	
	private FFmpeg decoder;
	
	private boolean audioEnabled;

	private volatile boolean running = true;
	
	public AudioDecodeThread(AVChannel avChannel, Camera camera, boolean audioEnabled) {
		this.avChannel = avChannel;
		this.camera = camera;
		
		this.audioEnabled = audioEnabled;
		
		this.decoder = new FFmpeg();
	}
	
	public void setAudioEnabled(boolean audioEnabled) {
		this.audioEnabled = audioEnabled;
	}
	
	public void stopThread() {
		LogUtils.i("ThreadDecodeAudio", "stopThread", "");
		running = false;
	}

	@Override
	public void run() {

		LogUtils.i("ThreadDecodeAudio", "run", "------------ start thread ------------");

		boolean isAudioInitialized = false;

		// These defaults stay in place until a supported frame replaces them. If no frame ever
		// passes the check, they still reach recording and playback whenever decoding yields data.
		int sampleRate = AVFrame.getAudioSampleRate(7);
		int avAudioCh = 1;
		int avAudioDataBit = 1;

		while (running) {

			AVFrame audioFrame = avChannel.audioFrameQueue.pop();
			if (audioFrame == null) {
				SystemClock.sleep(4);
				continue;
			}
			
			// This field is updated for every frame, so it follows the latest frame's codec even
			// after the decoder was set up from an earlier frame.
			avChannel.audioSoundToPhoneCodecId = audioFrame.getCodecId();

			/*
			 * 初始化 Audio 相关参数
			 */

			if (!isAudioInitialized && AVFrame.MediaCodecSupportCheck(avChannel.audioSoundToPhoneCodecId)) {

				// Flag bit 0 gives the channel value, bit 1 gives the data-bit value, and the bits
				// above them give the sample-rate index. For flags 0x13 that is channel 1, data
				// bit 1 and index 4.
				avAudioCh = audioFrame.getFlags() & 0x01;
				sampleRate = AVFrame.getAudioSampleRate((audioFrame.getFlags() >>> 2));
				avAudioDataBit = (audioFrame.getFlags() & 0x02) == 0x02 ? 1 : 0;

				byte reserve2 = audioFrame.getReserve2()[0];

				LogUtils.i("ThreadDecodeAudio", "run", "sampleRate = " + sampleRate + " avFrameDataBit = " + avAudioDataBit + " soundToPhoneCodecId = "
						+ avChannel.audioSoundToPhoneCodecId);

				if(!decoder.startDecodeAudio(avChannel.audioSoundToPhoneCodecId, sampleRate, avAudioDataBit, avAudioCh, reserve2)) {
					LogUtils.e("ThreadDecodeAudio", "run", "------------ thread exit ------------, by ffmpeg init false");
					notifySoundToPhone(false);
					// The break goes to the cleanup after the loop, so the decoder is still
					// stopped.
					break;
				}

				// This is set only after a successful start, so the format is read once and later
				// frames' flags are ignored.
				isAudioInitialized = true;
			}

			byte[] src = audioFrame.frmData;

			// check src length.
			if (src == null || src.length <= 0)
				continue;

			// A null result skips recording, listeners and playback for this frame.
			byte[] audio= decoder.decodeOneAudio(src, src.length);

			// check audio length.
			if (audio == null)
				continue;

			/*
			 * Local Recording
			 */
			LocalRecording rec = camera.getLocalRecording(avChannel.getChannel());
			if (rec != null) {

				rec.setAudioEnvironment(sampleRate);

			}

			if(rec != null && rec.isRecording()) {

				int audioSize = audio.length;
				long audioTimestamp = avChannel.useLocalTimestamp? System.currentTimeMillis() : audioFrame.getTimeStamp();

				rec.recodeAudioFrame(audio, audioSize, audioTimestamp);
			}

			/*
			 * Post Event For Recall Customer
			 */
			for (InterfaceCtrl.MediaDataListener listener : camera.getMediaDataListeners()) {
				listener.onDecodeAudioData(camera, avChannel.getChannel(), audioFrame, audio);
			}

			/*
			 * Update Audio Format.
			 */
			if(avChannel.mThreadPlayAudio != null) {
				// Called for every frame, so playback always follows the format read at
				// initialization; the decoded PCM it plays is 16-bit whatever the stream's data bits.
				avChannel.mThreadPlayAudio.configure(sampleRate, avAudioCh, 1);
			}
			
			/*
			 * Skip playback here when the channel plays the audio itself.
			 */
			if(avChannel.isSelfPlayAudio) {
				// Recording and listeners have already received the data; only the enqueue to the
				// audio track is skipped.
				continue;
			}
			
			/*
			 * Play The Audio Data.
			 */
			playAudioData(audioFrame.getCodecId(), audio, audio.length, audioFrame.getTimeStamp());
		}
		
		decoder.stopDecodeAudio();
		decoder = null;

		LogUtils.i("ThreadDecodeAudio", "run", "------------ thread exit ------------");
	}

	
	/**
	 * Queues the decoded bytes, with codec and timestamp, as one chunk on the channel's audio
	 * track. Returns quietly when no track is attached.
	 */
	public void playAudioData(int codecId, byte[] audioBuf,int len,int ts){
		
		if (camera == null || avChannel == null || avChannel.audioTrack == null)
			return;

		avChannel.audioTrack.enqueue(new LatencyAudioTrack.AudioChunk(codecId, audioBuf, len, ts));
	}

	public void notifySoundToPhone(boolean isSupport){
		for(InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
			listener.receiveSoundToPhone(camera, avChannel.getChannel(), isSupport);
		}
	}
}
