// Stand-in for the P2P SDK's AV client start output (see StandInDevice): the security mode in use
// and the device's service type.
package com.tutk.IOTC;

public class St_AVClientStartOutConfig {
    public int security_mode;
    public int server_type;
}
