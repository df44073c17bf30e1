/*
 * Drives Camera's Nebula paths against a StandInDevice added under one UDID, and waits on the text
 * lines its Events listener produces, such as "bind 2 …" or "session 8 -40004". setUp starts the
 * provider, adds the device and registers the listener. Each test then binds by PIN, AP or
 * credential, connects with the credential it got, exchanges JSON, or runs LAN search and Wi-Fi
 * setup. Before sending, a test sets the device's jsonReplier, which decides what each JSON
 * request gets back. The get helper reads private fields by reflection so tests can watch internal
 * threads start and stop.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** Nebula bind, connect and commands, LAN search and Wi-Fi setup on the LAN. */
@RunWith(RobolectricTestRunner.class)
public class NebulaTest {
    /**
     * Every test binds to or connects with this UDID, and lanSearchesFindTheDevices expects it
     * first in search results.
     */
    private static final String UDID = "NEBULAUDID0000000007";
    private final Camera camera = new Camera();
    private final Events events = new Events();
    private StandInDevice device;

    @Before
    public void setUp() {
        Events.startProvider();
        // The last argument equals the info the PIN and AP binds pass, and
        // wrongPinReportsState8AfterItsTries passes a different one; "secret" is the password
        // TK_start uses.
        device = StandInDevice.add(UDID, "secret", null, "246810");
        camera.TK_registerIOTCListener(events);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Waits up to 15 s for the first line starting "bind ", requires state 2, and returns the text
     * after the last space; a line "bind 2 0 XYZ" would return "XYZ".
     */
    private String bind(Camera.BindType type, String info) throws Exception {
        camera.TK_nebulaStartBind(UDID, type, info);
        String line = events.awaitPrefix("bind ", 15000);
        assertNotNull(line);
        assertTrue(line, line.startsWith("bind 2 "));
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    @Test
    public void pinBindThenConnectAndJsonRoundTripThenDisconnect() throws Exception {
        String credential = bind(Camera.BindType.PIN_CODE, "246810");
        assertTrue(device.acceptsCipher(credential));

        // A second Camera with its own listener shows the credential also works for a client that
        // took no part in the bind.
        Camera other = new Camera();
        Events otherEvents = new Events();
        other.TK_registerIOTCListener(otherEvents);
        other.TK_nebulaConnect(UDID, credential, "", "");
        assertNotNull(otherEvents.awaitPrefix("session 2 ", 15000));
        assertTrue(other.TK_isSessionConnected());

        // Wraps each request in {"echo":…}, so the expected line below shows both the request and
        // the reply built from it.
        device.jsonReplier = request -> "{\"echo\":" + request + "}";
        other.TK_nebulaSendData("{\"func\":\"getTime\"}", 0);
        assertNotNull(otherEvents.awaitPrefix("json {\"func\":\"getTime\"} -> {\"echo\":{\"func\":\"getTime\"}} 0", 8000));

        // The thread is captured before disconnecting so the test can still check afterwards that
        // TK_disconnect ended it.
        Thread ctrl = (Thread) get(other, "keepAliveThread");
        long id = other.getNebulaClientId();
        other.TK_disconnect();
        // Disconnect must end the keep-alive thread and the session, reset the client id to -1,
        // and leave NebulaAPIs with no client under the old id.
        assertTrue(Events.poll(() -> !ctrl.isAlive() && !other.TK_isSessionConnected(), 5000));
        assertEquals(-1, other.getNebulaClientId());
        assertNull(NebulaAPIs.Nebula_Client_To_String(id));
    }

    @Test
    public void wrongPinReportsState8AfterItsTries() throws Exception {
        camera.TK_nebulaStartBind(UDID, Camera.BindType.PIN_CODE, "111111");
        // The 20 s wait leaves room for the retries the test name refers to; the line carries no
        // credential.
        assertTrue(events.await("bind 8 -40004 null", 20000));
    }

    @Test
    public void credentialBindRebuildsTheClientAndConnects() throws Exception {
        String cipher = device.newCipher();
        // With a credential bind, the info passed in comes back unchanged as the bind result.
        assertEquals(cipher, bind(Camera.BindType.CREDENTIAL, cipher));
        long id = camera.getNebulaClientId();
        assertEquals(cipher, NebulaAPIs.Nebula_Client_To_String(id));

        // A null credential makes the connect reuse the client the bind built, so the id must stay
        // the same.
        camera.TK_nebulaConnect(UDID, null, "", "", false, false);
        assertNotNull(events.awaitPrefix("session 2 ", 15000));
        assertEquals(id, camera.getNebulaClientId());
    }

    @Test
    public void quickConnectReportsSuccessWithoutConnecting() throws Exception {
        // With the last flag true the connect reports state 2 with code 0. No session is opened,
        // and the NebulaAPIs client is not marked connected.
        camera.TK_nebulaConnect(UDID, device.newCipher(), "", "", false, true);
        assertTrue(events.await("session 2 0", 15000));
        assertFalse(camera.TK_isSessionConnected());
        // NebulaAPIs.clients is read under StandInDevice.LOCK.
        synchronized (StandInDevice.LOCK) {
            assertFalse(NebulaAPIs.clients.get(camera.getNebulaClientId()).connected);
        }
    }

    @Test
    public void badCredentialReportsState8() throws Exception {
        // A well-formed credential the device never issued is refused with state 8 and -40004.
        camera.TK_nebulaConnect(UDID, "0123456789abcdef0123456789abcdef", "", "");
        assertTrue(events.await("session 8 -40004", 15000));
        assertFalse(camera.TK_isSessionConnected());
    }

    @Test
    public void stopBindAbortsABindInProgress() throws Exception {
        // No device answers to this UDID, so the bind keeps running and can be stopped partway
        // through.
        camera.TK_nebulaStartBind("NEBULANOBODY", Camera.BindType.PIN_CODE, "246810");
        // Stopping only counts as an abort once the bind thread has an abortHandle, so the test
        // polls until one exists.
        assertTrue(Events.poll(() -> {
            try {
                Object thread = get(camera, "bindThread");
                return thread != null && get(thread, "abortHandle") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000));
        camera.TK_nebulaStopBind();
        assertTrue(events.await("bind 8 -40003 null", 5000));

        // A thread stopped before run starts reports state 8 with -1 instead of -40003.
        NebulaBindThread early = new NebulaBindThread(camera, Camera.BindType.PIN_CODE, "246810");
        early.stopThread();
        early.run();
        assertTrue(events.await("bind 8 -1 null", 5000));
    }

    @Test
    public void capabilityReplySetsTheTalkBackCodec() throws Exception {
        // Only capability requests get a reply; its fields are expected to end up on channel 0's
        // AVChannel.
        device.jsonReplier = request -> request.contains("getCameraCapability")
                ? "{\"channel\":0,\"format\":138,\"sample_rate\":3,\"avservchannel\":2}" : null;
        camera.TK_nebulaConnect(UDID, device.newCipher(), "", "");
        assertNotNull(events.awaitPrefix("session 2 ", 15000));
        // The channel is started first so that channel 0 exists to take the codec settings from
        // the reply.
        camera.TK_start(0, "secret");
        assertNotNull(events.awaitPrefix("channel 0 2 ", 5000));

        camera.TK_nebulaSendData("{\"func\":\"getCameraCapability\"}", 0);
        assertNotNull(events.awaitPrefix("json {\"func\":\"getCameraCapability\"}", 8000));
        AVChannel channel = camera.getChannels().get(0);
        assertEquals(138, channel.audioSoundToDeviceCodecId);
        assertEquals(3, channel.audioAvFrameSampleRate);
        assertEquals(2, channel.getAvServChannel());
    }

    @Test
    public void lanSearchesFindTheDevices() {
        // A second device, added after the first, is expected second in both searches; both answer
        // from 127.0.0.1.
        StandInDevice.add("NEBULAUDID0000000008", "secret", null, null);
        st_LanSearchInfo[] found = Camera.TK_LanSearch(2000);
        assertEquals(2, found.length);
        assertEquals(UDID, found[0].UID);
        assertEquals("127.0.0.1", found[0].IP);
        assertEquals("NEBULAUDID0000000008", found[1].UID);

        st_UDIDInfo[] udids = Camera.TK_nebulaLanSearch(2000);
        assertEquals(Arrays.asList(UDID, "NEBULAUDID0000000008"), Arrays.asList(udids[0].UDID, udids[1].UDID));
    }

    @Test
    public void apBindThenWifiSetupOnTheLan() throws Exception {
        // An AP bind also yields a credential that the device accepts and that the camera's new
        // client holds.
        String cipher = bind(Camera.BindType.AP, "246810");
        assertTrue(device.acceptsCipher(cipher));
        assertEquals(cipher, NebulaAPIs.Nebula_Client_To_String(camera.getNebulaClientId()));

        device.setWifiList(new StandInDevice.Wifi("home-net", 4), new StandInDevice.Wifi("office 5G", 3));
        List<NebulaWiFiConfig.NebulaIOCtrlMsgSSIDListResp> list = camera.TK_nebulaSsidListReq();
        assertEquals(2, list.size());
        assertEquals("home-net", list.get(0).ssid);
        assertEquals(4, list.get(0).enctype);
        assertEquals("office 5G", list.get(1).ssid);
        assertEquals(3, list.get(1).enctype);

        // A result of 0 is expected, and the device records the SSID, key and enctype of the
        // chosen list entry.
        assertEquals(0, camera.TK_nebulaSetWifiReq(list.get(1), "p@ss-42").result);
        assertEquals("office 5G", device.lastWifiSsid);
        assertEquals("p@ss-42", device.lastWifiKey);
        assertEquals(3, device.lastWifiEnctype);

        assertEquals(0, camera.TK_nebulaSetRegionReq(TUTKRegion.REGION_EU).result);
        assertEquals(TUTKRegion.REGION_EU, device.lastRegion);

        // After the device sends an IO control of type 0x3999 with four zero bytes, the next
        // region request is expected to return null instead of a response.
        device.sendLanIOCtrl(0x3999, new byte[4]);
        assertNull(camera.TK_nebulaSetRegionReq(TUTKRegion.REGION_US));
    }
}
