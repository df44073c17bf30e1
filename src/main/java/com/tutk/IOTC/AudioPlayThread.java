/*
 * Plays a camera channel's incoming audio on the phone. It opens an AudioTrack once configure()
 * has supplied the format, and tunes an equalizer on the track's session. The run loop pulls
 * chunks from the track's queue, drops them while the queued delay is too long, and slices the
 * rest into fixed-size blocks. Each block passes through AudioProcessing and volume scaling before
 * it is written. Listeners hear once when audio starts, or when the track cannot be made, and
 * broadcasts mark the start and stop.
 */
package com.tutk.IOTC;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.BroadcastSender;
import com.tutk.utils.DebugFileUtils;
import com.tutk.webrtc.AudioProcessing;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AudioPlayThread extends Thread{

	private final Camera camera;
	private final AVChannel channel;
	private boolean soundToPhoneStarted = false;
	private volatile boolean running = true;
	/**
	 * A value of -1 means configure() has not run yet; run() polls every 4 ms until both
	 * sampleRate and channelMode are set.
	 */
	private int sampleRate = -1, channelMode = -1;
	private int audioBits = -1;

	/**
	 * Holds bytes left over from the last chunk that did not fill a whole block, so they go out at
	 * the front of the next one.
	 */
	private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream();
	private final AudioProcessing audioProcessor = new AudioProcessing(0);
	FileOutputStream debugPcmOutput = null;

	public AudioPlayThread(AVChannel channel, Camera camera) {
		this.camera = camera;
		this.channel = channel;
	}

	/**
	 * Returns a started track, or null when the buffer size query fails or the builder throws
	 * IllegalArgumentException. run() treats null as fatal: it reports no sound and exits.
	 * channelMode 1 selects stereo and anything else mono, always as 16-bit PCM.
	 */
	private synchronized LatencyAudioTrack createAudioTrack(int storeSampleRate, int channelMode) {

		int storeChannelConfiguration = channelMode == 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int storeAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int minBufferSize = AudioTrack.getMinBufferSize(storeSampleRate, storeChannelConfiguration, storeAudioFormat);
		if (minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR) {
			LogUtils.e("ThreadPlayAudio", "initAudioTrack", "getMinBufferSize = " + minBufferSize);
			return null;
		}

		try {
			AudioRecord audioRecord = camera.getAudioRecord();
			// Puts the track in the camera AudioRecord's session when one exists, otherwise passes
			// 0.
			int sessionId = (audioRecord != null) ? audioRecord.getAudioSessionId() : 0;

			AudioAttributes attributes;
			// Only the voice-call stream is tagged as voice communication and speech; every other
			// stream is tagged as media and music.
			if(Camera.soundToPhoneSource != AudioManager.STREAM_VOICE_CALL) {
				attributes = (new AudioAttributes.Builder())
						.setLegacyStreamType(Camera.soundToPhoneSource)
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
			} else {
				attributes = (new AudioAttributes.Builder())
						.setLegacyStreamType(Camera.soundToPhoneSource)
						.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
						.build();
			}
			AudioFormat format = (new AudioFormat.Builder())
					.setSampleRate(storeSampleRate)
					.setChannelMask(storeChannelConfiguration)
					.setEncoding(storeAudioFormat)
					.build();

			LatencyAudioTrack track = new LatencyAudioTrack(
					this.channel,
					attributes,
					format,
					minBufferSize,
					AudioTrack.MODE_STREAM,
					sessionId
			);

			track.play();
			LogUtils.i("ThreadPlayAudio", "initAudioTrack", "playState = "+track.getPlayState() + " audioPlayStreamType = " + Camera.soundToPhoneSource + " minBufferSize = " + minBufferSize);

			BroadcastSender.sendPackageBroadcast("com.tutk.IOTC.START_SOUND_TO_PHONE");

			return track;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			LogUtils.e("ThreadPlayAudio", "initAudioTrack", "IOTCAudioTrack.play error", e);
		}

		return null;
	}
	private void playBuffered(byte[] audio, int length) {
		// One block is sampleRate/100*2 bytes; at 8000 Hz that is 160 bytes, or 80 16-bit samples.
		int bufferSize = sampleRate/100*2;

		// The whole array goes into the pending bytes, after any remainder from the last call.
		try {pendingBytes.write(audio);} catch (IOException e) {e.printStackTrace();}
		byte[] rawBytes = pendingBytes.toByteArray();

		int offset = 0, remaining = rawBytes.length;
		// Only whole blocks are processed and written; with 160-byte blocks and 400 pending bytes,
		// two blocks go out and 80 bytes stay behind.
		while(offset + bufferSize <= remaining) {
			byte[] buffer = Arrays.copyOfRange(rawBytes, offset, offset + bufferSize);
			audioProcessor.processAudio(buffer, buffer.length);
			writeToTrack(buffer, buffer.length);
			offset += bufferSize;
		}

		// The stream is emptied and refilled with just the unwritten tail, so pending bytes never
		// reach a full block between calls.
		pendingBytes.reset();
		if(offset < remaining) {
			pendingBytes.write(rawBytes, offset, remaining - offset);
		}
	}
	/**
	 * Does nothing until run() has published the track on the channel.
	 */
	private void writeToTrack(byte[] data, int len) {
		AudioTrack audioTrack = channel.audioTrack;
		if(audioTrack == null)
			return;

		// Volume is applied in place before the debug copy, so the PCM file holds the same samples
		// the track plays.
		AudioSendThread.applyVolume(data, data.length, audioBits, Camera.soundToPhoneVolume);

		// The debug file is opened on first write and named from the device UID and channel
		// number.
		if(debugPcmOutput == null) {
			String devUID = camera.getDevUID();
			int channelNo = channel.getChannel();
			debugPcmOutput = DebugFileUtils.createLogFile(devUID + "_" + channelNo + "_audio_play.pcm");
		}
		if(debugPcmOutput != null) {
			try {
				debugPcmOutput.write(data, 0, len);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		audioTrack.write(data, 0, data.length);
	}

	public void stopThread() {
		LogUtils.i("ThreadPlayAudio", "stopThread", "");
		running = false;
	}

	/**
	 * Must be called before run() can build a track; the values are read when the track is
	 * created.
	 */
	public void configure(int sampleRate, int channelMode, int audioBits) {
		this.sampleRate = sampleRate;
		this.channelMode = channelMode;
		this.audioBits = audioBits;
	}

	public void run() {
		LogUtils.i("ThreadPlayAudio", "run", "------------ start thread ------------");
		LatencyAudioTrack track = null;
		Equalizer equalizer = null;

		while(running) {
			if(track == null) {
				if(sampleRate == -1 || channelMode == -1) {
					SystemClock.sleep(4);
					continue;
				}
				// The track is built once, so later configure() calls do not change it.
				track = createAudioTrack(sampleRate, channelMode);
				if(track == null){
					notifySoundToPhone(false);
					LogUtils.e("ThreadPlayAudio", "run", "------------ thread exit ------------, by "+"audioTrack == null");
					break;
				}
				// Published on the channel so writeToTrack() can find it.
				channel.audioTrack = track;

				try {
					// Equalizer failures are logged and ignored, and playback goes on without it.
					Equalizer eq = new Equalizer(0, track.getAudioSessionId());
					equalizer = eq;
					eq.setEnabled(true);
					for (short i = 0; i < eq.getNumberOfBands(); i++) {
						// getCenterFreq() returns milliHertz, so dividing by 1000 gives Hz.
						int band = eq.getCenterFreq(i)/1000;
						LogUtils.i("ThreadPlayAudio", "run", "Equalizer find "+ band +" Hz");

						if(band < 1000) {
							short[] range = eq.getBandLevelRange();
							// Band levels are in millibels: bands under 1000 Hz are raised by 600
							// (+6 dB), capped at the device maximum.
							short level = (short) Math.min(range[range.length-1], 600);
							eq.setBandLevel(i, level);
							LogUtils.i("ThreadPlayAudio", "run", "Equalizer set "+ band +" Hz，level "+ level +" dB");
						}

						if(band >= 3000) {
							short[] range = eq.getBandLevelRange();
							// Bands at 3000 Hz and above are lowered by 300 (-3 dB), limited by
							// the device minimum.
							short level = (short) Math.max(range[0], -300);
							eq.setBandLevel(i, level);
							LogUtils.i("ThreadPlayAudio", "run", "Equalizer set "+ band +" Hz，level "+ level +" dB");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.e("ThreadPlayAudio", "run", "Equalizer error");
				}
			}

			LatencyAudioTrack.AudioChunk audioData = track.dequeue();
			if (audioData == null){
				SystemClock.sleep(4);
				continue;
			}

			// A chunk is dropped whenever the track's reported delay is above the channel's
			// videoMaxCacheTime, which keeps latency bounded.
			int cacheTime = track.getDelay();
			if(cacheTime > channel.videoMaxCacheTime) {
				LogUtils.w("ThreadPlayAudio", "run", "drop frame, allAudioCacheTime = "+cacheTime);
				continue;
			}

			LogUtils.v("ThreadPlayAudio", "run", "[Audio]channel = "+channel.getChannel()+" codecId = "+audioData.getCodecId()
					+" timestamp = " + audioData.getTimestamp() + " sampleRate = " + sampleRate);

			playBuffered(audioData.getData(), audioData.getLength());
			// Listeners are told about success only once, after the first chunk is played.
			if(!soundToPhoneStarted) {
				soundToPhoneStarted = true;
				notifySoundToPhone(true);
			}

		}

		// Cleanup runs on both the stop and the failure path. The debug file is closed before the
		// track is released, and the channel's reference is cleared after that.
		if(debugPcmOutput != null) {
			try {
				debugPcmOutput.flush();
				debugPcmOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		debugPcmOutput = null;

		if (track != null) {
			track.stop();
			track.release();
		}
		channel.audioTrack = null;

		if(equalizer != null)
			try {
				equalizer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}

		audioProcessor.release();

		BroadcastSender.sendPackageBroadcast("com.tutk.IOTC.STOP_SOUND_TO_PHONE");

		LogUtils.i("ThreadPlayAudio", "run", "------------ thread exit ------------");
	}

	/**
	 * Reports the same flag to every listener registered on the camera, with this channel's
	 * number.
	 */
	public void notifySoundToPhone(boolean supported) {
		for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
			listener.receiveSoundToPhone(camera, channel.getChannel(), supported);
		}
	}
}
