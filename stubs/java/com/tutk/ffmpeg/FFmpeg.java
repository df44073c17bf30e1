/*
 * Stand-in for com.tutk.ffmpeg.FFmpeg, the native FFmpeg wrapper of the media library; only the
 * members the project calls. Audio: PCM and G.711 (A-law, µ-law) are encoded and decoded here;
 * other audio codecs (AAC, the unnamed talk-back default 141 and the rest) fail at start. Video: H.264 and MJPEG frames are decoded by
 * JCodec into packed I420; other video codecs fail at start. Rendering to a Surface and filters
 * are not done: those calls do nothing.
 */
package com.tutk.ffmpeg;

import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.mjpeg.JpegDecoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoDecoder;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FFmpeg {
    // Codec ids as the frames carry them (AVFrame.MEDIA_CODEC_*).
    private static final int VIDEO_H264 = 78;
    private static final int VIDEO_MJPEG = 79;
    private static final int AUDIO_PCM = 140;
    private static final int AUDIO_G711U = 137;
    private static final int AUDIO_G711A = 138;

    /** FFmpeg's AVERROR(EAGAIN): the decoder needs more data before it has a picture. */
    private static final int ERROR_AGAIN = -11;
    private static final int ERROR_DECODE = -1;

    private int videoCodecId;
    private VideoDecoder videoDecoder;
    private byte[][] pictureBuffer;
    private byte[] decodedYuv;
    private int audioDecodeCodecId = -1;
    private int audioEncodeCodecId = -1;

    public boolean startDecodeVideo(int codecId) {
        videoCodecId = codecId;
        videoDecoder = codecId == VIDEO_H264 ? new H264Decoder() : codecId == VIDEO_MJPEG ? new JpegDecoder() : null;
        return videoDecoder != null;
    }

    public void stopDecodeVideo() {
        videoDecoder = null;
        pictureBuffer = null;
        decodedYuv = null;
    }

    /**
     * Decodes one frame (H.264 Annex-B access unit or one JPEG). Returns 0 with the picture's
     * width and height in both decodeSize and resultYuvSize (the I420 that outputOneFrame gives
     * is packed at that size), ERROR_AGAIN while no picture can come out yet (no SPS seen), and
     * ERROR_DECODE for data the decoder cannot take.
     */
    public int decodeOneFrame(byte[] data, int len, int[] decodeSize, int[] resultYuvSize) {
        if (videoDecoder == null) {
            return ERROR_DECODE;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 0, len);
        try {
            if (videoCodecId == VIDEO_MJPEG || hasSps(data, len)) {
                VideoCodecMeta meta = videoDecoder.getCodecMeta(frame.duplicate());
                // Planes are whole macroblocks (16 x 16) in size.
                int size = ((meta.getSize().getWidth() + 15) & ~15) * ((meta.getSize().getHeight() + 15) & ~15);
                if (pictureBuffer == null || pictureBuffer[0].length < size) {
                    pictureBuffer = new byte[3][size];
                }
            }
            Picture picture = pictureBuffer == null ? null : videoDecoder.decodeFrame(frame, pictureBuffer);
            if (picture == null) {
                return ERROR_AGAIN;
            }
            int width = picture.getCroppedWidth();
            int height = picture.getCroppedHeight();
            byte[] yuv = new byte[width * height * 3 / 2];
            copyPlane(picture, 0, yuv, 0, width, height, 1);
            copyPlane(picture, 1, yuv, width * height, width / 2, height / 2, 2);
            copyPlane(picture, 2, yuv, width * height + (width / 2) * (height / 2), width / 2, height / 2, 2);
            decodedYuv = yuv;
            decodeSize[0] = resultYuvSize[0] = width;
            decodeSize[1] = resultYuvSize[1] = height;
            return 0;
        } catch (RuntimeException e) {
            return ERROR_DECODE;
        }
    }

    /** The last decoded picture as packed I420 (a new array for every decoded frame). */
    public byte[] outputOneFrame(int width, int height) {
        return decodedYuv;
    }

    private static boolean hasSps(byte[] data, int len) {
        for (int i = 3; i < len; i++) {
            if ((data[i] & 0x1F) == 7 && data[i - 1] == 1 && data[i - 2] == 0 && data[i - 3] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the cropped picture's plane into out as width x height samples, taking every step-th
     * luma position; JCodec keeps samples as value - 128, and chroma may be subsampled less than
     * 4:2:0 (JPEG 4:2:2 or 4:4:4).
     */
    private static void copyPlane(Picture picture, int plane, byte[] out, int offset, int width, int height, int step) {
        byte[] src = picture.getPlaneData(plane);
        int planeWidth = picture.getPlaneWidth(plane);
        int scaleX = picture.getWidth() / planeWidth;
        int scaleY = picture.getHeight() / picture.getPlaneHeight(plane);
        Rect crop = picture.getCrop();
        int cropX = crop == null ? 0 : crop.getX();
        int cropY = crop == null ? 0 : crop.getY();
        for (int y = 0; y < height; y++) {
            int row = (y * step + cropY) / scaleY * planeWidth;
            for (int x = 0; x < width; x++) {
                out[offset++] = (byte) (src[row + (x * step + cropX) / scaleX] + 128);
            }
        }
    }

    public void setSurface(Surface surface, int rotation) {
    }

    public void renderFrame(byte[] yuv, int width, int height, int yuvWidth, int yuvHeight, boolean decoded) {
    }

    public void updateSurfaceWindow(int width, int height) {
    }

    /** No filter graph is available: nothing is applied. */
    public boolean setFilter(String filterDesc, boolean show) {
        return false;
    }

    private static boolean isAudioCodec(int codecId) {
        return codecId == AUDIO_PCM || codecId == AUDIO_G711U || codecId == AUDIO_G711A;
    }

    public boolean startDecodeAudio(int codecId, int sampleRate, int dataBits, int channels, byte reserve) {
        audioDecodeCodecId = isAudioCodec(codecId) ? codecId : -1;
        return audioDecodeCodecId != -1;
    }

    /** 16-bit little-endian PCM; null before a successful start. */
    public byte[] decodeOneAudio(byte[] data, int len) {
        if (audioDecodeCodecId == -1) {
            return null;
        }
        if (audioDecodeCodecId == AUDIO_PCM) {
            return Arrays.copyOf(data, len);
        }
        byte[] pcm = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            int sample = audioDecodeCodecId == AUDIO_G711U ? ulawToLinear(data[i]) : alawToLinear(data[i]);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }

    public void stopDecodeAudio() {
        audioDecodeCodecId = -1;
    }

    public boolean startEncodeAudio(int codecId, int sampleRate, int dataBits, int channels) {
        audioEncodeCodecId = isAudioCodec(codecId) ? codecId : -1;
        return audioEncodeCodecId != -1;
    }

    /** Encodes 16-bit little-endian PCM; null before a successful start. */
    public byte[] EncodeOneAudio(byte[] pcm, int len) {
        if (audioEncodeCodecId == -1) {
            return null;
        }
        if (audioEncodeCodecId == AUDIO_PCM) {
            return Arrays.copyOf(pcm, len);
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
            out[i] = audioEncodeCodecId == AUDIO_G711U ? linearToUlaw(sample) : linearToAlaw(sample);
        }
        return out;
    }

    public void stopEncodeAudio() {
        audioEncodeCodecId = -1;
    }

    // G.711 (ITU-T): segment = position of the highest set bit of the magnitude.
    private static byte linearToUlaw(int sample) {
        int mask = sample < 0 ? 0x7F : 0xFF;
        int magnitude = Math.min(Math.abs(sample >> 2), 8159) + 0x21;
        int segment = 26 - Integer.numberOfLeadingZeros(magnitude);
        int code = segment >= 8 ? 0x7F : (segment << 4) | ((magnitude >> (segment + 1)) & 0x0F);
        return (byte) (code ^ mask);
    }

    private static int ulawToLinear(byte code) {
        int u = ~code;
        int t = (((u & 0x0F) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    private static byte linearToAlaw(int sample) {
        int mask = 0xD5;
        int magnitude = sample >> 3;
        if (magnitude < 0) {
            mask = 0x55;
            magnitude = -magnitude - 1;
        }
        int segment = Math.max(0, 27 - Integer.numberOfLeadingZeros(magnitude));
        int code = (segment << 4) | ((magnitude >> (segment < 2 ? 1 : segment)) & 0x0F);
        return (byte) (code ^ mask);
    }

    private static int alawToLinear(byte code) {
        int a = code ^ 0x55;
        int segment = (a & 0x70) >> 4;
        int t = (a & 0x0F) << 4;
        t = segment == 0 ? t + 8 : (t + 0x108) << (segment - 1);
        return (a & 0x80) != 0 ? t : -t;
    }
}
