/*
 * Runs live view end to end. The test encodes frames with jcodec, has the device queue them on
 * channel 0, then checks what the media listener, a VideoMonitor or a recording file receives.
 * setUp connects from behind the licence check and starts channel 0 with a media listener that
 * records decoded sizes and dropped P-frames in seen. tearDown stops, disconnects and waits for
 * both video threads to be cleared. Tests that need rendering attach a VideoMonitor inside a
 * Robolectric activity and idle the main looper, so layout and transforms are applied before they
 * are read.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.IOTC.command.CommandPtz;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Live view, recording, snapshot and the video view, fed with H.264 that the test encodes from a
 * picture it draws: a dark left half and a light right half, tinted (U low, V high).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * 96 x 64 gives 6144 luma bytes and, in 4:2:0, 1536 bytes per chroma plane.
     */
    private static final int W = 96, H = 64;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Camera camera = new Camera();
    private final Events events = new Events();
    /**
     * Callbacks add to this list while the test thread reads it, so a copy-on-write list is used.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private volatile byte[] output;
    private StandInDevice device;
    private AVChannel channel;
    /**
     * Each served frame adds 40 before use, so the first timestamp sent is 1040.
     */
    private int timestamp = 1000;
    private boolean shortCodes;

    @Before
    public void setUp() throws Exception {
        Events.startProvider();
        device = StandInDevice.add("UIDVIDEO", "secret", null, null);
        camera.TK_registerIOTCListener(events);
        camera.TK_registerMediaDataListener(new InterfaceCtrl.SimpleMediaDataListener() {
            @Override
            public void onDecodeResult(Camera c, int ch, int buffered, AVFrame frame, boolean decoded, boolean dropP, boolean soft) {
                if (dropP) seen.add("dropped " + frame.getFrmNo());
            }

            @Override
            public void onDecodeVideoData(Camera c, int ch, AVFrame frame, byte[] data, int width, int height, boolean soft) {
                output = data;
                seen.add("decoded " + width + "x" + height + " soft " + soft);
            }
        });
        // The device was added with a null auth key, so null is passed here too.
        Events.connectBehindCheck(camera, "UIDVIDEO", null);
        camera.TK_start(0, "secret");
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
        channel = camera.getChannels().get(0);
    }

    @After
    public void tearDown() throws Exception {
        camera.TK_stop(0);
        camera.TK_disconnect();
        // Both video threads must be gone, so nothing is left running into the next test.
        assertTrue(Events.poll(() -> channel.threadRecvVideo == null && channel.threadDecVideo == null, 10000));
    }

    /**
     * Encodes the picture as one I-frame and count - 1 P-frames and has the device send them, with
     * 3-byte start codes when shortCodes is set; returns them as encoded.
     */
    private List<byte[]> serveGop(int count) {
        Picture picture = Picture.create(W, H, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0);
        // jcodec planes hold signed samples offset by 128, so -100 is luma 28 (dark) and 100 is
        // luma 228 (light).
        for (int i = 0; i < y.length; i++) y[i] = (byte) (i % W < W / 2 ? -100 : 100);
        // U -40 and V 40 become 88 and 168, the values the layout test checks.
        Arrays.fill(picture.getPlaneData(1), (byte) -40);
        Arrays.fill(picture.getPlaneData(2), (byte) 40);
        // One encoder is reused for every frame, so frames after the first are encoded against the
        // ones before.
        H264Encoder encoder = H264Encoder.createH264Encoder();
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] frame = NIOUtils.toArray(encoder.encodeFrame(picture, ByteBuffer.allocate(16384)).getData());
            // The flag byte is 1 only on the first frame, marking it as the key frame. The list
            // keeps the encoder's bytes even when shortened ones are sent.
            device.queueVideo(0, AVFrame.parseFrameInfo((short) AVFrame.MEDIA_CODEC_VIDEO_H264, (byte) (i == 0 ? 1 : 0), (byte) 0, (byte) 0, timestamp += 40), shortCodes ? shortStartCodes(frame) : frame);
            frames.add(frame);
        }
        return frames;
    }

    /** The frame with each 00 00 00 01 start code sent as 00 00 01. */
    private static byte[] shortStartCodes(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            // The first zero of each 00 00 00 01 is skipped, so 00 00 00 01 67 is written as 00 00
            // 01 67. The i + 3 bound stops reads past the end.
            if (i + 3 >= frame.length || frame[i] != 0 || frame[i + 1] != 0 || frame[i + 2] != 0 || frame[i + 3] != 1) out.write(frame[i]);
        }
        return out.toByteArray();
    }

    private long count(String prefix) {
        return seen.stream().filter(line -> line.startsWith(prefix)).count();
    }

    private boolean decoded(int frames) throws InterruptedException {
        return Events.poll(() -> count("decoded") >= frames, 10000);
    }

    private void stopShow() throws InterruptedException {
        camera.TK_stopShow(0, true);
        assertTrue(Events.poll(() -> channel.threadRecvVideo == null && channel.threadDecVideo == null, 10000));
        // Cleared after the threads end, so the next run's counts start at zero.
        seen.clear();
    }

    /** A VideoMonitor in a window whose surface the host has made available, attached to channel 0. */
    private VideoMonitor attachMonitor(InterfaceCtrl.MonitorListener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoMonitor monitor = new VideoMonitor(activity);
        activity.setContentView(monitor, new ViewGroup.LayoutParams(320, 320));
        // Idling the main looper lets the 320 x 320 layout happen before the surface is handed
        // over.
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceTexture texture = new SurfaceTexture(0);
        monitor.setSurfaceTexture(texture);
        // The monitor is given the texture and told it is available, as the host window would do.
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 320);
        monitor.TK_setMonitorListener(listener);
        monitor.TK_attachCamera(camera, 0);
        return monitor;
    }

    private InterfaceCtrl.MonitorListener monitorListener() {
        return new InterfaceCtrl.MonitorListener() {
            public void onReady(int avChannel, boolean isSoft) {
                seen.add("ready " + avChannel + " " + isSoft);
            }

            public void onScale(float scale) {
                seen.add("scale " + scale);
            }

            public void onClick() {
                seen.add("click");
            }
        };
    }

    @Test
    public void liveViewFallsBackToSoftwareAndRendersToTheMonitor() throws Exception {
        attachMonitor(monitorListener());
        camera.TK_startShow(0);
        serveGop(3);
        assertTrue(decoded(3));
        // The monitor reported ready on channel 0 with software decoding, and all three frames
        // decoded soft at 96 x 64.
        assertTrue(seen.contains("ready 0 true"));
        assertEquals(3, count("decoded 96x64 soft true"));
        assertEquals(AVFrame.MEDIA_CODEC_VIDEO_H264, channel.videoCodec);
        stopShow();
        // Frames served after stopShow produce no decode within 300 ms.
        serveGop(2);
        Thread.sleep(300);
        assertEquals(0, count("decoded"));
    }

    @Test
    public void everyRenderTypeGivesThePictureInItsLayout() throws Exception {
        attachMonitor(monitorListener());
        // y is 6144, the luma size and the offset where chroma begins.
        int y = W * H;
        for (Camera.RenderType type : new Camera.RenderType[]{Camera.RenderType.OUTPUT_YUV,
                Camera.RenderType.OUTPUT_YUV_NV12, Camera.RenderType.OUTPUT_YUV_NV21, Camera.RenderType.OUTPUT_RGB_8888}) {
            camera.TK_startShow(0, true, true, false, true, type);
            serveGop(2);
            assertTrue(decoded(2));
            byte[] data = output;
            if (type == Camera.RenderType.OUTPUT_RGB_8888) {
                // Four bytes per pixel gives 24576. Row 10, column 10 is offset 3880 and row 10,
                // column 80 is offset 4160.
                assertEquals(y * 4, data.length);
                int dark = 4 * (10 * W + 10), light = 4 * (10 * W + 80);
                assertTrue(type + " dark G", (data[dark + 1] & 0xFF) < 40);
                assertTrue(type + " light G", (data[light + 1] & 0xFF) > 180);
                // V above U makes red exceed blue in the light half by more than 50.
                assertTrue(type + " R above B", (data[light] & 0xFF) > (data[light + 2] & 0xFF) + 50);
                assertEquals(type + " alpha", (byte) 255, data[light + 3]);
            } else {
                // 6144 * 3 / 2 = 9216 bytes for a 4:2:0 picture.
                assertEquals(y * 3 / 2, data.length);
                assertTrue(type + " dark", (data[10 * W + 10] & 0xFF) < 50);
                assertTrue(type + " light", (data[10 * W + 80] & 0xFF) > 200);
                // I420 puts U at 6144 and V at 6144 + 1536 = 7680. NV12 interleaves U then V, with
                // U at 6144 and V at 6145. NV21 interleaves V then U, with V at 6144 and U at
                // 6145.
                int u = type == Camera.RenderType.OUTPUT_YUV_NV21 ? y + 1 : y;
                int v = type == Camera.RenderType.OUTPUT_YUV ? y + y / 4 : type == Camera.RenderType.OUTPUT_YUV_NV12 ? y + 1 : y;
                // The expected 88 and 168 come from -40 and 40 plus 128, allowing the codec 20
                // either way.
                assertTrue(type + " U", Math.abs((data[u] & 0xFF) - 88) < 20);
                assertTrue(type + " V", Math.abs((data[v] & 0xFF) - 168) < 20);
            }
            stopShow();
        }
    }

    @Test
    public void dropModeAndDecodeDelayReachTheDecodeLoop() throws Exception {
        camera.TK_setVideoDropMode(0, Camera.DropMode.DROP_P);
        camera.TK_setDecodeDelayTime(0, 0);
        camera.TK_registerMediaDataListener(new InterfaceCtrl.SimpleMediaDataListener() {
            @Override
            public void onDecodeVideoData(Camera c, int ch, AVFrame frame, byte[] data, int width, int height, boolean soft) {
                // Holds the decoder after the I-frame until the P-frames wait in its queue.
                try {
                    // Four entries means every P-frame of the five-frame GOP is waiting.
                    Events.poll(() -> channel.videoDecodeFrameQueue.size() == 4, 5000);
                } catch (InterruptedException ignored) {
                }
            }
        });
        // All five frames are served before show starts, so they are queued when decoding begins.
        serveGop(5);
        camera.TK_startShow(0, true, true, false, true, Camera.RenderType.OUTPUT_YUV_SKIP_RENDER);
        assertTrue(Events.poll(() -> count("dropped") >= 1, 10000));
        // Only the I-frame is decoded; the P-frames queued behind it are dropped.
        assertEquals(1, count("decoded"));
    }

    @Test
    public void recordingWritesTheH264FramesToTheFile() throws Exception {
        File file = new File(folder.getRoot(), "record.mp4");
        // With no show running, the recording cannot start.
        assertFalse(camera.TK_startRecordingNoAudio(0, file.getPath()));
        camera.TK_startShow(0, true, true, false, true, Camera.RenderType.OUTPUT_YUV_SKIP_RENDER);
        serveGop(1);
        assertTrue(decoded(1));
        // A file that cannot be opened fails the start at once.
        assertFalse(CompletableFuture.supplyAsync(() -> camera.TK_startRecordingNoAudio(0, new File(file, "x.mp4").getPath())).get(10, TimeUnit.SECONDS));
        // The recording begins on the next I-frame.
        CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> camera.TK_startRecordingNoAudio(0, file.getPath()));
        // The start call blocks until the next I-frame, so it runs on another thread while this
        // poll sees recording begin.
        assertTrue(Events.poll(channel.localRecording::isRecording, 5000));
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        for (byte[] frame : serveGop(3)) samples.write(frame);
        assertTrue(started.get(10, TimeUnit.SECONDS));
        // The file must grow to exactly the sum of the frames: it holds the frames byte for byte,
        // one after another, despite its .mp4 name.
        assertTrue(Events.poll(() -> file.length() == samples.size(), 10000));
        assertTrue(camera.TK_stopRecording(0));
        assertArrayEquals(samples.toByteArray(), Files.readAllBytes(file.toPath()));

        File second = new File(folder.getRoot(), "record2.mp4");
        // The Uri overload gives the same file contents.
        started = CompletableFuture.supplyAsync(() -> camera.TK_startRecordingNoAudio(0, Uri.fromFile(second)));
        assertTrue(Events.poll(channel.localRecording::isRecording, 5000));
        samples.reset();
        for (byte[] frame : serveGop(3)) samples.write(frame);
        assertTrue(started.get(10, TimeUnit.SECONDS));
        assertTrue(Events.poll(() -> second.length() == samples.size(), 10000));
        assertTrue(camera.TK_stopRecording(0));
        assertArrayEquals(samples.toByteArray(), Files.readAllBytes(second.toPath()));
    }

    @Test
    public void recordingTakesFramesWithThreeByteStartCodes() throws Exception {
        File file = new File(folder.getRoot(), "short.mp4");
        // From here on, every frame goes out with 3-byte start codes.
        shortCodes = true;
        camera.TK_startShow(0, true, true, false, true, Camera.RenderType.OUTPUT_YUV_SKIP_RENDER);
        // key keeps the encoder's 4-byte-code bytes, which are used to find the IDR unit below.
        byte[] key = serveGop(1).get(0);
        assertTrue(decoded(1));
        CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> camera.TK_startRecordingNoAudio(0, file.getPath()));
        assertTrue(Events.poll(channel.localRecording::isRecording, 5000));
        List<byte[]> gop = serveGop(2);
        // Then a key frame that carries only its IDR unit, the last one in the encoded I-frame.
        int at = key.length - 4;
        while (key[at] != 0 || key[at + 1] != 0 || key[at + 2] != 0 || key[at + 3] != 1) at--;
        // The slice from the last start code to the end is sent shortened, as a key frame of its
        // own.
        byte[] idr = shortStartCodes(Arrays.copyOfRange(key, at, key.length));
        device.queueVideo(0, AVFrame.parseFrameInfo((short) AVFrame.MEDIA_CODEC_VIDEO_H264, (byte) 1, (byte) 0, (byte) 0, timestamp += 40), idr);
        assertTrue(started.get(10, TimeUnit.SECONDS));
        // A key frame with SPS and PPS is written with 4-byte start codes, the rest as sent.
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        // Recording began at gop's I-frame, so the earlier key frame from serveGop(1) is not in
        // the file.
        samples.write(gop.get(0));
        samples.write(shortStartCodes(gop.get(1)));
        samples.write(idr);
        assertTrue(Events.poll(() -> file.length() == samples.size(), 10000));
        assertTrue(camera.TK_stopRecording(0));
        assertArrayEquals(samples.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void mjpegSentInPiecesIsDecodedWhole() throws Exception {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // The left half is grey 0x14 (20) and the right half is 0xe6 (230).
        for (int i = 0; i < W * H; i++) image.setRGB(i % W, i / W, i % W < W / 2 ? 0x141414 : 0xe6e6e6);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        camera.TK_startShow(0, true, true, false, true, Camera.RenderType.OUTPUT_YUV_SKIP_RENDER);
        for (int i = 0; i < 3; i++) {
            // Integer thirds cover every byte: for 1000 bytes the pieces are 0 to 333, 333 to 666
            // and 666 to 1000, each sent with its own timestamp.
            device.queueVideo(0, AVFrame.parseFrameInfo((short) AVFrame.MEDIA_CODEC_VIDEO_MJPEG, (byte) 1, (byte) 0, (byte) 0, timestamp += 40),
                    Arrays.copyOfRange(data, i * data.length / 3, (i + 1) * data.length / 3));
        }
        assertTrue(decoded(1));
        // The first line is a single full-size decode, so the three pieces were joined into one
        // picture.
        assertEquals("decoded 96x64 soft true", seen.get(0));
        // Index 6134 is row 63, column 86, in the light half.
        assertTrue((output[W * H - 10] & 0xFF) > 200);
    }

    @Test
    public void snapshotSavesTheShownPictureTurnedByTheRotation() throws Exception {
        File file = new File(folder.getRoot(), "shot.jpg");
        // With nothing shown yet, the snapshot fails.
        assertFalse(camera.TK_snapshot(0, file.getPath()));
        attachMonitor(monitorListener());
        camera.TK_setVideoRotation(0, 90);
        camera.TK_startShow(0);
        serveGop(1);
        assertTrue(decoded(1));
        assertTrue(camera.TK_snapshot(0, file.getPath()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        // The 90-degree turn swaps the sides, giving 64 wide and 96 high.
        assertEquals(H, size.outWidth);
        assertEquals(W, size.outHeight);
    }

    @Test
    public void monitorFitsTheVideoFlingsToPtzAndPinchZooms() throws Exception {
        VideoMonitor monitor = attachMonitor(monitorListener());
        camera.TK_startShow(0);
        serveGop(1);
        assertTrue(decoded(1));
        float[] m = new float[9];
        assertTrue(Events.poll(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            monitor.getTransform(null).getValues(m);
            // The main looper is idled on each check until the fitted transform has been applied.
            return m[Matrix.MSCALE_Y] < 0.9f;
        }, 5000));
        assertEquals(1f, m[Matrix.MSCALE_X], 0.01f);
        // In a square 320 view, the 1.5:1 video fitted by width keeps x at 1 and scales y by 64 /
        // 96 = 2/3.
        assertEquals(2f / 3, m[Matrix.MSCALE_Y], 0.01f);
        monitor.setScaleType(VideoMonitor.ScaleType.SCALE_ASPECT_FILL);
        shadowOf(Looper.getMainLooper()).idle();
        monitor.getTransform(null).getValues(m);
        // Aspect fill instead fills the height, leaving y at 1 and stretching x by 1.5.
        assertEquals(1.5f, m[Matrix.MSCALE_X], 0.01f);
        assertEquals(1f, m[Matrix.MSCALE_Y], 0.01f);

        flingLeft(monitor);
        // The leftward fling sends 0x0340 with control 3 (left), speed 8, channel 0 and a trailing
        // 0.
        assertTrue(Events.poll(() -> device.ioCtrls().stream()
                .anyMatch(io -> io.type == 0x0340 && Arrays.equals(io.data, new byte[]{3, 8, 0, 0})), 5000));

        touch(100, MotionEvent.ACTION_DOWN, monitor, 100, 160);
        // The pointer index 1 goes into the action's shifted bits, marking the second finger.
        touch(110, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), monitor, 100, 160, 220, 160);
        touch(120, MotionEvent.ACTION_MOVE, monitor, 100, 160, 300, 160);
        // The finger span grows from 120 px to 280 px; the test asks only for a scale above 1.3.
        touch(130, MotionEvent.ACTION_MOVE, monitor, 100, 160, 380, 160);
        monitor.getTransform(null).getValues(m);
        assertTrue(m[Matrix.MSCALE_Y] > 1.3f);
        // substring(6) drops the "scale " prefix before the number is parsed.
        assertTrue(seen.stream().anyMatch(line -> line.startsWith("scale ") && Float.parseFloat(line.substring(6)) > 1.3f));
        touch(140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), monitor, 100, 160, 380, 160);
        touch(150, MotionEvent.ACTION_UP, monitor, 100, 160);
        // Neither the pinch nor a vertical pan is a click.
        touch(300, MotionEvent.ACTION_DOWN, monitor, 160, 100);
        // A 60 px vertical drag over 200 ms.
        touch(400, MotionEvent.ACTION_MOVE, monitor, 160, 160);
        touch(500, MotionEvent.ACTION_UP, monitor, 160, 160);
        assertFalse(seen.contains("click"));
    }

    @Test
    public void detachedMonitorFlingsNothingUntilAttachedAgain() throws Exception {
        // An application-context monitor with no window or surface is enough for touch handling.
        VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
        monitor.TK_attachCamera(camera, 0);
        monitor.TK_deattachCamera();
        flingLeft(monitor);
        monitor.TK_attachCamera(camera, 0);
        flingLeft(monitor);
        // IOCtrls go out in order: a PTZ from the detached fling would come before this one.
        assertTrue(Events.poll(() -> device.ioCtrls().stream().anyMatch(io -> io.type == 0x0340), 5000));
        // Exactly one PTZ, from the fling made after the second attach.
        assertEquals(1, device.ioCtrls().stream().filter(io -> io.type == 0x0340).count());
    }

    @Test
    public void flingOnANebulaDeviceSendsPtzJson() throws Exception {
        // The fourth argument is the PIN that the bind below sends.
        StandInDevice nebula = StandInDevice.add("UDIDNEBULA", "secret", null, "123456");
        Camera app = new Camera();
        Events appEvents = new Events();
        app.TK_registerIOTCListener(appEvents);
        app.TK_nebulaStartBind("UDIDNEBULA", Camera.BindType.PIN_CODE, "123456");
        String bind = appEvents.awaitPrefix("bind 2 ", 10000);
        // The bind line ends with the credential, taken after its last space and used to connect.
        app.TK_nebulaConnect("UDIDNEBULA", bind.substring(bind.lastIndexOf(' ') + 1), "", "");
        assertNotNull(appEvents.awaitPrefix("session 2 ", 10000));
        VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
        monitor.TK_attachCamera(app, 0);
        flingLeft(monitor);
        // The Nebula device gets the JSON form of the same control 3 and speed 8.
        assertTrue(Events.poll(() -> nebula.jsonRequests().contains(new CommandPtz().nebulaRequest(3, 8)), 5000));
        app.TK_disconnect();
    }

    private static void flingLeft(VideoMonitor monitor) {
        // A 200 px leftward swipe over 30 ms.
        touch(0, MotionEvent.ACTION_DOWN, monitor, 300, 160);
        touch(10, MotionEvent.ACTION_MOVE, monitor, 250, 160);
        touch(20, MotionEvent.ACTION_MOVE, monitor, 150, 160);
        touch(30, MotionEvent.ACTION_UP, monitor, 100, 160);
    }

    private static void touch(long time, int action, VideoMonitor monitor, float... xy) {
        // xy holds x, y pairs, one pair per pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The down time is 0 and the event time is time; x and y precision are 1, and meta state,
        // buttons, device, edge flags, source and flags are 0.
        monitor.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
