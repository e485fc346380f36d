package se.talvitec.mumla.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.util.Log;

/**
 * Volume Boost Manager
 * 
 * Provides 4-level audio amplification using Android's
 * LoudnessEnhancer + AudioManager stream volume.
 * 
 * Boost Levels:
 *   Level 0: OFF       — Normal volume (no boost)
 *   Level 1: +6dB      — ~2x perceived loudness
 *   Level 2: +12dB     — ~4x perceived loudness
 *   Level 3: +18dB     — ~8x perceived loudness
 *   Level 4: +24dB     — ~16x maximum loudness
 */
public class VolumeBoostManager {
    private static final String TAG = "VolBoost";

    // Gain values in millibels (mB), 1 dB = 100 mB
    private static final int[] GAIN_MB = {
        0,      // Level 0: OFF (0 dB)
        600,    // Level 1: +6 dB  (~2x)
        1200,   // Level 2: +12 dB (~4x)
        1800,   // Level 3: +18 dB (~8x)
        2400    // Level 4: +24 dB (~16x)
    };

    // Level labels for display
    private static final String[] LEVEL_LABELS = {
        "OFF", "+6dB", "+12dB", "+18dB", "+24dB"
    };

    /**
     * Indexed by level like LEVEL_LABELS; both must stay the same length as GAIN_MB.
     */
    private static final String[] LEVEL_DESCRIPTIONS = {
        "Normal", "2x (ringan)", "4x (kuat)", "8x (sangat kuat)", "16x (extreme)"
    };

    /**
     * The level tables and the getGainMultiplier switch must grow together with GAIN_MB.
     */
    public static final int MAX_LEVEL = GAIN_MB.length - 1; // 4

    private final Context context;
    private final AudioManager audioManager;
    private final SharedPreferences prefs;

    private LoudnessEnhancer loudnessEnhancer;
    private int currentLevel = 0;
    /**
     * -1 means unbound; 0 is the output mix, set only through bindToMusicStream.
     */
    private int boundSessionId = -1;
    private boolean autoMaxVolume = true;

    // Preference keys
    private static final String PREFS_NAME = "ezvox_volume_boost";
    private static final String KEY_BOOST_LEVEL = "boost_level";
    private static final String KEY_AUTO_MAX_VOL = "auto_max_volume";

    private OnBoostChangeListener listener;

    public interface OnBoostChangeListener {
        void onBoostChanged(int level, String label, String description);
    }

    public VolumeBoostManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Restore saved state
        this.currentLevel = prefs.getInt(KEY_BOOST_LEVEL, 0);
        this.autoMaxVolume = prefs.getBoolean(KEY_AUTO_MAX_VOL, true);
    }

    /**
     * Set listener for boost changes
     */
    public void setOnBoostChangeListener(OnBoostChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Get current boost level (0-4)
     */
    public int getBoostLevel() {
        return currentLevel;
    }

    /**
     * Set the boost level (0-4) and apply it
     */
    public void setBoostLevel(int level) {
        // Out-of-range input is clamped, so 7 becomes 4, and applyBoost then indexes GAIN_MB
        // within bounds.
        if (level < 0) level = 0;
        if (level > MAX_LEVEL) level = MAX_LEVEL;

        this.currentLevel = level;
        // apply() writes to disk asynchronously, but the new level is live in memory at once.
        prefs.edit().putInt(KEY_BOOST_LEVEL, level).apply();

        applyBoost();

        // The listener fires even when the level did not change.
        if (listener != null) {
            listener.onBoostChanged(level, getLevelLabel(level), getLevelDescription(level));
        }

        Log.d(TAG, "Boost level set to " + level + " (" + getLevelLabel(level) + ")");
    }

    /**
     * Cycle to next boost level. Returns new level.
     */
    public int cycleBoostLevel() {
        // Wraps after the top level: 4 gives (4 + 1) % 5 = 0.
        int next = (currentLevel + 1) % (MAX_LEVEL + 1);
        setBoostLevel(next);
        return next;
    }

    /**
     * Get label for a boost level
     */
    public static String getLevelLabel(int level) {
        // Out-of-range levels get "?" instead of throwing.
        if (level >= 0 && level < LEVEL_LABELS.length) {
            return LEVEL_LABELS[level];
        }
        return "?";
    }

    /**
     * Get description for a boost level
     */
    public static String getLevelDescription(int level) {
        if (level >= 0 && level < LEVEL_DESCRIPTIONS.length) {
            return LEVEL_DESCRIPTIONS[level];
        }
        return "";
    }

    /**
     * Check if auto max volume is enabled
     */
    public boolean isAutoMaxVolume() {
        return autoMaxVolume;
    }

    /**
     * Enable/disable automatic max volume when boost > 0
     */
    public void setAutoMaxVolume(boolean enabled) {
        this.autoMaxVolume = enabled;
        prefs.edit().putBoolean(KEY_AUTO_MAX_VOL, enabled).apply();
        // Disabling does not restore the earlier stream volumes.
        if (enabled) {
            forceMaxVolume();
        }
    }

    /**
     * Bind to an audio track's session ID.
     * Must be called after AudioTrack is created.
     */
    public void bindToAudioSession(int audioSessionId) {
        // Zero and negative IDs are rejected here; the output mix is bound through
        // bindToMusicStream instead.
        if (audioSessionId <= 0) {
            Log.w(TAG, "Invalid audio session ID: " + audioSessionId);
            return;
        }

        // Release old enhancer
        if (loudnessEnhancer != null && boundSessionId != audioSessionId) {
            releaseLoudnessEnhancer();
        }

        // Rebinding the same session keeps the existing enhancer and only reapplies the gain.
        if (loudnessEnhancer == null) {
            try {
                loudnessEnhancer = new LoudnessEnhancer(audioSessionId);
                boundSessionId = audioSessionId;
                Log.d(TAG, "LoudnessEnhancer bound to session " + audioSessionId);
            } catch (Exception e) {
                // On failure nothing is bound, no gain is applied, and the stream volume is not
                // forced.
                Log.e(TAG, "Failed to create LoudnessEnhancer", e);
                loudnessEnhancer = null;
                return;
            }
        }

        applyBoost();
    }

    /**
     * Bind to music stream mixing (session 0 = output mix).
     * Use when per-session binding isn't available.
     */
    public void bindToMusicStream() {
        try {
            // An existing enhancer is reused as is, even one bound to another session.
            if (loudnessEnhancer == null) {
                // Session 0 = audio output mix
                loudnessEnhancer = new LoudnessEnhancer(0);
                boundSessionId = 0;
                Log.d(TAG, "LoudnessEnhancer bound to output mix (session 0)");
            }
            applyBoost();
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind to output mix", e);
        }
    }

    /**
     * Apply current boost level settings to AudioManager and LoudnessEnhancer
     */
    private void applyBoost() {
        // 1. Set LoudnessEnhancer gain
        if (loudnessEnhancer != null) {
            try {
                // For example, level 2 gives 1200 mB, which is +12 dB.
                int gainMb = GAIN_MB[currentLevel];
                loudnessEnhancer.setTargetGain(gainMb);
                // At level 0 the effect is disabled rather than left running at 0 mB.
                loudnessEnhancer.setEnabled(currentLevel > 0);
                Log.d(TAG, "Applied gain: " + gainMb + " mB, enabled=" + (currentLevel > 0));
            } catch (Exception e) {
                Log.e(TAG, "Failed to apply LoudnessEnhancer gain", e);
            }
        }

        // 2. Auto max volume while any boost is active
        if (autoMaxVolume && currentLevel > 0) {
            // Volumes are only ever raised here; dropping back to level 0 leaves them at maximum.
            forceMaxVolume();
        }
    }

    /**
     * Force voice call and music streams to maximum volume
     */
    public void forceMaxVolume() {
        try {
            // Voice call stream
            int maxVoice = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // Flag 0 changes the volume without showing the system volume UI or playing a sound.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVoice, 0);

            // Music stream
            int maxMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0);

            Log.d(TAG, "Forced max volume: voice=" + maxVoice + ", music=" + maxMusic);
        } catch (Exception e) {
            Log.w(TAG, "Failed to set max volume", e);
        }
    }

    /**
     * Apply software audio amplification to raw PCM data.
     * Clips samples beyond the 16-bit range to full scale.
     *
     * @param pcmData Raw 16-bit PCM audio data
     * @param offset Start offset
     * @param length Number of bytes to process
     * @param gainMultiplier Amplification factor (1.0 = no change, 2.0 = 2x, etc.)
     */
    public static void amplifyPcm16(byte[] pcmData, int offset, int length, float gainMultiplier) {
        // Gains of 1.0 or less leave the buffer untouched, so there is no attenuation. A trailing
        // odd byte is never processed, because the loop stops one byte short of offset + length.
        if (gainMultiplier <= 1.0f) return;

        // Process 16-bit little-endian samples
        for (int i = offset; i < offset + length - 1; i += 2) {
            // Read 16-bit signed sample (little-endian)
            short sample = (short) ((pcmData[i] & 0xFF) | (pcmData[i + 1] << 8));

            // Amplify
            float amplified = sample * gainMultiplier;

            // Clip outside the 16-bit range, so the short cast below cannot wrap. The negative
            // side mirrors the positive side, at -32768.
            if (amplified > 32767.0f) amplified = 32767.0f;
            if (amplified < -32768.0f) amplified = -32768.0f;

            // Write back 16-bit little-endian
            short result = (short) amplified;
            // Written back low byte first to match the little-endian read; 4660 is stored as 0x34
            // then 0x12.
            pcmData[i] = (byte) (result & 0xFF);
            pcmData[i + 1] = (byte) ((result >> 8) & 0xFF);
        }
    }

    /**
     * Apply software audio amplification to 16-bit signed short array.
     */
    public static void amplifyPcm16(short[] pcmData, int offset, int length, float gainMultiplier) {
        // Here length counts samples, not bytes.
        if (gainMultiplier <= 1.0f) return;

        for (int i = offset; i < offset + length; i++) {
            float amplified = pcmData[i] * gainMultiplier;

            // Clip outside the 16-bit range
            if (amplified > 32767.0f) amplified = 32767.0f;
            if (amplified < -32768.0f) amplified = -32768.0f;

            pcmData[i] = (short) amplified;
        }
    }

    /**
     * Get the gain multiplier for the current level
     */
    public float getGainMultiplier() {
        // The multiplier doubles every 6 dB, so level 3 gives 8.0, matching 1800 mB. Unknown
        // levels return 1.0, which amplifyPcm16 treats as no change.
        switch (currentLevel) {
            case 0: return 1.0f;
            case 1: return 2.0f;     // 6dB
            case 2: return 4.0f;     // 12dB
            case 3: return 8.0f;     // 18dB
            case 4: return 16.0f;    // 24dB
            default: return 1.0f;
        }
    }

    /**
     * Release all audio effects and resources
     */
    public void release() {
        releaseLoudnessEnhancer();
    }

    /**
     * Does nothing when already released. Resetting boundSessionId lets the next bind create a
     * fresh enhancer.
     */
    private void releaseLoudnessEnhancer() {
        if (loudnessEnhancer != null) {
            try {
                // Errors from either call are only logged, and the reference is dropped
                // regardless.
                loudnessEnhancer.setEnabled(false);
                loudnessEnhancer.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing LoudnessEnhancer", e);
            }
            loudnessEnhancer = null;
            boundSessionId = -1;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // This is only a fallback, because finalize timing is not guaranteed; owners should call
        // release themselves.
        release();
        super.finalize();
    }
}
