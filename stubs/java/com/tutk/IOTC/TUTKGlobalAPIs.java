// Stand-in for the P2P SDK's global module. The licence check stays in force: the licence key is
// always refused. Region and log attributes are only stored.
package com.tutk.IOTC;

public class TUTKGlobalAPIs {
    /** The failure code every licence key gets. */
    private static final int TUTK_ER_INVALID_LICENSE_KEY = -1;

    static TUTKRegion region;
    static St_LogAttr logAttr;

    public static int TUTK_SDK_Set_License_Key(String key) {
        return TUTK_ER_INVALID_LICENSE_KEY;
    }

    public static int TUTK_SDK_Set_Region(TUTKRegion region) {
        TUTKGlobalAPIs.region = region;
        return 0;
    }

    public static int TUTK_Set_Log_Attr(St_LogAttr attr) {
        logAttr = attr;
        return 0;
    }
}
