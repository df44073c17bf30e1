// Stand-in for the P2P SDK's Nebula LAN module: LAN search and the TCP IOCtrl link to one
// in-process StandInDevice (see there), which answers the requests in NebulaWiFiConfig's layouts.
package com.tutk.IOTC;

import static com.tutk.IOTC.StandInDevice.LOCK;

import java.util.ArrayDeque;

public class NebulaLANAPIs {
    public enum LanSearchRole {
        CLIENT
    }

    /** An IOCtrl for the LAN link: its type and its bytes. */
    public static class NebulaIOCtrlMsg {
        public final int type;
        public final byte[] data;

        public NebulaIOCtrlMsg(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static boolean started;
    static StandInDevice peer;
    static final ArrayDeque<StandInDevice.IOCtrl> replies = new ArrayDeque<>();

    public static int Nebula_WiFi_Setup_Start_On_LAN(LanSearchRole role, int option) {
        synchronized (LOCK) {
            started = true;
            return 0;
        }
    }

    public static void Nebula_WiFi_Setup_Stop_On_LAN() {
        synchronized (LOCK) {
            started = false;
            peer = null;
            replies.clear();
            LOCK.notifyAll();
        }
    }

    /** Every stand-in device; count[0] gets their number. */
    public static st_UDIDInfo[] Nebula_App_Search_UDID_On_LAN(int[] count, int timeoutMs) {
        synchronized (LOCK) {
            st_UDIDInfo[] result = new st_UDIDInfo[StandInDevice.devices.size()];
            int i = 0;
            for (String udid : StandInDevice.devices.keySet()) {
                result[i] = new st_UDIDInfo();
                result[i++].UDID = udid;
            }
            count[0] = result.length;
            return result;
        }
    }

    /** Links to the device once LAN setup has started; the device checks the PIN. */
    public static int Nebula_App_Request_TCP_Connect_On_LAN(String udid, String pin, int timeoutMs) {
        synchronized (LOCK) {
            if (!started) {
                return NebulaAPIs.NEBULA_ER_NOT_CONNECTED;
            }
            int ret = NebulaAPIs.reach(udid, timeoutMs, null);
            if (ret < 0) {
                return ret;
            }
            StandInDevice device = StandInDevice.devices.get(udid);
            if (pin == null || !pin.equals(device.pin)) {
                return NebulaAPIs.NEBULA_ER_AUTH_FAILED;
            }
            peer = device;
            replies.clear();
            return 0;
        }
    }

    public static int Nebula_Send_IOCtrl_On_LAN(NebulaIOCtrlMsg msg) {
        synchronized (LOCK) {
            if (peer == null) {
                return NebulaAPIs.NEBULA_ER_NOT_CONNECTED;
            }
            StandInDevice.IOCtrl reply = peer.answerLan(msg.type, msg.data);
            if (reply != null) {
                replies.add(reply);
                LOCK.notifyAll();
            }
            return 0;
        }
    }

    /** Waits up to timeoutMs for the device's next LAN IOCtrl; returns its size. */
    public static int Nebula_Recv_IOCtrl_From_LAN(int[] type, byte[] buf, int bufMaxSize, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (LOCK) {
            while (true) {
                if (peer == null) {
                    return NebulaAPIs.NEBULA_ER_NOT_CONNECTED;
                }
                StandInDevice.IOCtrl reply = replies.poll();
                if (reply != null) {
                    if (reply.data.length > bufMaxSize) {
                        return NebulaAPIs.NEBULA_ER_INVALID_ARG;
                    }
                    System.arraycopy(reply.data, 0, buf, 0, reply.data.length);
                    type[0] = reply.type;
                    return reply.data.length;
                }
                if (!StandInDevice.waitUntil(deadline)) {
                    return NebulaAPIs.NEBULA_ER_TIMEOUT;
                }
            }
        }
    }
}
