// Stand-in for the P2P SDK's session info (see StandInDevice).
package com.tutk.IOTC;

public class St_SInfo {
    /** Connection mode; the stand-in device is always local, mode 2 (LAN). */
    public int Mode;
}
