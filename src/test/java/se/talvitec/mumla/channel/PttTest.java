/*
 * Covers the PTT screen EzvoxPttActivity, its key settings screen EzvoxPttKeyConfigActivity, the
 * EzvoxKeyDetectActivity that learns a custom key, and LockScreenPttService. openPtt and
 * openConfig reach each screen the way a user does: they click in the previous screen and build
 * the activity from the intent it started, so that intent is exercised too. Key events go through
 * dispatchKeyEvent, and the main looper is idled after each one so anything the handling posts
 * runs before the asserts. PttKeyConfig reads and writes the same saved key, mode and lock-screen
 * flag the screens use. Tests either set it directly or check what a screen saved.
 */
package se.talvitec.mumla.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import se.talvitec.mumla.Harness;
import se.talvitec.mumla.R;
import se.talvitec.mumla.channel.ptt.EzvoxKeyDetectActivity;
import se.talvitec.mumla.channel.ptt.EzvoxPttActivity;
import se.talvitec.mumla.channel.ptt.EzvoxPttActivity.PttState;
import se.talvitec.mumla.channel.ptt.EzvoxPttKeyConfigActivity;
import se.talvitec.mumla.channel.ptt.LockScreenPttService;
import se.talvitec.mumla.channel.ptt.PttKeyConfig;

/** The PTT screen, its key settings and key detection. */
@RunWith(RobolectricTestRunner.class)
public class PttTest {

    private static void key(Activity activity, int action, int keyCode, int repeat) {
        // The KeyEvent arguments are downTime, eventTime, action, code and repeat; a repeat above
        // 0 marks an auto-repeat of a held key.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, action, keyCode, repeat));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The PTT screen as the main screen's PTT button opens it. */
    private static EzvoxPttActivity openPtt(Harness.Connected app) {
        app.activity.get().findViewById(R.id.navPtt).performClick();
        Intent intent = Harness.nextStarted(EzvoxPttActivity.class, false);
        EzvoxPttActivity ptt = Robolectric.buildActivity(EzvoxPttActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ptt;
    }

    /** The key settings as a long press on the PTT screen's bar opens them. */
    private static EzvoxPttKeyConfigActivity openConfig(EzvoxPttActivity ptt) {
        ptt.findViewById(R.id.bottomBarIdle).performLongClick();
        Intent intent = Harness.nextStarted(EzvoxPttKeyConfigActivity.class, false);
        return Robolectric.buildActivity(EzvoxPttKeyConfigActivity.class, intent).setup().get();
    }

    @Test
    public void hardwareKeyTransmitsAndOthersTalkingShowsRx() throws Exception {
        Harness.Connected app = new Harness.Connected();
        EzvoxPttActivity ptt = openPtt(app);
        // The default key is volume down in hold mode, and the session channel shows one user,
        // ourselves.
        assertEquals("VOL- = PTT", text(ptt, R.id.pttKeyLabel));
        assertEquals("EZVOX", text(ptt, R.id.channelName));
        assertEquals("1 on", text(ptt, R.id.channelUsers));

        // In hold mode, key down enters TX and key up returns to IDLE, and the engine's talking
        // flag follows both.
        key(ptt, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(PttState.TX, ptt.getCurrentState());
        assertEquals("TX", text(ptt, R.id.txrxIndicator));
        assertTrue(app.engine().getSessionUser().isTalking());
        key(ptt, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(PttState.IDLE, ptt.getCurrentState());
        assertFalse(app.engine().getSessionUser().isTalking());

        // Another user raises the count without any idling. Their talking moves the screen to RX,
        // showing their name and upper-cased initial.
        app.engine().addUser(4, "sierra", 0);
        assertEquals("2 on", text(ptt, R.id.channelUsers));
        app.engine().setUserTalking(4, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PttState.RX, ptt.getCurrentState());
        assertEquals("sierra", text(ptt, R.id.speakerName));
        assertEquals("S", text(ptt, R.id.speakerInitial));
        assertEquals(View.VISIBLE, ptt.findViewById(R.id.stateRx).getVisibility());
        // While someone else talks, pressing the key neither leaves RX nor starts our
        // transmission.
        key(ptt, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(PttState.RX, ptt.getCurrentState());
        assertFalse(app.engine().getSessionUser().isTalking());

        app.engine().setUserTalking(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PttState.IDLE, ptt.getCurrentState());

        // Reconnecting resets the user list to the session user alone, so the count drops back to
        // 1.
        app.service.withIntent(app.connectIntent).startCommand(0, 5);
        assertEquals("1 on", text(ptt, R.id.channelUsers));
    }

    @Test
    public void toggleModeFlipsOnReleaseAndAutoRepeatDoesNotRetrigger() throws Exception {
        Harness.Connected app = new Harness.Connected();
        EzvoxPttActivity ptt = openPtt(app);
        key(ptt, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        key(ptt, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        // A down with repeat 1 is an auto-repeat and must not start TX again after the release.
        key(ptt, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 1);
        assertEquals(PttState.IDLE, ptt.getCurrentState());

        // Mode 1 is toggle: the press does nothing, and each release flips between IDLE and TX.
        new PttKeyConfig(ptt).setPttMode(1);
        key(ptt, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(PttState.IDLE, ptt.getCurrentState());
        key(ptt, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(PttState.TX, ptt.getCurrentState());
        assertTrue(app.engine().getSessionUser().isTalking());
        key(ptt, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0);
        assertEquals(PttState.IDLE, ptt.getCurrentState());
        assertFalse(app.engine().getSessionUser().isTalking());
    }

    @Test
    public void keyLabelsShorten() throws Exception {
        new Harness.Connected();
        PttKeyConfig config = new PttKeyConfig(Harness.app());
        // Volume keys get the short VOL+ form, while other keys are title-cased from their
        // constant name. getKeyName also spaces out multi-word names, as in Media Play Pause.
        int[] keys = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_HEADSETHOOK};
        String[] labels = {"VOL+ = PTT", "Camera = PTT", "Headsethook = PTT"};
        for (int i = 0; i < keys.length; i++) {
            config.setPttKeyCode(keys[i]);
            // Each key gets a freshly built screen, so its label reflects the key just saved.
            EzvoxPttActivity ptt = Robolectric.buildActivity(EzvoxPttActivity.class).setup().get();
            assertEquals(labels[i], text(ptt, R.id.pttKeyLabel));
        }
        assertEquals("Media Play Pause", PttKeyConfig.getKeyName(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void settingsSaveTheKeyAndModeAndRunLockScreenPtt() throws Exception {
        EzvoxPttKeyConfigActivity config = openConfig(openPtt(new Harness.Connected()));
        PttKeyConfig saved = new PttKeyConfig(config);
        // Volume down is preselected, and picking volume up saves at once, with no confirm step.
        assertTrue(((RadioButton) config.findViewById(R.id.keyVolDown)).isChecked());

        config.findViewById(R.id.keyVolUp).performClick();
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, saved.getPttKeyCode());

        TextView mode = config.findViewById(R.id.btnToggleMode);
        // The mode button shows the current mode, and each click flips and saves it: HOLD is 0 and
        // TOGGLE is 1.
        assertEquals("HOLD", mode.getText().toString());
        mode.performClick();
        assertEquals("TOGGLE", mode.getText().toString());
        assertEquals(1, saved.getPttMode());
        mode.performClick();
        assertEquals(0, saved.getPttMode());

        Switch lockScreen = config.findViewById(R.id.switchLockScreen);
        // Enabling the switch saves the flag and starts LockScreenPttService. The service is built
        // from that started intent, and it answers screen-off by starting the PTT screen.
        lockScreen.setChecked(true);
        assertTrue(saved.isLockScreenPttEnabled());
        Intent started = Harness.nextStarted(LockScreenPttService.class, true);
        ServiceController<LockScreenPttService> service =
                Robolectric.buildService(LockScreenPttService.class, started).create();
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Harness.nextStarted(EzvoxPttActivity.class, false) != null);

        // Disabling stops the service, and once it is destroyed, screen-off starts nothing.
        lockScreen.setChecked(false);
        assertEquals(LockScreenPttService.class.getName(),
                shadowOf(Harness.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Harness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Harness.nextStarted(EzvoxPttActivity.class, false));
    }

    @Test
    public void detectedKeyIsAcceptedAsTheCustomKey() throws Exception {
        EzvoxPttKeyConfigActivity config = openConfig(openPtt(new Harness.Connected()));
        config.findViewById(R.id.keyCustom).performClick();
        // Choosing Custom starts detection for a result, and the detect screen is built from that
        // request's intent.
        Intent detectIntent = shadowOf(config).getNextStartedActivityForResult().intent;
        EzvoxKeyDetectActivity detect = Robolectric.buildActivity(EzvoxKeyDetectActivity.class, detectIntent).setup().get();

        // A detected key is shown by constant name and code. Rejecting it returns the screen to
        // waiting.
        key(detect, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0);
        assertEquals("CAMERA (27)", text(detect, R.id.detectedKeyName));
        detect.findViewById(R.id.btnDetectReject).performClick();
        assertEquals(View.VISIBLE, detect.findViewById(R.id.detectWaiting).getVisibility());

        key(detect, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0);
        assertEquals("VOLUME_UP (24)", text(detect, R.id.detectedKeyName));
        assertEquals("Volume Up", text(detect, R.id.detectedKeyDesc));
        // Once a key is shown, further keys are ignored until it is accepted or rejected, so
        // VOLUME_UP stays.
        key(detect, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0);
        assertEquals("VOLUME_UP (24)", text(detect, R.id.detectedKeyName));
        detect.findViewById(R.id.btnDetectAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(detect).getResultCode());

        // Handing the accepted result back makes the settings screen save code 24 and label it by
        // its readable name.
        shadowOf(config).receiveResult(detectIntent, Activity.RESULT_OK, shadowOf(detect).getResultIntent());
        assertEquals("Custom: Volume Up", text(config, R.id.keyCustom));
        assertEquals(24, new PttKeyConfig(config).getPttKeyCode());
    }

    @Test
    public void aSavedCustomKeyIsShownWithoutStartingDetection() throws Exception {
        EzvoxPttActivity ptt = openPtt(new Harness.Connected());
        // A saved key that the settings show under Custom selects that button and labels it,
        // without launching detection.
        new PttKeyConfig(ptt).setPttKeyCode(KeyEvent.KEYCODE_HEADSETHOOK);
        EzvoxPttKeyConfigActivity config = openConfig(ptt);
        assertTrue(((RadioButton) config.findViewById(R.id.keyCustom)).isChecked());
        assertEquals("Custom: Headsethook", text(config, R.id.keyCustom));
        assertNull(Harness.nextStarted(EzvoxKeyDetectActivity.class, false));
    }

    @Test
    public void backAndTimeoutCancelDetection() throws Exception {
        EzvoxKeyDetectActivity detect = Robolectric.buildActivity(EzvoxKeyDetectActivity.class).setup().get();
        // Back cancels detection at once instead of being taken as the key.
        key(detect, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(detect.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detect).getResultCode());

        detect = Robolectric.buildActivity(EzvoxKeyDetectActivity.class).setup().get();
        // After 5 seconds the countdown still runs and reads 4s. After 11 seconds in all, the
        // screen finishes with a cancel result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(detect.isFinishing());
        assertEquals("Timeout: 4s", text(detect, R.id.detectTimeout));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(detect.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detect).getResultCode());
    }
}
