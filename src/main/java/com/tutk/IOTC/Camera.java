/*
 * Drives one remote camera device through the native IOTC, AV, RDT and Nebula layers. Static
 * methods set up and tear down the SDK and search the LAN, while each instance holds one device
 * session id and a list of AV channels, each with its own worker threads. Most public calls only
 * build a task and hand it to the shared BatchExecutor: the task's constructor looks up the
 * channel on the caller's thread, and its run method later starts or stops that channel's threads.
 * The usual order is TK_connect or TK_nebulaConnect, then TK_start per channel, then show, sound,
 * record or transfer calls, and finally TK_stop or TK_disconnect. The listener lists, snapshot
 * callbacks and transfer-thread maps are shared with the worker classes through protected
 * accessors.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.tutk.IOTC.camera.CameraMethod;
import com.tutk.IOTC.camera.ISnapshot;
import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.BatchExecutor;
import com.tutk.utils.DebugFileUtils;
import com.tutk.utils.IOTCameraSpUtils;
import com.tutk.utils.OnInitListener;
import com.tutk.utils.PermissionCheck;
import com.tutk.utils.Response;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each instance tracks one device UID at a time in mutable fields that executor tasks write and
 * the public query methods read.
 */
public class Camera implements CameraMethod {

    /**
     * 日志输出模式
     */
    public enum LogOutputMode {
        /**
         * 关闭
         */
        Close(-1),

        /**
         * 控制台
         */
        Console(0),

        /**
         * 文件
         */
        File(1),

        /**
         * 既输出到控制台也输出到文件
         */
        Both(2);
        /**
         * Numeric form of the mode, read through getValue: Close is -1 and the three output modes
         * are 0 to 2.
         */
        private final int value;

        LogOutputMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    public static final int DEFAULT_AV_CHANNEL = 0;
    /**
     * Account name that the two-argument TK_start passes on to the full TK_start.
     */
    public static final String DEFAULT_ACCOUNT = "admin";
    public static final String DEFAULT_AUTH_KEY = "00000000";
    // Connect to device
    public static final int CONNECTION_STATE_CONNECTING = 1;
    /**
     * The state codes run from 1 to 14 without gaps, with one constant per code.
     */
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_UNSUPPORTED = 7;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;
    public static final int CONNECTION_STATE_UNKNOWN_LICENSE = 9;
    public static final int CONNECTION_STATE_SLEEP = 10;
    public static final int CONNECTION_STATE_DEVICE_MAX_SESSION = 11;
    public static final int CONNECTION_STATE_POOR_NETWORKSIGNA = 12;
    public static final int CONNECTION_STATE_WRONG_AUTH_KEY = 13;
    public static final int CONNECTION_STATE_SELF_DISCONNECT = 14;
    // 请求手机铃声广播
    public static final String ACTION_START_SOUND_TO_PHONE = "com.tutk.IOTC.START_SOUND_TO_PHONE";
    /**
     * Each action string pairs with the start action above it, and all four strings are distinct.
     */
    public static final String ACTION_STOP_SOUND_TO_PHONE = "com.tutk.IOTC.STOP_SOUND_TO_PHONE";

    // 请求设备铃声广播
    public static final String ACTION_START_SOUND_TO_DEVICE = "com.tutk.IOTC.START_SOUND_TO_DEVICE";
    public static final String ACTION_STOP_SOUND_TO_DEVICE = "com.tutk.IOTC.STOP_SOUND_TO_DEVICE";
    // 连接区域
    public static final String REGION_STRING_CN = "cn";
    public static final String REGION_STRING_EU = "eu";
    public static final String REGION_STRING_US = "us";
    public static final String REGION_STRING_ASIA = "asia";
    /**
     * Default region that the one- and two-argument TK_connect pass on to ConnectTask.
     */
    public static final String REGION_STRING_ALL = "all";
    /**
     * Static, so every Camera instance shares one monitor. getLock hands it out, and
     * DisconnectTask calls notify on it before tearing threads down, which wakes one thread
     * waiting on it.
     */
    private static final Object LOCK = new Object();
    // AVAPIs.avInitialize 使用的内存大小
    private static int avInitBufferSize = 1024 * 4;
    // 总区域
    private static TUTKRegion masterRegion;
    // 声音到手机 播放来源
    protected static int soundToPhoneSource = AudioManager.STREAM_MUSIC;
    // 声音到手机 音量
    protected static float soundToPhoneVolume = 1.0f;
    // 声音到设备 采集来源
    protected static int soundToDeviceSource = MediaRecorder.AudioSource.MIC;
    // 声音到设备 音量
    protected static float soundToDeviceVolume = 2.0f;
    /**
     * Like the source and volume fields above it, this flag is static, so
     * TK_setSoundToDeviceCaptureSource changes it for every Camera instance at once. It starts
     * false.
     */
    protected static boolean soundToDeviceFlag = false;
    /**
     * 通道集合
     */
    private final List<AVChannel> channels = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let worker threads iterate the listeners while the app registers or
     * removes them, without locking. Each iteration sees a snapshot of the list taken when it
     * began.
     */
    private final List<InterfaceCtrl.MediaDataListener> mediaDataListeners = new CopyOnWriteArrayList<>();
    private final List<InterfaceCtrl.IOTCListener> iotcListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by channel number. putSnapshot fills it and TK_snapshot reads it, and TK_snapshot
     * returns false when the channel has no callback here.
     */
    private final ArrayMap<Integer, ISnapshot> snapshotCallbacks = new ArrayMap<>();
    /**
     * Keyed by the TimeCount argument, each entry holds an AvapiDownloadThread or an
     * RdtDownloadThread depending on the protocol given at start. Entries are stored as Object, so
     * the stop call casts them by protocol.
     */
    private final HashMap downloadThreads = new HashMap();
    /**
     * Same scheme for uploads: TimeCount maps to an UploadThread or an RdtUploadThread, and
     * removeUploadThread deletes the entry.
     */
    private final HashMap uploadThreads = new HashMap();
    /**
     * Connection-level threads. Each is created only while its field is null. DisconnectTask stops
     * and joins each one and sets the field back to null, and StopBindTask does the same for
     * bindThread.
     */
    private ConnectThread connectThread = null;
    private SessionCheckThread sessionThread = null;
    private NebulaBindThread bindThread = null;
    private NebulaConnectThread nebulaConnectThread = null;
    private NebulaCtrlThread keepAliveThread = null;
    /**
     * authType and securityMode are stored by the full TK_start and reused by TK_startDownload for
     * AVAPI downloads. They stay null until TK_start has been called.
     */
    private AuthType authType;
    private SecurityMode securityMode;
    /**
     * Starts as an empty string rather than null, so getDevUIDTail can call length() before any
     * connect. TK_connect, TK_nebulaStartBind and TK_nebulaConnect replace it.
     */
    private String devUID = "";
    private String account;
    private String password;
    /**
     * Set from TK_connect's argument, which is null for the one-argument form, and replaced by the
     * key that TK_changeAuthKey gets back.
     */
    private String authKey;
    /**
     * -1 means there is no Nebula client. DisconnectTask deletes the client only when the id is 0
     * or more, then resets it to -1.
     */
    private long nebulaClientId = -1;
    /**
     * Stays -1 until setSessionMode runs, and DisconnectTask resets it to -1.
     */
    private int sessionMode = -1;
    /**
     * Written through setSID. DisconnectTask closes the session only when the id is 0 or more,
     * then stores -1.
     */
    private int sid = -1;// 会话ID, >= 0 表示会话已连接
    /**
     * TK_connect sets this false and TK_nebulaConnect sets it true, so the last connect call
     * decides its value.
     */
    private boolean isNebula = false;
    /**
     * Written through setSupportAuthKey. While it is false, TK_changeAuthKey returns null without
     * contacting the device.
     */
    private boolean supportAuthKey = false;
    /**
     * Recorded only when DebugFileUtils.debugEnabled is on at TK_connect. Otherwise it stays -1 or
     * keeps the time of an earlier debug connect.
     */
    private long connectStartTime = -1;

    /**
     * Only the getter and setter pair below touch this field; this class neither creates nor
     * releases the recorder.
     */
    private AudioRecord audioRecord;

    // 视频数据控制器
    private CameraPreview previewController;


    /**
     * 日志使用开关
     *
     * @param logPath 日志路径
     * @param level   等级
     * @param mode    输出模式
     */
    public static void TK_setLogEnable(String logPath, LogLevel level, LogOutputMode mode) {
        // The settings are passed to LogUtils before the confirmation line is written, so that
        // line already goes through the new level and mode.
        LogUtils.setLogEnable(logPath, level, mode);
        LogUtils.i("IOTCamera", "setLogEnable", "mode = " + mode + " path = " + logPath + " level = " + level);
    }

    /**
     * 获取AAR版本
     *
     * @return AAR版本
     */
    public static String TK_getIOTCameraVersion() {
        // Returns a fixed string held in this class, unlike the two version getters below, which
        // query the native libraries.
        return "2.9.7";
    }

    /**
     * 获取IOTCAPIs版本
     *
     * @return IOTCAPIs版本
     */
    public static String TK_getIOTCAPIsVerion() {
        return IOTCAPIs.IOTC_Get_Version_String();
    }

    /**
     * 获取AVAPIs版本
     *
     * @return AVAPIs版本
     */
    public static String TK_getAVAPIsVersion() {
        return AVAPIs.avGetAVApiVersionString();
    }

    /**
     * 搜索LAN内的设备
     *
     * @param timeout_ms 超时时间
     * @return 返回UID和IP地址
     */
    public static synchronized st_LanSearchInfo[] TK_LanSearch(int timeout_ms) {
        // Synchronized on the Camera class, so searches from different threads run one after
        // another. The one-element int array is handed to the native call and never read
        // afterward.
        return IOTCAPIs.IOTC_Lan_Search(new int[1], timeout_ms);
    }

    /**
     * 设置总区域
     *
     * @param region 总区域
     */
    @Deprecated
    public static void TK_setMasterRegion(TUTKRegion region) {
        // Held in a static field until the next InitTask runs initIOTC, which applies the region
        // once and then clears it to null.
        masterRegion = region;
    }

    /**
     * 设置音视频初始化，指方分配内存，默认是1024*4
     *
     * @param maxMemorySize 指方分配内存 byte
     */
    public static void TK_setAvInitialize(int maxMemorySize) {
        // Only the value present when an InitTask runs initIOTC is used, so call this before
        // TK_initIOTC.
        avInitBufferSize = maxMemorySize;
    }

    /**
     * 初始化SDK
     *
     * @param license 授权码
     * @param uid     用于权限校验，为空时只检查本地包名
     * @param region  服务器区域
     * @param lis     完成回调
     */
    public static synchronized void TK_initIOTC(String license, String uid, TUTKRegion region, OnInitListener lis) {
        // Returns at once. The license check and native initialization run later on the
        // BatchExecutor, and the result reaches lis through success or failure.
        BatchExecutor.getInstance().execute(new InitTask(license, uid, region, lis));
    }

    /**
     * 反初始化SDK
     */
    public static synchronized int TK_unInitIOTC() {
        // Queues DeinitTask and returns 0 immediately, so the 0 says nothing about how the native
        // teardown calls end.
        BatchExecutor.getInstance().execute(new DeinitTask());
        return 0;
    }

    /**
     * 停止音视频
     */
    private void stopChannels(boolean bStopRecord, int... av_chs) {
        // Four stop tasks are built per channel, so 2 channels give an array of 8. Each task's
        // constructor looks up its channel right away on this thread.
        Runnable[] runnables = new Runnable[av_chs.length * 4];
        int runnableIndex = 0;
        for (int av_ch : av_chs) {
            runnables[runnableIndex++] = new StopVideoTask(av_ch);
            runnables[runnableIndex++] = new StopAudioSendTask(av_ch);
            runnables[runnableIndex++] = new StopSoundToPhoneTask(av_ch, bStopRecord);
            runnables[runnableIndex++] = new StopShowTask(av_ch, bStopRecord);
        }
        // This batch is built before any StopAvTask exists, because StopAvTask's constructor
        // removes the channel from channels at once. Tasks built after that removal would find no
        // channel and do nothing.
        BatchExecutor.getInstance().execute(runnables);

        // One StopAvTask per channel. It ends a running recording and drops the channel from the
        // list before its run method stops the control threads.
        runnables = new Runnable[av_chs.length];
        runnableIndex = 0;
        for (int av_ch : av_chs) {
            runnables[runnableIndex++] = new StopAvTask(av_ch, bStopRecord);
        }
        BatchExecutor.getInstance().execute(runnables);
    }

    /**
     * 启动接收声音
     */
    private void startAvChannel(int av_ch, boolean recvEnable, boolean playEnable, boolean recordEnable) {
        // Every sound-to-phone start goes through here, including the one startRecordingInternal
        // makes to feed audio into a recording.
        BatchExecutor.getInstance().execute(new StartSoundToPhoneTask(av_ch, recvEnable, playEnable, recordEnable));
    }

    /**
     * 设置声音到手机的播放管道
     */
    public static void TK_setSoundToPhonePlaySource(int source, float volume) {
        // Static settings shared by every Camera instance; nothing here touches audio threads that
        // are already running.
        soundToPhoneSource = source;
        soundToPhoneVolume = volume;
    }

    /**
     * 设置声音到设备的采集管道
     */
    public static void TK_setSoundToDeviceCaptureSource(int source, float volume, boolean enable) {
        // Also static. Source, volume and the enable flag are replaced together for all instances.
        soundToDeviceSource = source;
        soundToDeviceVolume = volume;
        soundToDeviceFlag = enable;
    }

    /**
     * Uses the codec and size the channel already took from received video. Any of them at 0 or
     * below means no usable video has arrived, so the call fails before any audio is started.
     */
    private boolean startRecordingInternal(int av_ch, Uri uri, String path, boolean skipAudio) {
        for (AVChannel session : channels) {
            if (session.getChannel() != av_ch) {
                continue;
            }
            int codec = session.videoCodec, width = session.videoWidth, height = session.videoHeight;
            if (codec <= 0 || width <= 0 || height <= 0) {
                return false;
            }
            if (!skipAudio) {
                // Starts receiving audio with playback off and recording on, so audio reaches the
                // recorder without being played. TK_stopRecording stops that receive again when no
                // play thread exists.
                startAvChannel(av_ch, true, false, true);
            }
            session.localRecording.setUseLocalTimestamp(session.useLocalTimestamp);
            // Passes the channel's codec, size and the rotation from TK_setVideoRotation as they
            // stand at this moment.
            session.localRecording.setRecorderVideoTrack(session.videoCodec, session.videoWidth, session.videoHeight, session.videoRotation);
            session.localRecording.setSkipAudio(skipAudio);
            // A Uri takes precedence over a path. With both null the loop moves on, and the call
            // ends with false.
            if (uri != null) {
                return session.localRecording.startRecording(uri);
            }
            if (path != null) {
                return session.localRecording.startRecording(path);
            }
        }
        return false;
    }

    /**
     * Nebula设备LAN局域网搜索
     *
     * @param timeout_ms 超时时长
     * @return LAN局域网搜索到的设备信息
     */
    public static st_UDIDInfo[] TK_nebulaLanSearch(int timeout_ms) {
        int ret;
        // Stops any earlier LAN setup before starting a new one in the CLIENT role. A negative
        // start result stops it again and gives null.
        NebulaLANAPIs.Nebula_WiFi_Setup_Stop_On_LAN();
        ret = NebulaLANAPIs.Nebula_WiFi_Setup_Start_On_LAN(NebulaLANAPIs.LanSearchRole.CLIENT, 1);
        LogUtils.w("IOTCamera", "TK_nebulaLanSearch", "[NebulaAPIs.Nebula_WiFi_Setup_Start_On_LAN] result = " + ret);
        if (ret < 0) {
            NebulaLANAPIs.Nebula_WiFi_Setup_Stop_On_LAN();
            return null;
        }
        // The one-element array goes to the native call; only the returned UDID info array is
        // handed back.
        return NebulaLANAPIs.Nebula_App_Search_UDID_On_LAN(new int[1], timeout_ms);
    }

    /**
     * 设置 IOTC 回调
     *
     * @param iotcListener 回调函数
     * @return true or false
     */
    @Override
    public boolean TK_registerIOTCListener(InterfaceCtrl.IOTCListener iotcListener) {
        // The contains check keeps a listener from being added twice, and a duplicate returns
        // false.
        if (!iotcListeners.contains(iotcListener)) {
            return iotcListeners.add(iotcListener);
        }
        return false;
    }

    /**
     * 取消 IOTC 回调
     *
     * @param iotcListener 回调函数
     * @return true or false
     */
    @Override
    public boolean TK_unregisterIOTCListener(InterfaceCtrl.IOTCListener iotcListener) {
        // Returns false when the listener was never registered.
        if (iotcListeners.contains(iotcListener)) {
            return iotcListeners.remove(iotcListener);
        }
        return false;
    }

    /**
     * Returns the live list, not a copy, so worker classes see registrations made later.
     */
    protected List<InterfaceCtrl.IOTCListener> getIOTCListeners() {
        return iotcListeners;
    }

    /**
     * 设置音视频 回调
     *
     * @param mediaDataListener 回调函数
     * @return true or false
     */
    @Override
    public boolean TK_registerMediaDataListener(InterfaceCtrl.MediaDataListener mediaDataListener) {
        // Same duplicate guard as the IOTC listeners: a listener already present is not added
        // again, and the call returns false.
        if (!mediaDataListeners.contains(mediaDataListener)) {
            return mediaDataListeners.add(mediaDataListener);
        }
        return false;
    }

    /**
     * 取消音视频回调
     *
     * @param mediaDataListener 回调函数
     * @return true or false
     */
    @Override
    public boolean TK_unregisterMediaDataListener(InterfaceCtrl.MediaDataListener mediaDataListener) {
        // Returns false when the listener was never registered.
        if (mediaDataListeners.contains(mediaDataListener)) {
            return mediaDataListeners.remove(mediaDataListener);
        }
        return false;
    }

    /**
     * Returns the live list, so callers iterate the current copy-on-write snapshot.
     */
    protected List<InterfaceCtrl.MediaDataListener> getMediaDataListeners() {
        return mediaDataListeners;
    }

    /**
     * IOTC 连接设备
     *
     * @param uid 设备UID
     */
    @Override
    public void TK_connect(String uid) {
        // Passes no auth key and the all-regions string, so the stored auth key becomes null.
        TK_connect(uid, null, REGION_STRING_ALL);
    }

    /**
     * IOTC 连接设备
     *
     * @param uid     设备UID
     * @param authKey 密码
     */
    @Override
    public void TK_connect(String uid, String authKey) {
        TK_connect(uid, authKey, REGION_STRING_ALL);
    }

    /**
     * IOTC 连接设备
     *
     * @param uid     设备UID
     * @param authKey 密码
     * @param region  设备服务所在区域
     */
    @Override
    public void TK_connect(String uid, String authKey, String region) {
        // The native private-key check runs first. For either of the two codes tested here the
        // connect is refused with only a log line, and no field is changed.
        int ret = PermissionCheck.nativeGetPrivateKeyCode();
        if (ret == -10000 || ret == -10003) {
            LogUtils.wtf("IOTCamera", "TK_connect", "Please use the correct privateKey!");
            return;
        }
        // Start time for the debug connection test is kept only while debug file logging is on.
        if (DebugFileUtils.debugEnabled) {
            LogUtils.i("IOTCamera", "TK_connect", "连线测试, 开始连线, uid = " + uid);
            this.connectStartTime = System.currentTimeMillis();
        }
        // The fields are set on the caller's thread before the task is queued, so they are already
        // in place when ConnectTask runs.
        this.devUID = uid;
        this.isNebula = false;
        setAuthKey(authKey);
        // ConnectTask starts a ConnectThread and a SessionCheckThread only when none exists.
        // Calling this again without a disconnect changes devUID and the key, but starts no new
        // thread and leaves the new region unused.
        BatchExecutor.getInstance().execute(new ConnectTask(region));
    }

    /**
     * IOTC 断开连接
     */
    @Override
    public void TK_disconnect() {
        // Channel numbers are copied into an array first, because stopChannels removes each
        // channel from the list while it builds the stop tasks.
        int[] channelNumbers = new int[channels.size()];
        int i = 0;
        for (AVChannel channel : channels) {
            channelNumbers[i++] = channel.getChannel();
        }

        // Passes true for the recording flag, unlike TK_stop(int...), which passes false.
        // DisconnectTask is queued after all the channel stop tasks.
        stopChannels(true, channelNumbers);
        BatchExecutor.getInstance().execute(new DisconnectTask());
    }

    /**
     * 启动通道
     *
     * @param av_ch    通道号
     * @param password 密码
     */
    @Override
    public void TK_start(int av_ch, String password) {
        // Reads the security mode from preferences under "sp_security_mode" + devUID + av_ch,
        // defaulting to AUTO's value 2. The value is used as an index into SecurityMode.values(),
        // which works because each value equals its ordinal: a stored 1 gives values()[1], DTLS.
        // The stored value must therefore be 0, 1 or 2.
        int savedSecurityMode = (Integer) IOTCameraSpUtils.get("sp_security_mode" + devUID + av_ch, SecurityMode.AUTO.getValue());
        TK_start(av_ch, password, Camera.DEFAULT_ACCOUNT, AuthType.PASSWORD, SecurityMode.values()[savedSecurityMode]);
    }

    /**
     * 启动通道
     *
     * @param av_ch        通道号
     * @param password     密码
     * @param account      账户
     * @param authType     认证类型
     * @param securityMode 安全模式
     */
    @Override
    public void TK_start(int av_ch, String password, String account, AuthType authType, SecurityMode securityMode) {
        // These four values are stored on the instance, so the last TK_start call wins for every
        // channel. TK_changeAuthKey and AVAPI downloads read them later.
        this.setAccount(account);
        this.setPassword(password);
        this.authType = authType;
        this.securityMode = securityMode;
        // StartDevTask looks up av_ch now, and its run method creates the channel if it is
        // missing.
        BatchExecutor.getInstance().execute(new StartDevTask(av_ch, authType, securityMode));
    }

    /**
     * 多通道时, stop 停止对应的通道
     *
     * @param av_chs 通道号集合
     */
    @Override
    public void TK_stop(int... av_chs) {
        // The stop tasks get false here, yet each StopAvTask still ends any running recording of
        // its channel as soon as it is built.
        stopChannels(false, av_chs);
    }

    /**
     * 停止音视频
     *
     * @param av_ch   通道号
     * @param bRecord 传给各停止任务的标志
     */
    @Override
    public void TK_stop(int av_ch, boolean bRecord) {
        // Single-channel form. bRecord reaches the receive-side stop tasks; StopAvTask ends any
        // recording whatever the flag.
        stopChannels(bRecord, av_ch);
    }

    /**
     * 更改密码
     *
     * @param av_ch 通道号
     * @return 新密码
     */
    @Override
    public String TK_changeAuthKey(int av_ch) {
        // Three checks come before the native call: the channel must exist, the device must
        // support auth keys, and the channel's AV index must be 0 or more. Each failure logs and
        // returns null.
        AVChannel session = null;
        for (AVChannel tmp : channels) {
            if (tmp.getChannel() == av_ch) {
                session = tmp;
                break;
            }
        }
        if (session == null) {
            LogUtils.e("IOTCamera", "TK_changeAuthkey", "AVChannel == null");
            return null;
        }
        if (!supportAuthKey) {
            LogUtils.e("IOTCamera", "TK_changeAuthkey", "no support authkey");
            return null;
        }
        if (session.getAVIndex() < 0) {
            LogUtils.e("IOTCamera", "TK_changeAuthkey", "session.getAVIndex = " + session.getAVIndex());
            return null;
        }
        String[] new_iotc_authkey = new String[1];
        int[] new_iotc_authkey_actual_lenth = new int[1];
        // The stored password fills both the old and the new password slots. The new key comes
        // back in the one-element array, and the timeout argument is 10.
        int result = AVAPIs.avClientRequestChangeServerPassword(session.getAVIndex(), getAccount(), getPassword(), getPassword(), new_iotc_authkey, new_iotc_authkey_actual_lenth, 10);
        LogUtils.w("IOTCamera", "TK_changeAuthkey", "[AVAPIs.avClientRequestChangeServerPassword]"
                + " result = " + result
                + " new_iotc_authkey = " + new_iotc_authkey[0]
                + " new_iotc_authkey_actual_length = " + new_iotc_authkey_actual_lenth[0]);
        // A failed request keeps the stored auth key.
        if (result < 0) {
            return null;
        }
        String new_authkey = new_iotc_authkey[0];
        // getAuthKey returns this new key until the next TK_connect overwrites it.
        setAuthKey(new_authkey);
        return new_authkey;
    }

    /**
     * 判断会话是否联通
     *
     * @return true or false
     */
    @Override
    public boolean TK_isSessionConnected() {
        // Checks only the session id; a channel can still be down, which TK_isChannelConnected
        // tells.
        return sid >= 0;
    }

    /**
     * 判断通道是否联通
     *
     * @param av_ch 通道
     * @return true or false
     */
    @Override
    public boolean TK_isChannelConnected(int av_ch) {
        // The first channel with this number decides, and it needs both a live session and an AV
        // index of 0 or more. An unknown channel gives false.
        for (AVChannel session : channels) {
            if (av_ch == session.getChannel()) {
                if (sid >= 0 && session.getAVIndex() >= 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 开始预览，默认行为，实现视频播放配置
     *
     * @param av_ch chanel
     */
    @Override
    public void TK_startShow(int av_ch) {
        // Defaults: decoding on, hardware decoding, all frames passed, frames passed only from the
        // first key frame, and OUTPUT_NULL, whose needOutputData is false.
        TK_startShow(av_ch, true, false, false, true, RenderType.OUTPUT_NULL);
    }

    /**
     * @param av_ch        通道号
     * @param decode         为 true 时启动视频解码线程
     * @param softwareDecode 是否软解码，传给视频解码线程
     * @param keyFrameOnly   只传 I 帧，传给视频接收线程
     * @param fromKeyFrame   从首个 I 帧起才传帧，传给视频接收线程
     * @param rendererType   视频输出 类型
     */
    @Override
    public void TK_startShow(int av_ch, boolean decode, boolean softwareDecode, boolean keyFrameOnly, boolean fromKeyFrame, RenderType rendererType) {
        // The task's constructor picks the channel now. If StartDevTask has not created the
        // channel yet, the task does nothing.
        BatchExecutor.getInstance().execute(new ShowTask(av_ch, decode, softwareDecode, keyFrameOnly, fromKeyFrame, rendererType));
    }

    /**
     * 停止预览
     */
    @Override
    public void TK_stopShow() {
        // Stops showing on every channel present at this moment, with the recording flag true.
        Runnable[] runnables = new Runnable[channels.size()];
        int index = 0;
        for (AVChannel session : channels) {
            runnables[index++] = new StopShowTask(session.getChannel(), true);
        }
        BatchExecutor.getInstance().execute(runnables);
    }

    /**
     * 停止预览
     *
     * @param av_ch 通道号
     */
    @Override
    public void TK_stopShow(int av_ch, boolean bRecord) {
        BatchExecutor.getInstance().execute(new StopShowTask(av_ch, bRecord));
    }

    /**
     * 设置视频解码滤镜
     *
     * @param av_ch  通道号
     * @param cmd    滤镜命令
     * @param isOpen 是否开启
     */
    @Override
    public void TK_setAVFilter(int av_ch, String cmd, boolean isOpen) {
        // Only the first channel with this number is considered. Without a running decoder the
        // filter is dropped, not kept for a later start.
        for (AVChannel session : channels) {
            if (session.getChannel() != av_ch) {
                continue;
            }
            if (session.threadDecVideo != null) {
                session.threadDecVideo.setFilter(cmd, isOpen);
                return;
            }
            break;
        }
    }

    @Override
    public void TK_setDecodeDelayTime(int av_ch, long videoMaxCacheTimes) {
        // Written straight into the channel object on the caller's thread. A channel that
        // StartDevTask has not yet created is skipped without notice.
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                session.videoMaxCacheTime = videoMaxCacheTimes;
                break;
            }
        }
    }

    @Override
    public void TK_setVideoRotation(int av_ch, int videoRotation) {
        // Applies to recordings started afterwards, because startRecordingInternal reads the
        // rotation when it starts.
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                session.videoRotation = videoRotation;
                break;
            }
        }
    }

    @Override
    public void TK_setVideoDropMode(int av_ch, DropMode dropMode) {
        // Only the first matching channel is changed, and an unknown channel leaves nothing set.
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                session.dropMode = dropMode;
                break;
            }
        }
    }

    @Override
    public void TK_startVideoToDevice(int av_ch, LifecycleOwner lifecycleOwner, PreviewView previewView, PreviewFormat previewFormat) {
        // Creating and starting the preview happens on the calling thread; only the send-video
        // thread is started by the executor.
        BatchExecutor.getInstance().execute(new StartVideoTask(av_ch, lifecycleOwner, previewView, previewFormat));
    }

    @Override
    public void TK_stopVideoToDevice(int av_ch) {
        // StopVideoTask stops and clears the shared preview in its constructor, whatever av_ch is,
        // before the executor stops the send thread.
        BatchExecutor.getInstance().execute(new StopVideoTask(av_ch));
    }

    @Override
    public void TK_sendVideo(int av_ch, byte[] videoData, long timestamp, boolean isIFrame) {
        SendVideoThread videoThread = null;
        // The field is read once into a local, so a StopVideoTask that sets it to null at the same
        // time cannot break the check-then-use below.
        CameraPreview preview = previewController;
        for (AVChannel session : channels) {
            if (session.getChannel() != av_ch) {
                continue;
            }
            videoThread = session.mThreadSendVideo;
            break;
        }
        if (videoThread == null || preview == null) {
            return;
        }
        // The encode type comes from the preview's current format, so frames sent after
        // TK_preview_changePreviewFormat use the new one.
        videoThread.sendVideoData(videoData, timestamp, isIFrame, preview.getFormat().encodeType);
    }

    @Override
    public void TK_setVideoOutput(int av_ch, boolean start) {
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                session.isSelfSendVideo = start;
                break;
            }
        }
    }

    @Override
    public void TK_preview_switchCamera(int av_ch, int cameraId) {
        // There is one preview per Camera, so av_ch is not used here or in the two preview methods
        // below.
        if (previewController == null) {
            return;
        }
        previewController.switchCamera(cameraId);
    }

    @Override
    public androidx.camera.core.Camera TK_preview_getCamera(int av_ch) {
        if (previewController == null) {
            return null;
        }
        return previewController.getCamera();
    }

    @Override
    public void TK_preview_changePreviewFormat(PreviewFormat previewFormat) {
        if (previewController == null) {
            return;
        }
        previewController.updateFormat(previewFormat);
    }

    /**
     * 开始向设备发送声音
     *
     * @param av_ch 通道号
     */
    @Override
    public void TK_startSoundToDevice(int av_ch) {
        // Defaults isIp to false and type to 0.
        TK_startSoundToDevice(av_ch, false, 0);
    }

    /**
     * @param av_ch 通道号
     * @param isIp  传给音频发送线程
     * @param type  传给音频发送线程
     */
    @Override
    public void TK_startSoundToDevice(int av_ch, boolean isIp, int type) {
        // A second start while a send thread exists does nothing, and the first thread keeps its
        // own isIp and type.
        BatchExecutor.getInstance().execute(new StartSoundToDeviceTask(av_ch, isIp, type));
    }

    @Override
    public void TK_stopSoundToDevice(int av_ch) {
        // Waits at most 3000 ms for the send thread, then clears the field even if the thread has
        // not ended.
        BatchExecutor.getInstance().execute(new StopAudioSendTask(av_ch));
    }

    @Override
    public void TK_setSoundToDeviceFormats(int av_ch, int avCodecId, int audioSampleRate, int audioChannelConfig, int audioSampleSize) {
        for (AVChannel session : channels) {
            if (session.getChannel() != av_ch) {
                continue;
            }
            // Marks the channel as using custom send formats. The values are not checked here, and
            // an unknown channel leaves them unset.
            session.audioCustomSoundToDevice = true;
            session.audioSoundToDeviceCodecId = avCodecId;
            session.audioAvFrameChannelConfig = audioChannelConfig;
            session.audioAvFrameDataBits = audioSampleSize;
            session.audioAvFrameSampleRate = audioSampleRate;
            break;
        }
    }

    @Override
    public void TK_startSoundToPhone(int av_ch) {
        // Receives and plays audio, with the record flag on.
        TK_startSoundToPhone(av_ch, true, true);
    }

    /**
     * 接收声音
     *
     * @param av_ch 通道号
     * @param bRecv 是否接收并播放音频
     * @param bRecord 传给音频接收线程的录制标志
     */
    @Override
    public void TK_startSoundToPhone(int av_ch, boolean bRecv, boolean bRecord) {
        // bRecv drives both receiving and playback. bRecord is passed only as the record flag.
        startAvChannel(av_ch, bRecv, bRecv, bRecord);
    }

    /**
     * 停止接收声音
     *
     * @param av_ch 通道号
     */
    @Override
    public void TK_stopSoundToPhone(int av_ch) {
        // Passes true, which reaches the receive thread's stopThread.
        TK_stopSoundToPhone(av_ch, true);
    }

    /**
     * 停止接收声音
     *
     * @param av_ch 通道号
     * @param bStop 是否停止
     */
    @Override
    public void TK_stopSoundToPhone(int av_ch, boolean bStop) {
        // While the channel is recording, the task keeps the receive and decode threads and stops
        // only playback.
        BatchExecutor.getInstance().execute(new StopSoundToPhoneTask(av_ch, bStop));
    }

    /**
     * 设置是否由调用方自行播放和发送音频
     *
     * @param av_ch      通道号
     * @param bPlay      自行播放音频
     * @param bRecording 自行发送音频
     */
    @Override
    public void TK_setAudioOutput(int av_ch, boolean bPlay, boolean bRecording) {
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                session.isSelfPlayAudio = bPlay;
                session.isSelfSendAudio = bRecording;
                break;
            }
        }
    }

    /**
     * 向音频解码线程送入音频数据
     *
     * @param av_ch 通道号
     * @param data  音频数据
     * @param off   偏移量
     * @param len   数据长度
     */
    @Override
    public void TK_playAudio(int av_ch, byte[] data, int off, int len) {
        for (AVChannel session : channels) {
            if (session.getChannel() != av_ch) {
                continue;
            }
            // Only the first matching channel is tried; a missing decoder or null data drops the
            // call.
            if (session.threadDecodeAudio == null || data == null) {
                return;
            }
            // copyOfRange copies data[off, off + len) into a new array, padding with zeros if off
            // + len passes the end. For example, off 4 and len 160 copy bytes 4 to 163, and the
            // caller may reuse its buffer afterwards.
            session.threadDecodeAudio.playAudioData(-1, java.util.Arrays.copyOfRange(data, off, off + len), len, 0);
            break;
        }
    }

    /**
     * 发送音频数据到设备
     *
     * @param data 音频数据
     * @param len  数据长度
     */
    @Override
    public void TK_sendAudio(int av_ch, byte[] data, int len) {
        for (AVChannel session : channels) {
            // The data goes only to the send thread of channel av_ch; null data is skipped.
            if (session.getChannel() != av_ch || session.mThreadSendAudio == null || data == null) {
                continue;
            }
            session.mThreadSendAudio.processAudioData(data, len);
            break;
        }
    }

    /**
     * 本地录制音视频
     *
     * @param av_ch 通道号
     * @param path  文件位置
     * @return 是否录制成功
     */
    @Override
    public boolean TK_startRecording(int av_ch, String path) {
        return startRecordingInternal(av_ch, null, path, false);
    }

    /**
     * 本地录制视频，没声音
     *
     * @param av_ch 通道号
     * @param path  文件位置
     * @return 是否录制成功
     */
    @Override
    public boolean TK_startRecordingNoAudio(int av_ch, String path) {
        return startRecordingInternal(av_ch, null, path, true);
    }

    /**
     * 本地录制音视频
     *
     * @param av_ch 通道号
     * @param uri   文件位置
     * @return 是否录制成功
     */
    @Override
    public boolean TK_startRecording(int av_ch, Uri uri) {
        return startRecordingInternal(av_ch, uri, null, false);
    }

    @Override
    public boolean TK_startRecordingNoAudio(int av_ch, Uri uri) {
        return startRecordingInternal(av_ch, uri, null, true);
    }

    /**
     * 结束录制视频
     *
     * @param av_ch 通道号
     * @return 是否结束成功
     */
    @Override
    public boolean TK_stopRecording(int av_ch) {
        for (AVChannel session : channels) {
            if (session.getChannel() != av_ch) {
                continue;
            }
            // Stops the recording first. If no play thread exists, the audio receive started for
            // the recording is then stopped too, while a running playback keeps it alive.
            boolean result = session.localRecording.stopRecording();
            if (session.mThreadPlayAudio == null) {
                TK_stopSoundToPhone(av_ch);
            }
            return result;
        }
        return false;
    }

    /**
     * 实现抓拍
     *
     * @param av_ch    通道号
     * @param filePath 文件路径
     * @return 是否成功创建
     */
    @Override
    public boolean TK_snapshot(int av_ch, String filePath) {
        // Defaults to JPEG at quality 100.
        return TK_snapshot(av_ch, filePath, Bitmap.CompressFormat.JPEG, 100);
    }

    @Override
    public boolean TK_snapshot(int av_ch, String filePath, Bitmap.CompressFormat format, int quality) {
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                // The channel must still be in the list and have a callback registered through
                // putSnapshot; otherwise the call returns false.
                ISnapshot snapshotCallback = snapshotCallbacks.get(av_ch);
                if (snapshotCallback != null) {
                    return snapshotCallback.snapshot(filePath, format, quality);
                }
                break;
            }
        }
        return false;
    }

    /**
     * 向其他通道发送控制
     *
     * @param av_ch    其他通道号
     * @param ioType   type
     * @param ioData   发送IO控制
     */
    @Override
    public void TK_sendIOCtrlToChannel(int av_ch, int ioType, byte[] ioData) {
        for (AVChannel session : channels) {
            if (av_ch == session.getChannel()) {
                // Queued on every channel with this number, with 0 as the second argument; nothing
                // is sent on the caller's thread.
                session.IOCtrlQueue.addFrame(ioType, 0, ioData);
            }
        }
    }

    /**
     * 向其他通道发送控制
     *
     * @param av_ch 其他通道号
     * @param ioData   发送IO控制json
     */
    @Override
    public void TK_sendJsonCtrlToChannel(int av_ch, String ioData, int ioType) {
        for (AVChannel session : channels) {
            if (av_ch == session.getChannel()) {
                // Each request gets a fresh one-element String array and is queued on the
                // channel's jsonCtrlQueue instead of being sent here.
                session.jsonCtrlQueue.enqueue(av_ch, ioData, new String[1], ioType);
            }
        }
    }

    /**
     * 移除所有指令
     */
    @Override
    public void TK_removeAllCmd() {
        // Clears both queues of every channel present now; commands already taken off a queue are
        // not affected.
        for (AVChannel session : channels) {
            session.getIOCtrlQueue().clear();
            session.getJsonCtrlQueue().clear();
        }
    }

    @Override
    public void TK_startDownload(TKTransferProtocol protocol, String fileName, int TimeCount) {
        // TimeCount is the map key, so a second start with the same TimeCount is ignored while the
        // first thread is registered, whatever the file name.
        Object downloadThread = downloadThreads.get(TimeCount);
        if (downloadThread != null) {
            return;
        }
        if (protocol == TKTransferProtocol.AVAPI) {
            // The thread is put in the map before it starts, so its own removal at its end comes
            // after. The cast when stopping must match the protocol used here.
            downloadThread = new AvapiDownloadThread(this, fileName, TimeCount, authType, securityMode);
            downloadThreads.put(TimeCount, downloadThread);
            ((AvapiDownloadThread) downloadThread).start();
        } else {
            downloadThread = new RdtDownloadThread(this, fileName, TimeCount);
            downloadThreads.put(TimeCount, downloadThread);
            ((RdtDownloadThread) downloadThread).start();
        }
    }

    @Override
    public void TK_stopDownload(TKTransferProtocol protocol, int TimeCount) {
        // Stops and interrupts the thread, then waits for it without a time limit. The entry is
        // removed afterwards, even when the join was interrupted.
        Object downloadThread = downloadThreads.get(TimeCount);
        if (downloadThread == null) {
            return;
        }
        try {
            if (protocol == TKTransferProtocol.AVAPI) {
                ((AvapiDownloadThread) downloadThread).stopThread();
                ((AvapiDownloadThread) downloadThread).interrupt();
                ((AvapiDownloadThread) downloadThread).join();
            } else {
                ((RdtDownloadThread) downloadThread).stopDownload();
                ((RdtDownloadThread) downloadThread).interrupt();
                ((RdtDownloadThread) downloadThread).join();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        removeDownloadThread(TimeCount);
    }

    @Override
    public void TK_startUpload(TKTransferProtocol protocol, String fileName, int TimeCount) {
        // An existing upload thread for the same TimeCount gets the file queued instead of a new
        // thread. One that has taken its last file refuses it; it is let end (releasing its
        // channel and map entry) before a new thread is put in the map and started.
        Object uploadThread = uploadThreads.get(TimeCount);
        if (protocol == TKTransferProtocol.AVAPI) {
            if (uploadThread == null || !((UploadThread) uploadThread).addFilePath(fileName)) {
                joinEnded((Thread) uploadThread);
                uploadThread = new UploadThread(this, fileName, TimeCount);
                uploadThreads.put(TimeCount, uploadThread);
                ((UploadThread) uploadThread).start();
            }
        } else {
            if (uploadThread == null || !((RdtUploadThread) uploadThread).addFilePath(fileName)) {
                joinEnded((Thread) uploadThread);
                uploadThread = new RdtUploadThread(this, fileName, TimeCount);
                uploadThreads.put(TimeCount, uploadThread);
                ((RdtUploadThread) uploadThread).start();
            }
        }
    }

    /**
     * Waits without a time limit. A null thread is skipped, and an interrupt is only logged.
     */
    private static void joinEnded(Thread thread) {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void TK_stopUpload(TKTransferProtocol protocol, int TimeCount) {
        // Same stop sequence as downloads, but any exception is caught and logged, including a
        // ClassCastException when the protocol does not match the stored thread. The entry is
        // removed in every case.
        Object uploadThread = uploadThreads.get(TimeCount);
        if (uploadThread == null) {
            return;
        }
        try {
            if (protocol == TKTransferProtocol.AVAPI) {
                ((UploadThread) uploadThread).stopThread();
                ((UploadThread) uploadThread).interrupt();
                ((UploadThread) uploadThread).join();
            } else {
                ((RdtUploadThread) uploadThread).stopUpload();
                ((RdtUploadThread) uploadThread).interrupt();
                ((RdtUploadThread) uploadThread).join();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        removeUploadThread(TimeCount);
    }

    /**
     * @return av通道数量
     */
    @Override
    public int TK_getAVChannelCount() {
        // Counts channels in the list, which grows when StartDevTask runs and shrinks as soon as a
        // StopAvTask is built.
        return channels.size();
    }

    /**
     * 获取具体某个通道使用的相关服务，即获取服务类型
     *
     * @param av_ch 通道
     * @return 服务类型
     */
    @Override
    public long TK_getServiceTypeOfChannel(int av_ch) {
        // Returns 0 when no channel has this number.
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                return session.getServiceType();
            }
        }
        return 0;
    }

    /**
     * Nebula 开始绑定
     *
     * @param udid       设备id
     * @param bindType   类型
     * @param credential bindtoken
     */
    @Override
    public void TK_nebulaStartBind(String udid, BindType bindType, String credential) {
        // devUID is overwritten with the UDID. BindTask starts a bind thread only when none is
        // running, so a second call is ignored until TK_nebulaStopBind or TK_disconnect.
        this.devUID = udid;
        BatchExecutor.getInstance().execute(new BindTask(bindType, credential));
    }

    /**
     * Nebula 停止绑定
     */
    @Override
    public void TK_nebulaStopBind() {
        BatchExecutor.getInstance().execute(new StopBindTask());
    }

    /**
     * Nebula 连接
     *
     * @param udid       设备id
     * @param credential credential
     * @param klvInfo    servinfo
     * @param realm      realm
     */
    @Override
    public void TK_nebulaConnect(String udid, String credential, String klvInfo, String realm) {
        // Push mode and quick-connect mode are both off.
        TK_nebulaConnect(udid, credential, klvInfo, realm, false, false);
    }

    /**
     * @param udid       设备id
     * @param credential credential
     * @param klvInfo    servinfo
     * @param realm      realm
     * @param pushMode         推送模式，传给 Nebula 连接线程
     * @param quickConnectMode 快速连接模式，传给 Nebula 连接线程
     */
    @Override
    public void TK_nebulaConnect(String udid, String credential, String klvInfo, String realm, boolean pushMode, boolean quickConnectMode) {
        // Marks the session as Nebula. The task starts a Nebula connect thread and a session check
        // thread only where none is running.
        this.devUID = udid;
        this.isNebula = true;
        BatchExecutor.getInstance().execute(new NebulaConnectTask(credential, klvInfo, realm, pushMode, quickConnectMode));
    }

    @Override
    public void TK_nebulaSendData(String data, int channel) {
        // Data goes to the keep-alive thread's send queue, which exists only after
        // setNebulaClientId has run. Before that, or after TK_disconnect, the data is dropped
        // without notice.
        if (keepAliveThread != null) {
            keepAliveThread.getSendQueue().enqueue(-1, data, new String[1], channel);
        }
    }

    /**
     * app 向 device 请求 WiFi ssid 资讯
     *
     * @return SSIDLISTRESPONSE
     */
    @Override
    public List<NebulaWiFiConfig.NebulaIOCtrlMsgSSIDListResp> TK_nebulaSsidListReq() {
        // Step 1. 向 device 请求 P2PCmd_SsidListReq
        int ret = NebulaLANAPIs.Nebula_Send_IOCtrl_On_LAN(new NebulaWiFiConfig.NebulaIOCtrlMsgSSIDListReq(20));
        // A negative send result ends the request with null before any wait.
        if (ret < 0) {
            LogUtils.e("IOTCamera", "TK_nebulaSsidListReq", "[NebulaIOCtrlMsgSSIDListReq] result = " + ret);
            return null;
        }
        // Step 2. 等待接收 IOCTRL_WIFI_SSIDLIST_RESP
        int[] ioCrtlTypeRef = new int[1];
        // Reply buffer of 4096 bytes. The receive call waits with a timeout of 10 * 1000 and
        // returns the reply size, or a negative error.
        byte[] ioCtrlData = new byte[4096];
        int ioCtrlSize = NebulaLANAPIs.Nebula_Recv_IOCtrl_From_LAN(ioCrtlTypeRef, ioCtrlData, ioCtrlData.length, 10 * 1000);
        LogUtils.w("IOTCamera", "TK_nebulaSsidListReq", "[NebulaIOCtrlMsgSSIDListReq] response = " + ioCtrlSize);
        if (ioCtrlSize < 0) {
            return null;
        }
        LogUtils.w("IOTCamera", "TK_nebulaSsidListReq", "[NebulaIOCtrlMsgSSIDListReq] typePtr[0] = " + ioCrtlTypeRef[0]);
        // Only a reply of the SSID-list type is parsed, and any other type gives null. Exactly
        // ioCtrlSize bytes are copied, so a 312-byte reply gives a 312-byte array.
        if (ioCrtlTypeRef[0] == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SSIDLIST_RESP.getValue()) {
            byte[] data = new byte[ioCtrlSize];
            System.arraycopy(ioCtrlData, 0, data, 0, ioCtrlSize);
            return NebulaWiFiConfig.ByteArrayToSSIDList(data);
        }
        return null;
    }

    /**
     * app 向 device 设置 wifi 资讯
     *
     * @param ssidListInfo SSID 列表中的一项
     * @param wifiKey      Wifi 密码
     * @return 设置结果
     */
    @Override
    public NebulaWiFiConfig.NebulaIOCtrlMsgSetWifiResp TK_nebulaSetWifiReq(NebulaWiFiConfig.NebulaIOCtrlMsgSSIDListResp ssidListInfo, String wifiKey) {
        // Step 1. Send IOCTRL_WIFI_SETWIFI_REQ
        int ret = NebulaLANAPIs.Nebula_Send_IOCtrl_On_LAN(new NebulaWiFiConfig.NebulaIOCtrlMsgSetWifiReq(ssidListInfo.ssid, wifiKey, ssidListInfo.enctype));
        // Same send-then-wait scheme as the SSID request; the SSID and encryption type come from
        // the chosen list entry.
        if (ret < 0) {
            LogUtils.e("IOTCamera", "TK_nebulaSetWifiReq", "[NebulaIOCtrlMsgSetWifiReq] result = " + ret);
            return null;
        }
        // Step 2. 等待接收 IOCTRL_WIFI_SETWIFI_RESP
        int[] ioCrtlTypeRef = new int[1];
        // Same 4096-byte buffer and 10 * 1000 timeout as the SSID request.
        byte[] ioCtrlData = new byte[4096];
        int ioCtrlSize = NebulaLANAPIs.Nebula_Recv_IOCtrl_From_LAN(ioCrtlTypeRef, ioCtrlData, ioCtrlData.length, 10 * 1000);
        LogUtils.w("IOTCamera", "TK_nebulaSetWifiReq", "[NebulaIOCtrlMsgSetWifiResponse] result = " + ioCtrlSize);
        if (ioCtrlSize < 0) {
            return null;
        }
        LogUtils.w("IOTCamera", "TK_nebulaSetWifiReq", "[NebulaIOCtrlMsgSetWifiResponse] typePtr[0] = " + ioCrtlTypeRef[0]);
        // Only a set-WiFi reply type is wrapped in a response object; any other type gives null.
        if (ioCrtlTypeRef[0] == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SETWIFI_RESP.getValue()) {
            byte[] data = new byte[ioCtrlSize];
            System.arraycopy(ioCtrlData, 0, data, 0, ioCtrlSize);
            return new NebulaWiFiConfig.NebulaIOCtrlMsgSetWifiResp(data);
        }
        return null;
    }

    @Override
    public NebulaWiFiConfig.NebulaIOCtrlMsgSetRegionResp TK_nebulaSetRegionReq(TUTKRegion region) {
        // Step 1. Send IOCTRL_SETREGION_REQ
        int ret = NebulaLANAPIs.Nebula_Send_IOCtrl_On_LAN(new NebulaWiFiConfig.NebulaIOCtrlMsgSetRegionReq(region));
        // Same send-then-wait scheme for the region; a failed send returns null at once.
        if (ret < 0) {
            LogUtils.e("IOTCamera", "TK_nebulaSetRegionReq", "[NebulaIOCtrlMsgSetRegionReq] result = " + ret);
            return null;
        }
        // Step 2. 等待接收 IOCTRL_SETREGION_RESP
        int[] ioCrtlTypeRef = new int[1];
        byte[] ioCtrlData = new byte[4096];
        int ioCtrlSize = NebulaLANAPIs.Nebula_Recv_IOCtrl_From_LAN(ioCrtlTypeRef, ioCtrlData, ioCtrlData.length, 10 * 1000);
        LogUtils.w("IOTCamera", "TK_nebulaSetRegionReq", "[NebulaIOCtrlMsgSetRegionResponse] result = " + ioCtrlSize);
        if (ioCtrlSize < 0) {
            return null;
        }
        LogUtils.w("IOTCamera", "TK_nebulaSetRegionReq", "[NebulaIOCtrlMsgSetRegionResponse] typePtr[0] = " + ioCrtlTypeRef[0]);
        // Only a set-region reply type is wrapped, trimmed to the received size.
        if (ioCrtlTypeRef[0] == NebulaWiFiConfig.NebulaIOCtrlType.IOCTRL_SETREGION_RESP.getValue()) {
            byte[] data = new byte[ioCtrlSize];
            System.arraycopy(ioCtrlData, 0, data, 0, ioCtrlSize);
            return new NebulaWiFiConfig.NebulaIOCtrlMsgSetRegionResp(data);
        }
        return null;
    }

    /**
     * 移除下载线程
     */
    protected void removeDownloadThread(int av_ch) {
        // Removes the entry under the given key, which is the TimeCount used by TK_startDownload;
        // a missing key changes nothing.
        downloadThreads.remove(av_ch);
    }

    protected void removeUploadThread(int av_ch) {
        uploadThreads.remove(av_ch);
    }

    /**
     * 记录抓拍回调函数
     */
    protected void putSnapshot(int av_ch, ISnapshot callback) {
        // Replaces any callback already registered for the channel.
        snapshotCallbacks.put(av_ch, callback);
    }

    /**
     * 移除抓拍回调函数
     */
    protected void removeSnapshot(int av_ch) {
        snapshotCallbacks.remove(av_ch);
    }

    /**
     * 设置视频统计
     */
    protected synchronized void setVideoMonitor(VideoMonitor videoMonitor, int av_ch) {
        // Synchronized on this Camera, and sets the monitor only on the first matching channel.
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                session.videoMonitor = videoMonitor;
                break;
            }

        }
    }

    /**
     * 获取通道对应的本地录像
     */
    protected LocalRecording getLocalRecording(int av_ch) {
        for (AVChannel session : channels) {
            if (session.getChannel() == av_ch) {
                return session.localRecording;
            }
        }
        return null;
    }

    protected List<AVChannel> getChannels() {
        return channels;
    }

    /**
     * Returns the static lock, so all Camera instances share it.
     */
    protected Object getLock() {
        return LOCK;
    }

    protected void setSessionMode(int sessionMode) {
        this.sessionMode = sessionMode;
    }

    public int getSessionMode() {
        return sessionMode;
    }

    /**
     * 获取密码
     *
     * @return 密码
     */
    public String getAuthKey() {
        return authKey;
    }

    protected void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    /**
     * 获取SID
     *
     * @return .
     */
    public int getSID() {
        return sid;
    }

    protected void setSID(int sid) {
        this.sid = sid;
    }

    protected void setSupportAuthKey(boolean support) {
        supportAuthKey = support;
    }

    public boolean isSupportAuthKey() {
        return supportAuthKey;
    }

    protected AudioRecord getAudioRecord() {
        return audioRecord;
    }

    protected void setAudioRecord(AudioRecord audioRecord) {
        this.audioRecord = audioRecord;
    }

    public String getDevUID() {
        return devUID;
    }

    protected String getDevUIDTail() {
        // Keeps the last 20 characters: a 24-character UID drops its first 4, and a shorter UID
        // comes back whole.
        if (devUID.length() >= 20) {
            return devUID.substring(devUID.length() - 20);
        }
        return devUID;
    }

    protected String getAccount() {
        return account;
    }

    protected void setAccount(String account) {
        this.account = account;
    }

    protected String getPassword() {
        return password;
    }

    protected void setPassword(String password) {
        this.password = password;
    }

    protected boolean isNebula() {
        return isNebula;
    }

    /**
     * The first call starts the keep-alive thread, and later calls only change the id while it
     * runs. After DisconnectTask clears the field, the next call starts a new thread.
     */
    protected void setNebulaClientId(long nebulaClientId) {
        this.nebulaClientId = nebulaClientId;
        if (keepAliveThread == null) {
            keepAliveThread = new NebulaCtrlThread(this);
            keepAliveThread.start();
        }
    }

    protected long getNebulaClientId() {
        return nebulaClientId;
    }

    protected long getConnectStartTime() {
        return connectStartTime;
    }

    /**
     * 安全模式
     */
    public enum SecurityMode {
        /**
         * 简单模式
         */
        SIMPLE(0),
        /**
         * DTLS 模式
         */
        DTLS(1),
        /**
         * 自动模式
         */
        AUTO(2);

        /**
         * Each value equals the constant's ordinal. The two-argument TK_start depends on this when
         * it indexes values() with a stored value.
         */
        private final int value;

        SecurityMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 认证类型
     */
    public enum AuthType {
        /**
         * IOTC密码模式
         */
        PASSWORD(0),
        /**
         * 鉴权模式
         */
        TOKEN(1),
        /**
         * Nebula模式
         */
        NEBULA(2);

        private final int value;

        AuthType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 丢帧模式
     */
    public enum DropMode {
        /**
         * 丢弃P帧
         */
        DROP_P(0),
        /**
         * 快速解码
         */
        FAST_DECODE(1);

        private final int value;

        DropMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 渲染类型
     */
    public enum RenderType {
        OUTPUT_NULL(1),
        OUTPUT_YUV(2),
        OUTPUT_YUV_SKIP_RENDER(3),
        OUTPUT_YUV_NV12(4),
        OUTPUT_YUV_NV21(5),
        OUTPUT_RGB_8888(6);

        private final int value;

        RenderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only OUTPUT_NULL asks for no output data.
         */
        public boolean needOutputData() {
            return this != OUTPUT_NULL;
        }

        /**
         * Only OUTPUT_YUV_SKIP_RENDER skips rendering, while it still outputs data; OUTPUT_NULL
         * renders but outputs nothing.
         */
        public boolean needRender() {
            return this != OUTPUT_YUV_SKIP_RENDER;
        }
    }

    /**
     * 传输协议类型，目前仅支持 AVAPI 与 RDT 方式
     */
    public enum TKTransferProtocol {
        AVAPI(0),
        RDT(1);

        private final int value;

        TKTransferProtocol(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 绑定类型
     */
    public enum BindType {
        PIN_CODE(0),
        CREDENTIAL(1),
        AP(2);

        private final int value;

        BindType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 初始化 SDK，可先经过权限校验
     */
    private static class InitTask implements Runnable {
        private final String license;
        private final String uid;
        private final TUTKRegion region;
        private final OnInitListener listener;

        InitTask(String license, String uid, TUTKRegion region, OnInitListener listener) {
            this.license = license;
            this.uid = uid;
            this.region = region;
            this.listener = listener;
        }

        private void initWithLicense() {
            // Without a UID only the local package name is checked. A negative result fails with
            // that code and skips native setup.
            int ret = PermissionCheck.checkLocalPackageName();
            Response response = new Response();
            response.code = ret;
            response.ip = "";
            if (ret < 0) {
                response.msg = "Please use permissible package name!";
                if (listener != null) {
                    listener.failure(response);
                }
                return;
            }
            // Success is reported as code 200. A license failure reports the native error code
            // instead.
            int initRet = initIOTC(license);
            if (initRet < 0) {
                response.code = initRet;
                response.msg = "TUTK_SDK_Set_License_Key " + initRet;
                if (listener != null) {
                    listener.failure(response);
                }
            } else {
                response.code = 200;
                response.msg = "Permissible package name!";
                if (listener != null) {
                    listener.success(response);
                }
            }
        }

        private int initIOTC(String license) {
            // The session alive timeout is set before the license key.
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(20);
            int ret = TUTKGlobalAPIs.TUTK_SDK_Set_License_Key(license);
            LogUtils.w("IOTCamera", "initIOTC", "[TUTK_SDK_Set_License_Key] result = " + ret);
            // Only the license result can fail this method. The later initialize calls are just
            // logged, so 0 comes back once the license is accepted.
            if (ret < 0) {
                return ret;
            }
            // The master region is applied once and then cleared, so a later init uses a region
            // only if TK_setMasterRegion is called again.
            if (masterRegion != null) {
                int regionRet = TUTKGlobalAPIs.TUTK_SDK_Set_Region(masterRegion);
                LogUtils.w("IOTCamera", "initIOTC",
                        "[TUTKGlobalAPIs.TUTK_SDK_Set_Region(" + masterRegion.getValue() + ")] result = " + regionRet);
                masterRegion = null;
            }
            // The argument comes from the clock and falls between 10000 and 19999. A millisecond
            // count ending in 4321 gives 4321 + 10000 = 14321.
            int iotcRet = IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000L + 10000L));
            LogUtils.w("IOTCamera", "initIOTC",
                    "[IOTCAPIs.IOTC_Initialize2] = " + iotcRet + " IOTCAPIs Version = " + TK_getIOTCAPIsVerion());
            int avRet = AVAPIs.avInitialize(avInitBufferSize);
            LogUtils.w("IOTCamera", "initIOTC",
                    "[AVAPIs.avInitialize] = " + avRet + " AVAPIs Version = " + TK_getAVAPIsVersion());
            int rdtRet = RDTAPIs.RDT_Initialize();
            LogUtils.w("IOTCamera", "initIOTC", "[RDTAPIs.RDT_Initialize] = " + rdtRet);
            int nebulaRet = NebulaAPIs.Nebula_Initialize();
            LogUtils.w("IOTCamera", "initIOTC", "[NebulaAPIs.Nebula_Initialize] = " + nebulaRet);
            LogUtils.i("IOTCamera", "TK_initIOTC", "------------ Success ------------");
            return 0;
        }

        @Override
        public void run() {
            LogUtils.i("IOTCamera", "TK_initIOTC",
                    "------------ Aar Version = " + TK_getIOTCameraVersion() + " ------------");
            // An empty or null UID skips the online check.
            if (TextUtils.isEmpty(uid)) {
                initWithLicense();
                return;
            }
            // doInBackground is called on the executor thread before the online check begins.
            if (listener != null) {
                listener.doInBackground();
            }
            ((AsyncTask) new PermissionCheck(uid, region, (msg, ip, code, extra) -> {
                Response response = new Response();
                response.code = code;
                response.msg = msg;
                response.ip = ip;
                LogUtils.i("IOTCamera", "PermissionCheck", "response: " + response);
                // Any negative code clears the stored check state, and the two codes tested next
                // also stop initialization.
                if (code < 0) {
                    PermissionCheck.clear();
                }
                if (code != -10000 && code != -10003) {
                    // These two codes are reported as 200. Every other code outside the rejected
                    // pair passes through unchanged, even a negative one, and initialization still
                    // runs.
                    if (code == 10001 || code == 10002) {
                        response.code = 200;
                    }
                    // A license failure here also clears the check state and reports the native
                    // error code.
                    int ret = initIOTC(license);
                    if (ret < 0) {
                        PermissionCheck.clear();
                        response.code = ret;
                        response.msg = "TUTK_SDK_Set_License_Key " + ret;
                        if (listener != null) {
                            listener.failure(response);
                        }
                    } else {
                        if (listener != null) {
                            listener.success(response);
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.failure(response);
                    }
                }
            })).execute(new String[0]);
        }
    }

    /**
     * 反初始化 SDK
     */
    private static class DeinitTask implements Runnable {
        @Override
        public void run() {
            // Tears down in the order RDT, AV, IOTC, then Nebula, and only logs each result.
            int rdtRet = RDTAPIs.RDT_DeInitialize();
            LogUtils.w("IOTCamera", "TK_unInitIOTC", "[RDTAPIs.RDT_DeInitialize] = " + rdtRet);
            int avRet = AVAPIs.avDeInitialize();
            LogUtils.w("IOTCamera", "TK_unInitIOTC", "[AVAPIs.avDeInitialize] = " + avRet);
            int iotcRet = IOTCAPIs.IOTC_DeInitialize();
            LogUtils.w("IOTCamera", "TK_unInitIOTC", "[IOTCAPIs.IOTC_DeInitialize] = " + iotcRet);
            int nebulaRet = NebulaAPIs.Nebula_DeInitialize();
            LogUtils.w("IOTCamera", "TK_unInitIOTC", "[NebulaAPIs.Nebula_DeInitialize] = " + nebulaRet);
        }
    }

    private class DisconnectTask implements Runnable {
        @Override
        public void run() {
            // notify must run while holding the monitor, hence the synchronized block. It wakes
            // one waiter on the shared lock before any thread is stopped.
            synchronized (LOCK) {
                LOCK.notify();
            }
            LogUtils.i("Disconnect", "run", "------------ start thread ------------");
            // Each thread is stopped, interrupted and joined without a time limit before the next
            // one. The session check thread is the exception and gets at most 300 ms.
            if (bindThread != null) {
                try {
                    bindThread.stopThread();
                    bindThread.interrupt();
                    bindThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            bindThread = null;

            if (keepAliveThread != null) {
                try {
                    keepAliveThread.stopThread();
                    keepAliveThread.interrupt();
                    keepAliveThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            keepAliveThread = null;
            if (nebulaConnectThread != null) {
                try {
                    nebulaConnectThread.stopThread();
                    nebulaConnectThread.interrupt();
                    nebulaConnectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            nebulaConnectThread = null;
            // The Nebula client is deleted only after the Nebula connect and keep-alive threads
            // have been joined.
            if (nebulaClientId >= 0) {
                int ret = NebulaAPIs.Nebula_Client_Delete(nebulaClientId);
                LogUtils.w("IOTCamera", "Disconnect", "[NebulaAPIs.Nebula_Client_Delete] result = " + ret);
            }
            nebulaClientId = -1;
            if (connectThread != null) {
                try {
                    connectThread.stopThread();
                    connectThread.interrupt();
                    connectThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            connectThread = null;

            if (sessionThread != null) {
                try {
                    sessionThread.stopSessionCheck();
                    sessionThread.interrupt();
                    sessionThread.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            sessionThread = null;
            // The session is closed after the connection threads are stopped. sid then becomes -1,
            // so TK_isSessionConnected reports false.
            if (sid >= 0) {
                IOTCAPIs.IOTC_Session_Close(sid);
                LogUtils.w("IOTCamera", "Disconnect", "[IOTCAPIs.IOTC_Session_Close] sid = " + sid);
                sid = -1;
            }
            sessionMode = -1;
            LogUtils.i("Disconnect", "run", "------------ thread exit ------------");
        }
    }

    /**
     * Nebula 绑定
     */
    private class BindTask implements Runnable {
        private final String credential;
        private final BindType bindType;

        BindTask(BindType bindType, String credential) {
            this.credential = credential;
            this.bindType = bindType;
        }

        @Override
        public void run() {
            // A running bind thread is kept, and the new bind type and credential are not used.
            if (bindThread == null) {
                bindThread = new NebulaBindThread(Camera.this, bindType, credential);
                bindThread.start();
            }
        }
    }

    /**
     * 停止绑定
     */
    private class StopBindTask implements Runnable {
        @Override
        public void run() {
            if (bindThread != null) {
                try {
                    bindThread.stopThread();
                    bindThread.interrupt();
                    bindThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            bindThread = null;
        }
    }

    /**
     * Nebula 连接设备
     */
    private class NebulaConnectTask implements Runnable {
        private final String credential;
        private final String klvInfo;
        private final String realm;
        private final boolean pushMode;
        private final boolean quickConnectMode;

        NebulaConnectTask(String credential, String klvInfo, String realm, boolean pushMode, boolean quickConnectMode) {
            this.credential = credential;
            this.klvInfo = klvInfo;
            this.realm = realm;
            this.pushMode = pushMode;
            this.quickConnectMode = quickConnectMode;
        }

        @Override
        public void run() {
            // Existing threads are kept, and a new credential, realm or mode is then not applied.
            if (nebulaConnectThread == null) {
                nebulaConnectThread = new NebulaConnectThread(Camera.this, credential, klvInfo, realm, pushMode, quickConnectMode);
                nebulaConnectThread.start();
            }
            if (sessionThread == null) {
                sessionThread = new SessionCheckThread(Camera.this);
                sessionThread.start();
            }
        }
    }

    private class ConnectTask implements Runnable {
        private final String region;

        ConnectTask(String region) {
            this.region = region;
        }

        @Override
        public void run() {
            // If a ConnectThread is already running, the region passed to this task is not used.
            if (connectThread == null) {
                connectThread = new ConnectThread(Camera.this, region);
                connectThread.start();
            }
            if (sessionThread == null) {
                sessionThread = new SessionCheckThread(Camera.this);
                sessionThread.start();
            }
        }
    }

    private class StartDevTask implements Runnable {
        private final int av_ch;
        private final AuthType authType;
        private final SecurityMode securityMode;
        /**
         * Looked up when the task is built, on the caller's thread, not when it runs.
         */
        private AVChannel session = null;

        StartDevTask(int av_ch, AuthType authType, SecurityMode securityMode) {
            this.authType = authType;
            this.securityMode = securityMode;
            this.av_ch = av_ch;
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            // A new channel is added to the list before its four threads start, so lookups made
            // after this point find it.
            if (session == null) {
                session = new AVChannel(av_ch);
                channels.add(session);

                session.threadStartDev = new DeviceStartThread(session, Camera.this, authType, securityMode);
                session.threadStartDev.start();
                session.threadRecvIOCtrl = new RecvIOCtrlThread(session, Camera.this);
                session.threadRecvIOCtrl.start();

                session.threadSendIOCtrl = new SendIOCtrlThread(session, Camera.this);
                session.threadSendIOCtrl.start();
                session.threadJsonCtrl = new JsonCtrlThread(session, Camera.this);
                session.threadJsonCtrl.start();
            } else {
                // For a known channel, only missing threads are started again. A new
                // DeviceStartThread gets this call's auth type and security mode.
                if (session.threadStartDev == null) {
                    session.threadStartDev = new DeviceStartThread(session, Camera.this, authType, securityMode);
                    session.threadStartDev.start();
                }
                if (session.threadRecvIOCtrl == null) {
                    session.threadRecvIOCtrl = new RecvIOCtrlThread(session, Camera.this);
                    session.threadRecvIOCtrl.start();
                }
                if (session.threadSendIOCtrl == null) {
                    session.threadSendIOCtrl = new SendIOCtrlThread(session, Camera.this);
                    session.threadSendIOCtrl.start();
                }
                if (session.threadJsonCtrl == null) {
                    session.threadJsonCtrl = new JsonCtrlThread(session, Camera.this);
                    session.threadJsonCtrl.start();
                }
            }
        }
    }

    private class StartVideoTask implements Runnable {
        private AVChannel session = null;

        StartVideoTask(int av_ch, LifecycleOwner owner, PreviewView view, PreviewFormat previewFormat) {
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
            // The preview is created and started in the constructor, so it runs on the caller's
            // thread, not on the executor, and only for a channel that matched.
            if (session != null) {
                previewController = new CameraPreview(session, Camera.this, previewFormat);
                previewController.startPreview(owner, view);
            }
        }

        @Override
        public void run() {
            // Starts the send thread only once per channel.
            if (session == null) {
                return;
            }
            if (session.mThreadSendVideo != null) {
                return;
            }
            session.mThreadSendVideo = new SendVideoThread(session, Camera.this);
            session.mThreadSendVideo.start();
        }
    }

    private class StopVideoTask implements Runnable {
        private AVChannel session = null;

        StopVideoTask(int av_ch) {
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
            // The shared preview is stopped here on the caller's thread, even when av_ch matches
            // no channel.
            if (previewController != null) {
                previewController.stopPreview();
            }
            previewController = null;
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            // The join has no time limit, and the field is cleared afterwards.
            if (session.mThreadSendVideo != null) {
                session.mThreadSendVideo.stopThread();
                try {
                    session.mThreadSendVideo.interrupt();
                    session.mThreadSendVideo.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.mThreadSendVideo = null;
        }
    }

    private class StopAudioSendTask implements Runnable {
        private AVChannel session = null;

        StopAudioSendTask(int av_ch) {
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            if (session.mThreadSendAudio != null) {
                session.mThreadSendAudio.stopThread();
                try {
                    session.mThreadSendAudio.interrupt();
                    session.mThreadSendAudio.join(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.mThreadSendAudio = null;
        }
    }

    /**
     * 获取设备的声音
     */
    private class StartSoundToPhoneTask implements Runnable {
        private AVChannel session = null;
        private final boolean recvAudio;
        private final boolean audioEnabled;
        private final boolean recordAudio;

        StartSoundToPhoneTask(int av_ch, boolean recvAudio, boolean audioEnabled, boolean recordAudio) {
            this.recvAudio = recvAudio;
            this.audioEnabled = audioEnabled;
            this.recordAudio = recordAudio;
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            // The receive thread is built once with the first call's flags, and later calls do not
            // change them.
            if (session.threadRecvAudio == null) {
                session.threadRecvAudio = new RecvAudioThread(session, Camera.this, recvAudio, recordAudio

                );
                session.threadRecvAudio.start();
            }
            if (!recvAudio) {
                return;
            }
            // An existing decoder only has its audio-enabled flag changed, and only while no play
            // thread runs. A recording starts with (true, false, true); a later
            // TK_startSoundToPhone passes (true, true, true), turns the flag on and adds the play
            // thread.
            if (session.threadDecodeAudio == null) {
                session.threadDecodeAudio = new AudioDecodeThread(session, Camera.this, audioEnabled);
                session.threadDecodeAudio.start();
            } else if (session.mThreadPlayAudio == null) {
                session.threadDecodeAudio.setAudioEnabled(audioEnabled);
            }

            if (!audioEnabled) {
                return;
            }
            if (session.mThreadPlayAudio == null) {
                session.mThreadPlayAudio = new AudioPlayThread(session, Camera.this);
                session.mThreadPlayAudio.start();
            }
        }
    }

    private class StopSoundToPhoneTask implements Runnable {
        private AVChannel session = null;
        private final boolean bStop;

        StopSoundToPhoneTask(int av_ch, boolean bStop) {
            this.bStop = bStop;
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            // The recording state is read once. While recording, the receive and decode threads
            // stay up and only playback stops.
            boolean isRecording = session.localRecording.isRecording();
            if (!isRecording) {
                if (session.threadRecvAudio != null) {
                    session.threadRecvAudio.stopThread(bStop);
                    try {
                        session.threadRecvAudio.interrupt();
                        // The receive thread gets up to 5000 ms; the decoder and the player are
                        // joined without limit.
                        session.threadRecvAudio.join(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                session.threadRecvAudio = null;
            }
            if (!isRecording) {
                if (session.threadDecodeAudio != null) {
                    session.threadDecodeAudio.stopThread();
                    try {
                        session.threadDecodeAudio.interrupt();
                        session.threadDecodeAudio.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                session.threadDecodeAudio = null;
            }
            if (session.mThreadPlayAudio != null) {
                session.mThreadPlayAudio.stopThread();
                try {
                    session.mThreadPlayAudio.interrupt();
                    session.mThreadPlayAudio.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.mThreadPlayAudio = null;
        }
    }

    private class StartSoundToDeviceTask implements Runnable {
        private AVChannel session = null;
        private final int type;
        private final boolean isIp;

        StartSoundToDeviceTask(int av_ch, boolean isIp, int type) {
            this.isIp = isIp;
            this.type = type;
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            if (session.mThreadSendAudio != null) {
                return;
            }
            session.mThreadSendAudio = new AudioSendThread(session, Camera.this, isIp, type);
            session.mThreadSendAudio.start();
        }
    }

    private class ShowTask implements Runnable {
        private AVChannel session = null;
        private final boolean decode;
        private final boolean softwareDecode;
        private final boolean keyFrameOnly;
        private final boolean fromKeyFrame;
        private final RenderType rendererType;

        ShowTask(int av_ch, boolean decode, boolean softwareDecode, boolean keyFrameOnly, boolean fromKeyFrame, RenderType rendererType) {
            this.decode = decode;
            this.softwareDecode = softwareDecode;
            this.keyFrameOnly = keyFrameOnly;
            this.fromKeyFrame = fromKeyFrame;
            this.rendererType = rendererType;
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            // The receive thread is started whenever it is missing. The decoder starts only when
            // decode is true, and it gets softwareDecode and the render type.
            if (session.threadRecvVideo == null) {
                session.threadRecvVideo = new RecvVideoThread(session, Camera.this, decode, keyFrameOnly, fromKeyFrame);
                session.threadRecvVideo.start();
            }

            if (!decode) {
                return;
            }
            if (session.threadDecVideo == null) {
                session.threadDecVideo = new DecodeVideoThread(session, Camera.this, rendererType, softwareDecode);
                session.threadDecVideo.start();
            }
        }
    }

    private class StopShowTask implements Runnable {
        private AVChannel session = null;
        private final boolean bStopRecord;

        StopShowTask(int av_ch, boolean bStopRecord) {
            this.bStopRecord = bStopRecord;
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            // The receive thread gets bStopRecord and up to 5000 ms. The decoder is stopped after
            // it and joined without limit.
            if (session.threadRecvVideo != null) {
                session.threadRecvVideo.stopThread(bStopRecord);
                try {
                    session.threadRecvVideo.interrupt();
                    session.threadRecvVideo.join(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.threadRecvVideo = null;
            if (session.threadDecVideo != null) {
                session.threadDecVideo.stopThread();
                try {
                    session.threadDecVideo.interrupt();
                    session.threadDecVideo.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.threadDecVideo = null;
        }
    }

    private class StopAvTask implements Runnable {
        private AVChannel session = null;

        StopAvTask(int av_ch, boolean bStopRecord) {
            for (AVChannel tmp : channels) {
                if (tmp.getChannel() == av_ch) {
                    session = tmp;
                    break;
                }
            }
            // The constructor ends any recording and removes the channel on the caller's thread,
            // so the channel disappears from queries before its threads stop.
            if (session == null) {
                return;
            }
            if (session.localRecording.isRecording()) {
                session.localRecording.stopRecording();
            }
            channels.remove(session);
        }

        @Override
        public void run() {
            if (session == null) {
                return;
            }
            LogUtils.i("StopAv", "run", "------------ start thread ------------" + ", channel = " + session.getChannel());
            // Control threads stop in this order with bounded waits: 300 ms for receive control,
            // then 3000 ms each for send control, JSON control and device start. Each field is
            // cleared even if its thread is still running.
            if (session.threadRecvIOCtrl != null) {
                try {
                    session.threadRecvIOCtrl.stopReceiving();
                    session.threadRecvIOCtrl.interrupt();
                    session.threadRecvIOCtrl.join(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.threadRecvIOCtrl = null;
            if (session.threadSendIOCtrl != null) {
                try {
                    session.threadSendIOCtrl.stopThread();
                    session.threadSendIOCtrl.interrupt();
                    session.threadSendIOCtrl.join(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.threadSendIOCtrl = null;
            if (session.threadJsonCtrl != null) {
                try {
                    session.threadJsonCtrl.stopThread();
                    session.threadJsonCtrl.interrupt();
                    session.threadJsonCtrl.join(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.threadJsonCtrl = null;
            if (session.threadStartDev != null) {
                try {
                    session.threadStartDev.stopThread();
                    session.threadStartDev.interrupt();
                    session.threadStartDev.join(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            session.threadStartDev = null;
            LogUtils.i("StopAv", "run", "------------ thread exit ------------" + ", channel = " + session.getChannel());
        }
    }

}
