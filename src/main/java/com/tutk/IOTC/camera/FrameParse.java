package com.tutk.IOTC.camera;

import java.util.ArrayList;

/**
 * Finds a video codec's parameter sets (the codec-specific data) in a key frame and prepares frames
 * for the muxer.
 */
public interface FrameParse {
    ArrayList getCsd(byte[] frameData, int frameSize);

    byte[] nalLengthCheck(byte[] frameData, int frameSize);
}
