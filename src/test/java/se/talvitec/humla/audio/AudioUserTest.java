/*
 * Checks AudioUser's running packet average: a larger sample takes over at once, while smaller
 * ones make it decay gradually.
 */
package se.talvitec.humla.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioUserTest {

    @Test
    public void averageJumpsUpAndDecaysOnePercentRoundedUp() {
        AudioUser user = new AudioUser(7);
        user.updateAveragePackets(10);
        // 10 decayed by one percent is 9.9, which rounding up brings back to 10, as the next
        // assertion expects.
        user.updateAveragePackets(0);
        assertEquals(10, user.getAveragePackets());
        user.updateAveragePackets(25);
        assertEquals(25, user.getAveragePackets());
        // These 70 zero updates plus the one below make the 71 decays of 25.
        for (int i = 0; i < 70; i++) user.updateAveragePackets(0);
        // 25 * 0.99^71 = 12.25
        user.updateAveragePackets(0);
        assertEquals(13, user.getAveragePackets());
    }
}
