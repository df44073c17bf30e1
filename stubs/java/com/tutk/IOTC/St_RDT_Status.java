// Stand-in for the P2P SDK's RDT channel status (see StandInDevice).
package com.tutk.IOTC;

public class St_RDT_Status {
    /** The channel's timeout in ms, as given to RDT_Create. */
    public int TimeoutThreshold;
}
