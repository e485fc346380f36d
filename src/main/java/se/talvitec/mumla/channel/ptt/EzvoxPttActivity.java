/*
 * Runs the push-to-talk screen. Observer callbacks from the bound MumlaService turn other users'
 * talking into the RX state and user changes into the channel name and count. dispatchKeyEvent
 * turns the configured PTT key into transmit start and stop. setState is the one place that swaps
 * the IDLE, TX and RX containers, bottom bars, indicator pill and background. Transmission reaches
 * the voice session only through the PttEventListener installed when the service binds, so key
 * presses before binding change the screen and give feedback but send nothing.
 */
package se.talvitec.mumla.channel.ptt;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IUser;
import se.talvitec.humla.util.HumlaObserver;
import se.talvitec.mumla.R;
import se.talvitec.mumla.service.MumlaService;

/**
 * Main PTT activity.
 * 
 * Handles all 3 states (IDLE / TX / RX) and dispatches hardware
 * key events for push-to-talk. Supports hold and toggle modes.
 */
public class EzvoxPttActivity extends Activity {

    private static final String TAG = "EzvoxPtt";

    /**
     * Each value maps to one set of views and one background in setState.
     */
    public enum PttState { IDLE, TX, RX }

    /**
     * Written at the start of setState, before the view work runs. Key handlers and talk callbacks
     * read it to decide whether TX may start or RX may show.
     */
    private PttState currentState = PttState.IDLE;
    private PttKeyConfig keyConfig;
    /**
     * Used only in toggle mode: true from the key release that starts TX until the release that
     * stops it.
     */
    private boolean isToggleActive = false;
    private final Handler handler = new Handler();

    // UI state containers
    private View stateIdle;
    private View stateTx;
    private View stateRx;

    // Bottom bars
    private LinearLayout bottomBarIdle;
    private LinearLayout bottomBarTx;
    private LinearLayout bottomBarRx;

    // TX/RX indicator pill
    private TextView txrxIndicator;

    // Root layout for background color
    private RelativeLayout rootLayout;

    // IDLE state views
    private TextView channelName;
    private TextView channelUsers;
    private TextView pttKeyLabel;

    // RX state views
    private TextView speakerName;
    private TextView speakerInitial;

    // Audio feedback
    private Vibrator vibrator;
    private ToneGenerator toneGenerator;

    // Callback interface for PTT events
    public interface PttEventListener {
        void onTransmitStart();
        void onTransmitStop();
    }

    /**
     * Null until the service bind callback installs it.
     */
    private PttEventListener pttEventListener;

    // The voice service: our transmission, other users' talk states and our channel
    private MumlaService service;
    /**
     * Returned by MumlaService.bind and passed to unbindService in onDestroy.
     */
    private ServiceConnection serviceConnection;
    private final HumlaObserver serviceObserver = new HumlaObserver() {
        @Override
        public void onUserTalkStateUpdated(IUser user) {
            // Our own talk state is skipped so that our transmission does not switch the screen
            // into RX. The comparison is by object reference to the session user.
            if (user == service.HumlaSession().getSessionUser()) return;
            if (user.isTalking()) {
                onUserStartTalking(user.getName());
            } else {
                onUserStopTalking();
            }
        }

        @Override
        public void onUserStateUpdated(IUser user) {
            IChannel channel = service.HumlaSession().getSessionChannel();
            // Any user change refreshes the header from the session channel, so joins, leaves and
            // moves update the count.
            updateChannelInfo(channel.getName(), channel.getUsers().size());
        }
    };

    public void setPttEventListener(PttEventListener listener) {
        this.pttEventListener = listener;
    }

    public PttState getCurrentState() {
        return currentState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezvox_ptt);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // These flags let the activity turn the screen on and show above the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Supplies the PTT key, mode and feedback switches read by the key handlers and
        // provideFeedback; it is rebuilt on each onResume.
        keyConfig = new PttKeyConfig(this);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        try {
            // If construction throws, toneGenerator stays null and provideFeedback skips the beep.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50);
        } catch (Exception e) {
            Log.w(TAG, "Could not create ToneGenerator", e);
        }

        initViews();
        setupNavigation();
        updatePttKeyLabel();
        setState(PttState.IDLE);

        // The bind callback does the setup that needs the service: it registers the observer and
        // installs the listener that sets the session talking state. If the service is already
        // connected, it also runs one manual refresh so the header fills without waiting for a
        // user change. The user passed to that refresh is ignored by the handler.
        serviceConnection = MumlaService.bind(this, bound -> {
            service = bound;
            service.registerObserver(serviceObserver);
            setPttEventListener(new PttEventListener() {
                @Override
                public void onTransmitStart() {
                    service.HumlaSession().setTalkingState(true);
                }

                @Override
                public void onTransmitStop() {
                    service.HumlaSession().setTalkingState(false);
                }
            });
            if (service.isConnected()) serviceObserver.onUserStateUpdated(service.HumlaSession().getSessionUser());
        });
    }

    private void initViews() {
        // Root layout
        rootLayout = findViewById(R.id.rootLayout);

        // State containers (may be null if layout lacks them)
        stateIdle = findViewById(R.id.stateIdle);
        stateTx = findViewById(R.id.stateTx);
        stateRx = findViewById(R.id.stateRx);

        // Bottom bars
        bottomBarIdle = findViewById(R.id.bottomBarIdle);
        bottomBarTx = findViewById(R.id.bottomBarTx);
        bottomBarRx = findViewById(R.id.bottomBarRx);

        // TX/RX pill
        txrxIndicator = findViewById(R.id.txrxIndicator);

        // IDLE views
        channelName = findViewById(R.id.channelName);
        channelUsers = findViewById(R.id.channelUsers);
        pttKeyLabel = findViewById(R.id.pttKeyLabel);

        // RX views
        speakerName = findViewById(R.id.speakerName);
        speakerInitial = findViewById(R.id.speakerInitial);
    }

    private void setupNavigation() {
        // Long-press on bottom bar opens PTT Config
        View bar = findViewById(R.id.bottomBarIdle);
        if (bar != null) {
            bar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    openPttConfig();
                    return true;
                }
            });
        }
    }

    private void updatePttKeyLabel() {
        if (pttKeyLabel != null) {
            String raw = PttKeyConfig.getKeyName(keyConfig.getPttKeyCode());
            // Shorten label for the IDLE state display
            String label = raw.replace("Volume ", "VOL").replace("Down", "-").replace("Up", "+");
            pttKeyLabel.setText(label + " = PTT");
        }
    }

    // --- Key interception ---

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Every event for the PTT key returns true, repeats included, so the system does not act
        // on it and onKeyDown and onKeyUp never see it. A repeated down event matches neither
        // branch and is simply swallowed.
        if (keyCode == keyConfig.getPttKeyCode()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                handlePttKeyDown();
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                handlePttKeyUp();
            }
            return true; // non bubbolare
        }

        // Altri tasti gestiti normalmente
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == keyConfig.getPttKeyCode()) {
            return true; // già gestito in dispatchKeyEvent
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == keyConfig.getPttKeyCode()) {
            return true; // già gestito in dispatchKeyEvent
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handlePttKeyDown() {
        // RX blocks starting TX in both modes. In toggle mode key-down does nothing more, because
        // toggling happens on release.
        if (currentState == PttState.RX) {
            Log.d(TAG, "PTT blocked: RX active");
            return;
        }

        // Mode 0 = HOLD
        if (keyConfig.getPttMode() == 0) {
            if (currentState != PttState.TX) {
                startTransmit();
            }
        }
    }

    private void handlePttKeyUp() {
        // Hold mode stops on release. Toggle mode flips on each release: the first release starts
        // TX, the second stops it. Stopping a toggle ignores RX, but starting one is refused while
        // RX is shown.
        if (keyConfig.getPttMode() == 0) {
            if (currentState == PttState.TX) {
                stopTransmit();
            }
        } else {
            // TOGGLE mode
            if (isToggleActive) {
                stopTransmit();
                isToggleActive = false;
            } else if (currentState != PttState.RX) {
                startTransmit();
                isToggleActive = true;
            }
        }
    }

    // --- Transmit control ---

    private void startTransmit() {
        Log.d(TAG, ">>> TX START");
        setState(PttState.TX);
        // The screen and feedback change even when the listener is still null, so presses before
        // binding are visible but not transmitted.
        provideFeedback(true);

        if (pttEventListener != null) {
            pttEventListener.onTransmitStart();
        }
    }

    private void stopTransmit() {
        Log.d(TAG, ">>> TX STOP");
        setState(PttState.IDLE);
        provideFeedback(false);

        if (pttEventListener != null) {
            pttEventListener.onTransmitStop();
        }
    }

    // --- External state updates ---

    public void onUserStartTalking(final String username) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While we are transmitting, another user starting to talk leaves the screen and
                // the speaker views unchanged.
                if (currentState == PttState.TX) return; // Ignore while transmitting

                if (speakerName != null) {
                    speakerName.setText(username);
                }
                if (speakerInitial != null) {
                    // The initial is the first character, upper-cased, so "echo" shows "E"; an
                    // empty name shows "?".
                    speakerInitial.setText(username.isEmpty() ? "?"
                        : String.valueOf(username.charAt(0)).toUpperCase());
                }
                setState(PttState.RX);
            }
        });
    }

    public void onUserStopTalking() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This only leaves RX; a stop arriving in TX or IDLE changes nothing. Any other
                // user stopping ends RX, whoever started it.
                if (currentState == PttState.RX) {
                    setState(PttState.IDLE);
                }
            }
        });
    }

    public void updateChannelInfo(final String name, final int userCount) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channelName != null) {
                    channelName.setText(name);
                }
                if (channelUsers != null) {
                    // Renders as, for example, "3 on".
                    channelUsers.setText(userCount + " on");
                }
            }
        });
    }

    // --- UI State transitions ---

    private void setState(final PttState newState) {
        // currentState changes on the calling thread at once. runOnUiThread runs the view work
        // immediately when called on the UI thread and posts it from any other thread.
        currentState = newState;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hide all state containers
                if (stateIdle != null) stateIdle.setVisibility(View.GONE);
                // Everything is hidden first so that each case below only has to show its own
                // views; IDLE leaves the pill hidden.
                if (stateTx != null) stateTx.setVisibility(View.GONE);
                if (stateRx != null) stateRx.setVisibility(View.GONE);

                // Hide all bottom bars
                if (bottomBarIdle != null) bottomBarIdle.setVisibility(View.GONE);
                if (bottomBarTx != null) bottomBarTx.setVisibility(View.GONE);
                if (bottomBarRx != null) bottomBarRx.setVisibility(View.GONE);

                // Hide TX/RX pill
                if (txrxIndicator != null) txrxIndicator.setVisibility(View.GONE);

                // Show current state
                switch (newState) {
                    case IDLE:
                        if (stateIdle != null) stateIdle.setVisibility(View.VISIBLE);
                        if (bottomBarIdle != null) bottomBarIdle.setVisibility(View.VISIBLE);
                        if (rootLayout != null) rootLayout.setBackgroundColor(0xFF111118);
                        break;
                    case TX:
                        if (stateTx != null) stateTx.setVisibility(View.VISIBLE);
                        if (bottomBarTx != null) bottomBarTx.setVisibility(View.VISIBLE);
                        if (txrxIndicator != null) {
                            txrxIndicator.setVisibility(View.VISIBLE);
                            txrxIndicator.setText("TX");
                            txrxIndicator.setTextColor(0xFFFF6644);
                        }
                        if (rootLayout != null) rootLayout.setBackgroundColor(0xFF0D1A0D);
                        break;
                    case RX:
                        if (stateRx != null) stateRx.setVisibility(View.VISIBLE);
                        if (bottomBarRx != null) bottomBarRx.setVisibility(View.VISIBLE);
                        if (txrxIndicator != null) {
                            txrxIndicator.setVisibility(View.VISIBLE);
                            txrxIndicator.setText("RX");
                            txrxIndicator.setTextColor(0xFF6688FF);
                        }
                        if (rootLayout != null) rootLayout.setBackgroundColor(0xFF0D1420);
                        break;
                }
            }
        });
    }

    // --- Audio/haptic feedback ---

    private void provideFeedback(boolean isTransmitStart) {
        if (keyConfig.isHapticEnabled() && vibrator != null && vibrator.hasVibrator()) {
            // Start gets a 50 ms pulse and stop a 30 ms pulse, so the two feel different.
            vibrator.vibrate(isTransmitStart ? 50 : 30);
        }

        if (keyConfig.isBeepEnabled() && toneGenerator != null) {
            try {
                int toneType = isTransmitStart
                    ? ToneGenerator.TONE_PROP_BEEP  // TX started
                    : ToneGenerator.TONE_PROP_ACK;  // TX stopped
                // The tone lasts 80 ms at the volume of 50 given when the generator was created. A
                // failure is logged and does not affect the state change that has already
                // happened.
                toneGenerator.startTone(toneType, 80);
            } catch (Exception e) {
                Log.w(TAG, "Beep failed", e);
            }
        }
    }

    // --- Lifecycle ---

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume so that key, mode and feedback settings changed in the config
        // screen apply on return.
        keyConfig = new PttKeyConfig(this);
        updatePttKeyLabel();

        // Use the default volume stream when a volume key is bound to PTT
        int pttKey = keyConfig.getPttKeyCode();
        if (pttKey == KeyEvent.KEYCODE_VOLUME_UP || pttKey == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Only a volume key bound to PTT resets the volume control stream; other keys leave it
            // as it was.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is removed before unbinding. If binding never completed, service is null
        // and only the unbind runs.
        if (service != null) service.unregisterObserver(serviceObserver);
        unbindService(serviceConnection);
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Open PTT configuration activity.
     */
    public void openPttConfig() {
        // Started without asking for a result; onResume picks up whatever the config screen saved.
        Intent configIntent = new Intent(this, EzvoxPttKeyConfigActivity.class);
        startActivity(configIntent);
    }
}
