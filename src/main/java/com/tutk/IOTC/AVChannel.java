/*
 * Holds the state of one AV channel on a camera: its identifiers, video and audio parameters,
 * frame and message queues, and references to the worker threads that use them. It also runs a
 * server side on the camera's session. getFreeChannel reserves a channel and caches it, then
 * avServStart starts an AV server on that cached channel, so the two must be called in that order.
 * avServStop releases both unless both send-thread fields are set, then resets the cached values
 * to -1. The nested handlers answer the AV server's authentication and request callbacks, and the
 * two password handlers hand back the stored password.
 */
package com.tutk.IOTC;

import android.text.TextUtils;

import com.tutk.utils.IOTCameraSpUtils;

import java.util.ArrayList;

public class AVChannel {
    private final int channel;
    /**
     * Stays -1 until a caller assigns an index through setAVIndex.
     */
    private int avIndex = -1;
    private String password = null;

    private long serviceType;

    public int avServChannel = 0;

    public Camera.DropMode dropMode = Camera.DropMode.FAST_DECODE;
    public boolean useLocalTimestamp = false;
    /**
     * A negative value turns fast decode off (see isFastDecodeEnabled). It is volatile so a change
     * made on one thread is seen by the threads that read it.
     */
    public volatile long fastDecodeSleepTime = -1L;

    public int videoFPS = 0;
    public int videoBPS = 0;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public int videoCodec = 0;
    public int videoRotation = 0;
    public long videoMaxCacheTime = 1500;
    public long videoTimestampDiff = 0;
    public long videoAverageDuringTimeMs = 0;

    public VideoMonitor videoMonitor = null;

    public int audioBPS = 0;
    public int audioSoundToPhoneCodecId = 0;
    public int audioSoundToDeviceCodecId = AVFrame.MEDIA_CODEC_AUDIO_SPEAK_DEFAULT;
    public int audioAvFrameChannelConfig = 0;
    public int audioAvFrameDataBits = 1;
    public int audioAvFrameSampleRate = 0;
    public boolean audioCustomSoundToDevice = false;

    public boolean isSelfPlayAudio = false;
    public boolean isSelfSendAudio = false;
    public boolean isSelfSendVideo = false;

    public LatencyAudioTrack audioTrack = null;

    public RecvAudioThread threadRecvAudio = null;
    public AudioDecodeThread threadDecodeAudio = null;
    public AudioSendThread mThreadSendAudio = null;

    public AudioPlayThread mThreadPlayAudio = null;
    public final FrameQueue audioFrameQueue;
    public final FrameQueue videoDecodeFrameQueue;
    public final FrameQueue videoReceivedFrameQueue;

    public SendVideoThread mThreadSendVideo  = null;

    public final LocalRecording localRecording;
    /**
     * Cached result of IOTC_Session_Get_Free_Channel. It is -1 while nothing is reserved and is
     * reset to -1 by avServStop.
     */
    private int freeChannel = -1;
    /**
     * Cached result of avServStartEx. It is -1 while no server runs and is reset to -1 by
     * avServStop.
     */
    private int avServIndex = -1;

    public DeviceStartThread threadStartDev = null;
    public RecvIOCtrlThread threadRecvIOCtrl = null;
    public SendIOCtrlThread threadSendIOCtrl = null;
    public RecvVideoThread threadRecvVideo = null;
    public DecodeVideoThread threadDecVideo = null;
    public JsonCtrlThread threadJsonCtrl = null;


    public final FrameQueue2 IOCtrlQueue;
    public final MessageQueue jsonCtrlQueue;

    public AVChannel(int channel) {
        this.channel = channel;
        // Starts with every bit of an unsigned 32-bit value set, until setServiceType replaces it.
        this.serviceType = 4294967295L;
        this.IOCtrlQueue = new FrameQueue2();
        this.jsonCtrlQueue = new MessageQueue();

        this.videoDecodeFrameQueue = new FrameQueue();
        this.videoReceivedFrameQueue = new FrameQueue();
        this.audioFrameQueue = new FrameQueue();
        this.localRecording = new LocalRecording();
    }

    /**
     * Zero counts as enabled. For example, the default -1 gives false and 0 gives true.
     */
    boolean isFastDecodeEnabled() {
        return this.fastDecodeSleepTime >= 0;
    }

    public int getChannel() {
        return channel;
    }

    public FrameQueue2 getIOCtrlQueue() {
        return IOCtrlQueue;
    }

    public MessageQueue getJsonCtrlQueue() {
        return jsonCtrlQueue;
    }

    public int getAVIndex() {
        return this.avIndex;
    }

    public void setAVIndex(int avIndex) {
        this.avIndex = avIndex;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getServiceType() {
        return serviceType;
    }

    public void setServiceType(long serviceType) {
        this.serviceType = serviceType;
    }

    public void setAvServChannel(int avServChannel) {
        this.avServChannel = avServChannel;
    }

    public int getAvServChannel() {
        return avServChannel;
    }

    /**
     * Reserves a channel only once. A non-negative cached value is returned without calling the
     * SDK again. A negative result is still stored, but because the check is >= 0, the next call
     * asks the SDK again.
     */
    synchronized int getFreeChannel(Camera camera) {
        if (freeChannel >= 0) {
            LogUtils.i("AVChannel", "getFreeChannel", "Already [IOTCAPIs.IOTC_Session_Get_Free_Channel] freeChannel = " + freeChannel);
            return freeChannel;
        }

        freeChannel = IOTCAPIs.IOTC_Session_Get_Free_Channel(camera.getSID());

        LogUtils.w("AVChannel", "getFreeChannel", "[IOTCAPIs.IOTC_Session_Get_Free_Channel] freeChannel = " + freeChannel);
        return freeChannel;
    }


    /**
     * The in-config uses the cached freeChannel, so getFreeChannel must succeed first or -1 is
     * passed as the channel. As with getFreeChannel, a negative index is stored but not treated as
     * started, so a later call retries.
     */
    synchronized int avServStart(Camera camera, boolean isConnectedSession) {
        if (avServIndex >= 0) {
            // Are we already servicing for this AVChannel?
            LogUtils.i("AVChannel", "avServStart", "Already [AVAPIs.avServStartEx] index = " + avServIndex);
            return avServIndex;
        }

        // Build the server start configuration with the authentication callbacks
        St_AVServStartInConfig stAVServStartInConfig = new St_AVServStartInConfig();
        final St_AVServStartOutConfig stAVServStartOutConfig = new St_AVServStartOutConfig();
        int index;

        stAVServStartInConfig.iotc_session_id = camera.getSID();
        stAVServStartInConfig.iotc_channel_id = freeChannel;
        stAVServStartInConfig.timeout_sec = 30;
        stAVServStartInConfig.server_type = 0;
        // Resend is switched on only when the caller says the session is connected.
        if (isConnectedSession) {
            stAVServStartInConfig.resend = 1;
        } else {
            stAVServStartInConfig.resend = 0;
        }

        // The stored mode is keyed per device UID and channel, so a UID "ABC" on channel 0 reads
        // key "sp_security_modeABC0". When nothing is stored, it falls back to the AUTO mode
        // value.
        stAVServStartInConfig.security_mode = (int) IOTCameraSpUtils.get("sp_security_mode" + camera.getDevUID() + this.channel, Camera.SecurityMode.AUTO.getValue());

        stAVServStartInConfig.password_auth = new PasswordAuthHandler();
        stAVServStartInConfig.token_auth = new TokenAuthHandler();
        stAVServStartInConfig.token_request = new TokenRequestHandler();
        stAVServStartInConfig.token_delete = new TokenDeleteHandler();
        stAVServStartInConfig.identity_array_request = new IdentityArrayRequestHandler();
        stAVServStartInConfig.ability_request = new AbilityRequestHandler();
        stAVServStartInConfig.change_password_request = new ChangePasswordRequestHandler();
        stAVServStartInConfig.json_request = new JsonRequestHandler();
        // Lets the server accept logins with an empty password, which pairs with
        // PasswordAuthHandler handing back "" for an empty account.
        stAVServStartInConfig.accept_empty_password = 1;
        index = AVAPIs.avServStartEx(stAVServStartInConfig, stAVServStartOutConfig);
        avServIndex = index;

        LogUtils.w("AVChannel", "avServStart", "[AVAPIs.avServStartEx] index = " + avServIndex);
        return index;
    }

    /**
     * Synchronized with getFreeChannel and avServStart, so a stop cannot interleave with a
     * reservation or a start on the same channel.
     */
    synchronized void avServStop(Camera camera) {
        Thread videoThread = mThreadSendVideo;
        Thread audioThread = mThreadSendAudio;
        long videoThreadId = -1L;
        long audioThreadId = -1L;

        if (videoThread != null) {
            videoThreadId = videoThread.getId();
        }
        if (audioThread != null) {
            audioThreadId = audioThread.getId();
        }

        // Keep the server running while both send threads still exist
        if (-1L != videoThreadId && -1L != audioThreadId) {
            LogUtils.i("AVChannel", "avServStop", "Cancel avServStop because mThreadSendVideo = " + videoThreadId + " mThreadSendAudio = " + audioThreadId);
            return;
        }

        // A server that returned an index is stopped through that index.
        if (avServIndex >= 0) {
            AVAPIs.avServStop(avServIndex);
            LogUtils.w("AVChannel", "avServStop", "[AVAPIs.avServStop] index = " + avServIndex);
        }
        // When no server index is held but a channel is reserved, avServExit is called on the
        // session and channel instead.
        if (avServIndex == -1 && freeChannel >= 0) {
            AVAPIs.avServExit(camera.getSID(), freeChannel);
            LogUtils.w("AVChannel", "avServStop", "[AVAPIs.avServExit] sid = " + camera.getSID() + " freeChannel = " + freeChannel);
        }

        // The reserved channel is switched off in both cases, after the server has been stopped or
        // exited.
        if (freeChannel >= 0) {
            IOTCAPIs.IOTC_Session_Channel_OFF(camera.getSID(), freeChannel);
            LogUtils.w("AVChannel", "avServStop", "[IOTCAPIs.IOTC_Session_Channel_OFF] sid = " + camera.getSID() + " freeChannel = " + freeChannel);
        }

        // Clearing both values makes the next getFreeChannel and avServStart reserve and start
        // again instead of returning stale values.
        avServIndex = -1;
        freeChannel = -1;
    }

    /**
     * Fills slot 0 of the output array with the stored password when the account name is
     * non-empty, and with "" otherwise. A null array is skipped, and the result is always 0.
     */
    private class PasswordAuthHandler implements AVAPIs.avPasswordAuthFn {
        @Override
        public int password_auth(String acceptable_account, String[] actual_password) {
            if (!TextUtils.isEmpty(acceptable_account)) {
                if (actual_password != null) {
                    actual_password[0] = password;
                }
            } else {
                if (actual_password != null) {
                    actual_password[0] = "";
                }
            }

            return 0;
        }
    }

    private class TokenAuthHandler implements AVAPIs.avTokenAuthFn {
        @Override
        public int token_auth(String acceptable_account, String[] actual_password) {
            // Unlike PasswordAuthHandler, this neither checks the array for null nor looks at the
            // account name.
            actual_password[0] = AVChannel.this.password;

            return 0;
        }
    }

    /**
     * Returns 1 without filling token_response.
     */
    private static class TokenRequestHandler implements AVAPIs.avTokenRequestFn {
        @Override
        public int token_request(int avIndex, String acceptable_account, String token_id, String[] token_response) {
            return 1;
        }
    }

    /**
     * Returns 1 without using the token id.
     */
    private static class TokenDeleteHandler implements AVAPIs.avTokenDeleteFn {
        @Override
        public int token_delete(int avIndex, String token_id) {
            return 1;
        }
    }

    /**
     * Leaves user_names and array_size exactly as the caller passed them.
     */
    private static class IdentityArrayRequestHandler implements AVAPIs.avIdentityArrayRequestFn {
        @Override
        public void identity_array_request(int avIndex, ArrayList<String> user_names, int[] array_size) {

        }
    }

    /**
     * Leaves ability_set as passed.
     */
    private static class AbilityRequestHandler implements AVAPIs.avAbilityRequestFn {
        @Override
        public void ability_request(int avIndex, String[] ability_set) {
        }
    }

    /**
     * Returns 1 and never touches the stored password field.
     */
    private static class ChangePasswordRequestHandler implements AVAPIs.avChangePasswordRequestFn {
        @Override
        public int change_password_request(int avIndex, String user_name, String old_password, String new_password, String err_msg_info) {
            return 1;
        }
    }

    /**
     * Returns 0 and leaves json_request unfilled.
     */
    private static class JsonRequestHandler implements AVAPIs.avJsonCtrlRequestFn {
        @Override
        public int json_request(int avIndex, String acceptable_account, String requested_login_type, String[] json_request) {
            // No handling
            return 0;
        }
    }
}
