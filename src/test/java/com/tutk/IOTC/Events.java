/*
 * Records each IOTC listener callback as one short line in a list guarded by the object's monitor,
 * and lets tests wait for a line by exact match or by prefix. add appends and then calls
 * notifyAll, so await and awaitPrefix sleep in wait() instead of spinning. Callers that read lines
 * directly must also synchronize on the Events object. The static helpers reset the provider and
 * the device registry, put a camera's connect and session-check threads in place by reflection,
 * and poll any condition against a deadline.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.IOTCameraProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: records what a camera tells its IOTC listener as short lines ("session 2 0"),
 * and starts a camera the way the host app and TK_connect would, from behind the licence check.
 */
class Events implements InterfaceCtrl.IOTCListener {
    final List<String> lines = new ArrayList<>();
    /**
     * Volatile, so the test thread sees bytes stored on the callback thread; only the most recent
     * IOCtrl is kept.
     */
    volatile byte[] lastIOCtrl;

    static void startProvider() {
        Robolectric.setupContentProvider(IOTCameraProvider.class);
        StandInDevice.reset();
    }

    /** What TK_connect sets and starts after its licence check. */
    static void connectBehindCheck(Camera camera, String uid, String authKey) throws Exception {
        set(camera, "devUID", uid);
        camera.setAuthKey(authKey);
        ConnectThread connect = new ConnectThread(camera, Camera.REGION_STRING_ALL);
        SessionCheckThread check = new SessionCheckThread(camera);
        set(camera, "connectThread", connect);
        set(camera, "sessionThread", check);
        // Both threads are already stored in the camera's fields before either one runs.
        connect.start();
        check.start();
    }

    /** Polls an app-side condition every 20 ms. */
    static boolean poll(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any sleep, so one that already holds returns at once; a
        // 5000 ms timeout allows about 250 checks at 20 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private synchronized void add(String line) {
        lines.add(line);
        notifyAll();
    }

    synchronized boolean await(String line, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The loop checks again after each wake-up, because notifyAll fires for every new line,
        // not only the one being awaited.
        while (!lines.contains(line) && System.currentTimeMillis() < end) {
            // wait(0) would block with no limit, so the remaining time, which can reach 0 or less,
            // is raised to at least 1 ms.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return lines.contains(line);
    }

    /** Waits for a line that starts with the prefix and returns it, or null. */
    synchronized String awaitPrefix(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Lines are scanned oldest first, so the earliest match is returned, including one
            // added before the call.
            for (String line : lines) {
                if (line.startsWith(prefix)) return line;
            }
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return null;
    }

    @Override
    public void receiveSessionInfo(Camera camera, int state, int errorCode) {
        add("session " + state + " " + errorCode);
    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int step, int errorCode) {
        add("channel " + avChannel + " " + step + " " + errorCode);
    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
        // The bytes are stored before add takes the lock and notifies, so a waiter woken by this
        // line also sees them.
        lastIOCtrl = data;
        add("ioctrl " + avChannel + " " + Integer.toHexString(type));
    }

    @Override
    public void sendJsonCtrlData(Camera camera, int avIndex, String request, String response, int result) {
        add("json " + request + " -> " + response + " " + result);
    }

    @Override
    public void receiveBindInfo(Camera camera, String credential, int state, int errorCode) {
        add("bind " + state + " " + errorCode + " " + credential);
    }

    @Override
    public void receiveSoundToDevice(Camera camera, int avChannel, int result, boolean isSpeaking) {
        add("speak " + avChannel + " " + result + " " + isSpeaking);
    }

    @Override
    public void receiveSoundToPhone(Camera camera, int avChannel, boolean isSupport) {
        add("phone " + avChannel + " " + isSupport);
    }

    @Override
    public void downloadUploadOutput(Camera camera, int avChannel, String path, int progress, int type, int errorCode) {
        add("transfer " + type + " " + progress + " " + errorCode + " " + path);
    }
}
