// Stand-in for the P2P SDK's Nebula module: clients of the in-process StandInDevice (see there),
// found by UDID. A PIN bind gets a bind cipher from the device; that cipher is the credential
// Nebula_Client_To_String gives and Nebula_Client_New_From_String takes, and the device checks it
// on connect. Calls that must reach a device wait for it until their timeout or a NebulaAbort.
package com.tutk.IOTC;

import static com.tutk.IOTC.StandInDevice.LOCK;

import java.util.HashMap;
import java.util.Map;

public class NebulaAPIs {
    static final int NEBULA_ER_INVALID_ARG = -40001;
    static final int NEBULA_ER_TIMEOUT = -40002;
    static final int NEBULA_ER_ABORTED = -40003;
    static final int NEBULA_ER_AUTH_FAILED = -40004;
    static final int NEBULA_ER_NOT_CONNECTED = -40005;

    static final class Client {
        final String udid;
        String credential;
        boolean connected;

        Client(String udid) {
            this.udid = udid;
        }
    }

    static final Map<Long, Client> clients = new HashMap<>();
    private static long nextId;
    static St_LogAttr logAttr;

    public interface NebulaClientConnectStateFn {
        void connect_state_handler(long client_id, int connect_state);
    }

    public static int Nebula_Initialize() {
        return 0;
    }

    public static int Nebula_DeInitialize() {
        return 0;
    }

    public static int Nebula_Set_Log_Attr(St_LogAttr attr) {
        logAttr = attr;
        return 0;
    }

    public static int Nebula_Client_New(String udid, long[] clientId) {
        if (udid == null || udid.isEmpty()) {
            return NEBULA_ER_INVALID_ARG;
        }
        synchronized (LOCK) {
            clients.put(nextId, new Client(udid));
            clientId[0] = nextId++;
            return 0;
        }
    }

    /** A credential is a bind cipher: 32 lower-case hex digits. */
    public static int Nebula_Client_New_From_String(String udid, String credential, long[] clientId) {
        if (credential == null || !credential.matches("[0-9a-f]{32}")) {
            return NEBULA_ER_INVALID_ARG;
        }
        synchronized (LOCK) {
            int ret = Nebula_Client_New(udid, clientId);
            if (ret == 0) {
                clients.get(clientId[0]).credential = credential;
            }
            return ret;
        }
    }

    public static String Nebula_Client_To_String(long clientId) {
        synchronized (LOCK) {
            Client client = clients.get(clientId);
            return client == null ? null : client.credential;
        }
    }

    public static int Nebula_Client_Bind(long clientId, String pin, String[] bindCipher, int timeoutMs, NebulaAbort abort) {
        synchronized (LOCK) {
            Client client = clients.get(clientId);
            if (client == null) {
                return NEBULA_ER_INVALID_ARG;
            }
            int ret = reach(client.udid, timeoutMs, abort);
            if (ret < 0) {
                return ret;
            }
            StandInDevice device = StandInDevice.devices.get(client.udid);
            if (pin == null || !pin.equals(device.pin)) {
                return NEBULA_ER_AUTH_FAILED;
            }
            client.credential = device.newCipher();
            bindCipher[0] = client.credential;
            return 0;
        }
    }

    /** The device checks the client's credential; the state handler then hears 1 (connected). */
    public static int Nebula_Client_Connect(long clientId, NebulaClientConnectStateFn handler, int timeoutMs, NebulaAbort abort) {
        synchronized (LOCK) {
            Client client = clients.get(clientId);
            if (client == null) {
                return NEBULA_ER_INVALID_ARG;
            }
            int ret = reach(client.udid, timeoutMs, abort);
            if (ret < 0) {
                return ret;
            }
            if (!StandInDevice.devices.get(client.udid).acceptsCipher(client.credential)) {
                return NEBULA_ER_AUTH_FAILED;
            }
            client.connected = true;
        }
        handler.connect_state_handler(clientId, 1);
        return 0;
    }

    /** The device's JSON reply goes to response[0]; waits up to timeoutMs for it. */
    public static int Nebula_Client_Send_Command(long clientId, String request, String[] response, int timeoutMs, NebulaAbort abort) {
        synchronized (LOCK) {
            Client client = clients.get(clientId);
            StandInDevice device = client == null ? null : StandInDevice.devices.get(client.udid);
            if (device == null || !client.connected) {
                return NEBULA_ER_NOT_CONNECTED;
            }
            String reply = device.jsonReply(request, System.currentTimeMillis() + timeoutMs, abort);
            if (reply == null) {
                return abort != null && abort.aborted ? NEBULA_ER_ABORTED : NEBULA_ER_TIMEOUT;
            }
            response[0] = reply;
            return 0;
        }
    }

    public static int Nebula_Client_Delete(long clientId) {
        synchronized (LOCK) {
            return clients.remove(clientId) == null ? NEBULA_ER_INVALID_ARG : 0;
        }
    }

    /** Waits, with LOCK held, until a device with this UDID exists; 0, or timeout or aborted. */
    static int reach(String udid, long timeoutMs, NebulaAbort abort) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (abort == null || !abort.aborted) {
            if (StandInDevice.devices.containsKey(udid)) {
                return 0;
            }
            if (!StandInDevice.waitUntil(deadline)) {
                return NEBULA_ER_TIMEOUT;
            }
        }
        return NEBULA_ER_ABORTED;
    }
}
