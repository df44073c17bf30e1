/*
 * Extends AudioTrack with a synchronized FIFO of audio chunks and an estimate of how far playback
 * lags behind what has been queued. enqueue appends a chunk and records its byte count and
 * timestamp, and dequeue removes the oldest chunk and records it as played. getDelay reports the
 * lag in one of two ways, chosen by the channel's useLocalTimestamp flag: from the bytes still
 * queued and the PCM format, or as the gap between the newest enqueued and latest dequeued
 * timestamps.
 */
package com.tutk.IOTC;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.LinkedList;

public class LatencyAudioTrack extends AudioTrack {

    /**
     * Immutable record of one chunk. length is stored separately from data, and it is the value
     * the track adds to and subtracts from its byte count.
     */
    public static class AudioChunk {
        private final int codecId;
        private final int timestamp;
        private final byte[] data;
        private final int length;

        public AudioChunk(int codecId, byte[] data, int length, int timestamp) {
            this.codecId = codecId;
            this.timestamp = timestamp;
            this.data = data;
            this.length = length;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }

        public int getTimestamp() {
            return timestamp;
        }

        public int getCodecId() {
            return codecId;
        }
    }

    private final AVChannel channel;
    private final LinkedList<AudioChunk> chunks;
    /**
     * Both timestamps start at -1, meaning nothing has been enqueued or dequeued yet. getDelay
     * returns 0 while either is still -1.
     */
    private int playedTimestamp;
    private int writtenTimestamp;

    private final int sampleRate;
    private final int channelCount;
    private final int bitsPerSample;

    /**
     * Volatile because getDelay reads it without taking the lock that enqueue and dequeue hold.
     */
    private volatile int bufferedBytes;


    public LatencyAudioTrack(AVChannel channel, AudioAttributes audioAttributes, AudioFormat audioFormat, int bufferSizeInBytes, int mode, int session) {
        super(audioAttributes, audioFormat, bufferSizeInBytes, mode, session);
        this.chunks = new LinkedList<>();
        this.playedTimestamp = -1;
        this.writtenTimestamp = -1;
        this.bufferedBytes = 0;
        this.channel = channel;

        this.sampleRate = audioFormat.getSampleRate();
        // Any channel mask other than stereo counts as one channel. Any encoding other than 16-bit
        // PCM counts as 8 bits.
        this.channelCount = audioFormat.getChannelMask() == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1;
        this.bitsPerSample = audioFormat.getEncoding() == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
    }

    public synchronized void enqueue(LatencyAudioTrack.AudioChunk chunk) {
        this.chunks.addLast(chunk);
        this.bufferedBytes += chunk.getLength();
        this.writtenTimestamp = chunk.timestamp;
    }

    public synchronized LatencyAudioTrack.AudioChunk dequeue() {
        LatencyAudioTrack.AudioChunk chunk = this.chunks.pollFirst();
        if (chunk != null) {
            this.playedTimestamp = chunk.timestamp;
            this.bufferedBytes -= chunk.getLength();
            // The clamp keeps bufferedBytes from ever going negative.
            if (this.bufferedBytes < 0) {
                this.bufferedBytes = 0;
            }

        }
        return chunk;
    }

    /**
     * In local mode the delay is the queued bytes divided by bytes per millisecond. For example,
     * 19200 bytes at 48000 Hz, 16-bit stereo is 19200 × 1000 / (48000 × 2 × 2) = 100 ms.
     */
    public int getDelay() {
        if(this.channel.useLocalTimestamp) {
            // 直接用buffer大小计算deley 比如缓存了1028个字节 那直接就描述为这1028个字节在播放器上播放也就对应的告诉了一个时间长度 不需要计算
            return this.bufferedBytes * 1000 / (this.sampleRate * (this.bitsPerSample / 8) * this.channelCount);
        } else {
            // 如最新一帧时间戳是300 放音器正在播放的是250 那delay就是50
            if(playedTimestamp == -1)
                return 0;
            if(writtenTimestamp == -1)
                return 0;
            return writtenTimestamp - playedTimestamp;
        }
    }
}
