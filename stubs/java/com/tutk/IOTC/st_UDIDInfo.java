// Stand-in for the P2P SDK's Nebula LAN search result (see StandInDevice): a device's UDID.
package com.tutk.IOTC;

public class st_UDIDInfo {
    public String UDID;
}
