// Stand-in for the P2P SDK's connect input (see StandInDevice): only the fields the project sets.
package com.tutk.IOTC;

public class St_IOTCConnectInput {
    public int authenticationType;
    public String authKey;
    public int timeout;
    public String deviceRegion;
}
