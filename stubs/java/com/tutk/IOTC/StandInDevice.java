/*
 * Stand-in for the camera device and the P2P servers behind the SDK stand-ins (IOTCAPIs, AVAPIs,
 * RDTAPIs, NebulaAPIs, NebulaLANAPIs): one in-process world of devices that a test or the example
 * sets up and reads back. Bytes pass for real between the app end (the SDK calls) and the device
 * end (the members below); the device answers only with what the test configured.
 *
 * Set up:
 *   StandInDevice.add(uid, password, authKey, pin)   a device; the UID is also its Nebula UDID;
 *                                                    authKey null for none; account "admin"
 *   StandInDevice.get(uid) / StandInDevice.reset()   look one up / remove all and close everything
 *   fields account, password, authKey, pin, securityMode (what AUTO resolves to, default 1),
 *   serviceType (default 0)                          settable at any time
 *   jsonReplier = request -> reply                   answers avSendJSONCtrlRequest and
 *                                                    Nebula_Client_Send_Command (null, or a null
 *                                                    reply: no answer, the call times out);
 *                                                    it runs with the stand-ins' lock held, so it
 *                                                    must not wait on other threads
 *   sendIOCtrl(channel, type, data)                  an IOCtrl to the app's AV client on channel
 *   queueVideo / queueAudio(channel, frameInfo, data)  frames streamed to the app on channel
 *   serveFile(channel, name, content)                files sent when the app opens an AV client
 *                                                    (chunks with the 76-byte info block) or an
 *                                                    RDT channel (RDT packets) on channel
 *   setWifiList(Wifi...)                             the SSID list it answers on the LAN
 *   sendLanIOCtrl(type, data)                        a LAN IOCtrl to the app
 * Read back (copies):
 *   ioCtrls()        IOCtrls the app sent (channel, type, data), start/stop speak included
 *   jsonRequests()   JSON requests the app sent over AV or Nebula
 *   frames()         audio and video frames the app sent (channel, audio, frameInfo, data)
 *   uploadedFiles()  files received whole (name -> bytes), over AV (frames whose info block is the
 *                    76-byte file block) or RDT
 *   lastWifiSsid, lastWifiKey, lastWifiEnctype, lastRegion   the last set-Wi-Fi/set-region request
 *   StandInDevice.await(condition, timeoutMs)        waits until condition holds (checked on change)
 *
 * The device answers on the LAN: SSID list (up to the count asked), set-Wi-Fi (result 0 when the
 * SSID is in its list, else -1), set-region (0 for a known region value, else -1), Nebula bind
 * (a new bind cipher). A PIN bind also issues a bind cipher; a bind cipher is the credential that
 * Nebula_Client_New_From_String takes and that Nebula_Client_Connect checks with the device.
 * Codes: IOTC -14 invalid SID, -15 unknown device, -46 wrong auth key; AV -20000 buffer too small,
 * -20006 exceed max size, -20009 wrong account or password, -20010 invalid or closed index,
 * -20011 timeout, -20012 no data ready; RDT -10007 timeout, -10008 invalid RDT id, -10010 invalid
 * SID; Nebula -40001 invalid argument or credential, -40002 timeout, -40003 aborted, -40004 wrong
 * PIN or credential, -40005 not connected; licence key -1, always.
 */
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

public final class StandInDevice {
    /** Guards every piece of state of the stand-ins; notified on every change. */
    static final Object LOCK = new Object();
    static final Map<String, StandInDevice> devices = new LinkedHashMap<>();
    static final Map<Integer, Session> sessions = new HashMap<>();
    static final Map<Integer, Av> avs = new HashMap<>();
    static int nextSid, nextAv;
    private static final SecureRandom random = new SecureRandom();
    private static final int CHUNK = 10240;

    public static final class IOCtrl {
        public final int channel, type;
        public final byte[] data;

        IOCtrl(int channel, int type, byte[] data) {
            this.channel = channel;
            this.type = type;
            this.data = data;
        }
    }

    public static final class Frame {
        public final int channel;
        public final boolean audio;
        public final byte[] frameInfo, data;

        Frame(int channel, boolean audio, byte[] frameInfo, byte[] data) {
            this.channel = channel;
            this.audio = audio;
            this.frameInfo = frameInfo;
            this.data = data;
        }
    }

    public static final class Wifi {
        public final String ssid;
        public final int enctype;

        public Wifi(String ssid, int enctype) {
            this.ssid = ssid;
            this.enctype = enctype;
        }
    }

    static final class Session {
        final int sid;
        final StandInDevice device;
        final Set<Integer> channels = new HashSet<>();

        Session(int sid, StandInDevice device) {
            this.sid = sid;
            this.device = device;
        }
    }

    /** An AV index, client or server: the device end is the same device channel. */
    static final class Av {
        final Session session;
        final int channel;
        final int[] frameNo = new int[2];

        Av(Session session, int channel) {
            this.session = session;
            this.channel = channel;
        }
    }

    public final String uid;
    public volatile String account = "admin", password, authKey, pin;
    public volatile int securityMode = 1, serviceType = 0;
    public volatile Function<String, String> jsonReplier;
    public volatile String lastWifiSsid, lastWifiKey;
    public volatile int lastWifiEnctype;
    public volatile TUTKRegion lastRegion;

    private final Map<Integer, ArrayDeque<IOCtrl>> ioToApp = new HashMap<>();
    private final Map<String, ArrayDeque<Frame>> framesToApp = new HashMap<>();
    private final Map<Integer, Map<String, byte[]>> served = new HashMap<>();
    private final List<IOCtrl> ioCtrls = new ArrayList<>();
    private final List<String> json = new ArrayList<>();
    private final List<Frame> frames = new ArrayList<>();
    private final Map<String, byte[]> uploaded = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> partial = new HashMap<>();
    private final Set<String> ciphers = new HashSet<>();
    private List<Wifi> wifi = new ArrayList<>();

    private StandInDevice(String uid, String password, String authKey, String pin) {
        this.uid = uid;
        this.password = password;
        this.authKey = authKey;
        this.pin = pin;
    }

    public static StandInDevice add(String uid, String password, String authKey, String pin) {
        synchronized (LOCK) {
            StandInDevice device = new StandInDevice(uid, password, authKey, pin);
            devices.put(uid, device);
            LOCK.notifyAll();
            return device;
        }
    }

    public static StandInDevice get(String uid) {
        synchronized (LOCK) {
            return devices.get(uid);
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            devices.clear();
            sessions.clear();
            avs.clear();
            RDTAPIs.rdts.clear();
            NebulaAPIs.clients.clear();
            NebulaLANAPIs.Nebula_WiFi_Setup_Stop_On_LAN();
            LOCK.notifyAll();
        }
    }

    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (LOCK) {
            while (!condition.getAsBoolean()) {
                if (!waitUntil(deadline)) {
                    return condition.getAsBoolean();
                }
            }
            return true;
        }
    }

    public void sendIOCtrl(int channel, int type, byte[] data) {
        synchronized (LOCK) {
            ioQueue(channel).add(new IOCtrl(channel, type, data.clone()));
            LOCK.notifyAll();
        }
    }

    public void queueVideo(int channel, byte[] frameInfo, byte[] data) {
        queueFrame(new Frame(channel, false, frameInfo.clone(), data.clone()));
    }

    public void queueAudio(int channel, byte[] frameInfo, byte[] data) {
        queueFrame(new Frame(channel, true, frameInfo.clone(), data.clone()));
    }

    public void serveFile(int channel, String name, byte[] content) {
        synchronized (LOCK) {
            served.computeIfAbsent(channel, c -> new LinkedHashMap<>()).put(name, content.clone());
        }
    }

    public void setWifiList(Wifi... list) {
        synchronized (LOCK) {
            wifi = new ArrayList<>(Arrays.asList(list));
        }
    }

    public void sendLanIOCtrl(int type, byte[] data) {
        synchronized (LOCK) {
            NebulaLANAPIs.replies.add(new IOCtrl(-1, type, data.clone()));
            LOCK.notifyAll();
        }
    }

    public List<IOCtrl> ioCtrls() {
        synchronized (LOCK) {
            return new ArrayList<>(ioCtrls);
        }
    }

    public List<String> jsonRequests() {
        synchronized (LOCK) {
            return new ArrayList<>(json);
        }
    }

    public List<Frame> frames() {
        synchronized (LOCK) {
            return new ArrayList<>(frames);
        }
    }

    public Map<String, byte[]> uploadedFiles() {
        synchronized (LOCK) {
            return new LinkedHashMap<>(uploaded);
        }
    }

    // ---- used by the SDK stand-ins, with LOCK held ----

    /** Waits on LOCK until notified or the deadline; false once the deadline has passed. */
    static boolean waitUntil(long deadline) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
            return false;
        }
        try {
            LOCK.wait(left);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    static int openSession(int sid, StandInDevice device) {
        sessions.put(sid, new Session(sid, device));
        return sid;
    }

    static void closeSession(int sid) {
        Session session = sessions.remove(sid);
        avs.values().removeIf(av -> av.session == session);
        RDTAPIs.rdts.values().removeIf(rdt -> rdt.session == session);
        LOCK.notifyAll();
    }

    static int openAv(Session session, int channel) {
        session.channels.add(channel);
        avs.put(nextAv, new Av(session, channel));
        return nextAv++;
    }

    static void closeAv(int avIndex) {
        Av av = avs.remove(avIndex);
        if (av != null) {
            av.session.channels.remove(av.channel);
        }
        LOCK.notifyAll();
    }

    ArrayDeque<IOCtrl> ioQueue(int channel) {
        return ioToApp.computeIfAbsent(channel, c -> new ArrayDeque<>());
    }

    ArrayDeque<Frame> frameQueue(int channel, boolean audio) {
        return framesToApp.computeIfAbsent((audio ? "a" : "v") + channel, c -> new ArrayDeque<>());
    }

    private void queueFrame(Frame frame) {
        synchronized (LOCK) {
            frameQueue(frame.channel, frame.audio).add(frame);
            LOCK.notifyAll();
        }
    }

    void receiveIOCtrl(int channel, int type, byte[] data) {
        ioCtrls.add(new IOCtrl(channel, type, data));
        LOCK.notifyAll();
    }

    /** A frame from the app; a video frame with the 76-byte file info block is a file chunk. */
    void receiveFrame(int channel, boolean audio, byte[] frameInfo, byte[] data) {
        if (!audio && frameInfo.length == 76) {
            receiveFileChunk(string(frameInfo, 0, 64), Packet.byteArrayToInt_Little(frameInfo, 64), data, 0, data.length);
        } else {
            frames.add(new Frame(channel, audio, frameInfo, data));
        }
        LOCK.notifyAll();
    }

    /** Parses the whole RDT upload packets at the start of pending; returns the bytes left over. */
    byte[] receiveRdt(byte[] pending) {
        int p = 0;
        while (pending.length - p >= 79) {
            int body = Packet.byteArrayToInt_Little(pending, p + 72);
            if (pending.length - p < 79 + body) {
                break;
            }
            receiveFileChunk(string(pending, p + 4, 64), Packet.byteArrayToInt_Little(pending, p + 68), pending, p + 77, body);
            p += 79 + body;
        }
        return Arrays.copyOfRange(pending, p, pending.length);
    }

    private void receiveFileChunk(String name, int total, byte[] data, int offset, int length) {
        ByteArrayOutputStream out = partial.computeIfAbsent(name, n -> new ByteArrayOutputStream());
        out.write(data, offset, length);
        if (out.size() >= total) {
            uploaded.put(name, out.toByteArray());
            partial.remove(name);
        }
        LOCK.notifyAll();
    }

    /** Queues the files served on channel as video frames, each chunk with its 76-byte info block. */
    void streamFiles(int channel) {
        for (byte[][] chunk : fileChunks(channel)) {
            frameQueue(channel, false).add(new Frame(channel, false, Arrays.copyOf(chunk[0], 76), chunk[1]));
        }
    }

    /** The files served on channel as one RDT stream: "IOTC", the 73-byte file info, data, "GC". */
    byte[] rdtStream(int channel) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[][] chunk : fileChunks(channel)) {
            out.write('I');
            out.write('O');
            out.write('T');
            out.write('C');
            out.write(chunk[0], 0, 73);
            out.write(chunk[1], 0, chunk[1].length);
            out.write('G');
            out.write('C');
        }
        return out.toByteArray();
    }

    /** Each chunk: file info (name 64, total size 4, chunk size 4, end flag 1), then data. */
    private List<byte[][]> fileChunks(int channel) {
        List<byte[][]> chunks = new ArrayList<>();
        List<Map.Entry<String, byte[]>> files = new ArrayList<>(served.getOrDefault(channel, new HashMap<>()).entrySet());
        for (int f = 0; f < files.size(); f++) {
            byte[] content = files.get(f).getValue();
            int offset = 0;
            do {
                int size = Math.min(CHUNK, content.length - offset);
                byte[] info = new byte[73];
                putString(info, 0, 64, files.get(f).getKey());
                System.arraycopy(Packet.intToByteArray_Little(content.length), 0, info, 64, 4);
                System.arraycopy(Packet.intToByteArray_Little(size), 0, info, 68, 4);
                info[72] = (byte) (f == files.size() - 1 && offset + size == content.length ? 1 : 0);
                chunks.add(new byte[][]{info, Arrays.copyOfRange(content, offset, offset + size)});
                offset += size;
            } while (offset < content.length);
        }
        return chunks;
    }

    /** Records a JSON request and waits for the replier's answer; null when none came in time. */
    String jsonReply(String request, long deadline, NebulaAbort abort) {
        json.add(request);
        LOCK.notifyAll();
        while (abort == null || !abort.aborted) {
            Function<String, String> replier = jsonReplier;
            String reply = replier != null ? replier.apply(request) : null;
            if (reply != null) {
                return reply;
            }
            if (!waitUntil(deadline)) {
                break;
            }
        }
        return null;
    }

    /** A new bind cipher, which the device then accepts as a credential. */
    String newCipher() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder cipher = new StringBuilder();
        for (byte b : bytes) {
            cipher.append(String.format("%02x", b));
        }
        ciphers.add(cipher.toString());
        return cipher.toString();
    }

    boolean acceptsCipher(String cipher) {
        return ciphers.contains(cipher);
    }

    /** Changes the password and issues a new auth key of 8 letters and digits. */
    String changePassword(String newPassword) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        password = newPassword;
        authKey = key.toString();
        return authKey;
    }

    /** Answers a LAN request in NebulaWiFiConfig's layouts; null for a type it does not know. */
    IOCtrl answerLan(int type, byte[] data) {
        if (type == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SSIDLIST_REQ.getValue()) {
            int count = Math.min(Packet.byteArrayToInt_Little(data, 0), wifi.size());
            byte[] reply = new byte[4 + 36 * count];
            System.arraycopy(Packet.intToByteArray_Little(count), 0, reply, 0, 4);
            for (int i = 0; i < count; i++) {
                putString(reply, 4 + 36 * i, 32, wifi.get(i).ssid);
                System.arraycopy(Packet.intToByteArray_Little(wifi.get(i).enctype), 0, reply, 36 + 36 * i, 4);
            }
            return new IOCtrl(-1, NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SSIDLIST_RESP.getValue(), reply);
        } else if (type == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SETWIFI_REQ.getValue()) {
            lastWifiSsid = string(data, 0, 32);
            lastWifiKey = string(data, 32, 64);
            lastWifiEnctype = Packet.byteArrayToInt_Little(data, 96);
            boolean known = wifi.stream().anyMatch(w -> w.ssid.equals(lastWifiSsid));
            return new IOCtrl(-1, NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SETWIFI_RESP.getValue(), Packet.intToByteArray_Little(known ? 0 : -1));
        } else if (type == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SETREGION_REQ.getValue()) {
            lastRegion = TUTKRegion.toRegion(Packet.byteArrayToInt_Little(data, 0));
            return new IOCtrl(-1, NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SETREGION_RESP.getValue(), Packet.intToByteArray_Little(lastRegion != null ? 0 : -1));
        } else if (type == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_NEBULA_BIND_REQ.getValue()) {
            byte[] reply = new byte[64];
            putString(reply, 0, 64, newCipher());
            return new IOCtrl(-1, NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_NEBULA_BIND_RESP.getValue(), reply);
        }
        return null;
    }

    private static void putString(byte[] dst, int offset, int length, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, dst, offset, Math.min(bytes.length, length));
    }

    private static String string(byte[] src, int offset, int length) {
        return Packet.byteToString(Arrays.copyOfRange(src, offset, offset + length));
    }
}
