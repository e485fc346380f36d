/*
 * Compact control that shows and changes a boost level from 0 to MAX_LEVEL through its own
 * VolumeBoostManager. Construction creates that manager, which restores the saved level, then
 * inflates the layout, wires the inputs and paints the restored level. Tap, long-press and seekbar
 * drags each call setBoostLevel and then updateUI. The manager's change listener also calls
 * updateUI, so changes made through getBoostManager() are shown too. updateUI derives every visual
 * (tint, label, level text, bars, seekbar position) from the level alone, and the bind and release
 * methods pass straight through to the manager.
 */
package se.talvitec.mumla.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import se.talvitec.mumla.R;

/**
 * Volume Boost UI Widget
 * 
 * A compact widget showing 4 gain bars + label.
 * Tap toggles the boost, long-press cycles through levels.
 */
public class VolumeBoostWidget extends LinearLayout {
    private static final String TAG = "VolBoostWidget";

    private static final int COLOR_OFF = 0xFF556688;      // Blue Grey
    private static final int COLOR_LOW = 0xFF44AA88;       // Teal
    private static final int COLOR_MID = 0xFFCCBB00;       // Gold
    private static final int COLOR_HIGH = 0xFFFF8800;      // Orange
    private static final int COLOR_EXTREME = 0xFFFF4444;   // Red

    /**
     * One manager per widget, and it stores the level in shared preferences.
     */
    private VolumeBoostManager boostManager;
    private ImageView iconView;
    private TextView labelView;
    private TextView levelView;
    private SeekBar seekBar;

    /**
     * The four bars in left-to-right order, and updateUI lights bar i when i < level.
     */
    private View[] levelBars;

    public VolumeBoostWidget(Context context) {
        super(context);
        init(context);
    }

    public VolumeBoostWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        boostManager = new VolumeBoostManager(context);

        inflateLayout(context);
        // Paints the level the manager restored before any input arrives.
        updateUI(boostManager.getBoostLevel());
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.widget_volume_boost, this, true);

        iconView = findViewById(R.id.boost_icon);
        labelView = findViewById(R.id.boost_label);
        levelView = findViewById(R.id.boost_level_text);
        seekBar = findViewById(R.id.boost_seekbar);

        levelBars = new View[]{
            findViewById(R.id.boost_bar_1),
            findViewById(R.id.boost_bar_2),
            findViewById(R.id.boost_bar_3),
            findViewById(R.id.boost_bar_4)
        };

        // Tap icon to toggle boost on/off
        iconView.setOnClickListener(v -> {
            int newLevel;
            // A tap only moves between off and the first level: from 3 it gives 0, and from 0 it
            // gives 1.
            if (boostManager.getBoostLevel() > 0) {
                // If any boost active, tap resets to 0
                newLevel = 0;
            } else {
                // If off, tap goes to +6dB
                newLevel = 1;
            }
            boostManager.setBoostLevel(newLevel);
            updateUI(newLevel);
        });

        // Long press cycles through all levels
        iconView.setOnLongClickListener(v -> {
            // cycleBoostLevel wraps after MAX_LEVEL, so a long press at 4 returns to 0.
            int newLevel = boostManager.cycleBoostLevel();
            updateUI(newLevel);
            return true;
        });

        // Setup SeekBar for slider control
        if (seekBar != null) {
            // Progress 0..MAX_LEVEL maps one to one onto boost levels.
            seekBar.setMax(VolumeBoostManager.MAX_LEVEL);
            seekBar.setProgress(boostManager.getBoostLevel());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags change the level. setProgress calls from updateUI arrive
                    // with fromUser false, so they don't feed back into setBoostLevel.
                    if (fromUser) {
                        boostManager.setBoostLevel(progress);
                        updateUI(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        // Listen for boost changes
        boostManager.setOnBoostChangeListener((level, label, desc) -> updateUI(level));
    }

    private void updateUI(int level) {
        int color = getColorForLevel(level);

        // Update icon tint
        if (iconView != null) {
            iconView.setColorFilter(color);
        }

        // Update label
        if (labelView != null) {
            labelView.setText(level > 0 ? "VOL+" : "VOL");
            labelView.setTextColor(color);
        }

        // Update level text
        if (levelView != null) {
            levelView.setText(VolumeBoostManager.getLevelLabel(level));
            levelView.setTextColor(color);
            // The level text is hidden at 0, where its label would read OFF.
            levelView.setVisibility(level > 0 ? VISIBLE : GONE);
        }

        // Update level bars (4 bars, lit from left)
        if (levelBars != null) {
            for (int i = 0; i < levelBars.length; i++) {
                if (levelBars[i] != null) {
                    // Each lit bar keeps the colour of the level it stands for. At level 3, bars
                    // one to three show LOW, MID and HIGH, and bar four is dim.
                    if (i < level) {
                        // Active bar — bright
                        levelBars[i].setBackgroundColor(getColorForLevel(i + 1));
                        levelBars[i].setAlpha(1.0f);
                    } else {
                        // Inactive bar — dim
                        levelBars[i].setBackgroundColor(0xFF222233);
                        levelBars[i].setAlpha(0.5f);
                    }
                }
            }
        }

        // Update SeekBar
        if (seekBar != null) {
            seekBar.setProgress(level);
        }
    }

    /**
     * Levels outside 0 to 4 fall back to the off colour.
     */
    private int getColorForLevel(int level) {
        switch (level) {
            case 0: return COLOR_OFF;
            case 1: return COLOR_LOW;
            case 2: return COLOR_MID;
            case 3: return COLOR_HIGH;
            case 4: return COLOR_EXTREME;
            default: return COLOR_OFF;
        }
    }

    /**
     * Get the boost manager instance
     */
    public VolumeBoostManager getBoostManager() {
        return boostManager;
    }

    /**
     * Bind to audio session (call after AudioTrack is created)
     */
    public void bindAudioSession(int sessionId) {
        if (boostManager != null) {
            // The manager logs and ignores non-positive ids, and a different id replaces the
            // current enhancer.
            boostManager.bindToAudioSession(sessionId);
        }
    }

    /**
     * Bind to music stream (output mix)
     */
    public void bindOutputMix() {
        if (boostManager != null) {
            // Uses output mix session 0. An existing enhancer, bound to any session, is kept and
            // only the gain is reapplied.
            boostManager.bindToMusicStream();
        }
    }

    /**
     * Release resources
     */
    public void release() {
        if (boostManager != null) {
            // Frees the loudness enhancer, while the saved level stays in preferences.
            boostManager.release();
        }
    }
}
