/*
 * Receives one or more files over an AV channel of a camera session and writes them under
 * savePath, reporting progress to the camera's IOTC listeners. run opens an AV client, then loops
 * reading frames. Each frame carries a data chunk plus an info block giving the file name, total
 * size, chunk size and an end flag. A file is opened when the byte count is zero and closed when
 * it reaches the total. The loop ends on the end flag, on stopThread, on a read error that says
 * the session is gone or on an exception.
 * stopThread tears the channel down once and unregisters the thread from its camera.
 */
package com.tutk.IOTC;

import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AvapiDownloadThread extends Thread {
    private final String savePath;
    private final int avChannel;
    private final Camera.AuthType authType;
    private final Camera.SecurityMode securityMode;
    private final Camera camera;
    private volatile boolean running = true;
    /**
     * Guards stopThread against running twice, since run calls it on every exit path and outside
     * callers may too.
     */
    private volatile boolean stopped = false;
    /**
     * Stays -1 until avClientStartEx succeeds, and decides which teardown stopThread uses.
     */
    private int avIndex = -1;

    public AvapiDownloadThread(Camera camera, String savePath, int avChannel, Camera.AuthType authType, Camera.SecurityMode securityMode) {
        this.camera = camera;
        this.savePath = savePath;
        this.avChannel = avChannel;
        this.authType = authType;
        this.securityMode = securityMode;
    }

    /**
     * Clearing running makes run leave its loop at the next check. avClientStop is used once a
     * client index exists; otherwise avClientExit is called on the session and channel.
     */
    public synchronized void stopThread() {
        LogUtils.i("ThreadAvapiDownload", "stopThread", "channel = " + avChannel);
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        if (avIndex >= 0) {
            AVAPIs.avClientStop(avIndex);
            LogUtils.w("ThreadAvapiDownload", "stopThread", "[AVAPIs.avClientStop] avIndex = " + avIndex);
        } else if (camera.getSID() >= 0) {
            AVAPIs.avClientExit(camera.getSID(), avChannel);
            LogUtils.w("ThreadAvapiDownload", "stopThread", "stopThread [AVAPIs.avClientExit] sid = " + camera.getSID() + " avChannel = " + avChannel);
        }

        camera.removeDownloadThread(avChannel);
    }

    public void run() {
        LogUtils.i("ThreadAvapiDownload", "run", "------------ start thread ------------, channel = " + avChannel);
        // A negative session ID is reported as the error code, with an empty path and zero
        // progress.
        if (camera.getSID() < 0) {
            LogUtils.e("ThreadAvapiDownload", "run", "------------ thread exit ------------, by sid < 0, channel = " + avChannel);
            stopThread();
            notifyDownloadProgress("", 0, camera.getSID(), avChannel);
            return;
        }

        St_AVClientStartInConfig inConfig = new St_AVClientStartInConfig();
        St_AVClientStartOutConfig outConfig = new St_AVClientStartOutConfig();
        inConfig.iotc_session_id = camera.getSID();
        inConfig.iotc_channel_id = avChannel;
        inConfig.timeout_sec = 30;
        inConfig.account_or_identity = camera.getAccount();
        inConfig.password_or_token = camera.getPassword();
        inConfig.resend = 1;
        inConfig.security_mode = securityMode.getValue();
        inConfig.auth_type = authType.getValue();
        avIndex = AVAPIs.avClientStartEx(inConfig, outConfig);
        // The negative avIndex is passed to listeners as the error code.
        if (avIndex < 0) {
            stopThread();
            LogUtils.e("ThreadAvapiDownload", "run", "------------ thread exit ------------, by [AVAPIs.avClientStartEx] = " + avIndex + " ============  channel = " + avChannel);
            notifyDownloadProgress("", 0, avIndex, avChannel);
            return;
        }

        LogUtils.i("ThreadAvapiDownload", "run", "start download avIndex = " + avIndex + " channel = " + avChannel);
        OutputStream stream = null;
        byte[] frameBuffer = new byte[307200];
        byte[] frameInfo = new byte[80];
        int[] frameIndex = new int[1];
        int[] outBufSize = new int[1];
        int[] outFrameSize = new int[1];
        int[] frmNo = new int[1];
        String filePath = "";
        int fileDownloadSize = 0;
        byte endFlag = 0;

        try {
            int readSize;
            do {
                if (!running) {
                    break;
                }

                // Not-ready is polled every 4 ms, and other failures are retried after 33 ms. A
                // session that is gone (-20010, -20015, -20016) is reported as the error code and
                // ends the download, unless stopThread came first.
                if ((readSize = AVAPIs.avRecvFrameData2(avIndex, frameBuffer, frameBuffer.length, outBufSize, outFrameSize, frameInfo, frameInfo.length, frameIndex, frmNo)) < 0) {
                    if (readSize == AVAPIs.AV_ER_DATA_NOREADY) {
                        SystemClock.sleep(4);
                    } else if (running && (readSize == -20010 || readSize == -20015 || readSize == -20016)) {
                        notifyDownloadProgress(filePath, 0, readSize, avChannel);
                        break;
                    } else {
                        LogUtils.e("ThreadAvapiDownload", "run", "incompleteFrm readSize = " + readSize);
                        SystemClock.sleep(33);
                    }
                } else {
                    // frame info: file name (64 bytes), total size, chunk size, end flag
                    byte[] buf = new byte[64];
                    System.arraycopy(frameInfo, 0, buf, 0, 64);
                    String fileName = Packet.byteToString(buf);
                    int fileTotalSize = Packet.byteArrayToInt_Little(frameInfo, 64);
                    int outFileSize = Packet.byteArrayToInt_Little(frameInfo, 68);
                    endFlag = frameInfo[72];
                    // A count of zero marks the start of a new file. Its name is resolved under
                    // savePath and rejected if its canonical path falls outside that folder.
                    if (fileDownloadSize == 0) {
                        filePath = savePath + File.separator + fileName;
                        LogUtils.v("ThreadAvapiDownload", "run", "filePath = " + filePath + " channel = " + avChannel);
                        if (!isInsideFolder(new File(savePath + File.separator), new File(filePath))) {
                            throw new IOException("invalid file name: " + fileName);
                        }
                        stream = new FileOutputStream(filePath);
                    }

                    // readSize bytes are written, while progress counts outFileSize from the info
                    // block.
                    stream.write(frameBuffer, 0, readSize);
                    fileDownloadSize += outFileSize;
                    // Example: with a total of 1000, chunks of 400, 400 and 200 report 40, 80 and
                    // 100, and the last one closes the file.
                    int progress = (int) ((double) (fileDownloadSize) / fileTotalSize * 100);
                    LogUtils.v("ThreadAvapiDownload", "run", "fileDownloadSize = " + fileDownloadSize + " fileSize = " + fileTotalSize + " progress = " + progress + " endFlag = " + endFlag + " channel = " + avChannel);
                    notifyDownloadProgress(filePath, progress, 0, avChannel);
                    if (fileDownloadSize >= fileTotalSize) {
                        // Resetting the count to zero lets the next chunk open the next file.
                        fileDownloadSize = 0;
                        stream.flush();
                        stream.close();
                        stream = null;
                    }
                }
            } while (endFlag != 1);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a rejected file name, is reported as error -1 with zero
            // progress.
            notifyDownloadProgress(filePath, 0, -1, avChannel);
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        stopThread();
        LogUtils.i("ThreadAvapiDownload", "run", "------------ thread exit ------------, channel = " + avChannel);
    }

    /**
     * Canonical paths resolve ".." segments. The added trailing separator keeps a folder "/a/b"
     * from matching a file under "/a/bc".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * errorCode is 0 for normal progress and nonzero on failure; the fifth listener argument is
     * always 0.
     */
    private void notifyDownloadProgress(String filePath, int progress, int errorCode, int channel) {
        for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
            listener.downloadUploadOutput(camera, channel, filePath, progress, 0, errorCode);
        }
    }
}
