// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (CameraX is not served): the use case
// whose analyzer receives the camera's YUV_420_888 frames, on the executor it was set with.
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Host side (the camera): hands a frame to the analyzer on its executor. False when no
     * analyzer is set or its executor is shut down.
     */
    public synchronized boolean deliver(ImageProxy image) {
        if (analyzer == null) {
            return false;
        }
        Analyzer target = analyzer;
        try {
            executor.execute(() -> target.analyze(image));
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);

        default Size getDefaultTargetResolution() {
            return null;
        }
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setOutputImageFormat(int outputImageFormat) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
