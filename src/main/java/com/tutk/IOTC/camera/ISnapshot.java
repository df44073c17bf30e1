package com.tutk.IOTC.camera;

import android.graphics.Bitmap;

/**
 * Saves the picture a channel shows to a file.
 */
public interface ISnapshot {
    boolean snapshot(String filePath, Bitmap.CompressFormat format, int quality);
}
