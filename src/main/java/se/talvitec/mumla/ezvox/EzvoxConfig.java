package se.talvitec.mumla.ezvox;

/**
 * EZVOX Configuration
 * All app settings, server URLs, and audio parameters
 * centralized in one place for easy maintenance.
 */
public class EzvoxConfig {

    // ── App Info ──
    public static final String APP_NAME = "EZVOX";
    public static final String APP_VERSION = "2.2.84";

    // ── API URLs ──
    public static final String[] API_URLS = {
        "https://api.pocvoice.example",
        "https://pocvoice.example",
        "https://radio-net.example"
    };
    /**
     * Both single-host constants are fixed to index 0, so reordering these arrays changes the
     * primary.
     */
    public static final String API_BASE_URL = API_URLS[0]; // primary

    // ── Mumble Server hosts ──
    public static final String[] MUMBLE_HOSTS = {
        "203.0.113.10",            // primary IP
        "voice.pocvoice.example",  // domain fallback
        "203.0.113.20"             // direct IP fallback
    };
    public static final String MUMBLE_HOST = MUMBLE_HOSTS[0];
    public static final int MUMBLE_PORT = 64738;
    /**
     * The timeout applies per host. With three hosts a failing probe can take about 3 × 3000 =
     * 9000 ms. Name resolution happens when the address is built and is not covered by it.
     */
    public static final int CONNECT_TIMEOUT_MS = 3000; // 3 second timeout per host

    // ── Opus Audio Defaults ──
    public static final int BITRATE_LOW = 10000;       // 10 kbps
    public static final int BITRATE_MEDIUM = 16000;     // 16 kbps
    public static final int BITRATE_HIGH = 24000;       // 24 kbps
    public static final int BITRATE_MAXIMUM = 48000;    // 48 kbps
    public static final int BITRATE_EMERGENCY = 6000;    // 6 kbps — extreme degradation
    /**
     * Same value as the NORMAL and DEGRADED adaptive profiles.
     */
    public static final int AUDIO_FRAMES_PER_PACKET = 4;  // absorbs jitter
    public static final int AUDIO_INPUT_RATE = 48000;
    public static final boolean AUDIO_DTX = true;       // Discontinuous Transmission - save bandwidth on silence
    public static final boolean AUDIO_FEC = true;       // Forward Error Correction
    public static final int AUDIO_PACKET_LOSS_PCT = 15;  // Inform Opus: 15% packet loss — tells encoder to add more FEC redundancy

    // Default bitrate
    public static final int BITRATE_DEFAULT = BITRATE_MEDIUM; // 16 kbps, the "16k Default" label

    // ── Reconnection ──
    public static final int MAX_RECONNECT_ATTEMPTS = 50;
    public static final int RECONNECT_DELAY_MS = 2000;

    // ── Bitrate labels for UI ──
    public static final String[] BITRATE_LABELS = {
        "6k Emergency", "10k Low", "16k Default", "24k High", "48k Maximum"
    };
    /**
     * Must stay index-aligned with BITRATE_LABELS; both hold 5 entries in ascending bitrate order.
     */
    public static final int[] BITRATE_VALUES = {
        BITRATE_EMERGENCY, BITRATE_LOW, BITRATE_MEDIUM, BITRATE_HIGH, BITRATE_MAXIMUM
    };
}
