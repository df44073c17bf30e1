// Stand-in for the P2P SDK's IOTC LAN search result (see StandInDevice): a device's UID and address.
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public String UID;
    public String IP;
}
