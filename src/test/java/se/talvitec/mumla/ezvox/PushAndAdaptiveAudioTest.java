/*
 * Covers two behaviours tied to a live voice connection: the push WebSocket between the device and
 * the API server, and the codec profile chosen from link readings. The push tests run the local
 * API server from Harness.api and get a token through EzvoxApiClient.connect. They then watch the
 * main screen's status text and the identify messages the server keeps, with the token and the
 * voice link set up in either order. The audio tests feed loss, jitter and UDP readings through
 * the engine, and the network's transport and bandwidth through transport. They then read the
 * engine's bitrate and frames per packet.
 */
package se.talvitec.mumla.ezvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import se.talvitec.humla.HumlaEngine;
import se.talvitec.mumla.Harness;
import se.talvitec.mumla.R;
import se.talvitec.mumla.stub.EzvoxApiStandIn;

/** Server push over the WebSocket while connected and adaptive audio in MumlaService. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAdaptiveAudioTest {

    @Test
    public void pushReachesTheMainScreenWithTheApiToken() throws Exception {
        EzvoxApiStandIn api = Harness.api();
        // Here the token comes before the voice link, and the next test reverses the order. Both
        // callbacks ignore the result because the test waits on its effects instead.
        new EzvoxApiClient(Harness.app()).connect("ALPHA", new EzvoxApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {}
            @Override public void onError(String error) {}
        });
        Harness.Connected app = new Harness.Connected();
        TextView status = app.activity.get().findViewById(R.id.connectionStatus);
        Harness.waitFor(() -> "Online".contentEquals(status.getText()));

        String deviceId = DeviceIdentity.getDeviceId(Harness.app());
        // The server keeps every identify message. One of them must carry this device's id and the
        // callsign given at connect.
        Harness.waitFor(() -> api.identifies().stream().anyMatch(
                m -> deviceId.equals(m.optString("device_id")) && "ALPHA".equals(m.optString("callsign"))));
        // send gives false when the device has no open socket, so true here shows that the push
        // link is up.
        assertTrue(api.send(deviceId, new JSONObject().put("type", "announcement").put("text", "Net check at 09:00")));
        // Arrival is seen in the main screen's log under the tag MumlaActivity, with the message
        // type in the text.
        Harness.waitFor(() -> ShadowLog.getLogsForTag("MumlaActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Server message announcement")));

        // Ending the voice connection takes the status back to Offline.
        app.engine().disconnect();
        Harness.waitFor(() -> "Offline".contentEquals(status.getText()));
    }

    @Test
    public void aTokenStoredAfterTheVoiceLinkIsUpStillConnectsThePush() throws Exception {
        EzvoxApiStandIn api = Harness.api();
        Harness.Connected app = new Harness.Connected();
        new EzvoxApiClient(Harness.app()).connect("BRAVO", new EzvoxApiClient.ApiCallback() {
            @Override public void onSuccess(JSONObject response) {}
            @Override public void onError(String error) {}
        });
        TextView status = app.activity.get().findViewById(R.id.connectionStatus);
        Harness.waitFor(() -> "Online".contentEquals(status.getText()));
        // A token stored after the link is already up must still lead to an identify carrying the
        // new callsign.
        Harness.waitFor(() -> api.identifies().stream().anyMatch(m -> "BRAVO".equals(m.optString("callsign"))));
    }

    @Test
    public void aTokenNeverIssuedIsRefusedAndTriedAgain() throws Exception {
        Harness.api();
        // The server never issued this token, so its /ws upgrade answers 401 and every attempt
        // fails.
        Harness.app().getSharedPreferences("ezvox_auth", 0).edit().putString("auth_token", "never-issued").commit();
        // An array, so the anonymous listener can count the drops.
        int[] drops = {0};
        EzvoxWebSocketClient client = new EzvoxWebSocketClient(Harness.app());
        client.setListener(new EzvoxWebSocketClient.MessageListener() {
            @Override public void onMessage(String type, JSONObject msg) {}
            @Override public void onConnected() {}
            @Override public void onDisconnected() { drops[0]++; }
        });
        client.connect();
        Harness.waitFor(() -> drops[0] == 1);
        assertFalse(client.isConnected());
        // Five seconds of looper time run the retry posted after the first failure, and that retry
        // fails the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Harness.waitFor(() -> drops[0] == 2);

        // A disconnect drops the reconnect that is due: connecting again makes one attempt at a time.
        client.disconnect();
        client.connect();
        // connect makes the third attempt at once.
        Harness.waitFor(() -> drops[0] == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The four WS connecting lines are the first attempt, the retry, the attempt made by
        // connect, and a single retry within the 10 s.
        assertEquals(4, ShadowLog.getLogsForTag("EzvoxWS").stream().filter(log -> log.msg.startsWith("WS connecting")).count());
        client.disconnect();
    }

    /** Link statistics as the engine reports them, one check interval each. */
    private static void readings(HumlaEngine engine, int count, int loss, int jitter, boolean udp) {
        for (int i = 0; i < count; i++) {
            engine.setLinkStats(loss, jitter, udp);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
    }

    private static String profile(HumlaEngine engine) {
        // For example "16000/4" means a bitrate of 16000 with 4 frames per packet.
        return engine.getBitrate() + "/" + engine.getFramesPerPacket();
    }

    /**
     * Gives the active network one transport type and a downstream bandwidth in kbps, both of
     * which the profile choice reads.
     */
    private static void transport(int transport, int downstreamKbps) {
        ConnectivityManager cm = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).setLinkDownstreamBandwidthKbps(downstreamKbps);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void heavyLossTwiceDropsToTheEmergencyProfile() throws Exception {
        HumlaEngine engine = new Harness.Connected().engine();
        assertEquals("16000/4", profile(engine));
        // Two readings over UDP, each with 30 % loss and 20 ms jitter.
        readings(engine, 2, 30, 20, true);
        assertEquals("6000/6", profile(engine));
    }

    @Test
    public void tiersMoveWithHysteresis() throws Exception {
        HumlaEngine engine = new Harness.Connected().engine();
        // Heavy loss, then 5 % loss with 60 ms jitter, then heavy loss again. The two heavy
        // readings are not consecutive, so 16000/4 stays.
        readings(engine, 1, 30, 20, true);
        readings(engine, 1, 5, 60, true);
        readings(engine, 1, 30, 20, true);
        assertEquals("16000/4", profile(engine));

        // Two clean readings without UDP step the profile down one tier, to 12000/4.
        readings(engine, 2, 0, 0, false);
        assertEquals("12000/4", profile(engine));

        transport(NetworkCapabilities.TRANSPORT_WIFI, 50000);
        // On Wi-Fi at 50000 kbps, three readings with 2 % loss and 30 ms jitter leave the profile
        // where it is. The fourth lifts it straight to 40000/2.
        readings(engine, 3, 2, 30, true);
        assertEquals("12000/4", profile(engine));
        readings(engine, 1, 2, 30, true);
        assertEquals("40000/2", profile(engine));

        transport(NetworkCapabilities.TRANSPORT_CELLULAR, 80);
        // On cellular at 80 kbps, two loss-free readings still go to 6000/6, so the low bandwidth
        // alone picks that profile.
        readings(engine, 2, 0, 0, true);
        assertEquals("6000/6", profile(engine));
    }
}
