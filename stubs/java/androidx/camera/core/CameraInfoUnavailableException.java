// Stand-in for CameraX's androidx.camera.core.CameraInfoUnavailableException (CameraX is not served).
package androidx.camera.core;

public class CameraInfoUnavailableException extends Exception {
}
