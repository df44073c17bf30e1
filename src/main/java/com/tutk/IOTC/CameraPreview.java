/*
 * Captures local camera video with CameraX and feeds it both to media listeners and to an encoder
 * whose output goes out on the AV channel. startPreview binds a Preview to the given view and an
 * ImageAnalysis running on a single-thread executor. Each frame is packed into a 4:2:0 byte array
 * and wrapped in an AVFrame for the device's media listeners. Unless the channel sends video
 * itself, the frame is then queued into a VideoEncoder created on the first frame, whose callback
 * hands encoded frames to the channel's send thread. stopPreview tears everything down on the main
 * thread.
 */
package com.tutk.IOTC;

import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.tutk.IOTC.camera.OnEncodeListener;
import com.tutk.libyuv.YuvUtils;
import com.tutk.utils.IOTCameraProvider;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CameraPreview {

    private ProcessCameraProvider cameraProvider;
    private LifecycleOwner lifecycleOwner;
    /**
     * Not final: updateFormat replaces it and switchCamera changes its lensFacing in place; the
     * analyzer reads it when it creates the encoder.
     */
    private PreviewFormat format;
    private PreviewView previewView;
    private androidx.camera.core.Camera camera;// 相机实例，用于观察相机状态
    private final AVChannel channel;
    /**
     * The IOTC device whose media listeners receive raw frames, not the CameraX camera.
     */
    private final com.tutk.IOTC.Camera device;
    private ExecutorService analysisExecutor;
    /**
     * Created lazily on the analysis thread by startEncoder and set to null by stopEncoder, which
     * the main thread can also call.
     */
    private VideoEncoder encoder;
    private final OnEncodeListener encodeListener = new OnEncodeListener() {
        @Override
        public void onVideoEncodeCallback(byte[] data, int width, int height, boolean isKeyFrame, long timestamp) {
            // The send thread is read on every callback, so frames encoded while the channel has
            // no send thread are dropped.
            SendVideoThread sendThread = channel.mThreadSendVideo;
            if (sendThread != null) {
                sendThread.sendVideoData(data, timestamp, isKeyFrame, format.encodeType);
            }
        }

        @Override
        public void onVideoEncodeUnSupport() {
        }
    };
    /**
     * Only logs state changes and error codes; it takes no recovery action.
     */
    private final Observer<CameraState> cameraStateObserver = cameraState -> {
        // cameraState: 包含相机所有状态信息
        CameraState.Type state = cameraState.getType();
        if (state == CameraState.Type.PENDING_OPEN) {
            LogUtils.i("VideoCapture", "observeCameraState", "相机状态: 等待打开");
        } else if (state == CameraState.Type.OPENING) {
            LogUtils.i("VideoCapture", "observeCameraState", "相机状态: 正在打开");
        } else if (state == CameraState.Type.OPEN) {
            LogUtils.i("VideoCapture", "observeCameraState", "相机状态: 已打开");
        } else if (state == CameraState.Type.CLOSING) {
            LogUtils.i("VideoCapture", "observeCameraState", "相机状态: 关闭中");
        } else if (state == CameraState.Type.CLOSED) {
            LogUtils.i("VideoCapture", "observeCameraState", "相机状态: 已关闭");
        }

        CameraState.StateError error = cameraState.getError() ;
        if (error != null) {
            switch (error.getCode()) {
                case CameraState.ERROR_CAMERA_IN_USE:
                    LogUtils.i("VideoCapture", "observeCameraState", "相机正在使用中");
                    break;
                case CameraState.ERROR_MAX_CAMERAS_IN_USE:
                    LogUtils.i("VideoCapture", "observeCameraState", "相机已达到最大数量");
                    break;
                case CameraState.ERROR_OTHER_RECOVERABLE_ERROR:
                    LogUtils.i("VideoCapture", "observeCameraState", "其他可恢复错误");
                    break;
                case CameraState.ERROR_CAMERA_DISABLED:
                    LogUtils.i("VideoCapture", "observeCameraState", "摄像头已禁用");
                    break;
                case CameraState.ERROR_CAMERA_FATAL_ERROR:
                    LogUtils.i("VideoCapture", "observeCameraState", "严重错误");
                    break;
                case CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED:
                    LogUtils.i("VideoCapture", "observeCameraState", "勿扰模式已启用");
                    break;
                case CameraState.ERROR_STREAM_CONFIG:
                    LogUtils.i("VideoCapture", "observeCameraState", "流配置错误");
                    break;
                default:

            }


        }
    };
    private final ImageAnalysis.Analyzer frameAnalyzer = new ImageAnalysis.Analyzer() {
        @Override
        public void analyze(ImageProxy imageProxy) {
            try {
                android.media.Image mediaImage = imageProxy.getImage();
                int rotation = imageProxy.getImageInfo().getRotationDegrees();//获取图像旋转角度
                int width = imageProxy.getWidth();
                int height = imageProxy.getHeight();
                if (mediaImage != null) {
                    byte[] yuvData = convertToYuv(imageProxy, rotation, width, height);
                    // Image timestamps are in nanoseconds: dividing by 1,000,000 gives
                    // milliseconds, and the modulo keeps the value below 1e9, which fits the int
                    // cast. For example, 5,000,000,000,000 ns becomes 5,000,000 ms; the value
                    // wraps every 1e9 ms.
                    long uPtsMs = (mediaImage.getTimestamp() / 1000000) % 1000000000;
                    if (null != yuvData) {
                        // A 24-byte info header that holds the timestamp bytes from offset 12
                        // onward, with every other byte left zero.
                        byte[] infoBuf = new byte[24];
                        byte[] ptsBuf = Packet.intToByteArray_Little((int) uPtsMs);
                        System.arraycopy(ptsBuf, 0, infoBuf, 12, ptsBuf.length);
                        AVFrame outFrame = new com.tutk.IOTC.AVFrame(0, (byte) 0, infoBuf, yuvData, yuvData.length);
                        List<com.tutk.IOTC.camera.InterfaceCtrl.MediaDataListener> mediaDataListenerList = device.getMediaDataListeners();
                        for (com.tutk.IOTC.camera.InterfaceCtrl.MediaDataListener listener : mediaDataListenerList) {
                            listener.onSendVideoFrame(device, channel.getChannel(), outFrame);
                        }
                        // Listeners always get the raw frame; only encoding is skipped when the
                        // channel sends video itself.
                        if (channel.isSelfSendVideo) {
                            return;
                        }

                        //创建编码器
                        if (encoder == null) {
                            // The first frame's rotation fixes the encoder's width and height
                            // order until the encoder is stopped and recreated.
                            startEncoder(rotation);
                        }
                        // The field is read once into a local, so a stopEncoder that nulls it
                        // cannot cause a null dereference between the check and queueFrame.
                        VideoEncoder currentEncoder = encoder;
                        if (currentEncoder == null) {
                            return;
                        }
                        currentEncoder.queueFrame(yuvData, uPtsMs);
                    }
                    mediaImage.close();
                }
            } finally {
                imageProxy.close();// 必须关闭ImageProxy以启用下一次分析，否则分析只会被调用一次
            }
        }

        @Override
        public Size getDefaultTargetResolution() {
            return new Size(0, 0);
        }
    };

    /**
     * Nothing is bound here; the camera opens only in startPreview.
     */
    CameraPreview(AVChannel avChannel, com.tutk.IOTC.Camera device, PreviewFormat format) {
        this.format = format;
        this.channel = avChannel;
        this.device = device;
    }

    /**
     * 释放所有资源
     */
    private synchronized void releaseResources() {
        // The encoder is stopped first, with its listener removed, so no encoded frame is sent
        // once teardown begins.
        stopEncoder();
        // 生命周期解绑
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
        // 停止帧分析
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
        // 移除相机状态监听
        if (camera != null && lifecycleOwner != null) {
            camera.getCameraInfo().getCameraState().removeObservers(lifecycleOwner);
        }

        // After this, lifecycleOwner and previewView are null, so switchCamera and updateFormat,
        // which reuse them, must wait for a new startPreview; the camera field is kept, so
        // getCamera still returns the last bound camera.
        lifecycleOwner = null;
        previewView = null;
    }

    /**
     * 检查是否有后置摄像头
     *
     * @return true:有 false:无
     */
    private boolean hasBackCamera() throws CameraInfoUnavailableException {
        // Needs cameraProvider to be set, which startPreview does before calling it.
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    /**
     * 检查是否有前置摄像头
     *
     * @return true:有 false:无
     */
    private boolean hasFrontCamera() throws CameraInfoUnavailableException {
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    /**
     * 选择最接近的宽高比
     *
     * @param width  宽
     * @param height 高
     * @return 宽高比
     */
    private AspectRatioStrategy selectAspectRatio(int width, int height) {
        // 计算实际宽高比（长边/短边）
        double actualRatio = (double) Math.max(width, height) / Math.min(width, height);
        // 计算与标准比例的差异（选择最接近的）
        double diff4_3 = Math.abs(actualRatio - 4.0 / 3.0);
        // Example: 1280x720 gives 1.778, so diff4_3 is 0.444 and diff16_9 is 0, which picks 16:9;
        // 640x480 gives 1.333 and picks 4:3. Dividing the long side by the short side makes
        // portrait sizes match the same ratio, and a tie picks 4:3.
        double diff16_9 = Math.abs(actualRatio - 16.0 / 9.0);
        if (diff4_3 <= diff16_9) {
            return AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        } else {
            return AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY;
        }
    }

    /**
     * 启动编码器
     *
     * @param rotation 角度
     */
    private synchronized void startEncoder(int rotation) {
        // After releaseResources the preview is stopped: a frame still in analysis starts none.
        if (encoder != null || analysisExecutor == null) {
            return;
        }
        encoder = new VideoEncoder();
        encoder.setEncodeListener(encodeListener);
        // For 90 or 270 degrees the encoded size is transposed; for example, a 1280x720 format is
        // encoded as 720x1280.
        int videoWidth = (rotation == 90 || rotation == 270) ? format.height : format.width;
        int videoHeight = (rotation == 90 || rotation == 270) ? format.width : format.height;
        // 设置编码器
        encoder.startEncode(format.encodeType, 0, videoWidth, videoHeight, format.fps, format.bitrate, format.gop, format.profile);
    }

    /**
     * 停止编码器
     */
    private synchronized void stopEncoder() {
        // With no encoder, only the null assignment runs, so repeated calls do nothing more.
        if (encoder != null) {
            encoder.setEncodeListener(null);
            encoder.stopEncode();
        }
        encoder = null;
    }

    private static byte[] convertToYuv(final ImageProxy image, int rotation, int width, int height) {
        // YUV byte[] 的打包交给 YuvUtils
        android.media.Image mediaImage = image.getImage();
        if (mediaImage == null) {
            return null;
        }

        // In YUV_420_888, plane 0 is Y, 1 is U and 2 is V; the U plane's pixel stride is used for
        // both chroma planes.
        android.media.Image.Plane[] planes = mediaImage.getPlanes();
        ByteBuffer yPlane = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();

        ByteBuffer uPlane = planes[1].getBuffer();
        int uRowStride = planes[1].getRowStride();

        ByteBuffer vPlane = planes[2].getBuffer();
        int vRowStride = planes[2].getRowStride();

        int uvPixelStride = planes[1].getPixelStride();

        // 4:2:0 needs width*height luma bytes plus half that again for chroma; for example,
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] yuvData = new byte[width * height * 3 / 2];
        YuvUtils.android420ToI420(yPlane, yRowStride, uPlane, uRowStride, vPlane, vRowStride,
                uvPixelStride, width, height, yuvData, rotation, false);
        return yuvData;
    }

    /**
     * 开始预览
     *
     * @param lifecycleOwner LifecycleOwner
     * @param previewView    PreviewView
     * @return boolean
     */
    public boolean startPreview(LifecycleOwner lifecycleOwner, PreviewView previewView) {
        LogUtils.i("VideoCapture", "startPreview", "");
        this.lifecycleOwner = lifecycleOwner;
        this.previewView = previewView;
        try {
            // get() waits for the process-wide provider; if it fails or the wait is interrupted,
            // the method returns false.
            cameraProvider = ProcessCameraProvider.getInstance(IOTCameraProvider.appContext).get();
            // Only LENS_FACING_BACK and LENS_FACING_FRONT are accepted; any other value returns
            // false before anything is bound.
            if (format.lensFacing == CameraSelector.LENS_FACING_BACK) {
                if (!hasBackCamera()) {
                    LogUtils.e("VideoCapture", "startPreview", "后置摄像头不可用");
                    return false;
                }
            } else if (format.lensFacing == CameraSelector.LENS_FACING_FRONT) {
                if (!hasFrontCamera()) {
                    LogUtils.e("VideoCapture", "startPreview", "前置摄像头不可用");
                    return false;
                }
            } else {
                LogUtils.e("VideoCapture", "startPreview", "未找到相应的摄像头：lensFacing = " + format.lensFacing);
                return false;
            }
        } catch (CameraInfoUnavailableException e) {
            LogUtils.e("VideoCapture", "startPreview", "前后摄像头都不可用", e);
            return false;
        } catch (ExecutionException | InterruptedException e) {
            LogUtils.e("VideoCapture", "startPreview", "ProcessCameraProvider初始化失败", e);
            return false;
        }
        // 获取屏幕的旋转方向
        int rotation = Surface.ROTATION_0;
        // Without an attached display, the rotation stays ROTATION_0.
        if (previewView.getDisplay() != null) {
            rotation = previewView.getDisplay().getRotation();
        }
        // 按lensFacing选择摄像头
        CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(format.lensFacing).build();
        // 自适应最接近宽高比
        AspectRatioStrategy aspectRatioStrategy = selectAspectRatio(format.width, format.height);
        // 分辨率控制
        ResolutionStrategy resolutionStrategy = new ResolutionStrategy(new Size(format.width, format.height), ResolutionStrategy.FALLBACK_RULE_NONE);
        // 帧率控制
        Range<Integer> frameRateRange = new Range<>(format.fps, format.fps);
        // 统一配置
        ResolutionSelector unifiedSelector = new ResolutionSelector.Builder().setAspectRatioStrategy(aspectRatioStrategy).setResolutionStrategy(resolutionStrategy).build();
        // Preview and analysis share one selector, combining the closest aspect ratio with the
        // format size, so both streams request the same size.
        LogUtils.i("VideoCapture", "startPreview", "预览宽高比: " + unifiedSelector.getAspectRatioStrategy().getPreferredAspectRatio());
        // 预览用例
        Preview preview = new Preview.Builder().setResolutionSelector(unifiedSelector).setTargetRotation(rotation).setTargetFrameRate(frameRateRange) // 锁定帧率控制
                .build();
        // 实时帧分析
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
        }
        analysisExecutor = Executors.newSingleThreadExecutor();
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so a slow encode
        // lowers the frame rate instead of queuing frames; YUV_420_888 is the plane layout that
        // convertToYuv reads.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setResolutionSelector(unifiedSelector)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setTargetRotation(rotation) // 对齐旋转角度
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888) // 确保格式
                .build();
        // Each call creates a new single-thread executor and shuts down the previous one, so frames
        // are analyzed one at a time, in order.
        imageAnalysis.setAnalyzer(analysisExecutor, frameAnalyzer);
        // 重要：先解绑所有旧用例
        cameraProvider.unbindAll();
        // 移除旧观察者（如果之前有绑定）
        if (camera != null) {
            // Observers of the previously bound camera are removed before rebinding, so state
            // logging follows only the new camera.
            camera.getCameraInfo().getCameraState().removeObservers(lifecycleOwner);
        }
        try {
            // 绑定到生命周期
            camera = cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis);
            // 绑定预览,生命周期,然后开始画面预览
            preview.setSurfaceProvider(previewView.getSurfaceProvider());
            // The observation is tied to lifecycleOwner, so it also ends when that owner is
            // destroyed.
            camera.getCameraInfo().getCameraState().observe(lifecycleOwner, cameraStateObserver);
        } catch (Exception e) {
            // A binding failure is only logged and the method still returns true, so true means
            // the lens check passed, not that the camera opened.
            LogUtils.e("VideoCapture", "startPreview", "预览失败", e);
        }
        return true;
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        LogUtils.i("VideoCapture", "stopPreview", "");
        // 在主线程执行
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // CameraX unbinding runs on the main thread; from another thread, teardown is posted
            // to previewView, and if previewView is already null nothing is released.
            releaseResources();
        } else {
            // 当前不在主线程，切换到主线程执行关闭操作
            if (previewView != null) {
                previewView.post(this::releaseResources);
            }
        }
    }

    /**
     * 切换摄像头
     *
     * @param lensFacing 前置/后置
     */
    public void switchCamera(int lensFacing) {
        // Changes lensFacing inside the current format object, so anyone holding that same object
        // sees the change.
        format.lensFacing = lensFacing;
        // The encoder is dropped so the next analyzed frame recreates it with the current format
        // and rotation.
        stopEncoder();
        startPreview(lifecycleOwner, previewView);
    }

    /**
     * 更新视频参数(用在视频分辨率变更和码率调整等)
     *
     * @param format 视频参数
     */
    public void updateFormat(PreviewFormat format) {
        this.format = format;
        // The encoder is recreated on the next frame with the new size, fps, bitrate, GOP and
        // profile, and the camera is rebound with the new size and frame rate.
        stopEncoder();
        startPreview(lifecycleOwner, previewView);
    }

    /**
     * Returns the last bound CameraX camera, or null before the first successful binding.
     */
    public androidx.camera.core.Camera getCamera() {
        return camera;
    }

    public PreviewFormat getFormat() {
        return format;
    }
}
