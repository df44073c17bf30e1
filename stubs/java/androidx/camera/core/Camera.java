// Stand-in for CameraX's androidx.camera.core.Camera (CameraX is not served): the camera that
// ProcessCameraProvider.bindToLifecycle returns.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
}
