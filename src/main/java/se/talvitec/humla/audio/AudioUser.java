/*
 * Keeps a per-session packet average that jumps straight up to any higher count and otherwise
 * decays by 1% per update.
 */
package se.talvitec.humla.audio;

public class AudioUser {

    private static final float AVERAGE_DECAY = .99f;

    private int mSession;
    private float mAverageAvailable;

    public AudioUser(int session) {
        this.mSession = session;
        this.mAverageAvailable = 0f;
    }

    public int getSession() {
        return this.mSession;
    }

    public void updateAveragePackets(int numPackets) {
        // E.g. 10 then update(3) gives max(3, 9.9) = 9.9, which getAveragePackets rounds up to 10.
        this.mAverageAvailable = Math.max(numPackets, mAverageAvailable * AVERAGE_DECAY);
    }

    public int getAveragePackets() {
        return (int) Math.ceil(mAverageAvailable);
    }
}
