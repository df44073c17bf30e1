/*
 * Runs one video channel's decode loop on its own thread. It pops frames from the channel's decode
 * queue and drops predicted frames after a frame-number gap or an over-full cache. It joins MJPEG
 * pieces and decodes with either a hardware MediaDecoder or an FFmpeg software decoder. It then
 * draws to the monitor's surface and/or converts the output for the render type. The decoder is
 * built lazily from the first frame and can switch from hardware to software mid-stream. Listeners
 * hear about each frame before decoding and get the output data after, and playback is paced
 * against the audio track's delay.
 */
package com.tutk.IOTC;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.libyuv.YuvUtils;
import com.tutk.utils.DebugFileUtils;
import com.tutk.utils.HexUtils;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DecodeVideoThread extends Thread{
    private final AVChannel avChannel;
    private final Camera camera;
    private final Camera.RenderType renderType;
    /**
     * Cleared by stopThread or when software fallback fails; the loop checks it only at the top,
     * so the frame in progress finishes first.
     */
    private volatile boolean running = true;
    /**
     * Starts as the caller's choice and becomes true for good once hardware setup or hardware
     * decoding fails; both decodeFrame and renderFrame branch on it.
     */
    private volatile boolean softwareDecode;

    public DecodeVideoThread(AVChannel avChannel, Camera camera, Camera.RenderType renderType,  boolean softwareDecode) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.renderType = renderType;
        this.softwareDecode = softwareDecode;
    }

    /**
     * Starts true, so every non-MJPEG frame is skipped until the first I-frame arrives; it is set
     * again on a frame gap or an over-full cache and cleared once a frame passes those checks.
     */
    private volatile boolean dropPFrame = true;
    /**
     * Set once either decoder reports a positive width and height; until then an I-frame that gets
     * code -11 from FFmpeg is retried.
     */
    private volatile boolean keyFrameDecoded = false;

    /**
     * Start time for the debug first-image log, set only when debug output is on and reset to -1
     * after the first sized frame is logged.
     */
    private Long decodeStartTime = -1L;

    /**
     * When the render type draws, the surface must be prepared first or setup fails. Hardware
     * setup is tried unless software is already chosen. On failure, any half-built decoder is
     * released (the surface is kept) and FFmpeg is started instead, which fixes softwareDecode to
     * true. Returns whether a decoder started.
     */
    private boolean initDecode(AVFrame frame){
        boolean ret = false;
        if(renderType.needRender() && !prepareSurface()){
            return false;
        }
        if(!softwareDecode){
            ret = initHwDecode(frame);
        }
        if(!ret){
            releaseDecoder(false);
            softwareDecode = true;
            ret = initFFmpegDecode(frame);
        }
        LogUtils.i("ThreadDecodeVideo", "initDecode", "channel = " + avChannel.getChannel() + ", initDecode codecId = " + frame.getCodecId() + " softwareDecode = " + softwareDecode + " init = " + ret);
        return ret;
    }

    private Surface surface;
    private MediaDecoder hwDecoder;
    /**
     * Builds a new MediaDecoder on each call and passes the surface, which is null for render
     * types that do not draw.
     */
    private boolean initHwDecode(AVFrame frame) {
        hwDecoder = new MediaDecoder();
        return hwDecoder.init(surface, renderType, frame);
    }

    private FFmpeg ffmpegDecoder;
    /**
     * The surface is attached, with the channel's videoRotation, only when one was prepared;
     * output-only render types decode without one.
     */
    private boolean initFFmpegDecode(AVFrame frame) {
        ffmpegDecoder = new FFmpeg();
        boolean ret = ffmpegDecoder.startDecodeVideo(frame.getCodecId());
        if(ret && surface != null){
            ffmpegDecoder.setSurface(surface, avChannel.videoRotation);
        }
        return ret;
    }

    /**
     * Tears down both decoders, because in hardware mode an FFmpeg instance may also exist for
     * drawing. clean=true also drops the surface, so the next initDecode must prepare a new one.
     */
    private void releaseDecoder(boolean clean){
        if(hwDecoder != null){
            hwDecoder.unInit();
        }
        hwDecoder = null;
        if(ffmpegDecoder != null){
            ffmpegDecoder.stopDecodeVideo();
        }
        ffmpegDecoder = null;
        if(clean){
            releaseSurface();
        }
    }

    /**
     * Only code 0 counts as success; run uses this to decide whether to draw a frame.
     */
    static boolean isSuccessCode(int code) {
        return switch (code) {
            case 0 ->
                    true;
            default ->
                    false;
        };
    }

    /**
     * If the monitor's TextureView is not yet available, it waits up to 3000 ms on the monitor's
     * available lock; an interrupt is logged and handled like a timeout. Success then depends only
     * on getSurfaceTexture returning non-null, which yields a new Surface stored in the field.
     */
    private boolean prepareSurface(){
        VideoMonitor monitor = avChannel.videoMonitor;
        if(monitor == null){
            LogUtils.e("ThreadDecodeVideo", "initDecode", "monitor == null, channel = " + avChannel.getChannel());
            return false;
        }
        if(!((TextureView) monitor).isAvailable()){
            LogUtils.i("ThreadDecodeVideo", "initDecode", "wait available");
            synchronized (monitor.getAvailableLock()) {
                try {
                    monitor.getAvailableLock().wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        SurfaceTexture surfaceTexture = ((TextureView) monitor).getSurfaceTexture();
        if(surfaceTexture == null){
            LogUtils.e("ThreadDecodeVideo", "initDecode", "surfaceTexture == null");
            return false;
        }
        surface = new Surface(surfaceTexture);
        return true;
    }

    private void releaseSurface(){
        if(surface != null){
            surface.release();
        }
        surface = null;
    }

    /**
     * MJPEG reassembly state: the collected pieces, their summed size, the joined array, and
     * whether the current data arrived in pieces (mjpegStream) rather than as one whole JPEG.
     */
    private final List<byte[]> frameBuffer = new ArrayList<>();
    private byte[] jpegBuffer = null;
    private int jpegBufferSize = 0;
    private boolean mjpegStream;
    /**
     * Fills decodeSize (decoded width and height), resultYuvSize and decodeRet[0] for the caller.
     * It returns output bytes only when the render type needs output data, and null otherwise. On
     * the software path, code -11 on an I-frame before any key frame re-decodes the same frame, at
     * most 10 times, because decodeErrorCount resets only on a sized decode. On the hardware path,
     * code -2 switches to software for the rest of the stream.
     */
    private synchronized byte[] decodeFrame(AVFrame frame, int[] decodeSize, int[] resultYuvSize, int[] decodeRet){
        if(softwareDecode && ffmpegDecoder != null){
            int ret = ffmpegDecoder.decodeOneFrame(frame.frmData, frame.frmData.length, decodeSize, resultYuvSize);
            decodeRet[0] = ret;
            switch (ret) {
                case 0:
                    if (decodeSize[0] > 0 && decodeSize[1] > 0) {
                        keyFrameDecoded = true;
                        decodeErrorCount = 0;
                    }
                    // Bytes are copied out only for render types that want data; the software draw
                    // in renderFrame passes no data.
                    if (renderType.needOutputData()) {
                        return this.ffmpegDecoder.outputOneFrame(resultYuvSize[0], resultYuvSize[1]);
                    }
                    break;
                case -11:
                    if (!keyFrameDecoded && frame.isIFrame() && decodeErrorCount < 10) {
                        decodeErrorCount++;
                        LogUtils.e("ThreadDecodeVideo", "decodeOneFrame", "channel = " + avChannel.getChannel() + ", copy last frame before monitorIsReady callback, getFrmNo = " + frame.getFrmNo() + "    ,decodeErrorIndex:" + decodeErrorCount);
                        return decodeFrame(frame, decodeSize, resultYuvSize, decodeRet);
                    }
                    break;
            }

        }

        if(!softwareDecode && hwDecoder != null){
            ByteBuffer yuvBuffer = hwDecoder.decodeOneFrame(frame, decodeSize, resultYuvSize, decodeRet);
            if(decodeRet[0] == -2 ){
                // Releasing with clean=true makes initDecode prepare a fresh surface for FFmpeg,
                // and setting softwareDecode first makes initDecode skip hardware.
                releaseDecoder(true);
                softwareDecode = true;
                if(!initDecode(frame)){
                    running = false;
                    return null;
                }
                // Recursing re-enters the software branch above with the same frame, so the frame
                // that failed in hardware is still decoded.
                return decodeFrame(frame, decodeSize, resultYuvSize, decodeRet);
            }else if(decodeRet[0] == 0){
                if(decodeSize[0] > 0 && decodeSize[1] > 0){
                    keyFrameDecoded = true;
                }
                if(renderType.needOutputData() && yuvBuffer != null){
                    // The hardware buffer's full capacity is copied to a byte array, which feeds
                    // the format conversions in run and drawing through FFmpeg in renderFrame.
                    return YuvUtils.bufferToByteArray(yuvBuffer, yuvBuffer.capacity());
                }
            }
        }
        return null;
    }
    /**
     * Called only after a successful decode. Software mode draws with null data and the last flag
     * true. Hardware mode needs the decoded bytes, so when decodeFrame returned none, nothing is
     * drawn.
     */
    private void renderFrame(AVFrame frame, int[] decodeSize, int[] resultYuvSize, byte[] decodedYuv){
        if(softwareDecode && ffmpegDecoder != null){
            ffmpegDecoder.renderFrame(null, decodeSize[0], decodeSize[1], resultYuvSize[0], resultYuvSize[1], true);
        }

        // Hardware output is drawn by a lazily created FFmpeg instance that is used only for
        // rendering. If its start fails, it is dropped and the next frame tries again.
        if(!softwareDecode && hwDecoder != null){
            if(decodedYuv != null){
                if(ffmpegDecoder == null){
                    ffmpegDecoder = new FFmpeg();
                    if(!ffmpegDecoder.startDecodeVideo(frame.getCodecId())){
                        ffmpegDecoder = null;
                        return;
                    }
                    ffmpegDecoder.setSurface(surface, avChannel.videoRotation);
                }
                ffmpegDecoder.renderFrame(decodedYuv, decodeSize[0], decodeSize[1], resultYuvSize[0], resultYuvSize[1], false);
            }
        }
    }

    private boolean filterApplied = false;
    private boolean filterEnabled = false;
    private String filterCommand;
    /**
     * Counts retries of code -11 in decodeFrame; reset to 0 by the first sized software decode.
     */
    private int decodeErrorCount = 0;
    /**
     * Only clears the flag; the decoders and surface are released at the end of run once the loop
     * sees it.
     */
    public void stopThread(){
        LogUtils.i("ThreadDecodeVideo", "stopThread", "");
        running = false;
    }

    /**
     * Only stores the request. run applies or removes the filter on the FFmpeg instance before its
     * next decode, so in hardware mode nothing changes until an FFmpeg instance exists.
     */
    public void setFilter(String filterDesc, boolean show){
        this.filterCommand = filterDesc;
        this.filterEnabled = show;
    }

    @Override
    public void run() {
        LogUtils.i("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", ------------ start thread ------------, callBackType = " + renderType + " mIsSoftwareDecode = " + softwareDecode);

        if(DebugFileUtils.debugEnabled){
            LogUtils.i("ThreadDecodeVideo", "TK_startShow", "出图测试, 开始出图, uid = " + camera.getDevUID() + ", channel = " + avChannel.getChannel());
            decodeStartTime = System.currentTimeMillis();
        }

            // These arrays are allocated once and reused for every frame. As a result,
            // onDecodeVideoDataYUV keeps the last converted output, and listeners get it again
            // when a frame produces no result.
            int[] decodeRet = new int[1];
        int[] decodeSize = new int[2];
        int[] resultYuvSize = new int[2];
        byte[] onDecodeVideoDataYUV = null;
        long lastFrmNo = -1;
            boolean init = false;
            long averageWindowStart = 0;
        long decodeSpentTotal = 0;
        long count = 0;
        long decodeAverageSpent = 0;
            // Debug dump of the output data; when this is null nothing is written.
            FileOutputStream logStream = DebugFileUtils.createLogFile(camera.getDevUID() + "_" + avChannel.getChannel() + "_video_decode." + renderType.name());
        while (running) {
                // An empty queue gives null; the thread then sleeps 4 ms and polls again.
                AVFrame frame = avChannel.videoDecodeFrameQueue.pop();
                if (ffmpegDecoder != null) {
                    ffmpegDecoder.updateSurfaceWindow(0,0);
                }
                if (frame == null) {
                SystemClock.sleep(4);
                continue;
            }
                // Total frames still waiting in both queues, reported to listeners as the buffer
                // size.
                int bufferSize = avChannel.videoReceivedFrameQueue.size() + avChannel.videoDecodeFrameQueue.size();
            // The decoder is built from the first real frame because its codec id picks the
            // decoder; if that fails the loop ends and the cleanup after it runs.
            if (!init) {
                init = initDecode(frame);
            }
            if (!init) {
                LogUtils.e("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", ------------ thread exit ------------, by decode init false");
                break;
            }
            // Filter changes go only through FFmpeg; filterApplied keeps the same filter from
            // being sent again on every frame.
            if (filterEnabled && !filterApplied && ffmpegDecoder != null) {
                LogUtils.i("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", setFilter cmdFilter = " + filterCommand);
                filterApplied = ffmpegDecoder.setFilter(filterCommand, true);
            }
            if (!filterEnabled && filterApplied && ffmpegDecoder != null) {
                ffmpegDecoder.setFilter(filterCommand, false);
                filterApplied = false;
            }


            LogUtils.v("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", [decodeOneFrame] isDropP = " + dropPFrame + " isIFrame = " + frame.isIFrame() + " getFrmNo = " + frame.getFrmNo() + " timestamp = " + frame.getTimeStamp());
                // While dropping, only I-frames and MJPEG frames go on; listeners are told each
                // skipped frame was not decoded.
                if (dropPFrame && !frame.isIFrame() && frame.getCodecId() != AVFrame.MEDIA_CODEC_VIDEO_MJPEG) {
                LogUtils.w("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", drop P frame, currentFrmNo = " + frame.getFrmNo());
                for (InterfaceCtrl.MediaDataListener dataListener : camera.getMediaDataListeners()) {
                    dataListener.onDecodeResult(camera, avChannel.getChannel(), bufferSize, frame, false, dropPFrame, softwareDecode);
                }
                continue;
            }
                // A non-I frame whose number is not lastFrmNo + 1 means frames were lost (e.g.
                // lastFrmNo 41 and current 43), so dropping starts until the next I-frame.
                // lastFrmNo is -1 before the first decoded frame, so no check is made then.
                if (lastFrmNo != -1 && !frame.isIFrame() && frame.getFrmNo() != lastFrmNo + 1) {
                LogUtils.e("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", start drop P frame, because currentFrmNo = " + frame.getFrmNo() + ", lastFrmNo = " + lastFrmNo);
                dropPFrame = true;
                for (InterfaceCtrl.MediaDataListener dataListener : camera.getMediaDataListeners()) {
                    dataListener.onDecodeResult(camera, avChannel.getChannel(), bufferSize, frame, false, dropPFrame, softwareDecode);
                }
                continue;
            }


            int allVideoCacheTime;
                // Buffered video in ms. With local timestamps it is the queued frame count times
                // the average frame duration, e.g. 10 frames at 40 ms give 400 ms; otherwise the
                // two queues' buffered durations are added.
                if (avChannel.useLocalTimestamp) {
                allVideoCacheTime = (int) ((avChannel.videoDecodeFrameQueue.size() + avChannel.videoReceivedFrameQueue.size()) * avChannel.videoAverageDuringTimeMs);
            } else {
                allVideoCacheTime = avChannel.videoDecodeFrameQueue.getBufferedDuration() + avChannel.videoReceivedFrameQueue.getBufferedDuration();
            }
                // Fast decode is turned off, with a sleep time of -1, once the cache falls below
                // half of videoMaxCacheTime.
                if (allVideoCacheTime < avChannel.videoMaxCacheTime / 2 && avChannel.isFastDecodeEnabled()) {
                avChannel.fastDecodeSleepTime = -1;
                LogUtils.w("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", stop fast decode, because allVideoCacheTime = " + allVideoCacheTime);
            }


                // Only non-I frames trigger this, so an over-full cache never skips an I-frame.
                // DROP_P cuts both queues back to their next key frame and skips this frame.
                // FAST_DECODE instead sets a sleep time used after each decoded frame.
                if (!frame.isIFrame() && allVideoCacheTime > avChannel.videoMaxCacheTime) {
                if (avChannel.dropMode == Camera.DropMode.DROP_P) {
                    dropPFrame = true;
                    LogUtils.e("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", start drop P frame, because allVideoCacheTime = " + allVideoCacheTime);
                    avChannel.videoReceivedFrameQueue.dropToKeyFrame();
                    avChannel.videoDecodeFrameQueue.dropToKeyFrame();
                    for (InterfaceCtrl.MediaDataListener dataListener : camera.getMediaDataListeners()) {
                        dataListener.onDecodeResult(camera, avChannel.getChannel(), bufferSize, frame, false, dropPFrame, softwareDecode);
                    }
                    continue;
                } else if (avChannel.dropMode == Camera.DropMode.FAST_DECODE) {
                    // With videoTimestampDiff 66 and an average decode time of 20 ms, 33 - 20 > 0,
                    // so the sleep is 20 ms. When the average reaches half the timestamp gap, the
                    // sleep is 0.
                    if (avChannel.videoTimestampDiff / 2 - decodeAverageSpent > 0) {
                        avChannel.fastDecodeSleepTime = decodeAverageSpent;
                    } else {
                        avChannel.fastDecodeSleepTime = 0L;
                    }
                        if (this.avChannel.isFastDecodeEnabled()) {
                        LogUtils.w("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", already fast decode, allVideoCacheTime = " + allVideoCacheTime + " decodeAverageSpent = " + decodeAverageSpent + " videoTimestampDiff = " + avChannel.videoTimestampDiff + " fastDecodeSleepTime = " + avChannel.fastDecodeSleepTime);
                    } else {
                        LogUtils.w("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", start fast decode, because allVideoCacheTime = " + allVideoCacheTime + " decodeAverageSpent = " + decodeAverageSpent + " videoTimestampDiff = " + avChannel.videoTimestampDiff + " fastDecodeSleepTime = " + avChannel.fastDecodeSleepTime);
                    }
                }
            }
            // Reaching here means the frame will be decoded, so dropping ends and this frame
            // number becomes the reference for the gap check.
            dropPFrame = false;
                lastFrmNo = frame.getFrmNo();
                // Codec 79 data is checked for JPEG start (ffd8) and end (ffd9) markers. A frame
                // that has both is decoded as is. Otherwise pieces are collected from a start
                // piece up to an end piece and joined into jpegBuffer. Middle pieces with neither
                // marker are kept too once a start piece is held.
                if (frame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_MJPEG) {
                // The frame is hex-encoded only to compare its first and last two bytes as four
                // hex characters each.
                String hexString = HexUtils.toHexString(frame.frmData);
                String firstFFd8 = hexString.substring(0, 4);
                String endFFd9 = hexString.substring(hexString.length() - 4);
                if ("ffd8".equals(firstFFd8) && "ffd9".equals(endFFd9)) {

                    // A whole JPEG in one frame is decoded straight from frmData.
                    mjpegStream = false;
                } else {
                    mjpegStream = true;
                    // 判断 数据是否开始 ffd8 或者结束 ffd9, 拼接数据
                        if ("ffd8".equals(firstFFd8) || (!frameBuffer.isEmpty() && !"ffd9".equals(endFFd9))) {
                        // A start piece, or a middle piece while pieces are held, is stored, and
                        // the loop moves on without decoding or notifying listeners.
                        frameBuffer.add(frame.frmData);
                        jpegBufferSize += frame.getFrmSize();
                        continue;
                    } else if ("ffd9".equals(endFFd9)) {
                        frameBuffer.add(frame.frmData);
                        jpegBufferSize += frame.getFrmSize();
                    }
                    // Reached with an end piece just added, or with a piece that has neither
                    // marker while nothing is held. In the second case frameBuffer is empty and
                    // jpegBuffer stays null, so the piece is decoded on its own.
                    if (!frameBuffer.isEmpty() && jpegBufferSize > 0) {
                        // Pieces are copied in arrival order; pieces of 1000, 1000 and 500 bytes
                        // give a 2500-byte jpegBuffer filled at offsets 0, 1000 and 2000.
                        jpegBuffer = new byte[jpegBufferSize];
                        int offset = 0;
                            for (int i = 0; i < frameBuffer.size(); i++) {
                            byte[] array = frameBuffer.get(i);
                            System.arraycopy(array, 0, jpegBuffer, offset, array.length);
                            offset += array.length;
                        }
                    }
                }
            }
            // This notice comes before decoding, so its decoded flag reflects the size the
            // previous frame left in decodeSize.
            for (InterfaceCtrl.MediaDataListener dataListener : camera.getMediaDataListeners()) {
                dataListener.onDecodeResult(camera, avChannel.getChannel(), bufferSize, frame, decodeSize[0] > 0 && decodeSize[1] > 0, dropPFrame, softwareDecode);
            }
            long beginTime = System.currentTimeMillis();
            byte[] result;
                // An assembled JPEG replaces the frame's data before decoding, and the reassembly
                // state is reset so the next start piece begins a new image.
                if (mjpegStream && jpegBuffer != null && jpegBuffer.length > 0) {
                frame.frmData = jpegBuffer;
                result = decodeFrame(frame, decodeSize, resultYuvSize, decodeRet);
                frameBuffer.clear();
                jpegBuffer = null;
                jpegBufferSize = 0;
            } else {
                result = decodeFrame(frame, decodeSize, resultYuvSize, decodeRet);
            }

                // 记录当前视频分辨率
                avChannel.videoWidth = decodeSize[0];
                avChannel.videoHeight = decodeSize[1];
                // The YUV and YUV_SKIP_RENDER types pass the decoder's bytes through unchanged.
                // The other output types convert them into onDecodeVideoDataYUV, which is
                // reallocated only when the needed size changes.
                if (result != null && this.renderType == Camera.RenderType.OUTPUT_YUV) {
                onDecodeVideoDataYUV = result;
            }
                if (result != null && this.renderType == Camera.RenderType.OUTPUT_YUV_SKIP_RENDER) {
                onDecodeVideoDataYUV = result;
            }

                // NV12 and NV21 take the same byte count as the source, so the source length sizes
                // the target.
                if (result != null && this.renderType == Camera.RenderType.OUTPUT_YUV_NV12) {
                int frameSize = result.length;
                if (onDecodeVideoDataYUV == null || onDecodeVideoDataYUV.length != frameSize) {
                    onDecodeVideoDataYUV = new byte[frameSize];
                }
                YuvUtils.i420ToNv12(result, result.length, resultYuvSize[0], resultYuvSize[1], onDecodeVideoDataYUV, 0, false);
            }
                if (result != null && this.renderType == Camera.RenderType.OUTPUT_YUV_NV21) {
                int frameSize = result.length;
                if (onDecodeVideoDataYUV == null || onDecodeVideoDataYUV.length != frameSize) {
                    onDecodeVideoDataYUV = new byte[frameSize];
                }
                YuvUtils.i420ToNv21(result, result.length, resultYuvSize[0], resultYuvSize[1], onDecodeVideoDataYUV, 0, false);
            }


                if (result != null && this.renderType == Camera.RenderType.OUTPUT_RGB_8888) {
                // ARGB needs 4 bytes per pixel; 640 x 480 gives 1,228,800 bytes.
                int rgbFrameSize = resultYuvSize[0] * resultYuvSize[1] * 4;
                if (onDecodeVideoDataYUV == null || onDecodeVideoDataYUV.length != rgbFrameSize) {
                    onDecodeVideoDataYUV = new byte[rgbFrameSize];
                }
                YuvUtils.i420ToArgb(result, result.length, resultYuvSize[0], resultYuvSize[1], onDecodeVideoDataYUV);
            }

                if (logStream != null && onDecodeVideoDataYUV != null) {
                try {
                    logStream.write(onDecodeVideoDataYUV);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //     渲染
                if (this.renderType.needRender() && isSuccessCode(decodeRet[0])) {
                renderFrame(frame, decodeSize, resultYuvSize, result);
            }

                // 这里进行出YUV
                for (InterfaceCtrl.MediaDataListener dataListener : camera.getMediaDataListeners()) {
                dataListener.onDecodeVideoData(camera, avChannel.getChannel(), frame, onDecodeVideoDataYUV, avChannel.videoWidth, avChannel.videoHeight, softwareDecode);
            }

            long endTime = System.currentTimeMillis();
                long currentUseTime = endTime - beginTime;
            long now = System.currentTimeMillis();
            // Timing averages cover windows of about 3 s; averageWindowStart starts at 0, so the
            // first frame opens the first window.
            if (now - averageWindowStart > 3000) {
                averageWindowStart = now;
                decodeSpentTotal = 0;
                count = 0;
            }
                // The running total and count are updated inside this log message, so
                // decodeAverageSpent below depends on the message being built. count is at least 1
                // here, so the division never divides by zero.
                LogUtils.v("ThreadDecodeVideo", "run","channel = " + avChannel.getChannel() + ", 解码宽 = " + avChannel.videoWidth
                    + ", 解码高 = " + avChannel.videoHeight
                    + ", getFrmNo = " + frame.getFrmNo()
                    + ", isIFrame = " + frame.isIFrame()
                    + ", timeStamp = " + frame.getTimeStamp()
                    + ", currentSpent = " + currentUseTime
                    + ", averageSpent = " + ((decodeSpentTotal += currentUseTime) / (++count)));

                // Pacing, the FPS count and the debug first-image log apply only when the decoder
                // reported a size.
                if (decodeSize[0] > 0 && decodeSize[1] > 0) {
                LatencyAudioTrack audioTrack = avChannel.audioTrack;
                int audioPlayTime = 0;
                if (audioTrack != null) {
                    audioPlayTime = audioTrack.getDelay();
                }
                // A negative delay with a nonzero audio reading means the audio track's delay
                // exceeds the video cache, so video sleeps for |delay| / 32 * 16 ms, capped at 128
                // and at least 1. For example, a delay of -100 gives 3 * 16 = 48 ms, and -20 gives
                // 1 ms. Otherwise a positive fast-decode sleep applies.
                int delay = allVideoCacheTime - audioPlayTime;
                if (audioPlayTime != 0 && delay < 0) {
                    int sleepTime = Math.max(Math.min(Math.abs(delay) / 32 * 16, 128), 1);
                    SystemClock.sleep(sleepTime);
                } else if (avChannel.fastDecodeSleepTime > 0) {
                    SystemClock.sleep(avChannel.fastDecodeSleepTime);
                }
                avChannel.videoFPS++;

                if (DebugFileUtils.debugEnabled && decodeStartTime > 0) {
                    LogUtils.i("ThreadDecodeVideo", "TK_startShow","出图测试, " + avChannel.videoWidth + " x " + avChannel.videoHeight + " 已出图, spent = " + (System.currentTimeMillis() - decodeStartTime) + ", uid = " + camera.getDevUID() + ", channel = " + avChannel.getChannel());
                    decodeStartTime = -1L;
                }
            }


                LocalRecording localRecording = this.camera.getLocalRecording(avChannel.getChannel());
            if (localRecording != null && localRecording.isRecording()) {
                // H.264 and HEVC frames are recorded as encoded data with their I-frame flag.
                // Other codecs are recorded only when decoding returned bytes, always flagged as
                // key frames. Timestamps come from the wall clock when the channel uses local
                // timestamps.
                if (frame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_H264 || frame.getCodecId() == AVFrame.MEDIA_CODEC_VIDEO_HEVC) {
                    localRecording.recordVideoFrame(frame.frmData, frame.isIFrame(), avChannel.useLocalTimestamp ? System.currentTimeMillis() : frame.getTimeStamp());
                } else if (result != null) {
                    localRecording.recordVideoFrame(result, true, avChannel.useLocalTimestamp ? System.currentTimeMillis() : frame.getTimeStamp());
                }
            }
                // The mean decode time over the current window, used by the FAST_DECODE sleep
                // calculation on later frames.
                decodeAverageSpent = decodeSpentTotal / count;
        }

            // Reached after stopThread, a failed first setup, or a failed software fallback.
            if (logStream != null) {
            try {
                logStream.flush();
                logStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

                // Releases both decoders and the surface, and zeroes the channel's reported size
                // so it no longer shows the last frame's dimensions.
                releaseDecoder(true);
        avChannel.videoWidth = 0;
        avChannel.videoHeight = 0;
        LogUtils.i("ThreadDecodeVideo", "run","------------ thread exit ------------");
    }

    }
