package com.tutk.IOTC.command;

import com.tutk.IOTC.Packet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's talk-back audio format: IOCtrl 0x032B, or the reply to the Nebula command
 * getCameraCapability. sample_rate is a sample-rate index (AVFrame.getAudioSampleRate), bitdata
 * 1 for 16-bit samples, channels 1 for stereo, avservchannel the channel the device listens on.
 */
public class CommandGetAudioOutFormat {
    public int channel;
    public int format;
    public int sample_rate;
    public int bitdata;
    public int channels;
    public int avservchannel;

    /**
     * 12 bytes, little-endian: channel (4), format (4), then one byte each for sample_rate,
     * bitdata, channels and avservchannel.
     */
    public void response(byte[] data) {
        channel = Packet.byteArrayToInt_Little(data, 0);
        format = Packet.byteArrayToInt_Little(data, 4);
        sample_rate = data[8];
        bitdata = data[9];
        channels = data[10];
        avservchannel = data[11];
    }

    /**
     * A JSON object with the same six fields by name; false when it is not one or has no format.
     */
    public boolean nebulaResponse(String json) {
        try {
            JSONObject object = new JSONObject(json);
            if (!object.has("format")) {
                return false;
            }
            channel = object.optInt("channel");
            format = object.optInt("format");
            sample_rate = object.optInt("sample_rate");
            bitdata = object.optInt("bitdata");
            channels = object.optInt("channels");
            avservchannel = object.optInt("avservchannel");
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
