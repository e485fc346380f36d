package se.talvitec.mumla.channel.ptt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import se.talvitec.mumla.R;

/**
 * Configuration screen for PTT hardware key binding.
 * 
 * Allows the user to:
 * - Select a predefined hardware key (Vol-, Vol+, Camera) or detect a custom one
 * - Toggle between HOLD and TOGGLE PTT modes
 * - Enable/disable lock screen PTT access
 */
public class EzvoxPttKeyConfigActivity extends Activity {

    /**
     * The request code that onActivityResult matches to accept a detected key.
     */
    private static final int REQUEST_DETECT_KEY = 100;

    private PttKeyConfig keyConfig;

    // Views
    private RadioGroup keyOptionGroup;
    private RadioButton keyVolDown;
    private RadioButton keyVolUp;
    private RadioButton keyCamera;
    private RadioButton keyCustom;
    private TextView btnToggleMode;
    private TextView btnBack;
    private Switch switchLockScreen;
    // True while loadCurrentConfig shows the saved key, so that showing it starts no detection.
    private boolean showingSavedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezvox_ptt_config);

        keyConfig = new PttKeyConfig(this);
        initViews();
        // This runs after initViews, so the listeners fire for the restored values, except that a
        // saved custom key starts no detection. A checked lock-screen switch starts
        // LockScreenPttService again.
        loadCurrentConfig();
    }

    private void initViews() {
        keyOptionGroup = findViewById(R.id.keyOptionGroup);
        keyVolDown = findViewById(R.id.keyVolDown);
        keyVolUp = findViewById(R.id.keyVolUp);
        keyCamera = findViewById(R.id.keyCamera);
        keyCustom = findViewById(R.id.keyCustom);
        btnToggleMode = findViewById(R.id.btnToggleMode);
        btnBack = findViewById(R.id.btnBack);
        switchLockScreen = findViewById(R.id.switchLockScreen);

        btnBack.setOnClickListener(v -> finish());

        // Each selection saves the key code at once; there is no separate save step.
        keyOptionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.keyVolDown) {
                keyConfig.setPttKeyCode(KeyEvent.KEYCODE_VOLUME_DOWN);
            } else if (checkedId == R.id.keyVolUp) {
                keyConfig.setPttKeyCode(KeyEvent.KEYCODE_VOLUME_UP);
            } else if (checkedId == R.id.keyCamera) {
                keyConfig.setPttKeyCode(KeyEvent.KEYCODE_CAMERA);
            } else if (checkedId == R.id.keyCustom && !showingSavedKey) {
                // Launch key detection activity
                Intent detectIntent = new Intent(this, EzvoxKeyDetectActivity.class);
                startActivityForResult(detectIntent, REQUEST_DETECT_KEY);
            }
        });

        // Mode 0 = HOLD, 1 = TOGGLE
        btnToggleMode.setOnClickListener(v -> {
            // Only mode 0 flips to TOGGLE. Any other stored value becomes HOLD (0).
            int currentMode = keyConfig.getPttMode();
            if (currentMode == 0) {
                keyConfig.setPttMode(1);
                btnToggleMode.setText("TOGGLE");
            } else {
                keyConfig.setPttMode(0);
                btnToggleMode.setText("HOLD");
            }
        });

        switchLockScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The setting is saved, then the service is started or stopped on every change.
            keyConfig.setLockScreenPttEnabled(isChecked);
            if (isChecked) {
                Intent serviceIntent = new Intent(this, LockScreenPttService.class);
                startService(serviceIntent);
            } else {
                Intent serviceIntent = new Intent(this, LockScreenPttService.class);
                stopService(serviceIntent);
            }
        });
    }

    private void loadCurrentConfig() {
        int currentKey = keyConfig.getPttKeyCode();

        // Select the matching radio button
        switch (currentKey) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                keyVolDown.setChecked(true);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                keyVolUp.setChecked(true);
                break;
            case KeyEvent.KEYCODE_CAMERA:
                keyCamera.setChecked(true);
                break;
            default:
                // Any code other than 24, 25 or 27 is shown as Custom with its name.
                showingSavedKey = true;
                keyCustom.setChecked(true);
                showingSavedKey = false;
                keyCustom.setText("Custom: " + PttKeyConfig.getKeyName(currentKey));
                break;
        }

        // Set toggle mode button text
        if (keyConfig.getPttMode() == 1) {
            btnToggleMode.setText("TOGGLE");
        } else {
            btnToggleMode.setText("HOLD");
        }

        // Set lock screen switch
        switchLockScreen.setChecked(keyConfig.isLockScreenPttEnabled());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DETECT_KEY && resultCode == RESULT_OK && data != null) {
            // If the extra is missing, this falls back to 25 (volume down).
            int detectedKey = data.getIntExtra("detected_keycode", KeyEvent.KEYCODE_VOLUME_DOWN);
            keyConfig.setPttKeyCode(detectedKey);
            keyCustom.setText("Custom: " + PttKeyConfig.getKeyName(detectedKey));
            keyCustom.setChecked(true);
        } else if (requestCode == REQUEST_DETECT_KEY) {
            // Detection cancelled: show the key that is still saved
            loadCurrentConfig();
        }
    }
}
