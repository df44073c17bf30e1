// Stand-in for the P2P SDK's RDT module: reliable byte streams on a session's channel to the
// in-process StandInDevice (see there). The device sends the files it serves on that channel as
// RDT packets and takes the app's upload packets apart into files. Init and log calls only accept
// or store.
package com.tutk.IOTC;

import static com.tutk.IOTC.StandInDevice.LOCK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RDTAPIs {
    private static final int RDT_ER_TIMEOUT = -10007;
    private static final int RDT_ER_INVALID_RDT_ID = -10008;
    private static final int RDT_ER_INVALID_SID = -10010;

    static final class Rdt {
        final StandInDevice.Session session;
        final int timeoutMs;
        final byte[] toApp;
        int readPos;
        byte[] fromApp = new byte[0];

        Rdt(StandInDevice.Session session, int timeoutMs, byte[] toApp) {
            this.session = session;
            this.timeoutMs = timeoutMs;
            this.toApp = toApp;
        }
    }

    static final Map<Integer, Rdt> rdts = new HashMap<>();
    private static int nextId;
    static St_LogAttr logAttr;

    public static int RDT_Initialize() {
        return 0;
    }

    public static int RDT_DeInitialize() {
        return 0;
    }

    public static int RDT_Set_Log_Attr(St_LogAttr attr) {
        logAttr = attr;
        return 0;
    }

    public static int RDT_Create(int sid, int timeoutMs, int channel) {
        synchronized (LOCK) {
            StandInDevice.Session session = StandInDevice.sessions.get(sid);
            if (session == null) {
                return RDT_ER_INVALID_SID;
            }
            rdts.put(nextId, new Rdt(session, timeoutMs, session.device.rdtStream(channel)));
            return nextId++;
        }
    }

    /** Waits up to timeoutMs for bytes from the device; returns how many were copied. */
    public static int RDT_Read(int rdtId, byte[] buf, int bufMaxSize, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (LOCK) {
            while (true) {
                Rdt rdt = rdts.get(rdtId);
                if (rdt == null) {
                    return RDT_ER_INVALID_RDT_ID;
                }
                int size = Math.min(bufMaxSize, rdt.toApp.length - rdt.readPos);
                if (size > 0) {
                    System.arraycopy(rdt.toApp, rdt.readPos, buf, 0, size);
                    rdt.readPos += size;
                    return size;
                }
                if (!StandInDevice.waitUntil(deadline)) {
                    return RDT_ER_TIMEOUT;
                }
            }
        }
    }

    public static int RDT_Write(int rdtId, byte[] buf, int len) {
        synchronized (LOCK) {
            Rdt rdt = rdts.get(rdtId);
            if (rdt == null) {
                return RDT_ER_INVALID_RDT_ID;
            }
            byte[] pending = Arrays.copyOf(rdt.fromApp, rdt.fromApp.length + len);
            System.arraycopy(buf, 0, pending, rdt.fromApp.length, len);
            rdt.fromApp = rdt.session.device.receiveRdt(pending);
            return len;
        }
    }

    public static int RDT_Status_Check(int rdtId, St_RDT_Status status) {
        synchronized (LOCK) {
            Rdt rdt = rdts.get(rdtId);
            if (rdt == null) {
                return RDT_ER_INVALID_RDT_ID;
            }
            status.TimeoutThreshold = rdt.timeoutMs;
            return 0;
        }
    }

    public static int RDT_Destroy(int rdtId) {
        synchronized (LOCK) {
            Rdt rdt = rdts.remove(rdtId);
            LOCK.notifyAll();
            return rdt == null ? RDT_ER_INVALID_RDT_ID : 0;
        }
    }

    /** Creates never wait here, so there is nothing to cut short. */
    public static int RDT_Create_Exit(int sid, int channel) {
        return 0;
    }
}
