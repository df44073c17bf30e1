package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The IOCtrl messages exchanged with a Nebula device on the LAN for binding and Wi-Fi setup, and
 * their types. Layouts are little-endian; strings are UTF-8 in fixed fields padded with zeros.
 * SSID list request: max count (4). SSID list response: count (4), then per entry SSID (32) and
 * encryption type (4). Set-Wi-Fi request: SSID (32), key (64), encryption type (4). Set-region
 * request: region value (4). Set-Wi-Fi and set-region responses: result (4), 0 for success. Bind
 * request: empty. Bind response: bind cipher (64).
 */
public class NebulaWiFiConfig {

    public enum NebulaIOCtrlType {
        IOCTRL_SSIDLIST_REQ(0x3000),
        IOCTRL_SSIDLIST_RESP(0x3001),
        IOCTRL_SETWIFI_REQ(0x3002),
        IOCTRL_SETWIFI_RESP(0x3003),
        IOCTRL_SETREGION_REQ(0x3004),
        IOCTRL_SETREGION_RESP(0x3005),
        IOCTRL_NEBULA_BIND_REQ(0x3006),
        IOCTRL_NEBULA_BIND_RESP(0x3007);

        private final int value;

        NebulaIOCtrlType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int SSID_SIZE = 32;
    private static final int KEY_SIZE = 64;
    private static final int CIPHER_SIZE = 64;

    private static void putString(byte[] dst, int offset, int size, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, dst, offset, Math.min(bytes.length, size));
    }

    private static String getString(byte[] src, int offset, int size) {
        return Packet.byteToString(Arrays.copyOfRange(src, offset, offset + size));
    }

    public static class NebulaBindIOCtrlRequest extends NebulaLANAPIs.NebulaIOCtrlMsg {
        public NebulaBindIOCtrlRequest() {
            super(NebulaIOCtrlType.IOCTRL_NEBULA_BIND_REQ.getValue(), new byte[0]);
        }
    }

    public static class NebulaIOCtrlMsgNebulaBindResp {
        public final String bind_cipher;

        public NebulaIOCtrlMsgNebulaBindResp(byte[] data) {
            bind_cipher = getString(data, 0, CIPHER_SIZE);
        }
    }

    public static class NebulaIOCtrlMsgSSIDListReq extends NebulaLANAPIs.NebulaIOCtrlMsg {
        public NebulaIOCtrlMsgSSIDListReq(int maxCount) {
            super(NebulaIOCtrlType.IOCTRL_SSIDLIST_REQ.getValue(), Packet.intToByteArray_Little(maxCount));
        }
    }

    /**
     * One entry of the device's Wi-Fi list.
     */
    public static class NebulaIOCtrlMsgSSIDListResp {
        public final String ssid;
        public final int enctype;

        NebulaIOCtrlMsgSSIDListResp(String ssid, int enctype) {
            this.ssid = ssid;
            this.enctype = enctype;
        }
    }

    /**
     * The entries of an SSID list response; a count larger than the data holds is cut to it.
     */
    public static List<NebulaIOCtrlMsgSSIDListResp> ByteArrayToSSIDList(byte[] data) {
        List<NebulaIOCtrlMsgSSIDListResp> list = new ArrayList<>();
        int count = Math.min(Packet.byteArrayToInt_Little(data, 0), (data.length - 4) / (SSID_SIZE + 4));
        for (int i = 0, offset = 4; i < count; i++, offset += SSID_SIZE + 4) {
            list.add(new NebulaIOCtrlMsgSSIDListResp(getString(data, offset, SSID_SIZE), Packet.byteArrayToInt_Little(data, offset + SSID_SIZE)));
        }
        return list;
    }

    public static class NebulaIOCtrlMsgSetWifiReq extends NebulaLANAPIs.NebulaIOCtrlMsg {
        public NebulaIOCtrlMsgSetWifiReq(String ssid, String key, int enctype) {
            super(NebulaIOCtrlType.IOCTRL_SETWIFI_REQ.getValue(), new byte[SSID_SIZE + KEY_SIZE + 4]);
            putString(data, 0, SSID_SIZE, ssid);
            putString(data, SSID_SIZE, KEY_SIZE, key);
            System.arraycopy(Packet.intToByteArray_Little(enctype), 0, data, SSID_SIZE + KEY_SIZE, 4);
        }
    }

    public static class NebulaIOCtrlMsgSetWifiResp {
        public final int result;

        public NebulaIOCtrlMsgSetWifiResp(byte[] data) {
            result = Packet.byteArrayToInt_Little(data, 0);
        }
    }

    public static class NebulaIOCtrlMsgSetRegionReq extends NebulaLANAPIs.NebulaIOCtrlMsg {
        public NebulaIOCtrlMsgSetRegionReq(TUTKRegion region) {
            super(NebulaIOCtrlType.IOCTRL_SETREGION_REQ.getValue(), Packet.intToByteArray_Little(region.getValue()));
        }
    }

    public static class NebulaIOCtrlMsgSetRegionResp {
        public final int result;

        public NebulaIOCtrlMsgSetRegionResp(byte[] data) {
            result = Packet.byteArrayToInt_Little(data, 0);
        }
    }
}
