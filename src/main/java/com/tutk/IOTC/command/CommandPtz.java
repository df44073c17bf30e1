package com.tutk.IOTC.command;

/**
 * Turns the camera. control is the direction (1 up, 2 down, 3 left, 6 right), speed its speed.
 */
public class CommandPtz {
    public int getRequestType() {
        return 0x0340;
    }

    /**
     * 4 bytes: control, speed, channel, 0.
     */
    public byte[] request(int channel, int control, int speed) {
        return new byte[]{(byte) control, (byte) speed, (byte) channel, 0};
    }

    public String nebulaRequest(int control, int speed) {
        return "{\"func\":\"ptzCommand\",\"args\":{\"control\":" + control + ",\"speed\":" + speed + "}}";
    }
}
