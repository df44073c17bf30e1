// Stand-in for CameraX's androidx.camera.core.resolutionselector.AspectRatioStrategy (CameraX is
// not served). Preferred ratios: 0 is 4:3, 1 is 16:9.
package androidx.camera.core.resolutionselector;

public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy(0);
    public static final AspectRatioStrategy RATIO_16_9_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy(1);

    /**
     * Keeps only the preferred ratio; CameraX's strategy also carries a fallback rule, which this
     * stub lacks.
     */
    private final int preferredAspectRatio;

    private AspectRatioStrategy(int preferredAspectRatio) {
        this.preferredAspectRatio = preferredAspectRatio;
    }

    public int getPreferredAspectRatio() {
        return preferredAspectRatio;
    }
}
