/*
 * Captures microphone audio on its own thread and sends it, encoded, to a device's AV channel. run
 * waits until the camera has a session and the channel has an AV index, then starts the encoder
 * and sends a start-speak command. When needed it also sets up an AV server send index, and it
 * opens an AudioRecord with optional echo, noise and gain effects. Each captured chunk goes to the
 * media listeners and then, unless the channel sends audio itself, through applyVolume, the
 * encoder, a debug dump file and avSendAudioData. stopThread ends the capture loop, after which
 * run releases the encoder, effects and recorder and sends a stop-speak command; IOTC listeners
 * hear each outcome through notifySpeakState.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.IOTC.command.CommandStartSpeak;
import com.tutk.IOTC.command.CommandStopSpeak;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.BroadcastSender;
import com.tutk.utils.DebugFileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class AudioSendThread extends Thread {

    /**
     * Volatile so that the write in stopThread, made from another thread, is seen by both the wait
     * loop and the capture loop in run.
     */
    private volatile boolean running = true;
    /**
     * Stays -1 until run sets it from the channel's AV index or from avServStart; every
     * sendAudioData call sends on it.
     */
    private int avIndex = -1;
    private final AVChannel avChannel;
    private final Camera camera;

    /**
     * Passed unchanged to avServStart when this thread sets up its own AV server.
     */
    private final boolean forceSend;
    /**
     * Bytes requested per AudioRecord.read; zero or negative means the codec's size from
     * AVFrame.getAudioEncodeSize is used instead.
     */
    private final int captureSize;

    /**
     * Started in run, used by processAudioData and then stopped and set to null after the capture
     * loop, so processAudioData must not be called once run has finished.
     */
    private FFmpeg encoder;
    /**
     * Opened on the first encoded frame and written with every encoded frame after it; flushed and
     * closed after the capture loop.
     */
    FileOutputStream audioDumpStream = null;

    public AudioSendThread(AVChannel avChannel, Camera camera, boolean forceSend,
                           int captureSize) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.forceSend = forceSend;
        this.captureSize = captureSize;

        // Only constructed here; encoding is configured by startEncodeAudio in run, with the
        // channel's codec, rate, bits and channel config.
        encoder = new FFmpeg();
    }

    /**
     * Builds a fresh frame header with the current time for each packet; on AV_ER_EXCEED_MAX_SIZE
     * the server buffer is reset and that packet is dropped, not resent.
     */
    private void sendAudioData(int audioCodecId, byte[] data, int size) {
        byte[] frameInfo = buildAudioFrameInfo(audioCodecId);
        int ret = AVAPIs.avSendAudioData(avIndex, data, size, frameInfo, frameInfo.length);
        if (ret == AVAPIs.AV_ER_EXCEED_MAX_SIZE) {
            AVAPIs.avServResetBuffer(avIndex, 1, 30);
        }
    }

    /**
     * Scales PCM samples in place: audioBits 0 is 8-bit unsigned, 1 is 16-bit little-endian
     * signed, and any other value leaves the data untouched.
     */
    public static void applyVolume(byte[] data, int length, int audioBits, float volume) {
        if (volume == 1.0f) return;

        // 8-bit PCM is unsigned with silence at 128, so it is scaled around 128; for example, 192
        // at volume 2.0 becomes 255, clamped, and 128 stays 128.
        if (audioBits == 0) { // 8bit，无符号
            for (int i = 0; i < length; i++) {
                int val = (int)(((data[i] & 0xFF) - 128) * volume) + 128;
                val = Math.max(0, Math.min(255, val));
                data[i] = (byte)val;
            }
        } else if (audioBits == 1) { // 16bit，有符号
            // Steps two bytes at a time; for example a sample of 20000 at volume 2.0 gives 40000,
            // which is clamped to 32767, and -20000 clamps to -32768.
            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < length; i += 2) {
                short sample = bb.getShort(i);
                int val = (int)(sample * volume);
                val = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, val));
                bb.putShort(i, (short)val);
            }
        }
    }

    /**
     * Returns null, releasing any constructed recorder, if construction or startRecording throws;
     * the start broadcast is only sent once recording has begun.
     */
    private AudioRecord initAudioRecord(int audioSampleRate) {

        // Config 0 gives mono and anything else stereo; data bits 1 gives 16-bit and anything else
        // 8-bit, matching how applyVolume reads the same audioAvFrameDataBits field.
        int audioChannel = (avChannel.audioAvFrameChannelConfig == 0x00) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int audioEncoding = (avChannel.audioAvFrameDataBits == 0x01) ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        AudioRecord audioRecord = null;
        try {
            // The minimum buffer size for this rate and format is also used as the recorder's
            // buffer size.
            int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannel, audioEncoding);
            audioRecord = new AudioRecord(Camera.soundToDeviceSource, audioSampleRate, audioChannel, audioEncoding, bufferSize);
            audioRecord.startRecording();

            BroadcastSender.sendPackageBroadcast("com.tutk.IOTC.START_SOUND_TO_DEVICE");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("ThreadSendAudio", "run", "AudioRecord.startRecording error", e);
            if (audioRecord != null) {
                audioRecord.release();
            }
            return null;
        }finally {
            // Runs on both the success and the failure path, so the chosen source is logged either
            // way.
            LogUtils.i("ThreadSendAudio", "run", "initAudioRecord audioSpeakSource = " + Camera.soundToDeviceSource);
        }
        return audioRecord;
    }

    // sample rate, data bits and channel config are packed into the flags byte
    private byte[] buildAudioFrameInfo(int audioCodecId) {
        // For example, sample-rate index 2, data bits 1 and channel config 0 give (2 << 2) | (1 <<
        // 1) | 0 = 10; the millisecond clock is cast to int as the timestamp.
        return AVFrame.parseFrameInfo((short)audioCodecId, (byte)((avChannel.audioAvFrameSampleRate << 0x02) | (avChannel.audioAvFrameDataBits << 0x01) | avChannel.audioAvFrameChannelConfig), (byte) 0, (byte) 0, (int) System.currentTimeMillis());
    }

    /**
     * result carries either an error code or the AV index in use; isSpeaking is true only from the
     * single call made once recording and effects are set up.
     */
    private void notifySpeakState(int result, boolean isSpeaking) {
        List<InterfaceCtrl.IOTCListener> listeners = camera.getIOTCListeners();
        for (InterfaceCtrl.IOTCListener l : listeners) {
            l.receiveSoundToDevice(camera, avChannel.getChannel(), result, isSpeaking);
        }
    }

    /**
     * Stops the AV server before clearing running; the capture loop only sees the flag after its
     * current read returns.
     */
    public void stopThread() {
        LogUtils.i("ThreadSendAudio", "stopThread", "");

        avChannel.avServStop(camera);

        running = false;
    }

    @Override
    public void run() {
        LogUtils.i("ThreadSendAudio", "run", "------------ start thread ------------");

        // Polls every 100 ms on the camera's lock; a notify on that lock ends a wait early.
        while (running && (camera.getSID() < 0 || avChannel.getAVIndex() < 0)) {
            try {
                synchronized (camera.getLock()) {
                    camera.getLock().wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only the session is rechecked here, and its negative value is passed to listeners as the
        // result.
        if (camera.getSID() < 0) {
            notifySpeakState(camera.getSID(), false);
            LogUtils.e("ThreadSendAudio", "run", "------------ thread exit ------------ by sid = " + camera.getSID());
            return;
        }

        // Converts the channel's sample-rate index into the rate in Hz used for both the encoder
        // and the recorder.
        final int audioSampleRate = AVFrame.getAudioSampleRate(avChannel.audioAvFrameSampleRate);

        // The encoder is started first, so a codec it can't encode ends the thread before the
        // start-speak, the AV server or the recorder.
        boolean isEncInit = encoder.startEncodeAudio(avChannel.audioSoundToDeviceCodecId, audioSampleRate, avChannel.audioAvFrameDataBits, avChannel.audioAvFrameChannelConfig);
        LogUtils.i("ThreadSendAudio", "run", "isEncInit = " + isEncInit + " SpeakCodec = " + avChannel.audioSoundToDeviceCodecId + " audioSampleRate = " + audioSampleRate + "  audioAvFrameDataBits =" + avChannel.audioAvFrameDataBits + "  audioAvFrameChannelConfig = " + avChannel.audioAvFrameChannelConfig);
        if (!isEncInit) {
            notifySpeakState(-1, false);
            LogUtils.e("ThreadSendAudio", "run", "------------ thread exit ------------ by ffmpeg.startEncodeAudio = " + isEncInit);
            return;
        }

        int freeChannel;
        // When the server channel is 0 on a camera that isn't Nebula, a free channel is taken now
        // and avServStart supplies avIndex later; otherwise the channel's existing AV index is
        // both the request argument and the send index.
        boolean isSetupAvServer = avChannel.getAvServChannel() == 0;

        if (isSetupAvServer && !camera.isNebula()) {
            freeChannel = avChannel.getFreeChannel(camera);
            if (freeChannel < 0) {
                notifySpeakState(freeChannel, false);
                LogUtils.e("ThreadSendAudio", "run", "------------ thread exit ------------ by freeChannel = " + freeChannel);
                return;
            }
        } else {
            freeChannel = avChannel.getAVIndex();
            avIndex = freeChannel;
        }

        // The start-speak request carries freeChannel and is sent before avServStart, so the
        // device has the request before this side starts the server.
        CommandStartSpeak startSpeak = new CommandStartSpeak();
        if (camera.isNebula()) {
            String request = startSpeak.nebulaRequest();
            camera.TK_sendJsonCtrlToChannel(avChannel.getChannel(), request, 2);
        } else {
            byte[] ioData = startSpeak.request(freeChannel);
            camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), startSpeak.getRequestType(), ioData);
        }

        if (isSetupAvServer && !camera.isNebula()) {
            // The send index comes from the server started on the free channel; a negative result
            // is passed to listeners and ends the thread.
            avIndex = avChannel.avServStart(camera, forceSend);
            if (avIndex < 0) {
                notifySpeakState(avIndex, false);
                LogUtils.e("ThreadSendAudio", "run", "------------ thread exit ------------ by avIndexForSendAudio = " + avIndex);
                return;
            }
        }

        AudioRecord audioRecord = initAudioRecord(audioSampleRate);

        if (audioRecord == null) {
            // The AV server and the device's speak state started above are ended before exiting.
            avChannel.avServStop(camera);
            CommandStopSpeak stopSpeak = new CommandStopSpeak();
            if (camera.isNebula()) {
                camera.TK_sendJsonCtrlToChannel(avChannel.getChannel(), stopSpeak.nebulaRequest(), 2);
            } else {
                camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), stopSpeak.getRequestType(), stopSpeak.request(freeChannel));
            }
            notifySpeakState(-1, false);
            LogUtils.e("ThreadSendAudio", "run", "------------ thread exit ------------ by audioRecord = " + audioRecord);
            return;
        }

        // The camera holds the active recorder while capture runs; it is set back to null after
        // the recorder is released.
        camera.setAudioRecord(audioRecord);

        // 添加音频处理效果
        AcousticEchoCanceler aec = null;
        NoiseSuppressor ns = null;
        AutomaticGainControl agc = null;
        // Each effect is attached to the recorder's session in its own try block, so one effect
        // that is missing or throws does not stop the others.
        if (Camera.soundToDeviceFlag) {

            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                    if (aec != null) {
                        aec.setEnabled(true);
                        LogUtils.i("ThreadSendAudio", "run", "AcousticEchoCanceler enabled");
                    } else {
                        LogUtils.e("ThreadSendAudio", "run", "AcousticEchoCanceler is null");
                    }
                } else {
                    LogUtils.e("ThreadSendAudio", "run", "AcousticEchoCanceler is not available");
                }
            } catch (Exception e) {
                LogUtils.e("ThreadSendAudio", "run", "AcousticEchoCanceler error = " + e);
            }

            try {
                if (NoiseSuppressor.isAvailable()) {
                    ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                    if (ns != null) {
                        ns.setEnabled(true);
                        LogUtils.i("ThreadSendAudio", "run", "NoiseSuppressor enabled");
                    } else {
                        LogUtils.e("ThreadSendAudio", "run", "NoiseSuppressor is null");
                    }
                } else {
                    LogUtils.e("ThreadSendAudio", "run", "NoiseSuppressor is not available");
                }
            } catch (Exception e) {
                LogUtils.e("ThreadSendAudio", "run", "NoiseSuppressor error = " + e);
            }

            try {
                if (AutomaticGainControl.isAvailable()) {
                    agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
                    if (agc != null) {
                        agc.setEnabled(true);
                        LogUtils.i("ThreadSendAudio", "run", "AutomaticGainControl enabled");
                    } else {
                        LogUtils.e("ThreadSendAudio", "run", "AutomaticGainControl is null");
                    }
                } else {
                    LogUtils.e("ThreadSendAudio", "run", "AutomaticGainControl is not available");
                }
            } catch (Exception e) {
                LogUtils.e("ThreadSendAudio", "run", "AutomaticGainControl error = " + e);
            }
        }

        // Reports success with the AV index that audio will be sent on.
        notifySpeakState(avIndex, true);

        // For example, captureSize 0 takes the codec's encode size, while captureSize 640 reads
        // 640 bytes per chunk.
        int chunkSize = (captureSize <= 0) ? AVFrame.getAudioEncodeSize(avChannel.audioSoundToDeviceCodecId) : captureSize;
        byte[] bytes = new byte[chunkSize];
        LogUtils.i("ThreadSendAudio", "run", "captureSize = " + captureSize + ", inBuffer = " + chunkSize);

        while (running) {

            // Reads of zero bytes or error codes are skipped and the loop reads again at once,
            // still checking running on each pass.
            int size = audioRecord.read(bytes, 0, chunkSize);
            if (size <= 0) {
                continue;
            }

            // Listeners receive the raw PCM before volume scaling and encoding; bytes is reused
            // for every read and is scaled in place afterwards by processAudioData.
            AVFrame audioFrame = new AVFrame(0L, (byte) 0, buildAudioFrameInfo(avChannel.audioSoundToDeviceCodecId), bytes, size);
            List<InterfaceCtrl.MediaDataListener> listeners = camera.getMediaDataListeners();
            for (InterfaceCtrl.MediaDataListener l : listeners) {
                l.onSendAudioFrame(camera, avChannel.getChannel(), audioFrame);
            }

            // When the channel sends audio itself, listeners still get each frame but this thread
            // neither encodes nor sends it.
            if (avChannel.isSelfSendAudio) {
                continue;
            }
            processAudioData(bytes, size);
        }

        // Cleanup runs in this order: dump file, encoder, effects, recorder, stop broadcast and
        // finally the stop-speak command.
        if (audioDumpStream != null) {
            try {
                audioDumpStream.flush();
                audioDumpStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        audioDumpStream = null;
        // After this the encoder is null, so no further processAudioData call may follow.
        encoder.stopEncodeAudio();
        encoder = null;

        if (ns != null) {
            try {
                ns.release();
            } catch (Exception e) {
                LogUtils.e("ThreadSendAudio", "run", "NoiseSuppressor release error = " + e);
            }
        }
        if (aec != null) {
            try {
                aec.release();
            } catch (Exception e) {
                LogUtils.e("ThreadSendAudio", "run", "AcousticEchoCanceler release error = " + e);
            }
        }
        if (agc != null) {
            try {
                agc.release();
            } catch (Exception e) {
                LogUtils.e("ThreadSendAudio", "run", "AutomaticGainControl release error = " + e);
            }
        }

        // The recorder is stopped before release, and the camera's reference is cleared only after
        // release.
        audioRecord.stop();
        audioRecord.release();
        camera.setAudioRecord(null);

        BroadcastSender.sendPackageBroadcast("com.tutk.IOTC.STOP_SOUND_TO_DEVICE");

        CommandStopSpeak stopSpeak = new CommandStopSpeak();
        if (camera.isNebula()) {
            String request = stopSpeak.nebulaRequest();
            String[] response = new String[1];
            LogUtils.w("ThreadSendAudio", "run", "[NebulaAPIs.Nebula_Client_Send_Command] request = " + request);
            // Sends stop-speak once, on the channel's AV index, with a one-element array for the
            // reply; the result is only logged.
            int ret = AVAPIs.avSendJSONCtrlRequest(avChannel.getAVIndex(), request, response, 1);
            LogUtils.w("ThreadSendAudio", "run", "[NebulaAPIs.Nebula_Client_Send_Command] request = " + request + " response = " + response[0] + " result = " + ret);
        } else {
            byte[] ioData = stopSpeak.request(freeChannel);
            // Sends stop-speak directly on the channel's AV index, carrying the same freeChannel
            // as the start request.
            int res = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), stopSpeak.getRequestType(), ioData, ioData.length);
            // retry while the device reports one of these transient results
            while (res == -20029
                    || res == -20021) {
                // Waits 100 ms on the camera's lock between attempts; there is no cap on the
                // number of retries.
                try {
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                res = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), stopSpeak.getRequestType(), ioData, ioData.length);
            }
            // Success and failure are only logged; run exits the same way in both cases.
            if (res >= 0) {
                LogUtils.w("ThreadSendAudio", "run", "[AVAPIs.avSendIOCtrl](" + avChannel.getAVIndex() + ", " + "0x" + Integer.toHexString(stopSpeak.getRequestType()) + ", " + LogUtils.getHex(ioData, ioData.length) + ")  return " + res);
            } else {
                LogUtils.e("ThreadSendAudio", "run", "[AVAPIs.avSendIOCtrl](" + avChannel.getAVIndex() + ", " + "0x" + Integer.toHexString(stopSpeak.getRequestType()) + ", " + LogUtils.getHex(ioData, ioData.length) + ")  return " + res);
            }
        }

        LogUtils.i("ThreadSendAudio", "run", "------------ thread exit ------------");
    }

    /**
     * Scales the samples in place, encodes them, appends the result to the dump file and sends it;
     * a null input, or a null or empty encoder result, means nothing is sent.
     */
    public void processAudioData(byte[] audioData, int size) {
        if (audioData == null) {
            return;
        }

        applyVolume(audioData, size, avChannel.audioAvFrameDataBits, Camera.soundToDeviceVolume);

        final byte[] audioEncData = encoder.EncodeOneAudio(audioData, size);
        if (audioEncData == null
                || audioEncData.length == 0) {
            return;
        }

        // The dump file is named from the device UID and channel; if createLogFile returns null,
        // creation is tried again on the next frame and that frame is not dumped.
        if (audioDumpStream == null) {
            String logName = camera.getDevUID() + "_" + avChannel.getChannel() + "_audio.avSendAudioData";
            audioDumpStream = DebugFileUtils.createLogFile(logName);
        }
        if (audioDumpStream != null) {
            try {
                audioDumpStream.write(audioEncData, 0, audioEncData.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The codec id used in the frame header is the same one the encoder was started with in
        // run.
        sendAudioData(avChannel.audioSoundToDeviceCodecId, audioEncData, audioEncData.length);
    }
}
