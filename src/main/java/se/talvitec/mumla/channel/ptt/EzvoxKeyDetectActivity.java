/*
 * Captures one hardware key press and hands its key code back to the caller. onCreate shows the
 * waiting panel and starts a countdown. dispatchKeyEvent intercepts key events, and the first
 * fresh key-down other than power, home or back records the code, stops the timer and shows the
 * success panel. Accept returns the code as the "detected_keycode" extra with RESULT_OK, reject
 * re-arms detection, and cancel, back or the countdown finishing all end with RESULT_CANCELED.
 */
package se.talvitec.mumla.channel.ptt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.talvitec.mumla.R;

/**
 * Activity for detecting a hardware key press during PTT config.
 * 
 * Waits for the user to press any key. Shows detected
 * keycode with confirmation. Auto-times out after 10 seconds.
 */
public class EzvoxKeyDetectActivity extends Activity {

    private static final long DETECT_TIMEOUT_MS = 10000;

    private LinearLayout detectWaiting;
    private LinearLayout detectSuccess;
    private TextView detectTimeout;
    private TextView detectedKeyName;
    private TextView detectedKeyDesc;
    private TextView btnDetectCancel;
    private TextView btnDetectReject;
    private TextView btnDetectAccept;

    private CountDownTimer countdownTimer;
    /**
     * Stays -1 until onKeyDetected stores a real code.
     */
    private int detectedKeyCode = -1;
    /**
     * Latches after the first key so that later presses are swallowed until reject clears it.
     */
    private boolean keyDetected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezvox_key_detect);

        initViews();
        startDetection();
    }

    private void initViews() {
        detectWaiting = findViewById(R.id.detectWaiting);
        detectSuccess = findViewById(R.id.detectSuccess);
        detectTimeout = findViewById(R.id.detectTimeout);
        detectedKeyName = findViewById(R.id.detectedKeyName);
        detectedKeyDesc = findViewById(R.id.detectedKeyDesc);
        btnDetectCancel = findViewById(R.id.btnDetectCancel);
        btnDetectReject = findViewById(R.id.btnDetectReject);
        btnDetectAccept = findViewById(R.id.btnDetectAccept);

        btnDetectCancel.setOnClickListener(v -> cancelDetection());

        btnDetectReject.setOnClickListener(v -> {
            // Retry detection
            keyDetected = false;
            // keyDetected is cleared first so that dispatchKeyEvent accepts a new key;
            // startDetection then restarts the full ten-second countdown.
            detectSuccess.setVisibility(android.view.View.GONE);
            detectWaiting.setVisibility(android.view.View.VISIBLE);
            startDetection();
        });

        btnDetectAccept.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("detected_keycode", detectedKeyCode);
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void startDetection() {
        detectWaiting.setVisibility(android.view.View.VISIBLE);
        detectSuccess.setVisibility(android.view.View.GONE);

        // Start countdown timer
        if (countdownTimer != null) {
            // Any earlier timer is cancelled so that at most one countdown runs at a time.
            countdownTimer.cancel();
        }
        countdownTimer = new CountDownTimer(DETECT_TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 9400 ms left shows "Timeout: 9s".
                int secondsLeft = (int) (millisUntilFinished / 1000);
                detectTimeout.setText("Timeout: " + secondsLeft + "s");
            }

            @Override
            public void onFinish() {
                // A detected key also cancels the timer, but this check keeps a late finish from
                // throwing away a key that has just been detected.
                if (!keyDetected) {
                    cancelDetection();
                }
            }
        };
        countdownTimer.start();
    }

    private void cancelDetection() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Once a key is detected, every key event, back included, is consumed, so only the
        // on-screen buttons leave this state.
        if (keyDetected) {
            return true; // Already detected something
        }

        // Only a first ACTION_DOWN counts. Repeats and key-ups fall through to the final
        // consume-all return, so holding a key records it once.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            int keyCode = event.getKeyCode();

            // Ignore power, home and back keys; back cancels detection
            if (keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelDetection();
                }
                // Power and home get default handling; back has already finished the activity with
                // RESULT_CANCELED before it is passed on.
                return super.dispatchKeyEvent(event);
            }

            onKeyDetected(keyCode);
            return true;
        }

        return true; // Consume all other events
    }

    private void onKeyDetected(int keyCode) {
        keyDetected = true;
        detectedKeyCode = keyCode;

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        String name = PttKeyConfig.getKeyName(keyCode);
        // keyCodeToString gives names like KEYCODE_VOLUME_DOWN, shown here as "VOLUME_DOWN (25)".
        // The descriptive name from PttKeyConfig goes in the second text view.
        String codeStr = KeyEvent.keyCodeToString(keyCode)
            .replace("KEYCODE_", "")
            + " (" + keyCode + ")";

        detectedKeyName.setText(codeStr);
        detectedKeyDesc.setText(name);

        detectWaiting.setVisibility(android.view.View.GONE);
        detectSuccess.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that its callbacks do not update views or call finish after the
        // activity is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
}
