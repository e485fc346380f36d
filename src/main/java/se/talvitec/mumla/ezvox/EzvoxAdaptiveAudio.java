/*
 * Chooses an Opus audio profile from network stats that callers push in through updateStats. After
 * start, a runnable on the main looper runs every 5 seconds: detectTier maps the latest loss,
 * jitter and UDP flag (and, when loss and jitter are low, the active transport) to a tier, and
 * evaluate switches tier only after that direction holds on consecutive checks, 2 to go down and 4
 * to go up. A switch hands the listener the tier's profile on the main thread.
 */
package se.talvitec.mumla.ezvox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * EZVOX Adaptive Audio Quality Controller
 *
 * Monitors network conditions (packet loss, jitter, UDP/TCP and transport type)
 * and picks an Opus audio profile to match.
 *
 * ADAPTIVE BITRATE:
 * - 6k  Emergency:  severe degradation
 * - 12k Degraded:   moderate loss/jitter or TCP fallback
 * - 24k Normal:     balanced
 * - 40k Good:       Wi-Fi / Ethernet with low loss and jitter
 */
public class EzvoxAdaptiveAudio {

    private static final String TAG = "EZVOX-Adaptive";

    // Audio profiles
    public static final AudioProfile PROFILE_EMERGENCY = new AudioProfile(6000, 6, 30, "Emergency 6k");
    public static final AudioProfile PROFILE_DEGRADED  = new AudioProfile(12000, 4, 20, "GSM 12k");
    public static final AudioProfile PROFILE_NORMAL    = new AudioProfile(24000, 4, 10, "Normal 24k");
    public static final AudioProfile PROFILE_GOOD      = new AudioProfile(40000, 2, 5, "Good 40k");

    // Hysteresis: prevent flip-flopping between profiles
    private static final int HYSTERESIS_DOWN = 2;  // 2 consecutive BAD checks to downgrade
    /**
     * At one check per 5 s, an upgrade needs at least 20 s of better readings, while a downgrade
     * needs 10 s.
     */
    private static final int HYSTERESIS_UP   = 4;  // 4 consecutive GOOD checks to upgrade (slower)

    // Check interval
    private static final int CHECK_INTERVAL_MS = 5000;

    private final Context mContext;
    private final Handler mHandler;
    private final QualityListener mListener;

    /**
     * Monitoring begins from NORMAL, so the first switch in either direction is measured against
     * NORMAL.
     */
    private QualityTier mCurrentTier = QualityTier.NORMAL;
    /**
     * Volatile because updateStats may run on another thread while detectTier reads these on the
     * main thread.
     */
    private volatile int mPacketLossPct = 0;
    private volatile int mJitterMs = 0;
    private volatile boolean mUsingUDP = true;

    /**
     * Whenever one counter is incremented the other is zeroed, so each counts consecutive checks
     * in one direction only.
     */
    private int mDegradedCount = 0;
    private int mGoodCount = 0;
    private boolean mRunning = false;

    /**
     * Declared worst to best; evaluate compares ordinals, so reordering these would reverse
     * upgrades and downgrades.
     */
    public enum QualityTier {
        EMERGENCY, DEGRADED, NORMAL, GOOD
    }

    /**
     * The shown code reads only label; the other values are for the listener to apply.
     */
    public static class AudioProfile {
        public final int bitrate;
        public final int framesPerPacket;
        public final int packetLossPct;
        public final String label;

        AudioProfile(int bitrate, int framesPerPacket, int packetLossPct, String label) {
            this.bitrate = bitrate;
            this.framesPerPacket = framesPerPacket;
            this.packetLossPct = packetLossPct;
            this.label = label;
        }
    }

    public interface QualityListener {
        void onQualityChanged(QualityTier tier, AudioProfile profile);
    }

    public EzvoxAdaptiveAudio(Context ctx, QualityListener listener) {
        mContext = ctx;
        mListener = listener;
        // The main looper makes every check and every listener callback run on the UI thread,
        // whichever thread built this object.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Start adaptive monitoring.
     */
    public void start() {
        mRunning = true;
        // The first evaluation happens one interval after start, not immediately.
        mHandler.postDelayed(mCheckRunnable, CHECK_INTERVAL_MS);
        Log.i(TAG, "Adaptive audio monitor started");
    }

    /**
     * Stop adaptive monitoring.
     */
    public void stop() {
        mRunning = false;
        // Removing the callback drops the queued run; the cleared flag also stops a run that is
        // already executing from rescheduling.
        mHandler.removeCallbacks(mCheckRunnable);
        Log.i(TAG, "Adaptive audio monitor stopped");
    }

    /**
     * Update network stats used by the next evaluation.
     */
    public void updateStats(int lossPercent, int jitterMs, boolean usingUDP) {
        mPacketLossPct = lossPercent;
        mJitterMs = jitterMs;
        mUsingUDP = usingUDP;
    }

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mRunning) return;
            evaluate();
            mHandler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private void evaluate() {
        QualityTier desired = detectTier();

        // Example: at NORMAL, a first check of EMERGENCY then a second of DEGRADED makes the count
        // 2 and applies DEGRADED, the latest reading; two EMERGENCY checks jump straight past
        // DEGRADED.
        if (desired.ordinal() < mCurrentTier.ordinal()) {
            // Worse quality detected
            mDegradedCount++;
            mGoodCount = 0;
            if (mDegradedCount >= HYSTERESIS_DOWN) {
                applyTier(desired);
                mDegradedCount = 0;
            }
        } else if (desired.ordinal() > mCurrentTier.ordinal()) {
            // Better quality detected
            mGoodCount++;
            mDegradedCount = 0;
            if (mGoodCount >= HYSTERESIS_UP) {
                applyTier(desired);
                mGoodCount = 0;
            }
        } else {
            // Same quality
            mDegradedCount = 0;
            mGoodCount = 0;
        }
    }

    /**
     * The order of the tests decides the tier: losing UDP wins over everything, so 30% loss over
     * TCP gives DEGRADED, not EMERGENCY.
     */
    private QualityTier detectTier() {
        // If forced to TCP, that's bad
        if (!mUsingUDP) return QualityTier.DEGRADED;

        // Check packet loss and jitter from actual network stats
        if (mPacketLossPct > 25 || mJitterMs > 200) {
            return QualityTier.EMERGENCY;
        }
        // Example: 12% loss with 40 ms jitter gives DEGRADED; 5% loss with 30 ms jitter skips the
        // next branch and ends as NORMAL.
        if (mPacketLossPct > 10 || mJitterMs > 100) {
            return QualityTier.DEGRADED;
        }
        // Good conditions: low loss, low jitter, UDP working
        if (mPacketLossPct <= 3 && mJitterMs <= 50) {
            // Check transport quality if available
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only reached with loss at most 3% and jitter at most 50 ms; Wi-Fi or Ethernet
                // then earns GOOD.
                ConnectivityManager cm = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network net = cm.getActiveNetwork();
                    if (net != null) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                        if (caps != null) {
                            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                return QualityTier.GOOD;
                            }
                            // Other transports are judged by the reported downstream estimate in
                            // kbps: 80 gives EMERGENCY, 300 gives DEGRADED, 500 or more falls
                            // through to NORMAL.
                            int downBw = caps.getLinkDownstreamBandwidthKbps();
                            if (downBw < 100) return QualityTier.EMERGENCY;
                            if (downBw < 500) return QualityTier.DEGRADED;
                        }
                    }
                }
            } else {
                // Older platforms use the deprecated NetworkInfo; any exception here leaves the
                // result at NORMAL.
                try {
                    @SuppressWarnings("deprecation")
                    ConnectivityManager cm = (ConnectivityManager)
                        mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        @SuppressWarnings("deprecation")
                        NetworkInfo info = cm.getActiveNetworkInfo();
                        if (info != null && info.isConnected() && (
                                info.getType() == ConnectivityManager.TYPE_WIFI ||
                                info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
                            return QualityTier.GOOD;
                        }
                    }
                } catch (Exception e) {
                    // Fall through to NORMAL
                }
            }
            return QualityTier.NORMAL;
        }

        return QualityTier.NORMAL;
    }

    private void applyTier(QualityTier tier) {
        // Avoids logging and notifying the listener when the tier would not change.
        if (tier == mCurrentTier) return;

        QualityTier prev = mCurrentTier;
        mCurrentTier = tier;
        AudioProfile profile = getProfile(tier);

        // The logged loss and jitter are the latest pushed values, which may differ from those
        // seen on the earlier counted checks.
        Log.i(TAG, "Quality: " + prev.name() + " -> " + tier.name()
                + " [" + profile.label + " loss=" + mPacketLossPct + "% jitter=" + mJitterMs + "ms]");

        if (mListener != null) {
            mListener.onQualityChanged(tier, profile);
        }
    }

    /**
     * NORMAL shares the default branch, so any tier without its own case gets the 24k profile.
     */
    public static AudioProfile getProfile(QualityTier tier) {
        switch (tier) {
            case EMERGENCY: return PROFILE_EMERGENCY;
            case DEGRADED:  return PROFILE_DEGRADED;
            case GOOD:      return PROFILE_GOOD;
            case NORMAL:
            default:        return PROFILE_NORMAL;
        }
    }

    public QualityTier getCurrentTier() {
        return mCurrentTier;
    }

    public AudioProfile getCurrentProfile() {
        return getProfile(mCurrentTier);
    }
}
