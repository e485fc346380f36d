/*
 * Runs as a foreground service that keeps a draggable round push-to-talk button floating over
 * other apps. Touches on the button become talk key down and up intents for MumlaService. onCreate
 * loads an optional beep, posts the ongoing notification that foreground status needs, then adds
 * the overlay window. onDestroy releases any talk still held, removes the window and frees the
 * player. The touch listener shares the drag anchors, the press start time and isTalking with
 * delayed tasks on the main looper, which end a talk after the beep. A press becomes a drag after
 * 25 px of movement, a talk after 120 ms, and a close after 1.5 s held still.
 */
package se.talvitec.mumla.ezvox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import se.talvitec.mumla.R;
import se.talvitec.mumla.app.MumlaActivity;

/**
 * Floating PTT overlay untuk EZVOX.
 * Muncul sebagai tombol bulat mengambang yang bisa di-drag.
 */
public class EzvoxOverlayService extends Service {

    private static final String CHANNEL_ID = "ezvox_overlay";
    private static final int NOTIF_ID = 2001;

    private WindowManager windowManager;
    private View overlayView;
    private WindowManager.LayoutParams params;
    /**
     * True from the moment a talk key down is sent until the matching up is sent; delayed tasks
     * and the drag branch both read and clear it.
     */
    private boolean isTalking = false;
    private MediaPlayer beepPlayer;
    /**
     * Window position and raw touch point captured at ACTION_DOWN; every move is applied relative
     * to these, not to the previous move.
     */
    private int initialX, initialY;
    private float initialTouchX, initialTouchY;
    private boolean isDragging = false;
    private long touchStartTime;
    private final Handler handler = new Handler(Looper.getMainLooper()); // a released talk's end

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        try {
            // Returns null when the sound cannot be prepared, and any exception is swallowed, so
            // every later use of beepPlayer checks for null and the service runs without a beep.
            beepPlayer = MediaPlayer.create(this, R.raw.ptt_beep);
            if (beepPlayer != null) beepPlayer.setVolume(0.5f, 0.5f);
        } catch (Exception e) {}

        // Notification channels exist only from Android O on; older versions use CHANNEL_ID only
        // as a builder argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "EZVOX Overlay", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Intent notifIntent = new Intent(this, MumlaActivity.class);
        // Tapping the notification opens MumlaActivity; FLAG_IMMUTABLE keeps the pending intent
        // from being altered by the receiver.
        PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("EZVOX")
            .setContentText("Floating PTT active - long press to close")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentIntent(pi)
            .setOngoing(true)
            .build();

        // From Android Q on, the foreground type is declared as microphone, matching that the
        // button drives voice transmission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIF_ID, notification);
        }

        // The overlay is added only after foreground status is set, so the button appears under a
        // running foreground service.
        createOverlay();
    }

    /**
     * Only signals MumlaService; the actual transmit state lives there, and every down sent here
     * is meant to be paired with an up.
     */
    private void sendTalkKey(boolean down) {
        android.content.Intent intent = new android.content.Intent(this, se.talvitec.mumla.service.MumlaService.class);
        intent.setAction(down ? "se.talvitec.mumla.ACTION_TALK_KEY_DOWN" : "se.talvitec.mumla.ACTION_TALK_KEY_UP");
        startService(intent);
    }

    private void createOverlay() {
        int layoutFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // An 80 dp square window; FLAG_NOT_FOCUSABLE lets key input keep going to the app
        // underneath while touches on the button still arrive here.
        params = new WindowManager.LayoutParams(
            dpToPx(80), dpToPx(80),
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT);

        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, which is
        // what the drag arithmetic below assumes.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 50;
        params.y = 400;

        ImageView pttBtn = new ImageView(this);
        pttBtn.setImageResource(R.mipmap.ic_launcher_round);
        // 0.55 alpha marks idle and 1.0 marks talking; every path that ends a talk restores 0.55.
        pttBtn.setAlpha(0.55f);
        pttBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pttBtn.setBackgroundResource(R.drawable.ezvox_ptt_round);
        pttBtn.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        overlayView = pttBtn;

        pttBtn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = params.x;
                    initialY = params.y;
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    touchStartTime = System.currentTimeMillis();
                    isDragging = false;
                    // The talk starts once the press is held (or on a quick tap), so that a long
                    // still press can close. A new press keeps a talk whose end is still pending.
                    handler.removeCallbacksAndMessages(null);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Time from ACTION_DOWN to release, used to tell a quick tap (under 120 ms)
                    // from a long press (over 1500 ms).
                    long held = System.currentTimeMillis() - touchStartTime;
                    // A drag never talks or closes; it only moved the window, and any talk was
                    // already ended when the drag began.
                    if (isDragging) {
                        isDragging = false;
                        return true;
                    }
                    // Closing needs a press that never started a talk. That happens when no move
                    // event fired, since the move branch starts the talk after 120 ms. A press of,
                    // say, 800 ms without move events neither talks nor closes.
                    if (!isTalking && held > 1500) {
                        stopSelf();
                        return true;
                    }
                    // Release of a held talk: the beep plays at once and the key up follows 400 ms
                    // later. A new ACTION_DOWN inside that window cancels the task, so the talk
                    // continues.
                    if (isTalking) {
                        playBeep();
                        handler.postDelayed(() -> {
                            isTalking = false;
                            v.setAlpha(0.55f);
                            v.setScaleX(1.0f);
                            v.setScaleY(1.0f);
                            sendTalkKey(false);
                        }, 400);
                    } else if (held < 120) {
                        // Quick tap — talk for 500ms then auto stop
                        isTalking = true;
                        v.setAlpha(1.0f);
                        sendTalkKey(true);
                        // Timeline of a tap: key down at 0 ms, beep at 500 ms, key up at 900 ms.
                        // Both steps are handler tasks, so a new press cancels them.
                        handler.postDelayed(() -> {
                            playBeep();
                            handler.postDelayed(() -> {
                                isTalking = false;
                                v.setAlpha(0.55f);
                                sendTalkKey(false);
                            }, 400);
                        }, 500);
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - initialTouchX;
                    float dy = event.getRawY() - initialTouchY;
                    // 25 px on either axis turns the press into a drag; for example dx = 30, dy =
                    // 4 starts a drag, dx = 20, dy = 20 does not.
                    if (!isDragging && (Math.abs(dx) > 25 || Math.abs(dy) > 25)) {
                        isDragging = true;
                        // Stop talking if we start dragging
                        if (isTalking) {
                            isTalking = false;
                            sendTalkKey(false);
                            v.setAlpha(0.55f);
                        }
                    }
                    if (isDragging) {
                        // Raw-coordinate deltas are added to the anchor; for example anchor x = 50
                        // and dx = 30 put the window at x = 80.
                        params.x = initialX + (int) dx;
                        params.y = initialY + (int) dy;
                        windowManager.updateViewLayout(overlayView, params);
                    } else if (!isTalking && System.currentTimeMillis() - touchStartTime > 120) {
                        // Held for >120ms without dragging — start talking
                        isTalking = true;
                        v.setAlpha(1.0f);
                        v.setScaleX(0.85f);
                        v.setScaleY(0.85f);
                        sendTalkKey(true);
                    }
                    return true;
            }
            return false;
        });

        windowManager.addView(overlayView, params);
    }

    /**
     * Restarts the beep from the start on every call; if the player throws, it is released and
     * rebuilt once, and a second failure leaves the beep silent.
     */
    private void playBeep() {
        try {
            if (beepPlayer != null) {
                beepPlayer.seekTo(0);
                beepPlayer.start();
            }
        } catch (Exception e) {
            // MediaPlayer might be in an invalid state; recreate it
            try {
                if (beepPlayer != null) beepPlayer.release();
                beepPlayer = MediaPlayer.create(this, R.raw.ptt_beep);
                if (beepPlayer != null) {
                    beepPlayer.setVolume(0.5f, 0.5f);
                    beepPlayer.start();
                }
            } catch (Exception ex) { /* give up */ }
        }
    }

    /**
     * Scales by display density and truncates; for example 80 dp at density 2.75 gives 220 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sends the key up for a talk still in progress, so stopping the service does not leave
        // MumlaService holding the talk key.
        if (isTalking) sendTalkKey(false);
        if (overlayView != null) windowManager.removeView(overlayView);
        if (beepPlayer != null) beepPlayer.release();
    }
}
