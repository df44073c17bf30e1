/*
 * Tests TK_initIOTC's listener calls, TK_connect stopping at the licence check, the module
 * versions, listener registration, TK_unInitIOTC, and console and file logging. awaitFailure idles
 * the Robolectric main looper every 20 ms until failure is set or 10 s pass, so callbacks posted
 * there can run. calls records the order in which the init callbacks arrive.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.OnInitListener;
import com.tutk.utils.Response;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Start-up, the licence-checked init, de-init and logging. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> calls = new ArrayList<>();
    /**
     * Volatile, so the loop in awaitFailure sees the response whichever thread sets it.
     */
    private volatile Response failure;

    private final OnInitListener listener = new OnInitListener() {
        @Override
        public void doInBackground() {
            calls.add("doInBackground");
        }

        @Override
        public void success(Response response) {
            calls.add("success");
        }

        @Override
        public void failure(Response response) {
            calls.add("failure");
            failure = response;
        }
    };

    @Before
    public void setUp() {
        Events.startProvider();
    }

    /**
     * On timeout this returns quietly, and the test's later reads of failure then fail.
     */
    private void awaitFailure() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void initWithoutUidIsRefusedByThePackageNameCheck() throws Exception {
        // With an empty UID only failure is called, with doInBackground skipped, a package-name
        // message and a negative code.
        Camera.TK_initIOTC("any licence", "", TUTKRegion.REGION_US, listener);
        awaitFailure();
        assertEquals(List.of("failure"), calls);
        assertEquals("Please use permissible package name!", failure.msg);
        assertTrue(failure.code < 0);
    }

    @Test
    public void initWithUidRunsTheKeyCheckAndFails() throws Exception {
        // With a UID the background step runs first, and the failure that follows carries code
        // -10000.
        Camera.TK_initIOTC("any licence", "DEVICEUID0000000001", TUTKRegion.REGION_US, listener);
        awaitFailure();
        assertEquals(List.of("doInBackground", "failure"), calls);
        assertEquals(-10000, failure.code);
    }

    @Test
    public void versionsComeFromEachModule() {
        // Only the camera module's version is pinned; the IOTC and AV versions need only be
        // non-empty.
        assertEquals("2.9.7", Camera.TK_getIOTCameraVersion());
        assertFalse(Camera.TK_getIOTCAPIsVerion().isEmpty());
        assertFalse(Camera.TK_getAVAPIsVersion().isEmpty());
    }

    @Test
    public void listenersAreRefusedTwice() {
        Camera camera = new Camera();
        Events events = new Events();
        // Registering the same object a second time returns false, and unregistering returns true
        // only while it is registered; the same rules hold for media listeners.
        assertTrue(camera.TK_registerIOTCListener(events));
        assertFalse(camera.TK_registerIOTCListener(events));
        assertTrue(camera.TK_unregisterIOTCListener(events));
        assertFalse(camera.TK_unregisterIOTCListener(events));
        InterfaceCtrl.SimpleMediaDataListener media = new InterfaceCtrl.SimpleMediaDataListener();
        assertTrue(camera.TK_registerMediaDataListener(media));
        assertFalse(camera.TK_registerMediaDataListener(media));
        assertTrue(camera.TK_unregisterMediaDataListener(media));
        assertFalse(camera.TK_unregisterMediaDataListener(media));
    }

    @Test
    public void connectStopsAtTheLicenceCheck() throws Exception {
        StandInDevice.add("UIDLICENCE", "pass", null, null);
        Camera camera = new Camera();
        // Unlike Events.connectBehindCheck, the real TK_connect is used here; 300 ms later devUID
        // is still empty and there is no session.
        camera.TK_connect("UIDLICENCE", null);
        Thread.sleep(300);
        assertEquals("", camera.getDevUID());
        assertFalse(camera.TK_isSessionConnected());
    }

    @Test
    public void unInitReturnsZeroAndShutsTheModulesDown() throws Exception {
        // Console logging at verbose level lets the de-init message reach ShadowLog.
        Camera.TK_setLogEnable(null, LogLevel.LEVEL_VERBOSE, Camera.LogOutputMode.Console);
        assertEquals(0, Camera.TK_unInitIOTC());
        assertTrue(Events.poll(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("[NebulaAPIs.Nebula_DeInitialize]")), 5000));
    }

    @Test
    public void fileLoggingWritesUnderThePathAndCloseWritesNothing() throws Exception {
        File logs = folder.newFolder("logs");
        File old = new File(logs, "2000-01-01");
        File recent = new File(logs, "recent");
        assertTrue(old.mkdir() && recent.mkdir());
        // 8 * 24 * 3600 * 1000 ms is 691,200,000 ms, which dates old eight days back; enabling
        // file logging must delete it but keep recent.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        Camera.TK_setLogEnable(logs.getPath(), LogLevel.LEVEL_VERBOSE, Camera.LogOutputMode.File);
        assertFalse(old.exists());
        // recent is removed here, so the only folder left is the day folder the logger created.
        assertTrue(recent.delete());
        File[] days = logs.listFiles(File::isDirectory);
        assertEquals(1, days.length);
        File[] console = days[0].listFiles((dir, name) -> name.endsWith("_Console.txt"));
        assertEquals(1, console.length);
        assertTrue(Files.readString(console[0].toPath()).contains("setLogEnable"));

        // After Close, a later camera call must neither create the new path nor add bytes to the
        // console file.
        long written = console[0].length();
        File closed = new File(folder.getRoot(), "closed");
        Camera.TK_setLogEnable(closed.getPath(), LogLevel.LEVEL_VERBOSE, Camera.LogOutputMode.Close);
        new Camera().TK_changeAuthKey(0);
        assertFalse(closed.exists());
        assertEquals(written, console[0].length());
    }
}
