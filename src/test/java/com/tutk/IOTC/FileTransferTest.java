/*
 * Checks file downloads (type 0 in the listener's transfer lines) and uploads (type 1) between the
 * app and a StandInDevice, running the main cases over both AVAPI and RDT. Downloads land in a
 * temporary folder and are checked by their "transfer 0 100 0 path" lines and by the bytes on
 * disk. Uploads are checked by the device's uploadedFiles map. Other tests cover a failed session,
 * a session closed during a download, served names that climb out of the folder, and a stopped
 * download followed by a new start on the same key.
 */
package com.tutk.IOTC;

import static com.tutk.IOTC.Camera.TKTransferProtocol.AVAPI;
import static com.tutk.IOTC.Camera.TKTransferProtocol.RDT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

/** File download and upload over AVAPI and RDT, begun from behind TK_connect's licence check. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Camera camera = new Camera();
    private final Events events = new Events();
    private StandInDevice device;
    private String dir;

    @Before
    public void setUp() throws Exception {
        Events.startProvider();
        device = StandInDevice.add("UIDFILES", "secret", "key00001", null);
        camera.TK_registerIOTCListener(events);
        dir = folder.newFolder("downloads").getPath();
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // The seed is the size, so equal sizes give equal bytes and different sizes give different
        // contents.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Connects and starts channel 0, which sets the account, password and modes that downloads use. */
    private void connectAndStart() throws Exception {
        Events.connectBehindCheck(camera, "UIDFILES", "key00001");
        camera.TK_start(0, "secret");
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
    }

    private void downloadsTwoFiles(Camera.TKTransferProtocol protocol) throws Exception {
        connectAndStart();
        byte[] big = bytes(25000), small = bytes(3000);
        // Both files are served under 1, the same number later passed to TK_startDownload.
        device.serveFile(1, "big.bin", big);
        device.serveFile(1, "small.bin", small);
        camera.TK_startDownload(protocol, dir, 1);
        // The line carries type 0, progress 100 and error 0, then the folder joined to the served
        // name.
        assertTrue(events.await("transfer 0 100 0 " + dir + File.separator + "big.bin", 8000));
        assertTrue(events.await("transfer 0 100 0 " + dir + File.separator + "small.bin", 8000));
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "big.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(dir, "small.bin").toPath()));
    }

    @Test
    public void avapiDownloadsFilesIntoTheFolder() throws Exception {
        downloadsTwoFiles(AVAPI);
    }

    @Test
    public void rdtDownloadsFilesIntoTheFolder() throws Exception {
        downloadsTwoFiles(RDT);
    }

    private void uploadsTwoFiles(Camera.TKTransferProtocol protocol) throws Exception {
        connectAndStart();
        byte[] big = bytes(250000), small = bytes(700);
        File first = folder.newFile("first.bin"), second = folder.newFile("second.bin"), third = folder.newFile("third.bin");
        Files.write(first.toPath(), big);
        Files.write(second.toPath(), small);
        Files.write(third.toPath(), small);
        // Two uploads under 2 are queued back to back; StandInDevice.await below polls for up to 8
        // s until both have arrived whole.
        camera.TK_startUpload(protocol, first.getPath(), 2);
        camera.TK_startUpload(protocol, second.getPath(), 2);
        assertTrue(StandInDevice.await(() -> device.uploadedFiles().size() == 2, 8000));
        assertArrayEquals(big, device.uploadedFiles().get("first.bin"));
        assertArrayEquals(small, device.uploadedFiles().get("second.bin"));
        // Waiting for the second file's line puts the third start after the upload thread has
        // worked through its queue.
        assertTrue(events.await("transfer 1 100 0 " + second.getPath(), 5000));
        // queued just as the thread runs out of files: it takes the file or a new thread does
        camera.TK_startUpload(protocol, third.getPath(), 2);
        assertTrue(StandInDevice.await(() -> device.uploadedFiles().size() == 3, 8000));
    }

    @Test
    public void avapiUploadsQueuedFilesWhole() throws Exception {
        uploadsTwoFiles(AVAPI);
    }

    @Test
    public void rdtUploadsQueuedFilesWhole() throws Exception {
        uploadsTwoFiles(RDT);
    }

    @Test
    public void transfersWithoutSessionReportTheNegativeSid() throws Exception {
        // No device has this UID, so the session fails, and the listener hears state 4 with error
        // -15.
        Events.connectBehindCheck(camera, "UIDNOBODY", "key00001");
        assertTrue(events.await("session 4 -15", 5000));
        // each failed thread frees its key, so the next start on it, by either protocol, runs
        for (int i = 1; i <= 3; i++) {
            // Downloads run AVAPI, RDT, AVAPI and uploads run RDT, AVAPI, RDT, so each key is
            // started by both protocols after a failure.
            camera.TK_startDownload(i == 2 ? RDT : AVAPI, dir, 1);
            // heard compares whole lines, so each failure must be reported with an empty path, and
            // each round must add exactly one.
            assertTrue(heard("transfer 0 0 -15 ", i));
            camera.TK_startUpload(i == 2 ? AVAPI : RDT, dir + "/none.bin", 1);
            assertTrue(heard("transfer 1 0 -15 ", i));
        }
    }

    private boolean heard(String line, int times) throws InterruptedException {
        return Events.poll(() -> {
            // lines is guarded by the Events monitor, so the count is taken while holding it.
            synchronized (events) {
                return Collections.frequency(events.lines, line) == times;
            }
        }, 5000);
    }

    @Test
    public void avapiDownloadEndsWhenTheSessionCloses() throws Exception {
        connectAndStart();
        camera.TK_startDownload(AVAPI, dir, 1);
        // The session closes right after the download starts, and the prefix accepts any path
        // after -200.
        camera.TK_disconnect();
        assertNotNull(events.awaitPrefix("transfer 0 0 -200", 5000));
    }

    @Test
    public void nameEscapingTheFolderIsRefused() throws Exception {
        connectAndStart();
        device.serveFile(1, "../escaped.bin", bytes(100));
        camera.TK_startDownload(AVAPI, dir, 1);
        // The refusal reports error -1 with the joined, unresolved path, and the check below shows
        // nothing was written one level up, in the folder root.
        assertTrue(events.await("transfer 0 0 -1 " + dir + File.separator + "../escaped.bin", 5000));
        assertFalse(new File(folder.getRoot(), "escaped.bin").exists());
    }

    @Test
    public void rdtNameEscapingTheFolderEndsTheDownloadAndFreesItsKey() throws Exception {
        connectAndStart();
        device.serveFile(1, "../x.bin", bytes(100));
        device.serveFile(1, "after-x.bin", bytes(200));
        // after-x.bin is never expected: the refused name ends the whole download run.
        String refused = "transfer 0 0 -1 " + dir + File.separator + "../x.bin";
        camera.TK_startDownload(RDT, dir, 1);
        assertTrue(events.await(refused, 5000));
        camera.TK_startDownload(RDT, dir, 1);
        // A second refusal line shows the second start on key 1 ran, so the failed run had
        // released the key.
        assertTrue(Events.poll(() -> {
            synchronized (events) {
                return Collections.frequency(events.lines, refused) == 2;
            }
        }, 5000));
        assertFalse(new File(folder.getRoot(), "x.bin").exists());
    }

    @Test
    public void stopEndsTheDownloadAndForgetsIt() throws Exception {
        connectAndStart();
        camera.TK_startDownload(RDT, dir, 1);
        // The stop comes right after the start; the completed download of later.bin below shows
        // that key 1 is free again.
        camera.TK_stopDownload(RDT, 1);
        byte[] data = bytes(500);
        device.serveFile(1, "later.bin", data);
        camera.TK_startDownload(RDT, dir, 1);
        assertTrue(events.await("transfer 0 100 0 " + dir + File.separator + "later.bin", 8000));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "later.bin").toPath()));
    }
}
