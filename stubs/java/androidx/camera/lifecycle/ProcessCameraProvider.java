// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served):
// a plain phone camera. The host (a test) chooses which lenses the phone has (setLensFacings) and
// hands it YUV_420_888 frames (deliverFrame), which go to the analyzer of the bound ImageAnalysis.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final Set<Integer> lensFacings = new HashSet<>(Arrays.asList(CameraSelector.LENS_FACING_FRONT, CameraSelector.LENS_FACING_BACK));
    private final List<UseCase> boundUseCases = new ArrayList<>();
    private Integer boundLensFacing;
    private MutableLiveData<CameraState> boundCameraState;

    private ProcessCameraProvider() {
    }

    public static Future<ProcessCameraProvider> getInstance(Context context) {
        return CompletableFuture.completedFuture(INSTANCE);
    }

    public synchronized boolean hasCamera(CameraSelector cameraSelector) throws CameraInfoUnavailableException {
        return lensFacings.contains(cameraSelector.getLensFacing());
    }

    /**
     * Adds the use cases to those bound to the selected lens; the camera state is OPEN until
     * unbindAll. Throws IllegalArgumentException when the phone has no such lens.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (!lensFacings.contains(cameraSelector.getLensFacing())) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        boundLensFacing = cameraSelector.getLensFacing();
        boundUseCases.addAll(Arrays.asList(useCases));
        MutableLiveData<CameraState> state = boundCameraState = new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN));
        CameraInfo cameraInfo = () -> state;
        return () -> cameraInfo;
    }

    public synchronized void unbindAll() {
        boundUseCases.clear();
        boundLensFacing = null;
        if (boundCameraState != null) {
            boundCameraState.postValue(CameraState.create(CameraState.Type.CLOSED));
        }
        boundCameraState = null;
    }

    /** Host side: the lenses the phone has (CameraSelector.LENS_FACING_*); both by default. */
    public static void setLensFacings(int... lensFacings) {
        synchronized (INSTANCE) {
            INSTANCE.lensFacings.clear();
            for (int lensFacing : lensFacings) {
                INSTANCE.lensFacings.add(lensFacing);
            }
        }
    }

    /** Host side: the lens the use cases are bound to, or null when nothing is bound. */
    public static Integer getBoundLensFacing() {
        synchronized (INSTANCE) {
            return INSTANCE.boundLensFacing;
        }
    }

    /**
     * Host side: the camera takes a YUV_420_888 frame (planes copied as given from their
     * positions) and hands it to the bound ImageAnalysis's analyzer, then waits until the
     * analyzer has closed it. False when no analyzer is bound.
     */
    public static boolean deliverFrame(int width, int height, ByteBuffer y, int yRowStride, ByteBuffer u, ByteBuffer v,
                                       int uvRowStride, int uvPixelStride, long timestampNs, int rotationDegrees) throws InterruptedException {
        Frame frame = new Frame(width, height, timestampNs, rotationDegrees, new Frame.FramePlane(y, yRowStride, 1),
                new Frame.FramePlane(u, uvRowStride, uvPixelStride), new Frame.FramePlane(v, uvRowStride, uvPixelStride));
        ImageAnalysis analysis = null;
        synchronized (INSTANCE) {
            for (UseCase useCase : INSTANCE.boundUseCases) {
                if (useCase instanceof ImageAnalysis) {
                    analysis = (ImageAnalysis) useCase;
                }
            }
        }
        if (analysis == null || !analysis.deliver(frame)) {
            return false;
        }
        frame.closed.await();
        return true;
    }

    /** A camera frame: the media Image and the ImageProxy around it are one object. */
    private static final class Frame extends Image implements ImageProxy, ImageInfo {
        private final int width;
        private final int height;
        private final long timestampNs;
        private final int rotationDegrees;
        private final Plane[] planes;
        final CountDownLatch closed = new CountDownLatch(1);

        Frame(int width, int height, long timestampNs, int rotationDegrees, Plane... planes) {
            this.width = width;
            this.height = height;
            this.timestampNs = timestampNs;
            this.rotationDegrees = rotationDegrees;
            this.planes = planes;
        }

        @Override public Image getImage() { return this; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public int getRotationDegrees() { return rotationDegrees; }
        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestampNs; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() { closed.countDown(); }

        /** A plane in a direct buffer of its own, as a camera gives it. */
        private static final class FramePlane extends Plane {
            private final ByteBuffer buffer;
            private final int rowStride;
            private final int pixelStride;

            FramePlane(ByteBuffer data, int rowStride, int pixelStride) {
                buffer = ByteBuffer.allocateDirect(data.remaining()).put(data.duplicate());
                buffer.flip();
                this.rowStride = rowStride;
                this.pixelStride = pixelStride;
            }

            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        }
    }
}
