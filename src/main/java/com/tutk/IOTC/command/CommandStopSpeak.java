package com.tutk.IOTC.command;

import com.tutk.IOTC.Packet;

/**
 * Ends the talk-back that CommandStartSpeak began.
 */
public class CommandStopSpeak {
    public int getRequestType() {
        return 0x0331;
    }

    /**
     * The same channel as the start request, as a little-endian int.
     */
    public byte[] request(int channel) {
        return Packet.intToByteArray_Little(channel);
    }

    public String nebulaRequest() {
        return "{\"func\":\"stopSpeak\"}";
    }
}
