// Stand-in for CameraX's androidx.camera.core.Preview (CameraX is not served): the preview use
// case; the stand-in camera draws nothing on the view's surface provider.
package androidx.camera.core;

import android.util.Range;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetFrameRate(Range<Integer> targetFrameRate) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
