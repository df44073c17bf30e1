// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionStrategy (CameraX is
// not served).
package androidx.camera.core.resolutionselector;

import android.util.Size;

/**
 * Keeps both values but, unlike CameraX, has no getters.
 */
public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_NONE = 0;

    private final Size boundSize;
    private final int fallbackRule;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }
}
