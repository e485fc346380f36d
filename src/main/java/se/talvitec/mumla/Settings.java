/*
 * Typed, read-only view of the app's default shared preferences, where each getter pairs one key
 * with its default. getInstance wraps the framework's preference object anew on every call, and
 * each getter reads at call time, so no value is held in this class.
 */
package se.talvitec.mumla;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.talvitec.mumla.ezvox.EzvoxConfig;

/**
 * The user's connection settings, in the default preferences.
 */
public class Settings {

    /**
     * Transmit modes as the voice engine numbers them.
     */
    private static final int INPUT_METHOD_PTT = 1;

    private final SharedPreferences mPreferences;

    private Settings(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The preferences behind it are cached by the framework, so each call reads the current values.
     */
    public static Settings getInstance(Context context) {
        return new Settings(context);
    }

    public int getHumlaInputMethod() {
        // With nothing stored, push-to-talk is the mode returned.
        return mPreferences.getInt("input_method", INPUT_METHOD_PTT);
    }

    public boolean isHandsetMode() {
        return mPreferences.getBoolean("handset_mode", false);
    }

    public float getDetectionThreshold() {
        return mPreferences.getFloat("detection_threshold", 0.5f);
    }

    public float getAmplitudeBoostMultiplier() {
        return mPreferences.getFloat("amplitude_boost", 1.0f);
    }

    public boolean isAutoReconnectEnabled() {
        return mPreferences.getBoolean("auto_reconnect", true);
    }

    public boolean isOpusDisabled() {
        return mPreferences.getBoolean("disable_opus", false);
    }

    public int getInputSampleRate() {
        // The sample-rate and quality defaults come from EzvoxConfig, so changing those constants
        // only affects users who never stored a value.
        return mPreferences.getInt("input_sample_rate", EzvoxConfig.AUDIO_INPUT_RATE);
    }

    public int getInputQuality() {
        return mPreferences.getInt("input_quality", EzvoxConfig.BITRATE_DEFAULT);
    }

    public boolean isTorEnabled() {
        return mPreferences.getBoolean("use_tor", false);
    }

    public boolean isHalfDuplex() {
        return mPreferences.getBoolean("half_duplex", false);
    }

    public boolean isPreprocessorEnabled() {
        return mPreferences.getBoolean("preprocessor_enabled", true);
    }

    public boolean isUsingCertificate() {
        // Derived, not stored: the default -1 gives false, and any stored id of 0 or more gives
        // true, e.g. 3 means certificate 3 is used.
        return getDefaultCertificate() >= 0;
    }

    /**
     * The database id of the client certificate to connect with; -1 for none.
     */
    public long getDefaultCertificate() {
        // The key must have been written with putLong; SharedPreferences throws ClassCastException
        // when it holds another type.
        return mPreferences.getLong("certificate_id", -1);
    }
}
