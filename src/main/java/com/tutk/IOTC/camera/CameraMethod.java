/*
 * Declares the whole instance API of a camera: listener registration, session connect and
 * disconnect, per-channel start and stop, live view and decoding, video and talk-back to the
 * device, audio to the phone, recording, snapshots, IOCtrl and JSON commands, file transfer, and
 * Nebula binding, connecting and Wi-Fi setup. Most calls take the AV channel they act on as their
 * first argument, av_ch. Many come as overloads in which the shorter form leaves out flags or
 * settings of the longer one.
 */
package com.tutk.IOTC.camera;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;

import com.tutk.IOTC.Camera.AuthType;
import com.tutk.IOTC.Camera.BindType;
import com.tutk.IOTC.Camera.DropMode;
import com.tutk.IOTC.Camera.RenderType;
import com.tutk.IOTC.Camera.SecurityMode;
import com.tutk.IOTC.Camera.TKTransferProtocol;
import com.tutk.IOTC.NebulaWiFiConfig;
import com.tutk.IOTC.PreviewFormat;
import com.tutk.IOTC.TUTKRegion;

import java.util.List;

/**
 * The instance calls an app makes on a camera; Camera implements every one of them.
 */
public interface CameraMethod {
    boolean TK_registerIOTCListener(InterfaceCtrl.IOTCListener iotcListener);
    boolean TK_unregisterIOTCListener(InterfaceCtrl.IOTCListener iotcListener);
    boolean TK_registerMediaDataListener(InterfaceCtrl.MediaDataListener mediaDataListener);
    boolean TK_unregisterMediaDataListener(InterfaceCtrl.MediaDataListener mediaDataListener);
    void TK_connect(String uid);
    void TK_connect(String uid, String authKey);
    void TK_connect(String uid, String authKey, String region);
    void TK_disconnect();
    void TK_start(int av_ch, String password);
    void TK_start(int av_ch, String password, String account, AuthType authType, SecurityMode securityMode);
    /**
     * A call with one or more ints alone, such as TK_stop(0) or TK_stop(0, 1), resolves to this
     * varargs form, and a call with no argument passes an empty array. An int followed by a
     * boolean resolves to the two-argument overload below.
     */
    void TK_stop(int... av_chs);
    void TK_stop(int av_ch, boolean bRecord);
    String TK_changeAuthKey(int av_ch);
    boolean TK_isSessionConnected();
    boolean TK_isChannelConnected(int av_ch);
    void TK_startShow(int av_ch);
    void TK_startShow(int av_ch, boolean decode, boolean softwareDecode, boolean keyFrameOnly, boolean fromKeyFrame, RenderType rendererType);
    void TK_stopShow();
    void TK_stopShow(int av_ch, boolean bRecord);
    void TK_setAVFilter(int av_ch, String cmd, boolean isOpen);
    void TK_setDecodeDelayTime(int av_ch, long videoMaxCacheTimes);
    void TK_setVideoRotation(int av_ch, int videoRotation);
    void TK_setVideoDropMode(int av_ch, DropMode dropMode);
    void TK_startVideoToDevice(int av_ch, LifecycleOwner lifecycleOwner, PreviewView previewView, PreviewFormat previewFormat);
    void TK_stopVideoToDevice(int av_ch);
    void TK_sendVideo(int av_ch, byte[] videoData, long timestamp, boolean isIFrame);
    void TK_setVideoOutput(int av_ch, boolean start);
    void TK_preview_switchCamera(int av_ch, int cameraId);
    /**
     * This is CameraX's camera, written fully qualified so it is not taken for
     * com.tutk.IOTC.Camera.
     */
    androidx.camera.core.Camera TK_preview_getCamera(int av_ch);
    void TK_preview_changePreviewFormat(PreviewFormat previewFormat);
    void TK_startSoundToDevice(int av_ch);
    void TK_startSoundToDevice(int av_ch, boolean isIp, int type);
    void TK_stopSoundToDevice(int av_ch);
    /**
     * avCodecId uses AVFrame's codec numbering. AVFrame.MediaCodecSupportCheck tells whether a
     * value is one of the audio codecs listed there: 135, 137, 138, 140 or 141.
     */
    void TK_setSoundToDeviceFormats(int av_ch, int avCodecId, int audioSampleRate, int audioChannelConfig, int audioSampleSize);
    void TK_startSoundToPhone(int av_ch);
    void TK_startSoundToPhone(int av_ch, boolean bRecv, boolean bRecord);
    void TK_stopSoundToPhone(int av_ch);
    void TK_stopSoundToPhone(int av_ch, boolean bStop);
    void TK_setAudioOutput(int av_ch, boolean bPlay, boolean bRecording);
    void TK_playAudio(int av_ch, byte[] data, int off, int len);
    void TK_sendAudio(int av_ch, byte[] data, int len);
    boolean TK_startRecording(int av_ch, String path);
    boolean TK_startRecordingNoAudio(int av_ch, String path);
    boolean TK_startRecording(int av_ch, Uri uri);
    boolean TK_startRecordingNoAudio(int av_ch, Uri uri);
    boolean TK_stopRecording(int av_ch);
    boolean TK_snapshot(int av_ch, String filePath);
    boolean TK_snapshot(int av_ch, String filePath, Bitmap.CompressFormat format, int quality);
    /**
     * Argument order differs between the two command calls: here ioType comes before the data,
     * while TK_sendJsonCtrlToChannel takes the data first and ioType last.
     */
    void TK_sendIOCtrlToChannel(int av_ch, int ioType, byte[] ioData);
    void TK_sendJsonCtrlToChannel(int av_ch, String ioData, int ioType);
    void TK_removeAllCmd();
    void TK_startDownload(TKTransferProtocol protocol, String fileName, int TimeCount);
    void TK_stopDownload(TKTransferProtocol protocol, int TimeCount);
    void TK_startUpload(TKTransferProtocol protocol, String fileName, int TimeCount);
    void TK_stopUpload(TKTransferProtocol protocol, int TimeCount);
    int TK_getAVChannelCount();
    long TK_getServiceTypeOfChannel(int av_ch);
    void TK_nebulaStartBind(String udid, BindType bindType, String credential);
    void TK_nebulaStopBind();
    void TK_nebulaConnect(String udid, String credential, String klvInfo, String realm);
    void TK_nebulaConnect(String udid, String credential, String klvInfo, String realm, boolean pushMode, boolean quickConnectMode);
    void TK_nebulaSendData(String data, int channel);
    /**
     * Each entry holds an SSID and its encryption type, which is the form TK_nebulaSetWifiReq
     * takes as its first argument.
     */
    List<NebulaWiFiConfig.NebulaIOCtrlMsgSSIDListResp> TK_nebulaSsidListReq();
    /**
     * The entry supplies the SSID and the encryption type, and wifiKey supplies the key. Together
     * these are the three fields of NebulaIOCtrlMsgSetWifiReq, which holds at most 32 and 64 UTF-8
     * bytes of the SSID and the key. A result of 0 in the response means success.
     */
    NebulaWiFiConfig.NebulaIOCtrlMsgSetWifiResp TK_nebulaSetWifiReq(NebulaWiFiConfig.NebulaIOCtrlMsgSSIDListResp ssidListInfo, String wifiKey);
    /**
     * NebulaIOCtrlMsgSetRegionReq carries the region as its getValue number, 0 to 4. As with
     * set-Wi-Fi, a result of 0 in the response means success.
     */
    NebulaWiFiConfig.NebulaIOCtrlMsgSetRegionResp TK_nebulaSetRegionReq(TUTKRegion region);
}
