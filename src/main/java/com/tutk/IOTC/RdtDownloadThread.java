/*
 * Receives files from a camera over an RDT channel on its own thread and writes them under a save
 * directory. run() creates the channel from the camera's session id. It then feeds every read into
 * a byte-level state machine that fills one field buffer at a time: a 4-byte head, a 64-byte name,
 * a little-endian file length, a little-endian data length, an end-flag byte, the data and a
 * 2-byte tail. Data goes to a file opened from the first name seen, and progress and errors go to
 * the camera's IOTC listeners. stopDownload() can be called from any thread; it releases the
 * channel and unregisters the thread from the camera.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RdtDownloadThread extends Thread{

    private final Camera camera;

    private final String saveDir;

    private final int channel;

    /**
     * Cleared by stopDownload() from any thread. The read loop checks it before each read, so a
     * stop takes effect once the current RDT_Read returns.
     */
    private volatile boolean running = true;

    /**
     * Makes stopDownload() run its teardown only once, since run() and outside callers may both
     * invoke it.
     */
    private volatile boolean stopped = false;

    /**
     * Stays -1 until RDT_Create succeeds. stopDownload() destroys the channel when it is
     * non-negative and otherwise calls RDT_Create_Exit.
     */
    private int rdtId = -1;

    public RdtDownloadThread(Camera camera, String saveDir, int channel) {
        this.camera = camera;
        this.saveDir = saveDir;
        this.channel = channel;
    }

    /**
     * Accepts a path only when its canonical form lies strictly below the canonical save
     * directory, so a received name cannot escape it. For example, with saveDir /data/dl,
     * /data/dl/a.mp4 passes and /data/dl/../x resolves to /data/x and fails. /data/dl2/a also
     * fails because the base is compared with a trailing separator. An I/O error while resolving
     * yields false.
     */
    private boolean isInsideSaveDir(String path) {
        try {
            String base = new File(saveDir + File.separator).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // getCanonicalPath drops trailing separators, so one is put back; without it a sibling
            // directory sharing the prefix would match.
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            // The length check refuses the directory itself, for example when the received name is
            // empty.
            return target.startsWith(base) && target.length() > base.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Direction argument 0 marks these events as downloads. Callers pass errCode 0 with a progress
     * value, and a nonzero code with progress 0.
     */
    private void dispatchProgress(String savePath, int progress, int errCode,int channel){
        for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
            listener.downloadUploadOutput(camera, channel, savePath, progress, 0, errCode);
        }
    }

    public synchronized void stopDownload() {
        LogUtils.i("ThreadRdtDownload", "stopThread", "channel = " + channel);
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        int result;
        if(rdtId >= 0){
            result = RDTAPIs.RDT_Destroy(rdtId);
            LogUtils.w("ThreadRdtDownload", "stopThread", "[RDTAPIs.RDT_Destroy] = " + result + " channel = " + channel);
        }else {
            result = RDTAPIs.RDT_Create_Exit(camera.getSID(), channel);
            LogUtils.w("ThreadRdtDownload", "stopThread", "[RDTAPIs.RDT_Create_Exit] = " + result + " channel = " + channel);
        }

        // Runs after the channel calls whatever their results, so the camera drops this thread for
        // the channel in every case.
        camera.removeDownloadThread(channel);
    }

    @Override
    public void run() {
        LogUtils.i("ThreadRdtDownload", "run", "------------ start thread ------------, channel = " + channel);
        // Without a session nothing is created: stopDownload takes the RDT_Create_Exit branch
        // because rdtId is still -1, and listeners get the session id as the error code.
        if (camera.getSID() < 0) {
            LogUtils.e("ThreadRdtDownload", "run", "------------ thread exit ------------, by sid < 0, channel = " + channel);
            stopDownload();
            dispatchProgress("", 0, camera.getSID(),channel);
            return;
        }
        final int threshold = 20000;

        // The same threshold is later passed as the last RDT_Read argument.
        rdtId = RDTAPIs.RDT_Create(camera.getSID(), threshold, channel);
        if (rdtId < 0) {
            stopDownload();
            dispatchProgress("", 0, rdtId,channel);
            LogUtils.e("ThreadRdtDownload", "run",
                    "------------ thread exit ------------, by [RDTAPIs.RDT_Client_Create] = " + rdtId + ", channel = " + channel);
            return;
        }
        LogUtils.i("ThreadRdtDownload", "run", "start download rdtChannel = " + rdtId + " channel = " + channel);
        final int dataBufSize = 1024 * 100;
        int step = 1;
        int position = 0;
        int fileLen = 0;
        int fileDownloadSize = 0;
        // Holds the field currently being parsed and is replaced by a buffer of the next field's
        // size each time one fills. position counts the bytes already copied into it, so a field
        // may span several reads.
        byte[] parsingHeader = new byte[4];
        int bodyLen = 0;
        byte endFlag = 0;
        String savePath = null;
        OutputStream outputStream = null;

        byte[] recvData = new byte[dataBufSize];
        // The label lets the packet parser inside end the outer read loop directly.
        READ_LOOP:
        while (running) {
            int recSize = RDTAPIs.RDT_Read(rdtId, recvData, dataBufSize, threshold);
            if (recSize < 0) {
                LogUtils.e("ThreadRdtDownload", "run",
                        "------------ thread exit ------------, by [RDTAPIs.RDT_Read] = " + recSize + ", channel = " + channel);
                // A stop destroys the channel, which can make the pending read fail. running is
                // already false in that case, so only failures not caused by a stop are reported.
                if (running) {
                    dispatchProgress("", 0, recSize,channel);
                }
                break;
            }
            // Example: at step 1 with position 0, a 10-byte read copies 4 bytes into the head
            // buffer, switches to the 64-byte name buffer, and copies the other 6 there, leaving
            // position at 6.
            int i = 0;
            while (i < recSize) {
                int leftRecSize = recSize - i;
                int leftParsingLen = parsingHeader.length - position;
                int step_len = leftRecSize;
                // Copies no more than the current field still needs, leaving the rest of the read
                // for the following fields.
                if (leftRecSize > leftParsingLen) {
                    step_len = leftParsingLen;
                }
                System.arraycopy(recvData, i, parsingHeader, position, step_len);
                i += step_len;
                position += step_len;
                if (position == parsingHeader.length) {
                    position = 0;
                    switch (step) {
                        // The head bytes are only counted; nothing compares them.
                        case 1:// IOTC
                            step = 2;
                            parsingHeader = new byte[64];//file name
                            break;
                        case 2:// 64 Bytes File Name
                            // While a file is open its stream is reused, so the name fields of
                            // later packets of the same file are read but not used.
                            if (outputStream == null) {
                                savePath = saveDir + File.separator + Packet.byteToString(parsingHeader);
                                LogUtils.i("ThreadRdtDownload", "run", " filePath = " + savePath + " channel = " + channel);
                                fileDownloadSize = 0;
                                try {
                                    // A name that fails the path check is handled like an
                                    // unopenable file: the download stops and listeners get -1
                                    // with the path.
                                    if (!isInsideSaveDir(savePath)) {
                                        throw new FileNotFoundException(savePath);
                                    }
                                    outputStream = new FileOutputStream(savePath);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    stopDownload();
                                    dispatchProgress(savePath, 0, -1, channel);
                                    return;
                                }
                            }
                            step = 3;
                            parsingHeader = new byte[4];//file length
                            break;
                        case 3:// int Bytes File Length
                            fileLen = Packet.byteArrayToInt_Little(parsingHeader);
                            step = 4;
                            parsingHeader = new byte[4];//packet data length
                            break;
                        case 4:// int Bytes data Length
                            bodyLen = Packet.byteArrayToInt_Little(parsingHeader);
                            step = 5;
                            parsingHeader = new byte[1];//end flag
                            break;
                        case 5:// 1 Byte EndFlag
                            endFlag = parsingHeader[0];
                            step = 6;
                            // A buffer of bodyLen bytes is allocated, so each packet's data is
                            // gathered whole before it is written.
                            parsingHeader = new byte[bodyLen];//data
                            break;
                        case 6:// byte[bodyLen] Data
                            try {
                                outputStream.write(parsingHeader);
                                fileDownloadSize += parsingHeader.length;
                                // Example: 51200 of 204800 bytes gives 25. The double division
                                // keeps the fraction until the cast truncates it.
                                int progress = (int) ((double) fileDownloadSize / fileLen * 100);
                                LogUtils.v("ThreadRdtDownload", "run",
                                        "fileDownloadSize = " + fileDownloadSize + " fileSize = " + fileLen + " progress = " + progress + " channel = " + channel);
                                dispatchProgress(savePath, progress, 0,channel);
                                // Closing at the announced length leaves outputStream null, so the
                                // next name field opens a new file.
                                if (fileDownloadSize == fileLen) {
                                    outputStream.flush();
                                    outputStream.close();
                                    outputStream = null;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                dispatchProgress(savePath, 0, -1, channel);
                                break READ_LOOP;
                            }

                            step = 7;
                            parsingHeader = new byte[2];//packet tail
                            break;
                        // The tail bytes are consumed without inspection. An end flag of 1 ends
                        // reading; any other value starts the next packet head.
                        case 7:
                            if (endFlag == 1) {
                                // finish: a file cut short by the end flag is closed below
                                break READ_LOOP;
                            }
                            step = 1;
                            parsingHeader = new byte[4];
                            break;
                    }
                }
            }
        }
        // Reached on the end flag, a read failure, a write failure or a stop, and closes a file
        // left open by any of them.
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Releases the channel once reading is over. A later call from elsewhere does nothing
        // because stopped is already set.
        stopDownload();
        LogUtils.i("ThreadRdtDownload", "run", "------------ thread exit ------------, channel = " + channel);
    }
}
