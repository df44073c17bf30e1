/*
 * TextureView that shows one channel of a camera's video. Attaching registers a media data
 * listener and a snapshot callback. The first video frame on that channel, while the surface is
 * alive, binds this view to the camera through setVideoMonitor. Decoded frame sizes drive
 * updateScale, which posts a matrix to the UI thread that fits or fills the rotated video in the
 * view. Destroying the surface stops the show and detaches. saveImage grabs the current texture as
 * a bitmap and writes it compressed to a file.
 */
package com.tutk.IOTC;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.tutk.IOTC.camera.ISnapshot;
import com.tutk.IOTC.camera.InterfaceCtrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoMonitor extends TextureView {
    /**
     * Notified when the surface becomes available or is destroyed; handed out by getAvailableLock
     * for code that waits on those events.
     */
    private final Object surfaceLock = new Object();

    /**
     * -1 until a decoded frame with a positive size arrives; while unset, updateScale does nothing
     * and saveImage returns false.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    /**
     * Set from the surface callbacks; updateScale needs both above 0.
     */
    private int textureViewWidth = -1;
    private int textureViewHeight = -1;

    private ScaleType scaleType = ScaleType.SCALE_ASPECT;

    /**
     * Records which decoder path has been reported, so onReady fires only when that changes.
     */
    private enum DecodeType {
        Unknown,
        Software,
        Hardware
    }

    public enum ScaleType {
        SCALE_ASPECT,
        SCALE_ASPECT_FILL,
        SCALE_UNSET
    }

    private DecodeType decodeType = DecodeType.Unknown;

    /**
     * surfaceDestroyed drops first frames while there is no surface; firstFrameReceived makes the
     * bind in onRecvVideoFrame happen once per attachment.
     */
    private boolean surfaceDestroyed = false;
    private boolean firstFrameReceived = false;
    private Camera camera;
    private int channel = -1;
    private InterfaceCtrl.MonitorListener monitorListener = null;
    private ViewTouchListener touchListener = null;
    public VideoMonitor(Context context) {
        super(context);
        initView(context);
    }

    public VideoMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * The default gesture listener is also kept in touchListener, whose matrix updateScale
     * rewrites.
     */
    private void initView(Context context) {
        touchListener = new ViewGestureListener(context, this);
        this.setOnTouchListener(touchListener);
        this.setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Replaces the gesture handler; updateScale then uses this listener's matrix, and an attached
     * camera is passed to it only on the next attach.
     */
    public void TK_setTouchListeners(ViewTouchListener listener) {
        this.touchListener = listener;
        this.setOnTouchListener(listener);
    }

    /**
     * camera must be non-null, as it is dereferenced at once. Resetting the flags makes the first
     * frame bind again and the next decoded frame call onReady again.
     */
    public void TK_attachCamera(Camera camera, int channel) {
        LogUtils.i("VideoMonitor", "TK_attachCamera", "uid = " + camera.getDevUID() + ", channel = " + channel + ", monitor = " + this);
        this.firstFrameReceived = false;
        this.decodeType = DecodeType.Unknown;
        this.channel = channel;
        this.camera = camera;
        this.camera.TK_registerMediaDataListener(mediaDataListener);
        this.camera.putSnapshot(this.channel, snapshotListener);

        if (touchListener != null) {
            touchListener.setCamera(this.camera, this.channel);
        }
    }

    /**
     * Undoes each registration made on attach, clears the binding made on the first frame, and
     * resets all per-video state.
     */
    public void TK_deattachCamera() {
        if (camera != null) {
            LogUtils.i("VideoMonitor", "TK_deattachCamera", "uid = " + camera.getDevUID() + ", channel = " + channel + ", monitor = " + this);
            camera.removeSnapshot(channel);
            camera.TK_unregisterMediaDataListener(mediaDataListener);
            camera.setVideoMonitor(null, channel);
        } else {
            LogUtils.i("VideoMonitor", "TK_deattachCamera", "uid = null, channel = " + channel + ", monitor = " + this);
        }

        camera = null;
        channel = -1;
        videoWidth = -1;
        videoHeight = -1;
        firstFrameReceived = false;
        decodeType = DecodeType.Unknown;
        if (touchListener != null) {
            touchListener.setCamera(null, -1);
        }
    }

    @SuppressLint("PrivateApi")
    @Override
    public void setTransform(Matrix matrix) {
        // Redraws so the new transform shows at once.
        super.setTransform(matrix);
        this.invalidate();
    }

    /**
     * Applies at once if video and view sizes are known; otherwise it takes effect with the next
     * size change.
     */
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateScale();
    }

    public void TK_setMonitorListener(InterfaceCtrl.MonitorListener listener) {
        this.monitorListener = listener;
    }

    public InterfaceCtrl.MonitorListener getSimpleMonitorListener() {
        return monitorListener;
    }

    protected Object getAvailableLock() {
        return surfaceLock;
    }
    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getTextureViewWidth() {
        return textureViewWidth;
    }

    public int getTextureViewHeight() {
        return textureViewHeight;
    }

    //# region listeners
    private final SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LogUtils.i("VideoMonitor", "onSurfaceTextureAvailable", "mAVChannel = " + channel + " this = " + VideoMonitor.this);
            // Gives the surface a fixed 4096 x 4096 buffer, independent of the view size.
            surface.setDefaultBufferSize(4096, 4096);
            synchronized (surfaceLock) {
                surfaceLock.notify();
            }
            surfaceDestroyed = false;
            textureViewWidth = width;
            textureViewHeight = height;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            LogUtils.i("VideoMonitor", "onSurfaceTextureSizeChanged", "mAVChannel = " + channel + " this = " + VideoMonitor.this + "width:" + width + "  height:" + height);

            // Skips rescaling when the size did not actually change.
            if (textureViewWidth == width && textureViewHeight == height) {
                return;
            }
            textureViewWidth = width;
            textureViewHeight = height;

            updateScale();
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LogUtils.i("VideoMonitor", "onSurfaceTextureDestroyed", "mAVChannel = " + channel + " this = " + VideoMonitor.this);
            synchronized (surfaceLock) {
                surfaceLock.notify();
            }

            // A channel of 0 or more means a camera is attached; its show on this channel is
            // stopped before detaching.
            if (camera != null && channel >= 0) {
                camera.TK_stopShow(channel, true);
                TK_deattachCamera();
            }

            surfaceDestroyed = true;
            // Returning false means the TextureView does not release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * Registered per channel by putSnapshot, so a snapshot request for this channel runs
     * saveImage.
     */
    private final ISnapshot snapshotListener = this::saveImage;

    private final InterfaceCtrl.SimpleMediaDataListener mediaDataListener = new InterfaceCtrl.SimpleMediaDataListener() {
        @Override
        public void onRecvVideoFrame(Camera camera, int avChannel, AVFrame frame) {
            // Only the first frame on this channel binds the view; frames on other channels, after
            // the first, without a camera or without a surface are ignored.
            if (avChannel != channel) {
                return;
            }
            if (firstFrameReceived) {
                return;
            }
            if (VideoMonitor.this.camera == null) {
                return;
            }
            if (surfaceDestroyed) {
                return;
            }
            firstFrameReceived = true;
            VideoMonitor.this.camera.setVideoMonitor(VideoMonitor.this, channel);
            LogUtils.i("VideoMonitor", "onRecvVideoFrame", "received first frame mAVChannel = " + channel + " bind = " + VideoMonitor.this);
        }

        @Override
        public void onDecodeVideoData(Camera camera, int avChannel, AVFrame frame, byte[] data, int width, int height, boolean isSoft) {
            // A size change triggers rescaling. onReady fires on the first decoded frame and again
            // when hardware gives way to software, not back. Example: hardware frames call
            // onReady(ch, false) once, a later software frame calls onReady(ch, true), and
            // hardware frames after that call nothing.
            if (avChannel != channel) {
                return;
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            if (videoWidth != width || videoHeight != height) {
                videoWidth = width;
                videoHeight = height;
                updateScale();
            }
            if (decodeType == DecodeType.Unknown || (isSoft && decodeType == DecodeType.Hardware)) {
                decodeType = isSoft ? DecodeType.Software : DecodeType.Hardware;
                if (monitorListener != null) {
                    monitorListener.onReady(avChannel, isSoft);
                }
            }
        }
    };
    //# endregion

    //# region Snapshot
    /**
     * 预览画面保存到指定位置
     * @path 截图保存路径
     * @format   Bitmap.CompressFormat.JPEG
     *               Bitmap.CompressFormat.PNG
     * @quality  图片质量，只在CompressFormat.JPG时有效，值范围为[0, 100]
     * @return 是否成功
     */
    public boolean saveImage(String path,  Bitmap.CompressFormat format,  int quality) {
        // Start time for the duration logged after a successful save.
        long startTime = System.currentTimeMillis();
        if (videoWidth <= 0 || videoHeight <= 0) {
            LogUtils.e("VideoMonitor", "saveImage", "error，path = " + path + "， resolutionWidth width or resolutionHeight <= 0");
            return false;
        }

        // Rotation comes from the AVChannel matching this channel, 0 if none matches; any
        // exception in the lookup, such as with no camera attached, makes the save fail.
        int rotation = 0;
        try {
            for (AVChannel avChannel : camera.getChannels()) {
                if (avChannel.getChannel() == channel) {
                    rotation = avChannel.videoRotation;
                    break;
                }
            }
        } catch (Exception e) {
            return false;
        }

        int w, h;
        // For 90 or 270 degrees width and height swap: 1920 x 1080 video rotated 90 gives a 1080 x
        // 1920 bitmap.
        if (rotation == 90 || rotation == 270) {
            w = videoHeight;
            h = videoWidth;
        } else {
            w = videoWidth;
            h = videoHeight;
        }
        // getBitmap returns null when the surface texture is not available.
        Bitmap bitmap = getBitmap(w, h);
        if (bitmap == null) {
            LogUtils.e("VideoMonitor", "saveImage", "error，Bitmap = null");
            return false;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            LogUtils.e("VideoMonitor", "saveImage", "error，path = " + path + "， width or height <= 0");
            return false;
        }

        File f = new File(path);
        // An existing file at the path is deleted before writing.
        if (f.exists()) {
            f.delete();
        }
        boolean result = true;
        try {
            // Compresses into memory first and then writes the whole image in one write; quality
            // only matters for lossy formats.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(format, quality, baos);

            try (FileOutputStream fout  = new FileOutputStream(path)) {
                fout.write(baos.toByteArray());
                fout.flush();
            }
            LogUtils.i("VideoMonitor", "saveImage", "rotation = " + rotation + " path = " + path + " spent = " + (System.currentTimeMillis() - startTime));
        } catch(IOException e) {
            LogUtils.e("VideoMonitor", e.toString(), "");
            result = false;
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return result;
    }

    protected synchronized void updateScale() {
        // With SCALE_UNSET the current transform is left as it is.
        if (scaleType == ScaleType.SCALE_UNSET || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        if (textureViewWidth <= 0 || textureViewHeight <= 0) {
            LogUtils.e("VideoMonitor", "scaleView", "mTextureViewWidth = " + textureViewWidth + "mTextureViewHeight = " + textureViewHeight);
            return;
        }
        // The matrix work runs later on the UI thread, reading fields as they are then, not as
        // they were at the call.
        post(() -> {
            if (touchListener == null) {
                return;
            }

            // Same rotation lookup as saveImage; an exception drops this rescale.
            int rotation;
            try {
                rotation = 0;
                for (AVChannel avChannel : camera.getChannels()) {
                    if (avChannel.getChannel() == channel) {
                        rotation = avChannel.videoRotation;
                        break;
                    }
                }
            } catch (Exception e) {
                return;
            }

            LogUtils.i("VideoMonitor", "scaleView", "mVideoWidth = " + videoWidth + " mVideoHeight = " + videoHeight + " rotation = " + rotation);

            int w, h;
            if (rotation == 90 || rotation == 270) {
                w = videoHeight;
                h = videoWidth;
            } else {
                w = videoWidth;
                h = videoHeight;
            }

            // Uses the touch listener's own matrix, so gestures and scaling share it.
            // setRectToRect maps the view rect onto the video rect centred on the view, undoing
            // the stretch to view size. Example: view 1080 x 1920, video 1920 x 1080, rotation 0:
            // x scales by about 1.78 and y by 0.5625.
            Matrix matrix = touchListener.getScaleMatrix();
            RectF viewRect = new RectF(0, 0, textureViewWidth, textureViewHeight);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();

            RectF srcRect = new RectF(0, 0, w, h);
            srcRect.offset(centerX - srcRect.centerX(), centerY - srcRect.centerY());
            matrix.setRectToRect(viewRect, srcRect, Matrix.ScaleToFit.FILL);

            // Continuing the example: SCALE_ASPECT uses min(0.5625, 1.78) = 0.5625, a 1080 x 607.5
            // centred picture; SCALE_ASPECT_FILL uses 1.78, giving 3413 x 1920 cropped by the
            // view.
            float scale = 1f;
            if (scaleType == ScaleType.SCALE_ASPECT_FILL) {
                scale = Math.max((float) textureViewWidth / (float) w, (float) textureViewHeight / (float) h);
            } else if (scaleType == ScaleType.SCALE_ASPECT) {
                scale = Math.min((float) textureViewWidth / (float) w, (float) textureViewHeight / (float) h);
            }
            matrix.postScale(scale, scale, centerX, centerY);
            setTransform(matrix);
            // The listener is told that a new base transform is in place.
            touchListener.resetScaleReference();
        });
    }

}
