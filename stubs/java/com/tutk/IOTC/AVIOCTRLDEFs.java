// Stand-in for the P2P SDK's IOCtrl definitions: only the flag the project sets (nothing native is
// loaded by the stand-ins, so the flag is only stored).
package com.tutk.IOTC;

public class AVIOCTRLDEFs {
    public static boolean LOAD_T_LIB = false;
}
