/*
 * Tests audio on channel 0 of a StandInDevice reached as UIDSOUND. setUp connects and starts the
 * channel; tests then queue G.711 u-law frames on the device, or feed a scripted microphone
 * through ShadowAudioRecord. Playback is observed through ShadowAudioTrack's data listener, which
 * fills the played buffer. Talk-back is observed through the frames and IO controls the device
 * collected, and state changes through Events lines such as "phone 0 true" and "speak 0 …". Audio
 * comparisons use assertNearlyEqual because u-law encoding is lossy. tearDown resets the static
 * capture and play settings tests change, then disconnects.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

/** Sound to phone (receive, decode, play) and talk-back (capture, encode, send) on channel 0. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Codec id used both in frame info and to start FFmpeg's u-law encoder and decoder.
     */
    private static final int G711U = 137;
    private final Camera camera = new Camera();
    private final Events events = new Events();
    /**
     * Every byte ShadowAudioTrack plays ends up here; it is written on playback threads and read
     * by the test, so both accesses lock on it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private StandInDevice device;
    private AVChannel channel;

    @Before
    public void setUp() throws Exception {
        Events.startProvider();
        device = StandInDevice.add("UIDSOUND", "secret", "key00001", null);
        camera.TK_registerIOTCListener(events);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played(data));
        Events.connectBehindCheck(camera, "UIDSOUND", "key00001");
        camera.TK_start(0, "secret");
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
        channel = camera.getChannels().get(0);
    }

    @After
    public void tearDown() {
        Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.MIC, 2.0f, false);
        Camera.TK_setSoundToPhonePlaySource(AudioManager.STREAM_MUSIC, 1.0f);
        camera.TK_disconnect();
    }

    private void played(byte[] data) {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /** 16-bit little-endian PCM of a 440 Hz tone at 8 kHz. */
    private static byte[] tone(int samples, int amplitude) {
        // Two bytes per sample, so 320 samples fill one 640-byte frame of 40 ms at 8 kHz.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // For i = 5 and amplitude 8000 the phase is 2π·0.275 ≈ 1.728 rad, giving s ≈ 7902.
            int s = (int) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            // Low byte first, then the high byte; 7902 = 0x1EDE is stored as 0xDE, 0x1E, and the
            // shift keeps the sign for negative samples.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Frame info of an 8 kHz, 16-bit, mono audio frame. */
    private static byte[] info(int codec, int timestamp) {
        return AVFrame.parseFrameInfo((short) codec, (byte) 0x02, (byte) 0, (byte) 0, timestamp);
    }

    private static byte[] ulaw(byte[] pcm) {
        // A new encoder per call, so no state carries over from one call's frames to the next.
        FFmpeg encoder = new FFmpeg();
        encoder.startEncodeAudio(G711U, 8000, 1, 0);
        // u-law takes one byte per 16-bit sample, so 640 PCM bytes encode to 320 bytes.
        return encoder.EncodeOneAudio(pcm, pcm.length);
    }

    /** Samples equal up to G.711's quantisation step. */
    private static void assertNearlyEqual(byte[] expected, byte[] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i += 2) {
            // Rebuilds each signed little-endian sample; the short cast restores the sign held in
            // the high byte.
            int e = (short) ((expected[i] & 0xFF) | expected[i + 1] << 8);
            int a = (short) ((actual[i] & 0xFF) | actual[i + 1] << 8);
            // The tolerance grows with magnitude: for e = 8000 up to 516 of error is allowed, for
            // e = 0 only 16.
            assertTrue("sample " + i / 2, Math.abs(e - a) <= Math.abs(e) / 16 + 16);
        }
    }

    /** Streams frames of silence until playback has set up its track (the stream gives the format). */
    private int awaitTrack() throws InterruptedException {
        // Each round queues one 640-byte silent frame and waits up to 100 ms, for at most 100
        // rounds. The count is returned so callers know how many silent frames come before their
        // own audio.
        int frames = 0;
        for (; frames < 100 && channel.audioTrack == null; frames++) {
            device.queueAudio(0, info(G711U, 0), ulaw(new byte[640]));
            Events.poll(() -> channel.audioTrack != null, 100);
        }
        assertNotNull(channel.audioTrack);
        return frames;
    }

    @Test
    public void deviceToneIsPlayed() throws Exception {
        camera.TK_startSoundToPhone(0);
        awaitTrack();
        // 3840 samples make 7680 bytes, exactly the twelve 640-byte frames the loop queues.
        byte[] tone = tone(3840, 8000);
        for (int f = 0; f < 12; f++) {
            // Timestamps step by 40 ms, the length of one 320-sample frame at 8 kHz.
            device.queueAudio(0, info(G711U, 40 * (f + 1)), ulaw(Arrays.copyOfRange(tone, f * 640, f * 640 + 640)));
        }
        assertTrue(events.await("phone 0 true", 5000));
        assertTrue(Events.poll(() -> played().length >= tone.length, 5000));
        byte[] played = played();
        int silent = played.length - tone.length; // silent frames play once they reach a set-up track
        // Silence arrives only in whole frames, so the leading part must be a multiple of 640
        // bytes.
        assertEquals(0, silent % 640);
        assertNearlyEqual(new byte[silent], Arrays.copyOf(played, silent));
        assertNearlyEqual(tone, Arrays.copyOfRange(played, silent, played.length));

        camera.TK_stopSoundToPhone(0);
        // Stopping must release both the track and the decode thread.
        assertTrue(Events.poll(() -> channel.audioTrack == null && channel.threadDecodeAudio == null, 5000));
    }

    @Test
    public void selfPlayHandsDecodedAudioToTheAppAndPlaysWhatItGivesBack() throws Exception {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        camera.TK_registerMediaDataListener(new InterfaceCtrl.SimpleMediaDataListener() {
            @Override
            public void onDecodeAudioData(Camera camera, int avChannel, AVFrame frame, byte[] data) {
                synchronized (decoded) {
                    decoded.write(data, 0, data.length);
                }
            }
        });
        // With these flags decoded audio is handed to the app and is not played.
        camera.TK_setAudioOutput(0, true, false);
        camera.TK_startSoundToPhone(0);
        int silent = awaitTrack() * 640;
        byte[] tone = tone(320, 8000);
        device.queueAudio(0, info(G711U, 40), ulaw(tone));
        // Every silent frame from awaitTrack is decoded too, so the tone's 640 bytes follow silent
        // bytes of silence.
        assertTrue(Events.poll(() -> decoded.size() == silent + 640, 5000));
        assertNearlyEqual(tone, Arrays.copyOfRange(decoded.toByteArray(), silent, silent + 640));
        // Nothing reaches the AudioTrack until the app gives audio back.
        assertEquals(0, played().length);

        // The audio sits after a 4-byte offset and only 320 of its bytes are passed. The played
        // bytes must be exactly those, showing that the offset and length are applied.
        byte[] given = new byte[4 + 320];
        System.arraycopy(tone, 0, given, 4, 320);
        camera.TK_playAudio(0, given, 4, 320);
        assertTrue(Events.poll(() -> played().length == 320, 5000));
        assertArrayEquals(Arrays.copyOf(tone, 320), played());
    }

    @Test
    public void eightBitFlaggedStreamIsPlayedAtTheSetVolume() throws Exception {
        // At volume 0.5 an 8000-amplitude tone should play as a 4000-amplitude one.
        Camera.TK_setSoundToPhonePlaySource(AudioManager.STREAM_MUSIC, 0.5f);
        camera.TK_startSoundToPhone(0);
        byte[] ulaw = ulaw(tone(320, 8000)); // G.711 flagged 8-bit: it still decodes to 16-bit PCM
        // Frames are queued until at least 640 bytes have played, capped at 100 frames.
        for (int f = 0; f < 100 && played().length < 640; f++) {
            // The flags byte is 0 here, where info passes 0x02.
            device.queueAudio(0, AVFrame.parseFrameInfo((short) G711U, (byte) 0, (byte) 0, (byte) 0, 40 * f), ulaw);
            Events.poll(() -> played().length >= 640, 100);
        }
        assertNearlyEqual(tone(320, 4000), Arrays.copyOf(played(), 640));
    }

    @Test
    public void undecodableCodecReportsNoSoundToPhone() throws Exception {
        camera.TK_startSoundToPhone(0);
        // An AAC ADTS frame of 64 zero bytes must make sound to phone report false.
        device.queueAudio(0, info(AVFrame.MEDIA_CODEC_AUDIO_AAC_ADTS, 0), new byte[64]);
        assertTrue(events.await("phone 0 false", 5000));
    }

    /** The microphone gives pcm once, then nothing. */
    private static void microphone(byte[] pcm) {
        // A one-element array, because the anonymous class can only capture effectively final
        // locals.
        int[] position = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Once the PCM is used up, each read sleeps 10 ms and returns 0, so the capture
                // loop keeps running without spinning.
                int n = Math.min(size, pcm.length - position[0]);
                if (n <= 0) {
                    LockSupport.parkNanos(10_000_000L);
                    return 0;
                }
                System.arraycopy(pcm, position[0], data, offset, n);
                position[0] += n;
                return n;
            }
        });
    }

    private List<StandInDevice.IOCtrl> speakCommands() {
        // Keeps only IO controls of types 0x0330 and 0x0331; the tests expect 0x0330 on start and
        // 0x0331 on stop.
        return device.ioCtrls().stream().filter(io -> io.type == 0x0330 || io.type == 0x0331).collect(Collectors.toList());
    }

    /** What the device received as talk-back, decoded; every frame on the speak commands' channel. */
    private byte[] talkBack(int bytes) throws InterruptedException {
        assertTrue(Events.poll(() -> !speakCommands().isEmpty(), 5000));
        // The first four bytes of the first speak command, read as a little-endian int, give the
        // channel talk-back frames must arrive on.
        return talkBack(bytes, Packet.byteArrayToInt_Little(speakCommands().get(0).data, 0));
    }

    private byte[] talkBack(int bytes, int speakChannel) throws InterruptedException {
        // At one u-law byte per 16-bit sample, 3200 PCM bytes need 1600 encoded bytes at the
        // device.
        assertTrue(Events.poll(() -> device.frames().stream().mapToInt(f -> f.data.length).sum() >= bytes / 2, 5000));
        FFmpeg decoder = new FFmpeg();
        decoder.startDecodeAudio(G711U, 8000, 1, 0, (byte) 0);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (StandInDevice.Frame frame : device.frames()) {
            // Every frame the device received must be audio on the speak channel with u-law frame
            // info.
            assertTrue(frame.audio);
            assertEquals(speakChannel, frame.channel);
            assertEquals(G711U, new AVFrame(0, (byte) 0, frame.frameInfo, frame.data, frame.data.length).getCodecId());
            byte[] decoded = decoder.decodeOneAudio(frame.data, frame.data.length);
            pcm.write(decoded, 0, decoded.length);
        }
        return pcm.toByteArray();
    }

    @Test
    public void microphoneReachesTheDeviceBetweenSpeakCommands() throws Exception {
        // 1600 samples at capture gain 0.5, so the device should get the tone at amplitude 4000.
        microphone(tone(1600, 8000));
        Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.MIC, 0.5f, false);
        camera.TK_setSoundToDeviceFormats(0, G711U, 0, 0, 1);
        camera.TK_startSoundToDevice(0);
        String speak = events.awaitPrefix("speak 0 ", 5000);
        assertTrue(speak, speak.endsWith(" true"));

        assertNearlyEqual(tone(1600, 4000), talkBack(3200));
        camera.TK_stopSoundToDevice(0);
        // Stopping must send the second speak command and end the send thread.
        assertTrue(Events.poll(() -> speakCommands().size() == 2 && channel.mThreadSendAudio == null, 5000));
        List<StandInDevice.IOCtrl> commands = speakCommands();
        assertEquals(0x0330, commands.get(0).type);
        assertEquals(0x0331, commands.get(1).type);
        // The start and stop commands carry the same data.
        assertArrayEquals(commands.get(0).data, commands.get(1).data);
        // The recorder must be released once talk-back stops.
        assertEquals(null, camera.getAudioRecord());
    }

    @Test
    public void talkBackItsEncoderRefusesSendsNoSpeakCommandAndOpensNoMicrophone() throws Exception {
        microphone(tone(320, 8000));
        camera.TK_startSoundToDevice(0); // the default codec, 141, which the encoder can't start
        // Starting fails with -1, and the microphone is never opened.
        assertTrue(events.await("speak 0 -1 false", 5000));
        assertEquals(null, camera.getAudioRecord());
        camera.TK_stopSoundToDevice(0);
        assertTrue(Events.poll(() -> channel.mThreadSendAudio == null, 5000));
        // The encoder refuses before any speak command is sent, so stopping sends none either.
        assertTrue(speakCommands().isEmpty());
    }

    @Test
    public void talkBackWhoseRecorderFailsStopsSpeaking() throws Exception {
        camera.TK_setSoundToDeviceFormats(0, G711U, 0, 0, 0); // 8-bit capture, which this host's recorder refuses
        camera.TK_startSoundToDevice(0);
        assertTrue(events.await("speak 0 -1 false", 5000));
        // Here the start command goes out before the recorder fails, so the failure must still be
        // followed by the stop command.
        assertTrue(Events.poll(() -> speakCommands().size() == 2, 5000));
        assertEquals(0x0331, speakCommands().get(1).type);
    }

    @Test
    public void selfSendSendsOnlyTheCallersAudio() throws Exception {
        microphone(tone(1600, 8000));
        Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.MIC, 1.0f, false);
        camera.TK_setSoundToDeviceFormats(0, G711U, 0, 0, 1);
        // With these flags, talk-back sends only audio the app passes to TK_sendAudio.
        camera.TK_setAudioOutput(0, false, true);
        camera.TK_startSoundToDevice(0);
        assertNotNull(events.awaitPrefix("speak 0 ", 5000));

        byte[] given = tone(320, 3000);
        // Audio for channel 6 must not reach the device; only channel 0's audio is expected in the
        // talk-back.
        camera.TK_sendAudio(6, tone(320, 6000), 320);
        camera.TK_sendAudio(0, given.clone(), given.length);
        assertNearlyEqual(given, talkBack(given.length));
    }

    @Test
    public void nebulaTalkBackSendsOnTheChannelWithJsonSpeakCommands() throws Exception {
        // Answers {} to every JSON request, so startSpeak and stopSpeak both get a reply.
        device.jsonReplier = request -> "{}";
        // A second, Nebula-connected Camera on the same device, with its own listener.
        Camera nebula = new Camera();
        Events nebulaEvents = new Events();
        nebula.TK_registerIOTCListener(nebulaEvents);
        nebula.TK_nebulaConnect("UIDSOUND", device.newCipher(), "", "");
        nebula.TK_start(0, "secret");
        assertNotNull(nebulaEvents.awaitPrefix("channel 0 2 ", 10000));
        microphone(tone(320, 8000));
        Camera.TK_setSoundToDeviceCaptureSource(MediaRecorder.AudioSource.MIC, 1.0f, false);
        nebula.TK_setSoundToDeviceFormats(0, G711U, 0, 0, 1);
        nebula.TK_startSoundToDevice(0);
        assertNotNull(nebulaEvents.awaitPrefix("speak 0 ", 5000));

        // The channel is passed directly because this path sends no IO-control speak commands to
        // read it from.
        assertNearlyEqual(tone(320, 8000), talkBack(640, 0));
        assertTrue(Events.poll(() -> device.jsonRequests().size() == 1, 5000));
        nebula.TK_stopSoundToDevice(0);
        assertTrue(Events.poll(() -> device.jsonRequests().size() == 2, 5000));
        // Start and stop are sent as these two JSON requests, in this order.
        assertEquals(Arrays.asList("{\"func\":\"startSpeak\"}", "{\"func\":\"stopSpeak\"}"), device.jsonRequests());
        nebula.TK_disconnect();
    }

    private static String text(File file) {
        try {
            // ISO-8859-1 maps each byte to one char, so String.contains can find a byte sequence
            // inside the file.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void recordingTakesTheDecodedAudioUnlessToldNot() throws Exception {
        // The phone's AAC encoder, set up as the host has it; Robolectric's codec passes its input through.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)).build()).build());
        // The registered encoder copies its input to its output, so the recorded audio track holds
        // the decoded PCM itself, which the byte search below can find.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The monitor gets a surface and is attached so that showing channel 0 has somewhere to
        // render.
        VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
        SurfaceTexture surface = new SurfaceTexture(0);
        monitor.setSurfaceTexture(surface);
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 64, 48);
        monitor.TK_attachCamera(camera, 0);
        // One encoded H.264 frame of a blank 64×48 picture, queued again and again as video.
        byte[] key = NIOUtils.toArray(H264Encoder.createH264Encoder()
                .encodeFrame(Picture.create(64, 48, ColorSpace.YUV420J), ByteBuffer.allocate(65536)).getData());
        byte[] ulaw = ulaw(tone(320, 8000));
        FFmpeg decoder = new FFmpeg();
        decoder.startDecodeAudio(G711U, 8000, 1, 0, (byte) 0);
        // The PCM the tone decodes to, as text to search for in the recordings.
        String decoded = new String(decoder.decodeOneAudio(ulaw, ulaw.length), StandardCharsets.ISO_8859_1);
        // Queues one video and one audio frame every 40 ms until interrupted, so both recordings
        // have a live stream to take from.
        Thread stream = new Thread(() -> {
            for (int t = 40; ; t += 40) {
                device.queueVideo(0, AVFrame.parseFrameInfo((short) 78, (byte) 1, (byte) 0, (byte) 0, t), key);
                device.queueAudio(0, info(G711U, t), ulaw);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        stream.start();
        try {
            camera.TK_startShow(0, true, true, false, false, Camera.RenderType.OUTPUT_YUV);
            // Recording is started only after the stream's first video frame has set a width.
            assertTrue(Events.poll(() -> channel.videoWidth > 0, 10000));
            File with = File.createTempFile("with", ".mp4"), without = File.createTempFile("without", ".mp4");
            assertTrue(camera.TK_startRecording(0, with.getPath()));
            // The plain recording must come to contain the decoded audio.
            assertTrue(Events.poll(() -> text(with).contains(decoded), 10000));
            assertTrue(camera.TK_stopRecording(0));

            // Sound to phone is turned on so that decoded audio is flowing during the no-audio
            // recording.
            camera.TK_startSoundToPhone(0);
            assertTrue(events.await("phone 0 true", 10000));
            assertTrue(camera.TK_startRecordingNoAudio(0, without.getPath()));
            // Waiting until the file holds more than ten key frames' worth of bytes ensures enough
            // stream was recorded for the absence check to mean something.
            assertTrue(Events.poll(() -> text(without).length() > 10 * key.length, 10000));
            assertTrue(camera.TK_stopRecording(0));
            assertFalse(text(without).contains(decoded));
        } finally {
            // Ends the streaming thread even when an assertion fails.
            stream.interrupt();
        }
    }
}
