package se.talvitec.mumla.ezvox;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import se.talvitec.humla.model.Server;
import se.talvitec.mumla.R;
import se.talvitec.mumla.app.MumlaActivity;
import se.talvitec.mumla.service.MumlaService;

/**
 * EZVOX Login Activity
 * 
 * Clean, professional login screen:
 * - Callsign input only
 * - Generates Mumble username: CALLSIGN_SHORTID_SESSION
 * - Picks a reachable voice host and launches MumlaActivity
 */
public class EzvoxLoginActivity extends AppCompatActivity {

    /**
     * The saved callsign drives auto-connect on the next launch.
     */
    private static final String PREFS_NAME = "ezvox_login";
    private static final String KEY_LAST_CALLSIGN = "last_callsign";
    private static final int PERMISSION_REQUEST = 100;

    private EditText mCallsignInput;
    private Button mConnectButton;
    private View mLoginForm;
    private View mSplashOverlay;
    private TextView mSplashStatus;
    private TextView mDeviceIdText;
    private TextView mServerInfoText;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mAutoConnect; // the pending auto-connect of a saved callsign
    /**
     * Set only when attemptConnect opens the permission dialog. The result handler connects only
     * in that case.
     */
    private boolean mConnectPending = false; // waiting for permission grant

    private String[] mLoadingMessages = {
        "Initializing radio system...",
        "Establishing secure connection...",
        "Authenticating device...",
        "Joining voice network...",
        "Almost ready..."
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar & action bar - true full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Immersive status bar - match header color
        getWindow().setStatusBarColor(0xFF0A1628);
        getWindow().setNavigationBarColor(0xFF0A1628);

        // Allow resize when keyboard opens instead of pushing all content up
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Must come after requestWindowFeature; window features cannot be requested once content
        // is set.
        setContentView(R.layout.ezvox_login);

        // Style the callsign input
        pocStyleLogin();
        
        // Request battery optimization disable (keeps service alive with screen off)
        requestBatteryOptimization();

        mCallsignInput = findViewById(R.id.ezvox_callsign_input);
        mConnectButton = findViewById(R.id.ezvox_connect_button);
        mLoginForm = findViewById(R.id.ezvox_login_form);
        mSplashOverlay = findViewById(R.id.ezvox_splash_overlay);
        mSplashStatus = findViewById(R.id.ezvox_splash_status);
        mDeviceIdText = findViewById(R.id.ezvox_device_id);
        mServerInfoText = findViewById(R.id.ezvox_server_info);

        // Setup callsign input - auto uppercase, alphanumeric only
        mCallsignInput.setFilters(new android.text.InputFilter[] {
            new android.text.InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end,
                        android.text.Spanned dest, int dstart, int dend) {
                    // Filter out spaces and invalid Mumble username characters
                    String filtered = source.toString().toUpperCase()
                        .replaceAll("[^A-Z0-9_\\-.]", "");
                    // Applied to every edit, including pasted and programmatic text. For example,
                    // typing "ab 1!" inserts "AB1". With the 20-char limit, the longest full
                    // username is 20 + 1 + 8 + 1 + 2 = 32 chars.
                    return filtered;
                }
            },
            new android.text.InputFilter.LengthFilter(20) // max 20 chars for username part
        });

        // Show short device ID
        String deviceId = DeviceIdentity.getShortId(this);
        // On first launch this generates and persists the device ID.
        mDeviceIdText.setText("DEVICE: " + deviceId);
        mServerInfoText.setText("Online");
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastCallsign = prefs.getString(KEY_LAST_CALLSIGN, "");
        if (!lastCallsign.isEmpty()) {
            mCallsignInput.setText(lastCallsign);
            mCallsignInput.setSelection(lastCallsign.length());
            
            // Auto-connect if permissions are already granted
            mAutoConnect = () -> {
                // Runs 800 ms later, and only if permissions were already granted. It calls
                // doConnect directly, so the length rules and update check are skipped. A connect
                // by the user, or the screen's end, cancels it.
                if (hasRequiredPermissions()) {
                    doConnect(lastCallsign);
                }
            };
            mHandler.postDelayed(mAutoConnect, 800);
        }

        // Connect button
        mConnectButton.setOnClickListener(v -> attemptConnect());

        // Enter key to connect
        mCallsignInput.setOnEditorActionListener((v, actionId, event) -> {
            // Any editor action, including Enter, connects once: on a hardware key's down, and
            // not while the update check holds the button. Returning true consumes the event.
            if (mConnectButton.isEnabled()
                    && (event == null || event.getAction() == android.view.KeyEvent.ACTION_DOWN)) {
                attemptConnect();
            }
            return true;
        });
    }

    private void attemptConnect() {
        mHandler.removeCallbacks(mAutoConnect);
        // Length rules count the trimmed value, so " A " is rejected as too short.
        String callsign = mCallsignInput.getText().toString().trim().toUpperCase();

        if (callsign.isEmpty()) {
            mCallsignInput.setError("Masukkan callsign Anda");
            return;
        }

        if (callsign.length() < 2) {
            mCallsignInput.setError("Callsign minimal 2 karakter");
            return;
        }

        // Check permissions first
        if (!hasRequiredPermissions()) {
            // The connect resumes in onRequestPermissionsResult, reading the callsign again from
            // the field.
            mConnectPending = true;
            requestRequiredPermissions();
            return;
        }

        // ── OTA CHECK (Debounced to once a week) ──
        android.content.SharedPreferences checkPrefs = getSharedPreferences("ezvox_update", MODE_PRIVATE);
        long lastCheck = checkPrefs.getLong("last_check_time", 0);
        long weekMs = 7L * 24L * 60L * 60L * 1000L;
        
        // A missing timestamp reads as 0, so the first connect on Wi-Fi always checks. One week is
        // 604,800,000 ms.
        boolean needCheck = (System.currentTimeMillis() - lastCheck) > weekMs;
        if (!needCheck) {
            doConnect(callsign);
            return;
        }

        // Wi-Fi check using ConnectivityManager
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
        boolean isWifi = (ni != null && ni.getType() == android.net.ConnectivityManager.TYPE_WIFI);

        // Checks run only on Wi-Fi. On other networks the timestamp is left alone, so the next
        // Wi-Fi connect still checks.
        if (!isWifi) {
            doConnect(callsign);
            return;
        }

        // Check for update before connecting
        mConnectButton.setEnabled(false);
        mConnectButton.setText("Memeriksa update...");
        
        String channel = "RAPIDA-14-BALI";
        String type = getResources().getBoolean(R.bool.is_poc_device) ? "poc" : "phone";
        int currentCode = 84;

        EzvoxUpdateChecker checker = new EzvoxUpdateChecker(this);
        // Both shown callbacks record the check time, restore the button and connect. A failed
        // check therefore waits another week.
        checker.checkForUpdate(channel, type, currentCode, new EzvoxUpdateChecker.OnUpdateCheckComplete() {
            @Override public void onNoUpdate() {
                // Mark as checked, reset button and connect
                getSharedPreferences("ezvox_update", MODE_PRIVATE).edit().putLong("last_check_time", System.currentTimeMillis()).apply();
                mConnectButton.setEnabled(true);
                mConnectButton.setText("CONNECT");
                doConnect(callsign);
            }
            @Override public void onError(String msg) {
                // Mark as checked anyway (don't nag on weak network)
                getSharedPreferences("ezvox_update", MODE_PRIVATE).edit().putLong("last_check_time", System.currentTimeMillis()).apply();
                mConnectButton.setEnabled(true);
                mConnectButton.setText("CONNECT");
                doConnect(callsign);
            }
        });
    }

    private boolean hasRequiredPermissions() {
        boolean audio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean notif = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
            return audio && notif;
        }
        return audio;
    }

    private void requestRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.RECORD_AUDIO,
                              Manifest.permission.POST_NOTIFICATIONS },
                PERMISSION_REQUEST);
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.RECORD_AUDIO },
                PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST && mConnectPending) {
            mConnectPending = false;
            // Check if RECORD_AUDIO was granted (most critical for POC)
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Permission granted! Auto-connect
                        String callsign = mCallsignInput.getText().toString().trim().toUpperCase();
                        doConnect(callsign);
                    }
                    // If denied, just let user try again manually
                    break;
                }
            }
        }
    }

    /**
     * Called on the UI thread from every connect path. The old service is stopped and given 300 ms
     * before a new session is built.
     */
    private void doConnect(String callsign) {
        // Stop any existing service first to prevent ghost users
        try {
            Intent stopIntent = new Intent(this, MumlaService.class);
            stopService(stopIntent);
            android.util.Log.d("EzvoxLogin", "Old service stopped before new connection");
        } catch (Exception e) {
            android.util.Log.w("EzvoxLogin", "Error stopping old service", e);
        }
        
        // Save callsign
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit().putString(KEY_LAST_CALLSIGN, callsign).apply();

        // Build Mumble username with a fresh session suffix
        String mumbleUsername = DeviceIdentity.buildMumbleUsername(this, callsign);

        // ── Show splash overlay - blocks user from interacting ──
        showSplash();

        // Animate loading messages
        animateLoadingMessages();

        // Notify API in background (non-blocking)
        notifyApiConnect(callsign);

        // Connect to best available Mumble server
        new Thread(() -> {
            // Wait a bit for the old service to fully stop; its stop runs on the UI thread
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            // Try each host with timeout, use first that responds
            String bestHost = EzvoxConfig.MUMBLE_HOSTS[0]; // default fallback
            // Probes hosts in array order with a plain TCP connect on the voice port; the first
            // success wins. If all fail, host 0 is still used and the connect proceeds.
            for (String host : EzvoxConfig.MUMBLE_HOSTS) {
                try {
                    java.net.Socket testSocket = new java.net.Socket();
                    testSocket.connect(new java.net.InetSocketAddress(host, EzvoxConfig.MUMBLE_PORT), 
                        EzvoxConfig.CONNECT_TIMEOUT_MS);
                    testSocket.close();
                    bestHost = host;
                    android.util.Log.i("EZVOX", "Voice host OK: " + host);
                    break;
                } catch (Exception e) {
                    android.util.Log.w("EZVOX", "Voice host FAIL: " + host + " - " + e.getMessage());
                }
            }
            
            final String finalHost = bestHost;
            // The Server and Intent are built back on the UI thread because startActivity and
            // finish need the activity.
            runOnUiThread(() -> {
                Server server = new Server(-1, "EZVOX", finalHost,
                    EzvoxConfig.MUMBLE_PORT, mumbleUsername, "");

                android.util.Log.i("EZVOX", "Connecting voice to: " + finalHost);

                Intent intent = new Intent(this, MumlaActivity.class);
                intent.putExtra("ezvox_server", server);
                intent.putExtra("ezvox_callsign", callsign);
                // The login screen finishes after starting MumlaActivity, so Back does not return
                // to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            });
        }).start();
    }

    private void showSplash() {
        // Immediately hide form, show splash
        mLoginForm.setVisibility(View.GONE);
        mSplashOverlay.setVisibility(View.VISIBLE);
        
        // Fade in splash
        android.view.animation.AlphaAnimation fadeIn = new android.view.animation.AlphaAnimation(0f, 1f);
        fadeIn.setDuration(400);
        mSplashOverlay.startAnimation(fadeIn);
    }

    private void animateLoadingMessages() {
        // Messages show at 0, 700, 1400, 2100 and 2800 ms. The last ones may not be seen if the
        // probe finishes first.
        for (int i = 0; i < mLoadingMessages.length; i++) {
            final int idx = i;
            mHandler.postDelayed(() -> {
                if (mSplashStatus != null) {
                    mSplashStatus.setText(mLoadingMessages[idx]);
                    // Fade animation for text
                    android.view.animation.AlphaAnimation pulse = 
                        new android.view.animation.AlphaAnimation(0.5f, 1f);
                    pulse.setDuration(300);
                    mSplashStatus.startAnimation(pulse);
                }
            }, i * 700L);
        }
    }

    /**
     * Fire-and-forget on its own thread. Both results are ignored so the API never delays voice.
     */
    private void notifyApiConnect(String callsign) {
        new Thread(() -> {
            try {
                EzvoxApiClient api = new EzvoxApiClient(this);
                api.connect(callsign, new EzvoxApiClient.ApiCallback() {
                    @Override public void onSuccess(org.json.JSONObject response) {}
                    @Override public void onError(String error) {}
                });
            } catch (Exception e) {
                // Silent - API is optional
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mAutoConnect);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset UI when returning to this screen
        if (mLoginForm != null) mLoginForm.setVisibility(View.VISIBLE);
        if (mSplashOverlay != null) mSplashOverlay.setVisibility(View.GONE);
        if (mCallsignInput != null) mCallsignInput.setEnabled(true);
        if (mConnectButton != null) mConnectButton.setVisibility(View.VISIBLE);
    }

    /**
     * Request battery optimization exemption.
     * This keeps the app running when screen is off (like a walkie-talkie).
     */
    private void requestBatteryOptimization() {
        // Opens the system prompt on every launch until the app is exempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                    // Some devices don't support this - ignore silently
                }
            }
        }
    }

    /**
     * Request battery optimization exemption (keeps service alive when screen off)
     */
    private void requestBatteryOptimizationExemption() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                String pkg = getPackageName();
                if (pm != null && !pm.isIgnoringBatteryOptimizations(pkg)) {
                    android.content.Intent intent = new android.content.Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(android.net.Uri.parse("package:" + pkg));
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            android.util.Log.w("EZVOX", "Battery opt request failed: " + e.getMessage());
        }
    }

    /**
     * Style the callsign input: white background, dark text
     */
    private void pocStyleLogin() {
        // Called before the view fields are bound, so it looks the input up itself.
        EditText input = findViewById(R.id.ezvox_callsign_input);
        if (input != null) {
            input.setBackgroundResource(R.drawable.ezvox_input_bg);
            input.getBackground().setTint(0xFFFFFFFF);
            input.setTextColor(0xFF0B1629);
            input.setHintTextColor(0xFF8099BB);
        }
    }
}
