package com.tutk.IOTC.command;

import com.tutk.IOTC.Packet;

/**
 * Asks the device to join the talk-back channel and play what the app sends on it.
 */
public class CommandStartSpeak {
    public int getRequestType() {
        return 0x0330;
    }

    /**
     * The channel the app serves talk-back audio on, as a little-endian int.
     */
    public byte[] request(int channel) {
        return Packet.intToByteArray_Little(channel);
    }

    public String nebulaRequest() {
        return "{\"func\":\"startSpeak\"}";
    }
}
