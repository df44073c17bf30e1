package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.tutk.IOTC.camera.InterfaceCtrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Video to device: phone camera frames, encoded (or sent by the app itself), reach the device. */
@RunWith(RobolectricTestRunner.class)
public class VideoToDeviceTest {
    /**
     * W and H give a 16 x 8 frame: 128 luma bytes plus 64 interleaved chroma bytes, 192 (W*H*3/2)
     * in all. U and V are the fixed chroma bytes every test frame carries, so expected encoder
     * input can be rebuilt exactly.
     */
    private static final int W = 16, H = 8, U = 0x40, V = 0xC0;
    private final Camera camera = new Camera();
    private final Events events = new Events();
    private final PreviewFormat format = new PreviewFormat();
    /**
     * Counts calls to the host encoder's callback, one per encoded frame; tests poll it so each
     * frame is encoded before the next is delivered.
     */
    private final AtomicInteger encoded = new AtomicInteger();
    /**
     * Reports RESUMED and drops every observer, so the owner's state never changes during a test.
     */
    private final Lifecycle lifecycle = new Lifecycle() {
        @Override public void addObserver(LifecycleObserver observer) { }
        @Override public void removeObserver(LifecycleObserver observer) { }
        @Override public State getCurrentState() { return State.RESUMED; }
    };
    private final LifecycleOwner owner = () -> lifecycle;
    private StandInDevice device;
    private PreviewView view;

    @Before
    public void setUp() throws Exception {
        Events.startProvider();
        // Both lenses are offered by default; a test that wants fewer narrows this before starting
        // video.
        ProcessCameraProvider.setLensFacings(CameraSelector.LENS_FACING_FRONT, CameraSelector.LENS_FACING_BACK);
        // Starts each test with nothing bound, so getBoundLensFacing reflects only this test's
        // starts.
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().unbindAll();
        // The phone's encoder, as the Robolectric host offers it: semi-planar input, and its
        // "encoding" hands the input on as the packet.
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, W, H))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // Input and output buffers are W*H*2 = 256 bytes, room for one 192-byte NV12 frame. The
        // callback copies input to output, so every packet the device gets equals what the library
        // fed the encoder.
        ShadowMediaCodec.addEncoder("host.avc.encoder", new ShadowMediaCodec.CodecConfig(W * H * 2, W * H * 2, (in, out) -> {
            out.put(in);
            encoded.incrementAndGet();
        }));
        // The UID and key match the connect below, and the password is the one TK_start passes.
        device = StandInDevice.add("UIDVIDEO", "secret", "key00001", null);
        // The listener is registered before connecting so the channel event awaited below is not
        // missed.
        camera.TK_registerIOTCListener(events);
        Events.connectBehindCheck(camera, "UIDVIDEO", "key00001");
        camera.TK_start(0, "secret");
        // setUp fails unless an event starting "channel 0 2 " arrives within 5 seconds.
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
        // lensFacing is left unset; the tests expect the front lens to bind with this format.
        format.width = W;
        format.height = H;
        view = new PreviewView(RuntimeEnvironment.getApplication());
    }

    /** The camera takes a W x H frame of luma y, with its chroma interleaved as phones give it. */
    private static boolean deliver(int y, long timestampMs) throws InterruptedException {
        byte[] luma = new byte[W * H];
        Arrays.fill(luma, (byte) y);
        // 64 chroma bytes hold 32 U,V pairs, one per 2 x 2 block of the 16 x 8 frame.
        byte[] uv = new byte[W * H / 2];
        for (int i = 0; i < uv.length; i += 2) {
            uv[i] = (byte) U;
            uv[i + 1] = (byte) V;
        }
        // The U and V planes are views of one interleaved buffer, starting at offsets 0 and 1,
        // each 63 bytes long with pixel stride 2 and row stride W. The timestamp goes from ms to
        // ns, e.g. 7 ms to 7,000,000 ns. Tests expect false when nothing is bound to take the
        // frame.
        return ProcessCameraProvider.deliverFrame(W, H, ByteBuffer.wrap(luma), W, ByteBuffer.wrap(uv, 0, uv.length - 1),
                ByteBuffer.wrap(uv, 1, uv.length - 1), W, 2, timestampMs * 1_000_000L, 0);
    }

    /** True once channel 0's send thread has its AV server channel up. */
    private boolean sending() {
        try {
            SendVideoThread thread = camera.getChannels().get(0).mThreadSendVideo;
            Field avIndex = SendVideoThread.class.getDeclaredField("avIndex");
            avIndex.setAccessible(true);
            // The null check comes first, so avIndex is read only when a send thread exists; a
            // missing field fails the test as an AssertionError instead of a plain false.
            return thread != null && avIndex.getInt(thread) >= 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws ReflectiveOperationException {
        // Looks only at fields declared on the target's own class, not inherited ones. The cast is
        // unchecked, so a wrong type surfaces as a ClassCastException at the caller's assignment.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    private List<StandInDevice.Frame> awaitFrames(int count) {
        // Waits at least count frames, up to 5 seconds; callers then check the exact size, which
        // catches extra frames.
        assertTrue(StandInDevice.await(() -> device.frames().size() >= count, 5000));
        return device.frames();
    }

    @Test
    public void cameraFramesReachTheDeviceEncodedInOrderUntilStopped() throws Exception {
        camera.TK_startVideoToDevice(0, owner, view, format);
        assertEquals(Integer.valueOf(CameraSelector.LENS_FACING_FRONT), ProcessCameraProvider.getBoundLensFacing());
        // Waits for the AV server channel before delivering, so the first frame has somewhere to
        // go.
        assertTrue(Events.poll(this::sending, 5000));
        // Frame i has luma 16*i and timestamp i ms, and the loop waits for encoded == i before the
        // next one, so frames pass the encoder strictly one at a time and in order.
        for (int i = 1; i <= 4; i++) {
            assertTrue(deliver(i * 16, i));
            int count = i;
            assertTrue(Events.poll(() -> encoded.get() == count, 5000));
        }
        List<StandInDevice.Frame> frames = awaitFrames(4);
        assertEquals(4, frames.size());
        for (int i = 0; i < 4; i++) {
            StandInDevice.Frame frame = frames.get(i);
            assertFalse(frame.audio);
            // Parses the frame header back through AVFrame to check it is marked H.264.
            assertEquals(AVFrame.MEDIA_CODEC_VIDEO_H264, new AVFrame(0, (byte) 0, frame.frameInfo, frame.data, frame.data.length).getCodecId());
            // The encoder's input: NV12 of the frame the camera took.
            byte[] nv12 = new byte[W * H * 3 / 2];
            // Rebuilds the expected NV12 frame: 128 luma bytes of (i+1)*16 followed by 32 U,V
            // pairs. For i = 1, that is 128 bytes of 32, then U,V repeated. Since the encoder
            // copies its input, a match shows the camera's planes were packed into semi-planar
            // order.
            Arrays.fill(nv12, 0, W * H, (byte) ((i + 1) * 16));
            for (int p = W * H; p < nv12.length; p += 2) {
                nv12[p] = (byte) U;
                nv12[p + 1] = (byte) V;
            }
            assertArrayEquals(nv12, frame.data);
        }

        // After the stop, nothing is bound and a delivery is refused. The send thread is cleared,
        // and a manual TK_sendVideo adds no frame, so both counts stay at 4.
        camera.TK_stopVideoToDevice(0);
        assertNull(ProcessCameraProvider.getBoundLensFacing());
        assertFalse(deliver(0x70, 5));
        assertTrue(Events.poll(() -> camera.getChannels().get(0).mThreadSendVideo == null, 5000));
        camera.TK_sendVideo(0, new byte[]{1, 2}, 6, true);
        assertEquals(4, device.frames().size());
        assertEquals(4, encoded.get());
    }

    @Test
    public void aLensThePhoneLacksFailsStartUntilSwitchedToOneItHas() throws Exception {
        // Only the back lens exists, so the default front-facing format binds nothing and yields
        // no camera.
        ProcessCameraProvider.setLensFacings(CameraSelector.LENS_FACING_BACK);
        camera.TK_startVideoToDevice(0, owner, view, format);
        assertNull(ProcessCameraProvider.getBoundLensFacing());
        assertNull(camera.TK_preview_getCamera(0));
        assertFalse(deliver(16, 1));

        // Switching to the lens the phone has binds it and frames are accepted again.
        camera.TK_preview_switchCamera(0, CameraSelector.LENS_FACING_BACK);
        assertEquals(Integer.valueOf(CameraSelector.LENS_FACING_BACK), ProcessCameraProvider.getBoundLensFacing());
        androidx.camera.core.Camera back = camera.TK_preview_getCamera(0);
        assertNotNull(back);
        assertTrue(deliver(16, 2));
        // Keeps the first analyzer's executor so the test can check it is shut down after the
        // rebind.
        ExecutorService firstAnalyzer = field(field(camera, "previewController"), "analysisExecutor");

        // A new format rebinds the camera, and frames go to a new analyzer; the old one ends.
        PreviewFormat wide = new PreviewFormat();
        wide.lensFacing = CameraSelector.LENS_FACING_BACK;
        wide.width = W;
        // Height H/2 = 4 makes this a different format, which must rebind the same back lens.
        wide.height = H / 2;
        camera.TK_preview_changePreviewFormat(wide);
        assertNotSame(back, camera.TK_preview_getCamera(0));
        assertEquals(Integer.valueOf(CameraSelector.LENS_FACING_BACK), ProcessCameraProvider.getBoundLensFacing());
        // Termination within 5 seconds shows the old analyzer's executor was shut down. The
        // delivery after it shows a new analyzer took over.
        assertTrue(firstAnalyzer.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(deliver(16, 3));
        camera.TK_stopVideoToDevice(0);
    }

    @Test
    public void aFrameStillInAnalysisWhenStoppedStartsNoEncoder() throws Exception {
        CountDownLatch inAnalysis = new CountDownLatch(1), stopped = new CountDownLatch(1);
        // The listener blocks inside the frame callback until the test has stopped, holding one
        // frame in analysis across the stop.
        camera.TK_registerMediaDataListener(new InterfaceCtrl.SimpleMediaDataListener() {
            @Override
            public void onSendVideoFrame(Camera from, int avChannel, AVFrame frame) {
                inAnalysis.countDown();
                try {
                    stopped.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        camera.TK_startVideoToDevice(0, owner, view, format);
        // Delivers on its own thread so the test thread stays free to stop while the frame is
        // held.
        Thread phoneCamera = new Thread(() -> {
            try {
                deliver(16, 1);
            } catch (InterruptedException ignored) {
            }
        });
        phoneCamera.start();
        assertTrue(inAnalysis.await(5, TimeUnit.SECONDS));
        camera.TK_stopVideoToDevice(0);
        stopped.countDown();
        phoneCamera.join(5000);
        // After the held frame is released, no thread of a class nested in VideoEncoder is alive,
        // so the late frame started no encoder.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getEnclosingClass() == VideoEncoder.class));
    }

    @Test
    public void aTypeThePhoneHasNoEncoderForFailsTheStart() {
        // Only an AVC encoder is registered, so asking for HEVC returns false.
        assertFalse(new VideoEncoder().startEncode(MediaFormat.MIMETYPE_VIDEO_HEVC, 0, W, H, 15, 100000, 1, 1));
    }

    @Test
    public void aChannelNeverStartedBindsNoCameraAndAStartedOneThenSends() throws Exception {
        // Channel 9 was never started in setUp, so starting video there binds no camera and frames
        // are refused.
        camera.TK_startVideoToDevice(9, owner, view, format);
        assertNull(ProcessCameraProvider.getBoundLensFacing());
        assertFalse(deliver(16, 1));

        camera.TK_startVideoToDevice(0, owner, view, format);
        assertEquals(Integer.valueOf(CameraSelector.LENS_FACING_FRONT), ProcessCameraProvider.getBoundLensFacing());
        assertTrue(Events.poll(this::sending, 5000));
        assertTrue(deliver(16, 2));
        assertTrue(Events.poll(() -> encoded.get() == 1, 5000));
        camera.TK_stopVideoToDevice(0);
    }

    @Test
    public void selfSendGivesListenersRawFramesAndSendsWhatTheAppEncoded() throws Exception {
        // Self-send: the app's listener gets raw frames and sends its own bytes, bypassing the
        // encoder.
        camera.TK_setVideoOutput(0, true);
        camera.TK_registerMediaDataListener(new InterfaceCtrl.SimpleMediaDataListener() {
            @Override
            public void onSendVideoFrame(Camera from, int avChannel, AVFrame frame) {
                // The app's own "encoder": the first luma byte and the frame's size.
                from.TK_sendVideo(avChannel, new byte[]{frame.frmData[0], (byte) frame.getFrmSize()}, frame.getTimeStamp(), frame.frmData[0] == 16);
            }
        });
        camera.TK_startVideoToDevice(0, owner, view, format);
        assertTrue(Events.poll(this::sending, 5000));
        assertTrue(deliver(16, 7));
        assertTrue(deliver(32, 8));
        List<StandInDevice.Frame> frames = awaitFrames(2);
        // Nothing goes through the encoder.
        assertFalse(Events.poll(() -> encoded.get() > 0 || device.frames().size() > 2, 300));
        for (int i = 0; i < 2; i++) {
            AVFrame frame = new AVFrame(0, (byte) 0, frames.get(i).frameInfo, frames.get(i).data, frames.get(i).data.length);
            // Frame 0 carries {16, (byte) 192}, timestamp 7 and the key flag; frame 1 carries {32,
            // (byte) 192}, timestamp 8 and no key flag. Both carry the H.264 codec id.
            assertArrayEquals(new byte[]{(byte) (16 * (i + 1)), (byte) (W * H * 3 / 2)}, frame.frmData);
            assertEquals(AVFrame.MEDIA_CODEC_VIDEO_H264, frame.getCodecId());
            assertEquals(7 + i, frame.getTimeStamp());
            assertEquals(i == 0, frame.isIFrame());
        }
        camera.TK_stopVideoToDevice(0);
    }
}
