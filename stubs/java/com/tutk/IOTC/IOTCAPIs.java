// Stand-in for the P2P SDK's IOTC module: sessions to the in-process StandInDevice (see there).
// Connects do not block, so stopping one has nothing to stop. Init, version and log calls only
// accept or store.
package com.tutk.IOTC;

import static com.tutk.IOTC.StandInDevice.LOCK;

public class IOTCAPIs {
    private static final int IOTC_ER_INVALID_SID = -14;
    private static final int IOTC_ER_UNKNOWN_DEVICE = -15;
    private static final int IOTC_ER_AUTH_KEY_FAILED = -46;

    static St_LogAttr logAttr;
    static int aliveTimeout;

    public static int IOTC_Initialize2(int udpPort) {
        return 0;
    }

    public static int IOTC_DeInitialize() {
        return 0;
    }

    public static String IOTC_Get_Version_String() {
        // A fixed text, where the SDK gives its version string.
        return "stand-in";
    }

    public static void IOTC_Setup_Session_Alive_Timeout(int seconds) {
        aliveTimeout = seconds;
    }

    public static int IOTC_Set_Log_Attr(St_LogAttr attr) {
        logAttr = attr;
        return 0;
    }

    public static int IOTC_Get_SessionID() {
        synchronized (LOCK) {
            // Counts up with no limit, where the SDK hands out a free session slot or a negative
            // code when none is left.
            return StandInDevice.nextSid++;
        }
    }

    public static int IOTC_Connect_ByUIDEx(String uid, int sid, St_IOTCConnectInput input) {
        return connect(uid, sid, input.authKey, true);
    }

    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return connect(uid, sid, null, false);
    }

    private static int connect(String uid, int sid, String authKey, boolean checkAuthKey) {
        synchronized (LOCK) {
            StandInDevice device = StandInDevice.devices.get(uid);
            if (device == null) {
                return IOTC_ER_UNKNOWN_DEVICE;
            }
            if (checkAuthKey && device.authKey != null && !device.authKey.equals(authKey)) {
                return IOTC_ER_AUTH_KEY_FAILED;
            }
            return StandInDevice.openSession(sid, device);
        }
    }

    public static void IOTC_Connect_Stop_BySID(int sid) {
    }

    /** A session to the device of a connected Nebula client. */
    public static int IOTC_Client_Connect_By_Nebula(long clientId, String avToken, String realm, int timeoutMs, NebulaAbort abort) {
        synchronized (LOCK) {
            NebulaAPIs.Client client = NebulaAPIs.clients.get(clientId);
            if (client == null || !client.connected) {
                return NebulaAPIs.NEBULA_ER_NOT_CONNECTED;
            }
            int ret = NebulaAPIs.reach(client.udid, timeoutMs, abort);
            // avToken and realm are not read here, where the SDK uses them for the connection.
            return ret < 0 ? ret : StandInDevice.openSession(StandInDevice.nextSid++, StandInDevice.devices.get(client.udid));
        }
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        synchronized (LOCK) {
            if (!StandInDevice.sessions.containsKey(sid)) {
                return IOTC_ER_INVALID_SID;
            }
            // Only Mode is filled, always with 2; the SDK also fills the remote address and other
            // session details.
            info.Mode = 2;
            return 0;
        }
    }

    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        synchronized (LOCK) {
            StandInDevice.Session session = StandInDevice.sessions.get(sid);
            if (session == null) {
                return IOTC_ER_INVALID_SID;
            }
            info.isUseAuthkey = session.device.authKey != null ? 1 : 0;
            return 0;
        }
    }

    public static void IOTC_Session_Close(int sid) {
        synchronized (LOCK) {
            StandInDevice.closeSession(sid);
        }
    }

    /** The lowest channel of the session that no AV index or earlier call holds. */
    public static int IOTC_Session_Get_Free_Channel(int sid) {
        synchronized (LOCK) {
            StandInDevice.Session session = StandInDevice.sessions.get(sid);
            if (session == null) {
                return IOTC_ER_INVALID_SID;
            }
            int channel = 0;
            while (!session.channels.add(channel)) {
                channel++;
            }
            return channel;
        }
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        synchronized (LOCK) {
            StandInDevice.Session session = StandInDevice.sessions.get(sid);
            if (session == null) {
                return IOTC_ER_INVALID_SID;
            }
            session.channels.remove(channel);
            return 0;
        }
    }

    /** Every stand-in device, at the loopback address; count[0] gets their number. */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] count, int timeoutMs) {
        synchronized (LOCK) {
            // No network search runs and the timeout is ignored; every device is given at the
            // loopback address, where the SDK searches the LAN for up to timeoutMs.
            st_LanSearchInfo[] result = new st_LanSearchInfo[StandInDevice.devices.size()];
            int i = 0;
            for (String uid : StandInDevice.devices.keySet()) {
                result[i] = new st_LanSearchInfo();
                result[i].UID = uid;
                result[i++].IP = "127.0.0.1";
            }
            count[0] = result.length;
            return result;
        }
    }
}
