package se.talvitec.mumla.ezvox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * EZVOX Device Identity
 *
 * Generates a stable identifier for this phone.
 *
 * The device ID is a SHA-256 hash of the Android ID and hardware identifiers,
 * requiring no user permission.
 */
public class DeviceIdentity {

    /**
     * ID is stored under this file and key. Any stored value that is not exactly 16 chars is
     * ignored and overwritten.
     */
    private static final String PREFS_NAME = "ezvox_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Process-wide cache. Once set, prefs are not read again until the process restarts.
     */
    private static String cachedId = null;

    /**
     * Get the unique device identifier.
     * Generates once and stores in preferences for stability.
     */
    public static String getDeviceId(Context context) {
        if (cachedId != null) return cachedId;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_DEVICE_ID, null);

        // The length check rejects a missing or malformed stored value; only a 16-char value is
        // reused as is.
        if (stored != null && stored.length() == 16) {
            cachedId = stored;
            return stored;
        }

        // Generate new device ID from hardware fingerprint
        String raw = getAndroidId(context) + "|" + getHardwareFingerprint();
        // The same Android ID and build fields always hash to the same value, so clearing prefs
        // usually regenerates the same ID.
        String hashed = sha256(raw);

        // Take first 16 chars
        String deviceId = hashed.substring(0, 16);

        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        cachedId = deviceId;
        return deviceId;
    }

    /**
     * Get short device ID for display (first 8 chars)
     */
    public static String getShortId(Context context) {
        // Relies on the ID being at least 8 chars, which the 16-char rule above guarantees.
        return getDeviceId(context).substring(0, 8).toUpperCase();
    }

    /**
     * Build Mumble username.
     * Format: CALLSIGN_SHORTID_SESSION
     */
    public static String buildMumbleUsername(Context context, String callsign) {
        String deviceShort = getShortId(context); // 8 uppercase hex chars
        String sessionSuffix = getSessionSuffix(); // 2 time-based hex chars
        return callsign.toUpperCase().trim() + "_" + deviceShort + "_" + sessionSuffix;
    }

    /**
     * Build base username for duplicate detection (without session suffix).
     * Format: CALLSIGN_SHORTID
     */
    public static String buildBaseUsername(Context context, String callsign) {
        return callsign.toUpperCase().trim() + "_" + getShortId(context);
    }

    /**
     * Generate a 2-char uppercase hex session suffix based on current time.
     */
    private static String getSessionSuffix() {
        // seconds since epoch modulo 256
        int suffix = (int)((System.currentTimeMillis() / 1000) % 256);
        // Example: 1700000300 s % 256 = 44, giving "2C". The value repeats every 256 seconds, so
        // two connects exactly 256 s apart get the same suffix.
        return String.format("%02X", suffix);
    }

    /**
     * Check if a username belongs to THIS device.
     *
     * @param username The full Mumble username
     * @param callsign The user's callsign portion
     * @return true if username starts with this device's base username
     */
    public static boolean isOwnUsername(Context context, String username, String callsign) {
        if (username == null || callsign == null) return false;
        String base = buildBaseUsername(context, callsign);
        // Prefix match on CALLSIGN_SHORTID accepts any session suffix. The callsign is normalised
        // here but the username is compared case-sensitively as given.
        return username.startsWith(base);
    }

    private static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Settings may return null; "unknown" keeps the hash input non-null and stable.
        return id != null ? id : "unknown";
    }

    private static String getHardwareFingerprint() {
        return Build.BRAND + "|" +
               Build.MODEL + "|" +
               Build.DEVICE + "|" +
               Build.HARDWARE + "|" +
               Build.BOARD;
    }

    /**
     * Lowercase hex, two digits per byte: a 32-byte digest gives 64 chars. The fallback "%016x"
     * also yields 16 chars, so the caller's substring(0, 16) is always in range.
     */
    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback: simple hash if SHA-256 fails
            return String.format("%016x", input.hashCode());
        }
    }
}
