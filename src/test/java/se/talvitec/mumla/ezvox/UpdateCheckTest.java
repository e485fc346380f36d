/*
 * Connects from the login screen while the local API server offers a version, and checks what
 * happens before the main screen opens. The offer, the active network type and the records in
 * ezvox_update decide whether a check is made, whether a dialog shows and whether it can be
 * dismissed. Dismissing the dialog, or skipping the check, goes on to MumlaActivity. Taking a
 * forced update downloads the file into public Downloads and opens it for install through a
 * content URI of the app's provider. setUp puts every test on Wi-Fi. Single tests change the
 * network or the API URLs, and restore the URLs afterwards.
 */
package se.talvitec.mumla.ezvox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import se.talvitec.mumla.Harness;
import se.talvitec.mumla.app.MumlaActivity;
import se.talvitec.mumla.stub.EzvoxApiStandIn;

/** The weekly update check on connect, the download and the install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private EzvoxApiStandIn api;
    private SharedPreferences checks;

    @Before
    public void setUp() throws Exception {
        api = Harness.api();
        // The tests below read last_check_time and last_update_version from here.
        checks = Harness.app().getSharedPreferences("ezvox_update", 0);
        shadowOf(Harness.app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // Wi-Fi by default. onMobileDataNoCheckIsMade switches to mobile data before it connects.
        network(ConnectivityManager.TYPE_WIFI);
        // As on a device, the public folders lie under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available network of the given type, with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Connects from the login screen and waits for the update dialog. */
    private static AlertDialog connectUntilDialog() throws Exception {
        Harness.connect(Harness.launch().get(), "echo");
        // Any alert dialog counts, and the latest one is taken as the update dialog.
        Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forcedUpdateDownloadsAndInstallsThroughTheProvider() throws Exception {
        byte[] apk = "new build of the app".getBytes();
        // Version 90 with minimum 85 must give a dialog that cannot be cancelled. The optional
        // tests offer minimum 80 with the same force flag and get a cancelable dialog, so here the
        // minimum is what forces the update.
        api.offerVersion(90, 85, true, "2.3.0", "Fixes", apk);
        AlertDialog dialog = connectUntilDialog();
        assertEquals("Update EZVOX v2.3.0", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Update Sekarang", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The saved file is checked only after the install intent has appeared.
        Intent install = Harness.awaitStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()), false);
        // The file is named EZVOX-update-<version name>.apk.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "EZVOX-update-2.3.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The offered version code is recorded once the update is taken.
        assertEquals(90, checks.getInt("last_update_version", 0));
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed over as a content URI of the app's provider, not as a file path, and
        // reading that URI back gives the same bytes.
        assertEquals("content", install.getData().getScheme());
        assertEquals("se.talvitec.mumla.provider", install.getData().getAuthority());
        try (InputStream in = Harness.app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void noNewerVersionConnectsAtOnceAndRecordsTheCheck() throws Exception {
        // Version 84 is not newer than the app, so no dialog shows. Connecting goes straight on,
        // and the check time is still stored.
        api.offerVersion(84, 80, true, "2.2.84", "", new byte[0]);
        Harness.connect(Harness.launch().get(), "echo");
        assertNotNull(Harness.awaitStarted(MumlaActivity.class, false));
        assertTrue(checks.getLong("last_check_time", 0) > 0);
    }

    @Test
    public void aFailingFirstBaseUrlFallsThroughToTheNext() throws Exception {
        api.offerVersion(90, 85, true, "2.3.0", "Fixes", new byte[0]);
        // The first base URL points at port 1 and the second at the local server. The dialog can
        // appear only if the client moves past the one that fails.
        System.setProperty("ezvox.api", "http://127.0.0.1:1," + api.url());
        try {
            // Copies the setting into EzvoxConfig.API_URLS: the failing URL goes in the first slot
            // and the server's URL in every later slot.
            EzvoxApiStandIn.useLocalSettings();
            assertEquals("Update EZVOX v2.3.0", shadowOf(connectUntilDialog()).getTitle().toString());
        } finally {
            // Puts the server's URL back in every slot for later tests, even when the assertion
            // fails.
            System.setProperty("ezvox.api", api.url());
            EzvoxApiStandIn.useLocalSettings();
        }
    }

    @Test
    public void onMobileDataNoCheckIsMade() throws Exception {
        // Set before the connect so that the check sees mobile data.
        network(ConnectivityManager.TYPE_MOBILE);
        api.offerVersion(90, 85, true, "2.3.0", "Fixes", new byte[0]);
        Harness.connect(Harness.launch().get(), "echo");
        assertNotNull(Harness.awaitStarted(MumlaActivity.class, false));
        // No check was made, so none was recorded, yet connecting still went on.
        assertFalse(checks.contains("last_check_time"));
    }

    @Test
    public void laterOnAnOptionalUpdateConnects() throws Exception {
        api.offerVersion(90, 80, true, "2.3.0", "Fixes", new byte[0]);
        AlertDialog dialog = connectUntilDialog();
        // With minimum 80 the dialog can be dismissed, and its Nanti button simply continues.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("Nanti", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(Harness.awaitStarted(MumlaActivity.class, false));
        assertTrue(checks.getLong("last_check_time", 0) > 0);
    }

    @Test
    public void backOnAnOptionalUpdateConnectsAsLaterDoes() throws Exception {
        api.offerVersion(90, 80, true, "2.3.0", "Fixes", new byte[0]);
        // Pressing back on the cancelable dialog goes the same way as Nanti.
        connectUntilDialog().onBackPressed();
        assertNotNull(Harness.awaitStarted(MumlaActivity.class, false));
        assertTrue(checks.getLong("last_check_time", 0) > 0);
    }
}
