/*
 * Wraps the private "ezvox_ptt_key" preferences: getters fall back to defaults for unset keys,
 * setters write with apply so the new value is visible at once in memory and saved in the
 * background, and getKeyName turns a key code into display text.
 */
package se.talvitec.mumla.channel.ptt;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Locale;

/**
 * The hardware PTT key binding and its options.
 */
public class PttKeyConfig {

    private static final String PREFS_NAME = "ezvox_ptt_key";
    private static final String KEY_CODE = "ptt_key_code";
    private static final String KEY_MODE = "ptt_mode";
    private static final String KEY_HAPTIC = "haptic";
    private static final String KEY_BEEP = "beep";
    private static final String KEY_LOCK_SCREEN = "lock_screen_ptt";

    private final SharedPreferences prefs;

    public PttKeyConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public int getPttKeyCode() {
        // Volume down is the binding until another key is stored.
        return prefs.getInt(KEY_CODE, KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    public void setPttKeyCode(int keyCode) {
        prefs.edit().putInt(KEY_CODE, keyCode).apply();
    }

    /**
     * 0 = HOLD, 1 = TOGGLE.
     */
    public int getPttMode() {
        // Any stored value is returned as is; no range check happens here.
        return prefs.getInt(KEY_MODE, 0);
    }

    public void setPttMode(int mode) {
        prefs.edit().putInt(KEY_MODE, mode).apply();
    }

    public boolean isHapticEnabled() {
        // Haptic and beep feedback default to on and lock-screen PTT to off; haptic and beep have
        // no setters in this class.
        return prefs.getBoolean(KEY_HAPTIC, true);
    }

    public boolean isBeepEnabled() {
        return prefs.getBoolean(KEY_BEEP, true);
    }

    public boolean isLockScreenPttEnabled() {
        return prefs.getBoolean(KEY_LOCK_SCREEN, false);
    }

    public void setLockScreenPttEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_LOCK_SCREEN, enabled).apply();
    }

    /**
     * The key's name in words, e.g. "Volume Down" for 25; an unknown code gives its number.
     */
    public static String getKeyName(int keyCode) {
        StringBuilder name = new StringBuilder();
        // Trace for 25: keyCodeToString gives "KEYCODE_VOLUME_DOWN", removing the prefix leaves
        // "VOLUME_DOWN", lowercasing and splitting give "volume" and "down", and each word is
        // capitalized and joined with one space.
        for (String word : KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "")
                .toLowerCase(Locale.ROOT).split("_")) {
            // Empty pieces from leading or doubled underscores are dropped, so no stray spaces
            // appear.
            if (word.isEmpty()) continue;
            // A space goes only between words, never before the first.
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
