package com.tutk.IOTC;

import java.util.Arrays;

/**
 * One audio or video frame with its frame info block. The block is little-endian, 16 bytes or
 * more: codec id (2 bytes), flags (1), camera index (1), online number (1), reserved (3),
 * reserve2 (4), timestamp in ms (4, at offset 12). For video, flags bit 0 marks an I-frame; for
 * audio, bit 0 is the channel count (0 mono, 1 stereo), bit 1 the sample width (0 8-bit, 1 16-bit)
 * and bits 2 and up the sample-rate index of getAudioSampleRate.
 */
public class AVFrame {
    public static final int MEDIA_CODEC_VIDEO_H264 = 78;
    public static final int MEDIA_CODEC_VIDEO_MJPEG = 79;
    public static final int MEDIA_CODEC_VIDEO_HEVC = 80;
    public static final int MEDIA_CODEC_AUDIO_AAC_ADTS = 135;
    public static final int MEDIA_CODEC_AUDIO_G711U = 137;
    public static final int MEDIA_CODEC_AUDIO_G711A = 138;
    public static final int MEDIA_CODEC_AUDIO_PCM = 140;
    /**
     * The talk-back codec a channel starts with until the device or the app names another.
     */
    public static final int MEDIA_CODEC_AUDIO_SPEAK_DEFAULT = 141;

    private static final int[] AUDIO_SAMPLE_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    private final long frmNo;
    private final short codecId;
    private final byte flags;
    private final byte[] reserve2;
    private final int timestamp;
    public byte[] frmData;

    /**
     * frmState is the receive state of the frame; nothing reads it back. The frame keeps data
     * itself when size covers all of it, a copy of its first size bytes otherwise.
     */
    public AVFrame(long frmNo, byte frmState, byte[] frameInfo, byte[] data, int size) {
        this.frmNo = frmNo;
        this.codecId = (short) ((frameInfo[0] & 0xFF) | (frameInfo[1] & 0xFF) << 8);
        this.flags = frameInfo[2];
        this.reserve2 = Arrays.copyOfRange(frameInfo, 8, 12);
        this.timestamp = Packet.byteArrayToInt_Little(frameInfo, 12);
        this.frmData = size == data.length ? data : Arrays.copyOf(data, size);
    }

    /**
     * Builds the 16-byte frame info block described above.
     */
    public static byte[] parseFrameInfo(short codec, byte flags, byte camIndex, byte onlineNum, int timestamp) {
        byte[] info = new byte[16];
        info[0] = (byte) codec;
        info[1] = (byte) (codec >>> 8);
        info[2] = flags;
        info[3] = camIndex;
        info[4] = onlineNum;
        System.arraycopy(Packet.intToByteArray_Little(timestamp), 0, info, 12, 4);
        return info;
    }

    /**
     * Sample rate in Hz for a sample-rate index; an index outside the table gives 8000.
     */
    public static int getAudioSampleRate(int index) {
        return index >= 0 && index < AUDIO_SAMPLE_RATES.length ? AUDIO_SAMPLE_RATES[index] : AUDIO_SAMPLE_RATES[0];
    }

    /**
     * Bytes of PCM captured for one encoded frame: 1024 16-bit samples for AAC, 320 otherwise.
     */
    public static int getAudioEncodeSize(int codec) {
        return codec == MEDIA_CODEC_AUDIO_AAC_ADTS ? 2048 : 640;
    }

    /**
     * Whether codec is one of the audio codecs above.
     */
    public static boolean MediaCodecSupportCheck(int codec) {
        switch (codec) {
            case MEDIA_CODEC_AUDIO_AAC_ADTS:
            case MEDIA_CODEC_AUDIO_G711U:
            case MEDIA_CODEC_AUDIO_G711A:
            case MEDIA_CODEC_AUDIO_PCM:
            case MEDIA_CODEC_AUDIO_SPEAK_DEFAULT:
                return true;
            default:
                return false;
        }
    }

    public long getFrmNo() {
        return frmNo;
    }

    public short getCodecId() {
        return codecId;
    }

    public byte getFlags() {
        return flags;
    }

    public byte[] getReserve2() {
        return reserve2;
    }

    public int getTimeStamp() {
        return timestamp;
    }

    public int getFrmSize() {
        return frmData.length;
    }

    public boolean isIFrame() {
        return (flags & 0x01) == 0x01;
    }
}
