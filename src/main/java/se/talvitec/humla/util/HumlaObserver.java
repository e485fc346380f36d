/*
 * Callback base for session events; every method is an empty default, so a subclass reacts only to
 * what it overrides, as MumlaActivity and MumlaService do.
 */
package se.talvitec.humla.util;

import se.talvitec.humla.model.IChannel;
import se.talvitec.humla.model.IUser;

/**
 * Receives the session's events on the main thread; override the ones of interest.
 */
public abstract class HumlaObserver {

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    /**
     * A channel was added or changed, or its requested description arrived.
     */
    public void onChannelStateUpdated(IChannel channel) {
    }

    /**
     * A user joined, or moved to another channel.
     */
    public void onUserStateUpdated(IUser user) {
    }

    public void onUserTalkStateUpdated(IUser user) {
    }

    /**
     * Link quality from the engine: packet loss in percent, jitter in milliseconds, and whether
     * audio goes over UDP; MumlaService passes these to its adaptive audio controller.
     */
    public void onLinkStatsUpdated(int lossPercent, int jitterMs, boolean udp) {
    }
}
