/*
 * Declares the three callback interfaces that users of a camera implement. It also declares
 * SimpleMediaDataListener, whose methods all have empty bodies, so a subclass overrides only the
 * callbacks it uses. In the shown code, RecvVideoThread calls onRecvVideoFrame from its receive
 * loop on every MediaDataListener the camera returns, once for each frame it passes on.
 */
package com.tutk.IOTC.camera;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.Camera;

/**
 * The callbacks a camera gives its listeners: session, channel and command results
 * (IOTCListener), media frames (MediaDataListener) and the video view (MonitorListener).
 */
public interface InterfaceCtrl {

    interface IOTCListener {
        void receiveSessionInfo(Camera camera, int state, int errorCode);

        void receiveChannelInfo(Camera camera, int avChannel, int step, int errorCode);

        void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data);

        void sendJsonCtrlData(Camera camera, int avIndex, String request, String response, int result);

        void receiveBindInfo(Camera camera, String credential, int state, int errorCode);

        void receiveSoundToDevice(Camera camera, int avChannel, int result, boolean isSpeaking);

        void receiveSoundToPhone(Camera camera, int avChannel, boolean isSupport);

        /**
         * type is 0 for a download and 1 for an upload.
         */
        void downloadUploadOutput(Camera camera, int avChannel, String path, int progress, int type, int errorCode);
    }

    interface MediaDataListener {
        /**
         * Runs on the video receive thread before the frame is queued for decoding, so a slow
         * listener holds up receiving. The same AVFrame object, whose frmData is public, is the
         * one that goes on to the decoder. Frames dropped by the keyFrameOnly or fromKeyFrame
         * filter never reach this callback.
         */
        void onRecvVideoFrame(Camera camera, int avChannel, AVFrame frame);

        void onDecodeResult(Camera camera, int avChannel, int bufferSize, AVFrame frame, boolean decoded, boolean dropPFrame, boolean isSoft);

        void onDecodeVideoData(Camera camera, int avChannel, AVFrame frame, byte[] data, int width, int height, boolean isSoft);

        void onDecodeAudioData(Camera camera, int avChannel, AVFrame frame, byte[] data);

        void onSendAudioFrame(Camera camera, int avChannel, AVFrame frame);

        void onSendVideoFrame(Camera camera, int avChannel, AVFrame frame);
    }

    /**
     * Overrides only the callbacks it needs.
     */
    class SimpleMediaDataListener implements MediaDataListener {
        /**
         * An instance registered without overriding anything ignores every media callback.
         */
        @Override
        public void onRecvVideoFrame(Camera camera, int avChannel, AVFrame frame) {
        }

        @Override
        public void onDecodeResult(Camera camera, int avChannel, int bufferSize, AVFrame frame, boolean decoded, boolean dropPFrame, boolean isSoft) {
        }

        @Override
        public void onDecodeVideoData(Camera camera, int avChannel, AVFrame frame, byte[] data, int width, int height, boolean isSoft) {
        }

        @Override
        public void onDecodeAudioData(Camera camera, int avChannel, AVFrame frame, byte[] data) {
        }

        @Override
        public void onSendAudioFrame(Camera camera, int avChannel, AVFrame frame) {
        }

        @Override
        public void onSendVideoFrame(Camera camera, int avChannel, AVFrame frame) {
        }
    }

    interface MonitorListener {
        void onReady(int avChannel, boolean isSoft);

        void onScale(float scale);

        void onClick();
    }
}
