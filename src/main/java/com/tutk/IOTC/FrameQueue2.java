/*
 * An unbounded FIFO of frames shared between threads; every method locks on the queue, and
 * pollFrame returns null instead of blocking when the queue is empty.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

public class FrameQueue2 {
    private final LinkedList<Frame> frames = new LinkedList<>();

    public synchronized void addFrame(int type, int timestamp, byte[] data) {
        Frame frame = new Frame(type, timestamp, data);
        // Frames are appended at the tail, so polls return them in insertion order.
        frames.addLast(frame);
    }

    public synchronized FrameQueue2.Frame pollFrame() {
        return this.frames.isEmpty() ? null : this.frames.removeFirst();
    }

    public synchronized void clear() {
        if (!this.frames.isEmpty()) {
            this.frames.clear();
        }
    }

    public static class Frame {
        public byte[] data;
        public int timestamp;
        public int type;

        public Frame(int type, int timestamp, byte[] frameData) {
            this.type = type;
            this.timestamp = timestamp;
            // Keeps the caller's array reference, not a copy.
            this.data = frameData;
        }
    }
}
