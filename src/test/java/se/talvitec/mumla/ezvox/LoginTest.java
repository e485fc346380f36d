package se.talvitec.mumla.ezvox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.talvitec.humla.model.Server;
import se.talvitec.mumla.Harness;
import se.talvitec.mumla.R;
import se.talvitec.mumla.app.MumlaActivity;
import se.talvitec.mumla.service.MumlaService;
import se.talvitec.mumla.stub.EzvoxApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Holds the token issued for each device, which is compared with what the login screen saves.
     */
    private EzvoxApiStandIn api;
    /** The voice port on the second of the two local voice hosts, 127.0.0.3 and 127.0.0.2. */
    private ServerSocket voiceHost;

    @Before
    public void setUp() throws Exception {
        api = Harness.api();
        voiceHost = new ServerSocket(EzvoxConfig.MUMBLE_PORT, 5, InetAddress.getByName("127.0.0.2"));
        // The weekly update check is not due.
        Harness.app().getSharedPreferences("ezvox_update", 0).edit()
                .putLong("last_check_time", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() throws Exception {
        voiceHost.close();
    }

    private static EzvoxLoginActivity login(boolean granted) throws Exception {
        // Without the grant, the activity must ask for RECORD_AUDIO and POST_NOTIFICATIONS, as the
        // permission test checks.
        if (granted) {
            shadowOf(Harness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS);
        }
        return (EzvoxLoginActivity) Harness.launch().get();
    }

    @Test
    public void connectOpensTheMainScreenAndKeepsTheApiToken() throws Exception {
        EzvoxLoginActivity login = login(true);
        // The lower-case callsign reaches the main screen upper-cased.
        Harness.connect(login, "alpha-1");

        Intent main = Harness.awaitStarted(MumlaActivity.class, false);
        assertEquals("ALPHA-1", main.getStringExtra("ezvox_callsign"));
        Server server = main.getParcelableExtra("ezvox_server");
        String shortId = DeviceIdentity.getShortId(login);
        assertTrue(server.getUsername(), server.getUsername().matches("ALPHA-1_" + shortId + "_[0-9A-F]{2}"));
        assertEquals("127.0.0.2", server.getHost());
        assertTrue(login.isFinishing());

        SharedPreferences auth = login.getSharedPreferences("ezvox_auth", 0);
        // The token is saved later than the start of the main screen, so the test waits for the
        // key before comparing it with the issued token.
        Harness.waitFor(() -> auth.contains("auth_token"));
        assertEquals(api.tokenOf(DeviceIdentity.getDeviceId(login)), auth.getString("auth_token", null));
        assertEquals("ALPHA-1", auth.getString("callsign", null));
    }

    @Test
    public void aHardwareEnterConnectsOnce() throws Exception {
        EditText input = login(true).findViewById(R.id.ezvox_callsign_input);
        input.setText("foxtrot");
        // Both the down and the up of a hardware Enter arrive, yet only one connect must follow.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("FOXTROT", Harness.awaitStarted(MumlaActivity.class, false).getStringExtra("ezvox_callsign"));
        // Each connect first stops the old voice service.
        assertTrue(Harness.isFor(MumlaService.class).test(shadowOf(Harness.app()).getNextStoppedService()));
        // A second stopped service would mean a second connect.
        assertNull(shadowOf(Harness.app()).getNextStoppedService());
    }

    @Test
    public void callsignFieldRules() throws Exception {
        EzvoxLoginActivity login = login(true);
        EditText input = login.findViewById(R.id.ezvox_callsign_input);

        // An empty callsign and a one-letter callsign are refused with field errors. Nothing
        // starts, even after a second of idling.
        Harness.connect(login, "");
        assertEquals("Masukkan callsign Anda", input.getError().toString());
        Harness.connect(login, "a");
        assertEquals("Callsign minimal 2 karakter", input.getError().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Harness.nextStarted(MumlaActivity.class, false));

        // Input is filtered as typed: letters are upper-cased, spaces and '!' are dropped, and
        // dots, underscores and hyphens are kept.
        input.setText("ab 1!x.y_z-");
        assertEquals("AB1X.Y_Z-", input.getText().toString());
    }

    @Test
    public void connectAsksForPermissionsAndAGrantConnects() throws Exception {
        EzvoxLoginActivity login = login(false);
        // Without the grants, connect only requests the two permissions and waits.
        Harness.connect(login, "bravo");

        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        assertNull(Harness.nextStarted(MumlaActivity.class, false));

        // Granting both resumes the pending connect with the callsign typed before.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("BRAVO", Harness.awaitStarted(MumlaActivity.class, false).getStringExtra("ezvox_callsign"));
    }

    @Test
    public void savedCallsignConnectsByItself() throws Exception {
        // A callsign saved by an earlier login fills the field and connects without a tap after a
        // short delay; 800 ms of idling covers it.
        Harness.app().getSharedPreferences("ezvox_login", 0).edit().putString("last_callsign", "CHARLIE").commit();
        EzvoxLoginActivity login = login(true);
        assertEquals("CHARLIE", ((EditText) login.findViewById(R.id.ezvox_callsign_input)).getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("CHARLIE", Harness.awaitStarted(MumlaActivity.class, false).getStringExtra("ezvox_callsign"));
    }

    @Test
    public void noVoiceHostAnsweringStillConnectsToTheFirst() throws Exception {
        voiceHost.close();
        Harness.connect(login(true), "delta");
        Server server = Harness.awaitStarted(MumlaActivity.class, false).getParcelableExtra("ezvox_server");
        assertEquals(EzvoxConfig.MUMBLE_HOSTS[0], server.getHost());
        assertEquals("127.0.0.3", server.getHost());
    }
}
