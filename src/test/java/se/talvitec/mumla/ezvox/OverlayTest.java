/*
 * Drives the floating push-to-talk button with raw touch events and checks which talk-key intents
 * it sends to MumlaService. Each test calls startOverlay first. It connects the app, builds the
 * overlay service from the intent the app started, and takes the button from the window manager's
 * views. Touches go straight to the button, and deliverTalkKey then passes any talk-key intent to
 * the service, so talking state is checked only after a delivery. Real sleeps lengthen a press
 * without running posted tasks, while idling the main looper runs whatever the button has posted
 * for later.
 */
package se.talvitec.mumla.ezvox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import se.talvitec.mumla.Harness;
import se.talvitec.mumla.service.MumlaService;

/** The floating PTT button, started by the main screen when it may draw over other apps. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private Harness.Connected app;
    private EzvoxOverlayService overlay;
    private View button;

    private void startOverlay() throws Exception {
        // Set before Harness.Connected so that the main screen sees the permission when it decides
        // whether to start the overlay.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        app = new Harness.Connected();
        Intent started = Harness.nextStarted(EzvoxOverlayService.class, true);
        overlay = Robolectric.buildService(EzvoxOverlayService.class, started).create().get();
        WindowManager windowManager = (WindowManager) Harness.app().getSystemService(Context.WINDOW_SERVICE);
        // The button is the ImageView among the views the service added. If there are several, the
        // last one found is kept. If there are none, button stays null.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view instanceof ImageView) button = view;
        }
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both the current uptime, and meta state is 0. x and y are
        // given in the button's own coordinates.
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Hands the next talk-key intent to MumlaService as the system would; null if none was sent. */
    private String deliverTalkKey() {
        // Only MumlaService intents whose action contains TALK_KEY count, so the app's other
        // starts never appear as talk keys.
        Intent intent = Harness.nextStarted(Harness.isFor(MumlaService.class)
                .and(i -> i.getAction() != null && i.getAction().contains("TALK_KEY")), true);
        if (intent == null) return null;
        // startCommand(0, 2) runs onStartCommand with no flags and start id 2, as the system
        // would. The talking assertions depend on this delivery.
        app.service.withIntent(intent).startCommand(0, 2);
        return intent.getAction();
    }

    @Test
    public void aHeldPressTalksUntilAfterTheBeepAndPressingAgainKeepsTalking() throws Exception {
        startOverlay();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A fresh press sends nothing yet.
        assertNull(deliverTalkKey());
        // 150 ms of real time pass with no posted task run. By the 1-pixel move the press counts
        // as held, and TALK_KEY_DOWN is sent.
        Thread.sleep(150);
        touch(MotionEvent.ACTION_MOVE, 101, 100);
        assertEquals(MumlaService.ACTION_TALK_KEY_DOWN, deliverTalkKey());
        assertTrue(app.engine().getSessionUser().isTalking());

        // Releasing does not end the talk at once.
        touch(MotionEvent.ACTION_UP, 101, 100);
        assertNull(deliverTalkKey());
        // A second press within the 400 ms of looper time keeps the talk going: no new key-down is
        // sent and no key-up comes.
        touch(MotionEvent.ACTION_DOWN, 101, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(deliverTalkKey());
        assertTrue(app.engine().getSessionUser().isTalking());

        touch(MotionEvent.ACTION_UP, 101, 100);
        // After this release, 400 ms of looper time brings the delayed key-up, and talking stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(MumlaService.ACTION_TALK_KEY_UP, deliverTalkKey());
        assertFalse(app.engine().getSessionUser().isTalking());
    }

    @Test
    public void aLongStillPressClosesTheButton() throws Exception {
        startOverlay();
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A still press of 1600 ms closes the service instead of talking. No key-down is sent,
        // even though the hold outlasts the 150 ms of the first test.
        Thread.sleep(1600);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertTrue(shadowOf(overlay).isStoppedBySelf());
        assertNull(deliverTalkKey());
    }

    @Test
    public void dragMovesTheButtonWithoutTalking() throws Exception {
        startOverlay();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The window's starting x, read from the button's layout params.
        int x = params.x;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A move of 80 px right and 60 px down is a drag, and the window's x follows by the same
        // 80.
        touch(MotionEvent.ACTION_MOVE, 180, 160);
        touch(MotionEvent.ACTION_UP, 180, 160);
        assertNull(deliverTalkKey());
        assertFalse(app.engine().getSessionUser().isTalking());
        assertEquals(x + 80, ((WindowManager.LayoutParams) button.getLayoutParams()).x);
        // A second of looper time shows that the drag left no talk key posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(deliverTalkKey());
    }
}
