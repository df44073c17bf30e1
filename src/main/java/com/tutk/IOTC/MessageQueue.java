/*
 * Synchronized FIFO of Message records, each holding an int code, a name, string arguments and
 * flags. enqueue appends at the tail and dequeue takes from the head.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

public class MessageQueue {

    public static class Message {
        public int what;
        public String name;
        public String[] args;
        public int flags;

        public Message(int what, String name, String[] args, int flags) {
            this.what = what;
            this.name = name;
            this.args = args;
            this.flags = flags;
        }
    }

    private final LinkedList<Message> queue = new LinkedList<>();

    public synchronized void enqueue(int what, String name, String[] args, int flags) {
        this.queue.addLast(new Message(what, name, args, flags));
    }

    public synchronized Message dequeue() {
        // Returns null instead of throwing when the queue is empty, so callers can poll it.
        return this.queue.isEmpty() ? null : this.queue.removeFirst();
    }

    public synchronized void clear() {
        if (!this.queue.isEmpty()) {
            this.queue.clear();
        }

    }
}
