/*
 * Checks that IOCtrl bytes and JSON requests travel between a Camera and a StandInDevice
 * registered under one UID, password and auth key. Most tests connect through
 * Events.connectBehindCheck, start channel 0 with the device password, and wait for the listener's
 * step-2 channel line before sending. App-side results are read from Events lines, and device-side
 * results by polling device.ioCtrls(). The last test starts the channel before connecting, so it
 * can queue and clear a command that never had a session to go out on.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IOCtrl and JSON commands between the app and the device on a started channel. */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private final Camera camera = new Camera();
    private final Events events = new Events();
    private StandInDevice device;

    @Before
    public void setUp() {
        // startProvider resets StandInDevice, so it must run before add or the new device would be
        // cleared.
        Events.startProvider();
        device = StandInDevice.add("UIDCOMMAND", "secret", "key00001", null);
        camera.TK_registerIOTCListener(events);
    }

    private void connectAndStart() throws Exception {
        Events.connectBehindCheck(camera, "UIDCOMMAND", "key00001");
        camera.TK_start(0, "secret");
        // The trailing space lets the prefix match step 2 with any error code.
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
    }

    /**
     * Arrays.equals compares contents; comparing the arrays with == would never match bytes the
     * device copied.
     */
    private boolean deviceGot(int type, byte[] data) throws InterruptedException {
        return Events.poll(() -> device.ioCtrls().stream()
                .anyMatch(io -> io.type == type && java.util.Arrays.equals(io.data, data)), 5000);
    }

    @Test
    public void ioCtrlsPassBothWays() throws Exception {
        connectAndStart();
        camera.TK_sendIOCtrlToChannel(0, 0x1FF, new byte[]{1, 2, 3});
        assertTrue(deviceGot(0x1FF, new byte[]{1, 2, 3}));

        device.sendIOCtrl(0, 0x2FF, new byte[]{9, 8});
        // The listener writes the type in lowercase hex without 0x, so 0x2FF is heard as "2ff".
        assertTrue(events.await("ioctrl 0 2ff", 5000));
        assertArrayEquals(new byte[]{9, 8}, events.lastIOCtrl);
    }

    @Test
    public void audioOutFormatReplySetsTheTalkBackCodec() throws Exception {
        connectAndStart();
        // The reply follows CommandGetAudioOutFormat.response: channel 0 in bytes 0 to 3, format
        // 138 in bytes 4 to 7, sample-rate index 3 in byte 8 and avservchannel 2 in byte 11, with
        // bitdata and channels left at 0.
        byte[] reply = new byte[12];
        System.arraycopy(Packet.intToByteArray_Little(0), 0, reply, 0, 4);
        System.arraycopy(Packet.intToByteArray_Little(138), 0, reply, 4, 4);
        reply[8] = 3;
        reply[11] = 2;
        device.sendIOCtrl(0, 0x032B, reply);
        assertTrue(events.await("ioctrl 0 32b", 5000));
        // The channel fields are read only after the listener has heard the reply.
        AVChannel channel = camera.getChannels().get(0);
        assertEquals(138, channel.audioSoundToDeviceCodecId);
        assertEquals(3, channel.audioAvFrameSampleRate);
        assertEquals(2, channel.getAvServChannel());
    }

    @Test
    public void jsonRequestGetsTheDeviceReply() throws Exception {
        // The replier is set before connecting, and it wraps the request, so the expected line is
        // the request, " -> ", and {"echo": request}.
        device.jsonReplier = request -> "{\"echo\":" + request + "}";
        connectAndStart();
        camera.TK_sendJsonCtrlToChannel(0, "{\"func\":\"getTime\"}", 5);
        assertNotNull(events.awaitPrefix("json {\"func\":\"getTime\"} -> {\"echo\":{\"func\":\"getTime\"}}", 8000));
    }

    @Test
    public void removeAllCmdDropsQueuedCommands() throws Exception {
        // The channel is started with no session yet, and the poll waits until it is registered.
        camera.TK_start(0, "secret");
        assertTrue(Events.poll(() -> camera.TK_getAVChannelCount() == 1, 5000));
        camera.TK_sendIOCtrlToChannel(0, 0x111, new byte[]{1});
        camera.TK_removeAllCmd();
        Events.connectBehindCheck(camera, "UIDCOMMAND", "key00001");
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
        camera.TK_sendIOCtrlToChannel(0, 0x222, new byte[]{2});
        assertTrue(deviceGot(0x222, new byte[]{2}));
        // IOCtrls go out in order, so once 0x222 has arrived, a queued 0x111 would already be
        // there.
        assertTrue(device.ioCtrls().stream().noneMatch(io -> io.type == 0x111));
    }
}
