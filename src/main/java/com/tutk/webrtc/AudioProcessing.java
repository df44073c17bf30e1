package com.tutk.webrtc;

public class AudioProcessing {
    private final Object lock = new Object();
    private final long handle;
    private final int delayMs;
    private int pendingCount = 0;
    private boolean closed = false;

    public static native long initAudioProcessor(int sampleRate);
    public static native void setDelayMs(long handle, int delayMs);
    public static native int processNearStream(long handle, byte[] audio_frame, int length);
    public static native void releaseAudioProcessor(long handle);

    static {
        // The native library loads once when the class loads, so every native method below is
        // bound before any instance exists.
        System.loadLibrary("tutk_media");
    }

    public AudioProcessing(int delayMs) {
        this.delayMs = delayMs;
        this.handle = initAudioProcessor(1);
    }

    /**
     * Releasing happens under the lock, once; later calls do nothing.
     */
    public void release() {
        synchronized (lock) {
            if (closed) return;
            closed = true;
            releaseAudioProcessor(handle);
        }
    }

    public void processAudio(byte[] audio_frame, int length) {
        // The stored delay is reapplied to the native handle before every near-end frame is
        // processed, under the lock and only until release.
        synchronized (lock) {
            if (closed) return;
            setDelayMs(handle, delayMs);
            processNearStream(handle, audio_frame, length);
        }
    }
}
