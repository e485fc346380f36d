/*
 * Drives the main activity through Harness.Connected, which yields the connect intent sent to the
 * voice service, the service and activity controllers, and the engine they talk to. Tests first
 * seed default preferences and the app database, because the connect intent is built from them.
 * They then assert on the intent's extras and on the engine's session state. Other tests check
 * that the news dialog shows once, and that talk-key intents to MumlaService toggle transmission
 * only while connected.
 */
package se.talvitec.mumla.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.talvitec.humla.HumlaEngine;
import se.talvitec.humla.model.Server;
import se.talvitec.mumla.Harness;
import se.talvitec.mumla.R;
import se.talvitec.mumla.db.MumlaDatabase;
import se.talvitec.mumla.ezvox.EzvoxConfig;
import se.talvitec.mumla.service.MumlaService;

@RunWith(RobolectricTestRunner.class)
public class MumlaActivityTest {

    @Test
    public void connectsToTheSavedServerWithItsSettingsAndData() throws Exception {
        // Handset mode should select the voice-call stream. The stored 8000 input rate does not
        // reach the intent, which still carries 48000. Certificate id 3 points at the row inserted
        // below.
        PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit().putBoolean("handset_mode", true)
                .putInt("input_sample_rate", 8000).putLong("certificate_id", 3).commit();
        SQLiteDatabase db = new MumlaDatabase(Harness.app()).getWritableDatabase();
        // Rows for server 8 must be filtered out. Only server 7's tokens alpha and beta, mute 11
        // and ignore 12 may reach the intent.
        db.execSQL("INSERT INTO tokens (value, server) VALUES ('alpha', 7), ('beta', 7), ('other', 8)");
        db.execSQL("INSERT INTO local_mute (server, user_id) VALUES (7, 11), (8, 13)");
        db.execSQL("INSERT INTO local_ignore (server, user_id) VALUES (7, 12)");
        db.execSQL("INSERT INTO certificates (_id, name, data) VALUES (3, 'mine', x'010203')");

        // Id 7 ties the server to the seeded rows. Its name becomes the session channel's name and
        // its username the session user's name.
        Harness.Connected app = new Harness.Connected(new Server(7, "Saved", "127.0.0.2", 64738, "ALPHA_0123ABCD_2C", ""));
        Intent intent = app.connectIntent;
        assertEquals("se.talvitec.humla.CONNECT", intent.getAction());
        assertEquals(AudioManager.STREAM_VOICE_CALL, intent.getIntExtra("audio_stream", -1));
        assertEquals(48000, intent.getIntExtra("input_frequency", 0));
        assertEquals(Arrays.asList("alpha", "beta"), intent.getStringArrayListExtra("access_tokens"));
        assertEquals(Arrays.asList(11), intent.getSerializableExtra("local_mute_history"));
        assertEquals(Arrays.asList(12), intent.getSerializableExtra("local_ignore_history"));
        assertArrayEquals(new byte[]{1, 2, 3}, intent.getByteArrayExtra("certificate"));

        // The connection is really made, not just the intent built: the engine's first channel is
        // the session channel.
        assertTrue(app.service.get().isConnected());
        HumlaEngine engine = app.engine();
        assertEquals("ALPHA_0123ABCD_2C", engine.getSessionUser().getName());
        assertSame(engine.getChannels().get(0), engine.getSessionChannel());
        assertEquals("Saved", engine.getSessionChannel().getName());
    }

    @Test
    public void unsavedServerAndMissingCertificateLeaveTheirExtrasOut() throws Exception {
        // Certificate 5 has no row in the certificates table, so the certificate extra is left out
        // entirely. The mute and ignore histories are also absent for the no-argument server.
        PreferenceManager.getDefaultSharedPreferences(Harness.app()).edit().putLong("certificate_id", 5).commit();
        Intent intent = new Harness.Connected().connectIntent;
        assertFalse(intent.hasExtra("local_mute_history"));
        assertFalse(intent.hasExtra("local_ignore_history"));
        assertFalse(intent.hasExtra("certificate"));
        assertEquals(48000, intent.getIntExtra("input_frequency", 0));
        // Without handset_mode the music stream is chosen.
        assertEquals(AudioManager.STREAM_MUSIC, intent.getIntExtra("audio_stream", -1));
        // The default quality is the bitrate that the choices label as the default.
        assertEquals(EzvoxConfig.BITRATE_VALUES[Arrays.asList(EzvoxConfig.BITRATE_LABELS).indexOf("16k Default")],
                intent.getIntExtra("input_quality", 0));
    }

    @Test
    public void newsShowsOnTheFirstStartOnly() throws Exception {
        // The first activity start, made inside Harness.Connected, shows the news dialog with the
        // summary text.
        new Harness.Connected();
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(news.isShowing());
        assertEquals(Harness.app().getString(R.string.app_news_summary),
                org.robolectric.Shadows.shadowOf(news).getMessage().toString());

        // Clearing the recorded dialogs lets the null check below prove that a second start shows
        // none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MumlaActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void talkKeysStartAndStopOurTransmission() throws Exception {
        Harness.Connected app = new Harness.Connected();
        // Talk keys reach the running service as start-command intents, and the session user's
        // talking flag follows them.
        app.service.withIntent(new Intent(MumlaService.ACTION_TALK_KEY_DOWN)).startCommand(0, 2);
        assertTrue(app.engine().getSessionUser().isTalking());
        app.service.withIntent(new Intent(MumlaService.ACTION_TALK_KEY_UP)).startCommand(0, 3);
        assertFalse(app.engine().getSessionUser().isTalking());

        // After a disconnect, a key-down must neither reconnect nor start talking.
        app.engine().disconnect();
        app.service.withIntent(new Intent(MumlaService.ACTION_TALK_KEY_DOWN)).startCommand(0, 4);
        assertFalse(app.service.get().isConnected());
    }
}
