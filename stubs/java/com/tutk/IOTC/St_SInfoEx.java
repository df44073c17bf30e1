// Stand-in for the P2P SDK's extended session info (see StandInDevice).
package com.tutk.IOTC;

public class St_SInfoEx {
    /** 1 when the device has an auth key, else 0. */
    public int isUseAuthkey;
}
