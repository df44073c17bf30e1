// Stand-in for the P2P SDK's AV module: AV client and server indexes on sessions to the in-process
// StandInDevice (see there), with IOCtrls, JSON requests and frames passing both ways as real
// bytes. Frame info blocks are opaque: stored and handed back exactly as given. Init, version and
// log calls only accept or store.
package com.tutk.IOTC;

import static com.tutk.IOTC.StandInDevice.LOCK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class AVAPIs {
    public static final int AV_ER_EXCEED_MAX_SIZE = -20006;
    public static final int AV_ER_DATA_NOREADY = -20012;
    private static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20000;
    private static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    private static final int AV_ER_INVALID_SID = -20010;
    private static final int AV_ER_TIMEOUT = -20011;

    static St_LogAttr logAttr;

    public interface avPasswordAuthFn {
        int password_auth(String account, String[] password);
    }

    public interface avTokenAuthFn {
        int token_auth(String identity, String[] token);
    }

    public interface avTokenRequestFn {
        int token_request(int avIndex, String identity, String identityDescription, String[] token);
    }

    public interface avTokenDeleteFn {
        int token_delete(int avIndex, String identity);
    }

    public interface avIdentityArrayRequestFn {
        void identity_array_request(int avIndex, ArrayList<String> identities, int[] count);
    }

    public interface avAbilityRequestFn {
        void ability_request(int avIndex, String[] ability);
    }

    public interface avChangePasswordRequestFn {
        int change_password_request(int avIndex, String account, String oldPassword, String newPassword, String newAuthKey);
    }

    public interface avJsonCtrlRequestFn {
        int json_request(int avIndex, String account, String request, String[] response);
    }

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static int avDeInitialize() {
        return 0;
    }

    public static String avGetAVApiVersionString() {
        // A fixed text, where the SDK gives its version string.
        return "stand-in";
    }

    public static int AV_Set_Log_Attr(St_LogAttr attr) {
        logAttr = attr;
        return 0;
    }

    /**
     * Opens a client index on the session's channel once the device accepts account and password;
     * AUTO security resolves to the device's mode. Files the device serves there start streaming.
     */
    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        synchronized (LOCK) {
            StandInDevice.Session session = StandInDevice.sessions.get(in.iotc_session_id);
            if (session == null) {
                return AV_ER_INVALID_SID;
            }
            StandInDevice device = session.device;
            if (!Objects.equals(device.account, in.account_or_identity) || !Objects.equals(device.password, in.password_or_token)) {
                return AV_ER_WRONG_VIEWACCorPWD;
            }
            out.security_mode = in.security_mode == 2 ? device.securityMode : in.security_mode;
            out.server_type = device.serviceType;
            device.streamFiles(in.iotc_channel_id);
            return StandInDevice.openAv(session, in.iotc_channel_id);
        }
    }

    public static void avClientStop(int avIndex) {
        synchronized (LOCK) {
            StandInDevice.closeAv(avIndex);
        }
    }

    /**
     * Does nothing here, because avClientStartEx returns without waiting and so there is no
     * pending start to end; in the SDK this breaks off a blocked avClientStartEx.
     */
    public static void avClientExit(int sid, int channel) {
    }

    /**
     * The size is ignored, where the SDK sets the receive buffer size for the index.
     */
    public static void avClientSetRecvBufMaxSize(int avIndex, int maxSize) {
    }

    /** Opens a server index on the session's channel; the device joins it at once. */
    public static int avServStartEx(St_AVServStartInConfig in, St_AVServStartOutConfig out) {
        synchronized (LOCK) {
            StandInDevice.Session session = StandInDevice.sessions.get(in.iotc_session_id);
            // Nothing in the config beyond session and channel is read, and the index opens at
            // once, where the SDK waits for a client to connect and authenticate.
            return session == null ? AV_ER_INVALID_SID : StandInDevice.openAv(session, in.iotc_channel_id);
        }
    }

    public static void avServStop(int avIndex) {
        avClientStop(avIndex);
    }

    /**
     * Does nothing, as avServStartEx never waits; in the SDK this ends a blocked avServStartEx.
     */
    public static void avServExit(int sid, int channel) {
    }

    /** The device takes every frame as it is sent, so nothing is ever buffered. */
    public static int avServResetBuffer(int avIndex, int target, int timeoutSec) {
        return 0;
    }

    public static float avResendBufUsageRate(int avIndex) {
        // Always 0 here, where the SDK reports how full the resend buffer is.
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int len) {
        synchronized (LOCK) {
            StandInDevice.Av av = StandInDevice.avs.get(avIndex);
            if (av == null) {
                return AV_ER_INVALID_SID;
            }
            av.session.device.receiveIOCtrl(av.channel, type, Arrays.copyOf(data, len));
            return 0;
        }
    }

    /** Waits up to timeoutMs for an IOCtrl from the device on this index's channel. */
    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int bufMaxSize, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (LOCK) {
            while (true) {
                StandInDevice.Av av = StandInDevice.avs.get(avIndex);
                if (av == null) {
                    return AV_ER_INVALID_SID;
                }
                StandInDevice.IOCtrl ioCtrl = av.session.device.ioQueue(av.channel).poll();
                if (ioCtrl != null) {
                    if (ioCtrl.data.length > bufMaxSize) {
                        return AV_ER_BUFPARA_MAXSIZE_INSUFF;
                    }
                    System.arraycopy(ioCtrl.data, 0, buf, 0, ioCtrl.data.length);
                    type[0] = ioCtrl.type;
                    return ioCtrl.data.length;
                }
                if (!StandInDevice.waitUntil(deadline)) {
                    return AV_ER_TIMEOUT;
                }
            }
        }
    }

    /** The device's JSON reply goes to response[0]; waits up to timeoutSec seconds for it. */
    public static int avSendJSONCtrlRequest(int avIndex, String request, String[] response, int timeoutSec) {
        synchronized (LOCK) {
            StandInDevice.Av av = StandInDevice.avs.get(avIndex);
            if (av == null) {
                return AV_ER_INVALID_SID;
            }
            String reply = av.session.device.jsonReply(request, System.currentTimeMillis() + timeoutSec * 1000L, null);
            if (reply == null) {
                return AV_ER_TIMEOUT;
            }
            response[0] = reply;
            return 0;
        }
    }

    /** The device checks account and old password, takes the new one and issues a new auth key. */
    public static int avClientRequestChangeServerPassword(int avIndex, String account, String oldPassword, String newPassword,
                                                          String[] newAuthKey, int[] newAuthKeyLength, int timeoutSec) {
        synchronized (LOCK) {
            StandInDevice.Av av = StandInDevice.avs.get(avIndex);
            if (av == null) {
                return AV_ER_INVALID_SID;
            }
            StandInDevice device = av.session.device;
            if (!Objects.equals(device.account, account) || !Objects.equals(device.password, oldPassword)) {
                return AV_ER_WRONG_VIEWACCorPWD;
            }
            newAuthKey[0] = device.changePassword(newPassword);
            newAuthKeyLength[0] = newAuthKey[0].length();
            return 0;
        }
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufMaxSize, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoMaxSize, int[] outFrameInfoSize, int[] frameIdx) {
        int size = receive(avIndex, false, buf, bufMaxSize, frameInfo, frameInfoMaxSize, outFrameInfoSize, frameIdx);
        if (size >= 0) {
            // Frames are only ever taken whole, so both sizes are the full frame; the SDK can
            // report a received size smaller than the frame size when packets are lost.
            outBufSize[0] = size;
            outFrameSize[0] = size;
        }
        return size;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufMaxSize, byte[] frameInfo, int frameInfoMaxSize, int[] frameIdx) {
        return receive(avIndex, true, buf, bufMaxSize, frameInfo, frameInfoMaxSize, null, frameIdx);
    }

    /** Takes the next frame the device queued on this index's channel without waiting. */
    private static int receive(int avIndex, boolean audio, byte[] buf, int bufMaxSize, byte[] frameInfo, int frameInfoMaxSize,
                               int[] outFrameInfoSize, int[] frameIdx) {
        synchronized (LOCK) {
            StandInDevice.Av av = StandInDevice.avs.get(avIndex);
            if (av == null) {
                return AV_ER_INVALID_SID;
            }
            StandInDevice.Frame frame = av.session.device.frameQueue(av.channel, audio).poll();
            if (frame == null) {
                return AV_ER_DATA_NOREADY;
            }
            if (frame.data.length > bufMaxSize) {
                return AV_ER_BUFPARA_MAXSIZE_INSUFF;
            }
            System.arraycopy(frame.data, 0, buf, 0, frame.data.length);
            int infoSize = Math.min(frame.frameInfo.length, frameInfoMaxSize);
            System.arraycopy(frame.frameInfo, 0, frameInfo, 0, infoSize);
            if (outFrameInfoSize != null) {
                outFrameInfoSize[0] = infoSize;
            }
            frameIdx[0] = av.frameNo[audio ? 1 : 0]++;
            return frame.data.length;
        }
    }

    public static int avSendAudioData(int avIndex, byte[] data, int len, byte[] frameInfo, int frameInfoLen) {
        return send(avIndex, true, data, len, frameInfo, frameInfoLen);
    }

    public static int avSendFrameData(int avIndex, byte[] data, int len, byte[] frameInfo, int frameInfoLen) {
        return send(avIndex, false, data, len, frameInfo, frameInfoLen);
    }

    private static int send(int avIndex, boolean audio, byte[] data, int len, byte[] frameInfo, int frameInfoLen) {
        synchronized (LOCK) {
            StandInDevice.Av av = StandInDevice.avs.get(avIndex);
            if (av == null) {
                return AV_ER_INVALID_SID;
            }
            av.session.device.receiveFrame(av.channel, audio, Arrays.copyOf(frameInfo, frameInfoLen), Arrays.copyOf(data, len));
            return 0;
        }
    }
}
