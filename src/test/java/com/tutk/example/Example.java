package com.tutk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.StandInDevice;
import com.tutk.IOTC.TUTKRegion;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.IOTCameraProvider;
import com.tutk.utils.OnInitListener;
import com.tutk.utils.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example: the app's part, run under Robolectric. It starts the library as the host app would,
 * shows the licence refusal, then binds, connects and talks to a stand-in Nebula device.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Holds at most 64 lines; add throws IllegalStateException once it is full.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(64);

    @Test
    public void run() throws Exception {
        // The host app creates the provider from the library's manifest.
        Robolectric.setupContentProvider(IOTCameraProvider.class);

        // The result arrives through success or failure, and the first next() reads it.
        Camera.TK_initIOTC("my licence", "", TUTKRegion.REGION_US, new OnInitListener() {
            public void doInBackground() {
            }

            public void success(Response response) {
                events.add("init success: " + response);
            }

            public void failure(Response response) {
                events.add("init failure: " + response);
            }
        });
        print(next());

        // Behind the licence check: a stand-in device and its owner's PIN.
        StandInDevice device = StandInDevice.add("EXAMPLEUDID000000001", "888888", null, "123456");
        Camera camera = new Camera();
        camera.TK_registerIOTCListener(new Listener());

        camera.TK_nebulaStartBind("EXAMPLEUDID000000001", Camera.BindType.PIN_CODE, "123456");
        String bind = next();
        print(bind);
        // The credential is the text after the bind event's last space, matching the Listener's
        // "credential X" ending. A null event from a timeout makes this throw.
        String credential = bind.substring(bind.lastIndexOf(' ') + 1);

        camera.TK_nebulaConnect("EXAMPLEUDID000000001", credential, "", "");
        print(next());

        camera.TK_start(Camera.DEFAULT_AV_CHANNEL, "888888");
        // Starting the channel is expected to produce two events, so two are read.
        print(next());
        print(next());

        camera.TK_sendIOCtrlToChannel(Camera.DEFAULT_AV_CHANNEL, 0x0300, new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
        // The device records received IOCtrls in its own list, so this polls that list every 20 ms
        // for up to 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (device.ioCtrls().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (StandInDevice.IOCtrl io : device.ioCtrls()) {
            print("device received IOCtrl 0x" + Integer.toHexString(io.type) + " on channel " + io.channel + ", " + io.data.length + " bytes");
        }

        device.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 0x0301, new byte[]{1, 0, 0, 0});
        // The device's reply should come back as a receiveIOCtrlData line.
        print(next());

        camera.TK_disconnect();
        end = System.currentTimeMillis() + 5000;
        // Polls up to 5 seconds for the session to drop, and prints its state whether or not it
        // did.
        while (camera.TK_isSessionConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        print("disconnected: session connected = " + camera.TK_isSessionConnected());
    }

    private String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String event;
        // Idles the main looper between 20 ms polls so callbacks posted there can run. Gives up
        // after 15 seconds and returns null.
        while ((event = events.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return event;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /**
     * Four callbacks queue text; the other four do nothing, so their events never reach next().
     */
    private class Listener implements InterfaceCtrl.IOTCListener {
        public void receiveSessionInfo(Camera camera, int state, int errorCode) {
            events.add("session state " + state + " (sid " + errorCode + ")");
        }

        public void receiveChannelInfo(Camera camera, int avChannel, int step, int errorCode) {
            events.add("channel " + avChannel + " step " + step + " (" + errorCode + ")");
        }

        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            events.add("receiveIOCtrlData: 0x" + Integer.toHexString(type) + " on channel " + avChannel + ", " + data.length + " bytes");
        }

        public void sendJsonCtrlData(Camera camera, int avIndex, String request, String response, int result) {
        }

        public void receiveBindInfo(Camera camera, String credential, int state, int errorCode) {
            events.add("bind state " + state + " (" + errorCode + ") credential " + credential);
        }

        public void receiveSoundToDevice(Camera camera, int avChannel, int result, boolean isSpeaking) {
        }

        public void receiveSoundToPhone(Camera camera, int avChannel, boolean isSupport) {
        }

        public void downloadUploadOutput(Camera camera, int avChannel, String path, int progress, int type, int errorCode) {
        }
    }
}
