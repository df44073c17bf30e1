/*
 * Receives IO control messages for one AV channel of a camera on its own thread and passes each
 * one to the camera's IOTC listeners. While the session id and AV index are valid, it blocks in
 * avRecvIOCtrl. Two message types update state first: one fills audio-out settings on the matching
 * AVChannel and the other stores a security-mode preference. When no message arrives or the
 * session is not ready, the thread waits up to 100 ms and tries again until stopReceiving() ends
 * the loop.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.IOTC.command.CommandGetAudioOutFormat;
import com.tutk.utils.IOTCameraSpUtils;

public class RecvIOCtrlThread extends Thread {

    /**
     * Static, so one monitor is shared by every instance; stopReceiving notifies it to cut the 100
     * ms wait short.
     */
    private static final Object lock = new Object();

    private final AVChannel avChannel;

    private final Camera camera;

    private volatile boolean running = true;

    public RecvIOCtrlThread(AVChannel avChannel, Camera camera) {
        this.avChannel = avChannel;
        this.camera = camera;
    }

    private void dispatchIOCtrl(int type, byte[] data) {
        for (InterfaceCtrl.IOTCListener listener : camera.getIOTCListeners()) {
            listener.receiveIOCtrlData(camera, avChannel.getChannel(), type, data);
        }
    }

    /**
     * Clears running before notifying so the woken thread sees the stop when it rechecks the loop.
     * A thread blocked in avRecvIOCtrl leaves only after that call returns.
     */
    public void stopReceiving() {
        LogUtils.i("ThreadRecvIOCtrl", "stopThread", "");
        this.running = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    @Override
    public void run() {
        LogUtils.i("ThreadRecvIOCtrl", "run", "------------ start thread ------------");
        int msgType[] = new int[1];
        int bufSize = 10240;
        byte[] recvData = new byte[bufSize];
        while (running) {
            if (this.camera.getSID() >= 0 && this.avChannel.getAVIndex() >= 0) {
                // msgType is a one-element array that the call fills with the message type;
                // recvData is reused on every pass.
                int size = AVAPIs.avRecvIOCtrl(this.avChannel.getAVIndex(), msgType, recvData, bufSize, 10000);
                if (size >= 0) {
                    LogUtils.w("ThreadRecvIOCtrl", "run", "[AVAPIs.avRecvIOCtrl](" +
                            avChannel.getAVIndex() + ", 0x" + Integer.toHexString(msgType[0]) + ", " + LogUtils.getHex(recvData, size) + ")");
                    // Listeners get a copy trimmed to size, so the next receive cannot overwrite
                    // what they hold.
                    byte[] ioCtrlData = new byte[size];
                    System.arraycopy(recvData, 0, ioCtrlData, 0, ioCtrlData.length);
                    switch (msgType[0]) {
                        case 0x032B:
                            CommandGetAudioOutFormat command = new CommandGetAudioOutFormat();
                            command.response(ioCtrlData);
                            LogUtils.i("ThreadRecvIOCtrl", "run", "Recv IOCtrl 0x032B " + " channel = " + command.channel
                                    + " format = " + command.format + " sample_rate = " + command.sample_rate + " bitdata = " + command.bitdata
                                    + " channels = " + command.channels + " avservchannel = " + command.avservchannel);
                            for (AVChannel channel : camera.getChannels()) {
                                if (channel.getChannel() == command.channel) {
                                    // A channel with a custom audio setting keeps its codec and
                                    // sample rate; the AV serv channel is updated either way.
                                    if (!channel.audioCustomSoundToDevice) {
                                        channel.audioSoundToDeviceCodecId = command.format;
                                        channel.audioAvFrameSampleRate = command.sample_rate;
                                    }
                                    channel.setAvServChannel(command.avservchannel);
                                    break;
                                }
                            }
                            break;
                        case 0x8002:
                            // The preference key joins a fixed prefix, the device UID and the
                            // channel number.
                            IOTCameraSpUtils.put("sp_security_mode" + this.camera.getDevUID() + avChannel.getChannel(), Camera.SecurityMode.AUTO.getValue());
                            break;
                    }
                    // Every received message is dispatched, including the two handled above.
                    dispatchIOCtrl(msgType[0], ioCtrlData);
                } else {
                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                try {
                    // Waits on the camera's lock while the session or AV index is not ready,
                    // rechecking at least every 100 ms.
                    synchronized (camera.getLock()) {
                        camera.getLock().wait(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.i("ThreadRecvIOCtrl", "run", "------------ thread exit ------------");
    }
}
