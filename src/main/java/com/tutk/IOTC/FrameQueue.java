/*
 * Buffers AV frames in arrival order and keeps the timestamps of the last frame pushed and the
 * last frame popped, so their gap shows how much is buffered; both are -1 until set.
 */
package com.tutk.IOTC;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameQueue {
    private final AtomicInteger outTimeStamp = new AtomicInteger(-1);

    private final AtomicInteger inTimeStamp = new AtomicInteger(-1);

    private final ConcurrentLinkedQueue<AVFrame> frames = new ConcurrentLinkedQueue<>();

    public int size() {
        return frames.size();
    }

    public synchronized void push(AVFrame frame) {
        inTimeStamp.set(frame.getTimeStamp());
        frames.offer(frame);
    }

    public synchronized AVFrame pop() {
        AVFrame frame = frames.poll();
        if (frame != null) {
            outTimeStamp.set(frame.getTimeStamp());
        }
        return frame;
    }

    public void clear() {
        frames.clear();
        outTimeStamp.set(-1);
        inTimeStamp.set(-1);
    }

    /**
     * Example: last push at 5000 and last pop at 4200 gives 800; before any pop, or after clear,
     * one side is -1 and the result is 0.
     */
    public int getBufferedDuration() {
        int out = outTimeStamp.get();
        int in = inTimeStamp.get();

        if (out == -1 || in == -1) {
            return 0;
        }

        return in - out;
    }

    /**
     * Removes frames from the head until an I-frame leads, then sets the out timestamp to that
     * frame's, or to -1 if the queue emptied.
     */
    public synchronized void  dropToKeyFrame() {
        AVFrame frame = frames.peek();
        while (frame != null && !frame.isIFrame()) {
            frames.poll();

            frame = frames.peek();
        }

        outTimeStamp.set(frame != null ? frame.getTimeStamp() : -1);
    }
}
