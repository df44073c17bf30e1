/*
 * Holds mutable preview and encoding settings with defaults of 640x480 at 30 fps, video/avc and
 * baseline profile. bitrate is computed once when the object is built: 640*480*30*0.3 = 2,764,800.
 * Later changes to width, height or fps do not update it.
 */
package com.tutk.IOTC;

import android.media.MediaFormat;

import androidx.camera.core.CameraSelector;

public class PreviewFormat {
    public int lensFacing = CameraSelector.LENS_FACING_FRONT;
    public int width = 640;
    public int height = 480;
    public int fps = 30;
    public int gop = 1;
    public String encodeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    public int bitrate = (int) (width * height * fps * 0.3);
    public int profile = PROFILE_BASELINE;

    public static final int PROFILE_MAIN = 1;
    public static final int PROFILE_BASELINE = 2;
    public static final int PROFILE_HIGH = 3;
}
