/*
 * Checks UID sessions and AV channels against a StandInDevice added as UIDSESSION with auth key
 * key00001, connecting through Events.connectBehindCheck instead of calling TK_connect directly.
 * Results come from Events lines such as "session 2 " or "channel 1 5 -20009" and from Camera's
 * state queries. The security mode chosen for a channel is stored in IOTCameraSpUtils under
 * "sp_security_mode" + UID + channel. The channel tests read and preset that key.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tutk.utils.IOTCameraSpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UID sessions and AV channels, begun from behind TK_connect's licence check. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Camera camera = new Camera();
    private final Events events = new Events();

    @Before
    public void setUp() {
        Events.startProvider();
        StandInDevice.add("UIDSESSION", "secret", "key00001", null);
        camera.TK_registerIOTCListener(events);
    }

    @Test
    public void knownUidConnectsAndDisconnects() throws Exception {
        Events.connectBehindCheck(camera, "UIDSESSION", "key00001");
        assertNotNull(events.awaitPrefix("session 2 ", 5000));
        assertTrue(camera.TK_isSessionConnected());
        camera.TK_disconnect();
        assertTrue(Events.poll(() -> !camera.TK_isSessionConnected(), 5000));
    }

    @Test
    public void sessionCheckReportsALostSession() throws Exception {
        Events.connectBehindCheck(camera, "UIDSESSION", "key00001");
        assertNotNull(events.awaitPrefix("session 2 ", 5000));
        // Closing the session behind the camera's back must make its session check report state 8.
        IOTCAPIs.IOTC_Session_Close(camera.getSID());
        assertNotNull(events.awaitPrefix("session 8 ", 5000));
    }

    @Test
    public void unknownUidReportsState4() throws Exception {
        // No device was added under this UID, so the connect ends in state 4 with no session.
        Events.connectBehindCheck(camera, "UIDNOBODY", "key00001");
        assertNotNull(events.awaitPrefix("session 4 ", 5000));
        assertFalse(camera.TK_isSessionConnected());
    }

    @Test
    public void channelStartsWithTheRightPasswordAndStops() throws Exception {
        Events.connectBehindCheck(camera, "UIDSESSION", "key00001");
        camera.TK_start(0, "secret");
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));
        assertTrue(camera.TK_isChannelConnected(0));
        assertEquals(1, camera.TK_getAVChannelCount());

        // After the start, the channel reports the device's service type, and the device's
        // security mode is stored under this channel's key.
        assertEquals(StandInDevice.get("UIDSESSION").serviceType, camera.TK_getServiceTypeOfChannel(0));
        assertEquals(StandInDevice.get("UIDSESSION").securityMode,
                IOTCameraSpUtils.get("sp_security_mode" + "UIDSESSION" + 0, -1));

        // The returned key must be the one the device now holds as its auth key.
        String newKey = camera.TK_changeAuthKey(0);
        assertNotNull(newKey);
        assertEquals(StandInDevice.get("UIDSESSION").authKey, newKey);

        // Stopping is asynchronous, hence the poll for the channel count to reach zero.
        camera.TK_stop(0);
        assertTrue(Events.poll(() -> camera.TK_getAVChannelCount() == 0, 5000));
        assertFalse(camera.TK_isChannelConnected(0));
    }

    @Test
    public void wrongPasswordReportsStep5() throws Exception {
        Events.connectBehindCheck(camera, "UIDSESSION", "key00001");
        // DTLS is preset for channel 1. After the wrong password fails at step 5 with -20009, the
        // stored mode must be reset to AUTO.
        IOTCameraSpUtils.put("sp_security_mode" + "UIDSESSION" + 1, Camera.SecurityMode.DTLS.getValue());
        camera.TK_start(1, "wrong");
        assertTrue(events.await("channel 1 5 -20009", 5000));
        assertFalse(camera.TK_isChannelConnected(1));
        assertEquals(Camera.SecurityMode.AUTO.getValue(), IOTCameraSpUtils.get("sp_security_mode" + "UIDSESSION" + 1, -1));
    }
}
