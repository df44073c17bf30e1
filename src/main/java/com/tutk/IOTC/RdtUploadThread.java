/*
 * Sends one or more queued files to a camera over an RDT channel on its own thread. run() creates
 * the channel and takes paths from a queue one by one. It cuts each file into slices of up to 100
 * KiB and writes each slice as a packet: 4-byte head, 64-byte name, little-endian file size and
 * slice length, an end-flag byte, the slice and a 2-byte tail. Other threads may add paths while
 * this runs; addFilePath, nextFilePath and isLastFile all lock the queue, so no path is accepted
 * once the end flag is set or the queue is found empty. Progress and errors go to the camera's
 * IOTC listeners, and any failure ends the whole queue.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class RdtUploadThread extends Thread {
    private final Camera camera;

    private final int channel;

    /**
     * Pending paths, guarded by the list's own monitor rather than by this thread object.
     */
    private final LinkedList<String> filePaths;

    /** Set under filePaths' lock once the last package is given the end flag. */
    private boolean lastChunkFlagged = false;

    /**
     * Cleared by stopUpload() or when nextFilePath finds the queue empty. The slice loop checks it
     * before each read, so a stop also ends the current file.
     */
    private volatile boolean running = true;

    private volatile boolean stopped = false;

    /**
     * Stays -1 until RDT_Create succeeds; stopUpload() picks RDT_Destroy or RDT_Create_Exit by its
     * sign.
     */
    private int rdtId = -1;

    /**
     * The first path is queued during construction while running is still true, so addFilePath
     * accepts it.
     */
    public RdtUploadThread(Camera camera, String filePath, int channel) {
        filePaths = new LinkedList<>();
        this.camera = camera;
        this.channel = channel;
        addFilePath(filePath);
    }

    /**
     * The size is 79 fixed bytes plus the slice (4 + 64 + 4 + 4 + 1 + slice + 2), so a full
     * 102400-byte slice gives a 102479-byte packet. fileUploadSize is the running total including
     * this slice, so the end-flag test can only hold for a file's final slice.
     */
    private byte[] buildPacket(byte[] headPrefix, byte[] endPrefix, int fileSize, byte[] fileNameBuf, byte[] fileSizeBuf, int fileUploadSize, int sliceRead, byte[] sliceBuf) {
        byte[] packet = new byte[79 + sliceRead];
        int offset = 0;
        //Packet Head 4 Bytes
        System.arraycopy(headPrefix, 0, packet, offset, headPrefix.length);
        offset = 4;
        //File Name 64 Bytes
        System.arraycopy(fileNameBuf, 0, packet, offset, fileNameBuf.length > 64 ? 64 : fileNameBuf.length);
        offset += 64;
        //File Size 4 Bytes (Little Endian)
        System.arraycopy(fileSizeBuf, 0, packet, offset, fileSizeBuf.length);
        offset += 4;
        //Data Length 4 Bytes(Little Endian)
        byte[] sendSize = Packet.intToByteArray_Little(sliceRead);
        System.arraycopy(sendSize, 0, packet, offset, sendSize.length);
        offset += 4;
        //End Flag 1 Byte: last package of the last queued file
        byte endFlag = 0;
        // Because of the short-circuit, isLastFile runs only for a file's final slice, and that
        // call is what sets lastChunkFlagged.
        if (fileUploadSize == fileSize && isLastFile()) {
            endFlag = 1;
        }
        packet[offset] = endFlag;
        if(endFlag ==1){
            LogUtils.i("ThreadRdtUpload","getFileInfo","fileUpload endFlag = 1");
        }
        offset += 1;
        //Slice Package of File 'sliceRead' Bytes
        System.arraycopy(sliceBuf, 0, packet, offset, sliceRead);
        offset += sliceRead;
        //Packet Tail 2 Bytes (GC)
        System.arraycopy(endPrefix, 0, packet, offset, endPrefix.length);
        return packet;
    }

    /**
     * Direction argument 1 marks upload events; the download thread passes 0.
     */
    private void dispatchProgress(String filePath, int progress, int errCode, int channel) {
        for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
            listener.downloadUploadOutput(camera, channel, filePath, progress, 1, errCode);
        }
    }

    /** False, queuing nothing, once run() has found the queue empty or the upload was stopped. */
    public boolean addFilePath(String filePath) {
        synchronized (filePaths) {
            // This check runs under the same lock that nextFilePath and isLastFile use, so no path
            // can slip in between the emptiness test and the end flag.
            if (!running || lastChunkFlagged) {
                return false;
            }
            this.filePaths.add(filePath);
        }
        LogUtils.i("ThreadRdtUpload", "addFilePath", "filePath = " + this.filePaths.size());
        return true;
    }

    /** The next queued file, or null after which addFilePath refuses. */
    private String nextFilePath() {
        synchronized (filePaths) {
            // Once running is false the queue is not polled, so a stop makes run() leave its file
            // loop.
            String filePath = running ? filePaths.pollFirst() : null;
            if (filePath == null) {
                running = false;
            }
            return filePath;
        }
    }

    /** True when no file is queued; addFilePath then refuses, so no file follows the end flag. */
    private boolean isLastFile() {
        synchronized (filePaths) {
            lastChunkFlagged = filePaths.isEmpty();
            return lastChunkFlagged;
        }
    }

    /**
     * Synchronized and guarded by stopped, so the teardown runs once whichever of run() or another
     * thread calls first. Clearing running also makes later addFilePath calls refuse.
     */
    public synchronized void stopUpload() {
        LogUtils.i("ThreadRdtUpload", "stopThread", "channel = " + channel);
        if (this.stopped)
            return;
        this.stopped = true;
        this.running = false;
        int result;
        if (rdtId >= 0) {
            result = RDTAPIs.RDT_Destroy(rdtId);
            LogUtils.w("ThreadRdtUpload", "stopThread", "[RDTAPIs.RDT_Destroy] = " + result + " channel = " + channel);
        } else {
            result = RDTAPIs.RDT_Create_Exit(camera.getSID(), channel);
            LogUtils.w("ThreadRdtUpload", "stopThread", "[RDTAPIs.RDT_Create_Exit] = " + result + " channel = " + channel);
        }
        camera.removeUploadThread(channel);
    }

    @Override
    public void run() {
        LogUtils.i("ThreadRdtUpload", "run", "------------ start thread ------------, channel = " + channel);
        // Without a session, stopUpload takes the RDT_Create_Exit branch because rdtId is still
        // -1, and listeners get the session id as the error code.
        if (camera.getSID() < 0) {
            LogUtils.e("ThreadRdtUpload", "run", "------------ thread exit ------------, by sid < 0, channel = " + channel);
            stopUpload();
            dispatchProgress("", 0, camera.getSID(), channel);
            return;
        }
        final int threshold = 20000;

        rdtId = RDTAPIs.RDT_Create(camera.getSID(), threshold, channel);
        if (rdtId < 0) {
            LogUtils.e("ThreadRdtUpload", "run", "------------ thread exit ------------," +
                    " by [RDTAPIs.RDT_Client_Create] = " + rdtId + ", channel = " + channel);
            stopUpload();
            dispatchProgress("", 0, rdtId, channel);
            return;
        }
        final int dataBufSize = 1024 * 100;
        // Head and tail markers placed around every packet.
        final byte[] headPrefix = "IOTC".getBytes(StandardCharsets.UTF_8);
        final byte[] endPrefix = "GC".getBytes(StandardCharsets.UTF_8);
        String filePath;
        while ((filePath = nextFilePath()) != null) {
            LogUtils.i("ThreadRdtUpload", "run", "start upload filePath = " + filePath + " rdtChannel = " + rdtId + " channel = " + channel);
            int fileUploadSize = 0;
            FileInputStream fis = null;
            // any failure stops the whole upload queue
            boolean failed = false;
            try {
                File file = new File(filePath);
                // The size is read once before the stream opens; both progress and the end flag
                // compare against it.
                int fileSize = (int) file.length();
                byte[] fileNameBuf = file.getName().getBytes(StandardCharsets.UTF_8);
                byte[] fileSizeBuf = Packet.intToByteArray_Little(fileSize);
                final St_RDT_Status rdtStatus = new St_RDT_Status();
                int read = 0;
                byte[] sliceBuf = new byte[dataBufSize];
                fis = new FileInputStream(file);
                // Example: a 250000-byte file is sent as slices of 102400, 102400 and 45200 bytes.
                // Only the third brings fileUploadSize to fileSize and so can carry the end flag.
                while (running && (read = fis.read(sliceBuf)) != -1) {
                    //Slice File Data, Wrap the Packet
                    fileUploadSize += read;
                    byte[] packet = buildPacket(headPrefix, endPrefix, fileSize, fileNameBuf, fileSizeBuf, fileUploadSize, read, sliceBuf);
                    // Writes the packet to the RDT channel
                    final int ret = RDTAPIs.RDT_Write(rdtId, packet, packet.length);
                    if (ret < 0) {
                        LogUtils.e("ThreadRdtUpload", "run", "[RDTAPIs.RDT_Write] = " + ret + " channel = " + channel);
                        dispatchProgress(filePath, 0, ret, channel);
                        failed = true;
                        break;
                    }
                    // Progress uses the running total; for example, 204800 of 250000 gives 81
                    // after truncation.
                    int progress = (int) (((double) fileUploadSize / fileSize) * 100);
                    LogUtils.v("ThreadRdtUpload", "run","fileUploadSize = " + fileUploadSize + " fileSize = " + fileSize +  " progress = " + progress + " channel = " + channel);
                    dispatchProgress(filePath, progress, 0, channel);
                    // check RDT status
                    int status = RDTAPIs.RDT_Status_Check(rdtId, rdtStatus);
                    if (status < 0) {
                        LogUtils.e("ThreadRdtUpload", "run", "[RDTAPIs.RDT_Status_Check] = " + status + " channel = " + channel);
                        dispatchProgress(filePath, 0, status, channel);
                        failed = true;
                        break;
                    } else if (rdtStatus.TimeoutThreshold == 0) {
                        LogUtils.e("ThreadRdtUpload", "run", "[RDTAPIs.RDT_Status_Check] TimeoutThreshold = " + rdtStatus.TimeoutThreshold + " channel = " + channel);
                        dispatchProgress(filePath, 0, -1, channel);
                        failed = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                dispatchProgress(filePath, 0, -1, channel);
                failed = true;
            } finally {
                // fis stays null if opening failed, so only a stream that was opened gets closed.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // After a failure no further queued paths are tried; otherwise the loop asks for the
            // next one.
            if (failed) {
                break;
            }
        }
        // Runs once the queue is drained or abandoned, releasing the channel and the camera's
        // reference to this thread.
        stopUpload();
        LogUtils.i("ThreadRdtUpload", "run", "------------ thread exit ------------, channel = " + channel);
    }
}
