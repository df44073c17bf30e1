package com.tutk.IOTC.camera;

/**
 * Receives what a VideoEncoder produces.
 */
public interface OnEncodeListener {
    void onVideoEncodeCallback(byte[] data, int width, int height, boolean isKeyFrame, long timestamp);

    void onVideoEncodeUnSupport();
}
