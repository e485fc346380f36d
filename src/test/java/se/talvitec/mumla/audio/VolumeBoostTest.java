/*
 * Checks VolumeBoostManager's level rules and its in-place PCM gain, plus the VolumeBoostWidget
 * that shows and changes the level. The widget's icon tap, long press and seek bar all set the
 * manager's level. The level is saved, so a newly built widget starts at it. Gain doubles per
 * level, from 1x at level 0 to 16x at level 4, which is about +6 dB per step. The amplify tests
 * cover both short arrays and little-endian byte buffers, and pin saturation at the 16-bit limits.
 */
package se.talvitec.mumla.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.talvitec.mumla.Harness;
import se.talvitec.mumla.R;

/** The volume boost widget on the main screen and the manager's rules. */
@RunWith(RobolectricTestRunner.class)
public class VolumeBoostTest {

    private static String levelText(View widget) {
        return ((TextView) widget.findViewById(R.id.boost_level_text)).getText().toString();
    }

    @Test
    public void tapLongPressAndSliderSetTheSavedLevel() throws Exception {
        Harness.Connected app = new Harness.Connected();
        VolumeBoostWidget widget = app.activity.get().findViewById(R.id.audioLevelContainer);
        View icon = widget.findViewById(R.id.boost_icon);

        // A tap shows +6dB, so level 1. The first bar is fully lit and the second is at half
        // alpha.
        icon.performClick();
        assertEquals("+6dB", levelText(widget));
        assertEquals("VOL+", ((TextView) widget.findViewById(R.id.boost_label)).getText().toString());
        assertEquals(1f, widget.findViewById(R.id.boost_bar_1).getAlpha(), 0f);
        assertEquals(0.5f, widget.findViewById(R.id.boost_bar_2).getAlpha(), 0f);

        // A long press also advances, here to +12dB.
        icon.performLongClick();
        assertEquals("+12dB", levelText(widget));

        SeekBar seekBar = widget.findViewById(R.id.boost_seekbar);
        // Seek bar progress is the level itself: 3 gives +18dB and a gain of 2^3 = 8.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        assertEquals("+18dB", levelText(widget));
        assertEquals(8.0f, widget.getBoostManager().getGainMultiplier(), 0f);

        // A freshly built widget reads the saved level back, so the setting outlives the widget
        // that made it.
        VolumeBoostWidget next = new VolumeBoostWidget(app.activity.get());
        assertEquals(3, next.getBoostManager().getBoostLevel());
        assertEquals("+18dB", levelText(next));
        assertEquals(3, ((SeekBar) next.findViewById(R.id.boost_seekbar)).getProgress());

        // A tap from level 3 hides the level text.
        icon.performClick();
        assertEquals(View.GONE, widget.findViewById(R.id.boost_level_text).getVisibility());
    }

    @Test
    public void levelsClampAndCycle() {
        VolumeBoostManager manager = new VolumeBoostManager(Harness.app());
        // Out-of-range levels clamp: 7 becomes 4, the top, with gain 16. Cycling from the top
        // wraps to 0 with gain 1, and -2 clamps to 0.
        manager.setBoostLevel(7);
        assertEquals(4, manager.getBoostLevel());
        assertEquals(16.0f, manager.getGainMultiplier(), 0f);
        assertEquals(0, manager.cycleBoostLevel());
        assertEquals(1.0f, manager.getGainMultiplier(), 0f);
        manager.setBoostLevel(-2);
        assertEquals(0, manager.getBoostLevel());
        float[] gains = new float[5];
        for (int level = 0; level <= 4; level++) {
            manager.setBoostLevel(level);
            gains[level] = manager.getGainMultiplier();
        }
        assertArrayEquals(new float[]{1f, 2f, 4f, 8f, 16f}, gains, 0f);
    }

    @Test
    public void amplifyDoublesSamplesAndKeepsTheOddByte() {
        short[] samples = {1000, -1000};
        // Gain 1 leaves the samples unchanged. Gain 2 doubles each sample in place over the given
        // offset and count.
        VolumeBoostManager.amplifyPcm16(samples, 0, samples.length, 1.0f);
        assertArrayEquals(new short[]{1000, -1000}, samples);
        VolumeBoostManager.amplifyPcm16(samples, 0, samples.length, 2.0f);
        assertArrayEquals(new short[]{2000, -2000}, samples);

        // Little-endian bytes: 1000 = 0x03E8; a trailing odd byte stays.
        byte[] pcm = {(byte) 0xE8, 0x03, 0x7F};
        // For byte buffers, offset and count are in bytes. The third byte has no partner, so only
        // the first pair is scaled.
        VolumeBoostManager.amplifyPcm16(pcm, 0, pcm.length, 2.0f);
        assertEquals(2000, (short) ((pcm[0] & 0xFF) | (pcm[1] << 8)));
        assertEquals(0x7F, pcm[2]);
    }

    @Test
    public void amplifyNeverMakesALouderSampleQuieter() {
        // Results saturate instead of wrapping. 16383*2 = 32766 fits, 16384*2 = 32768 clips to
        // 32767, and -16385*2 = -32770 clips to -32768. A wrapped result would flip sign and make
        // a loud sample quiet.
        short[] samples = {16383, 16384, 30000, -16384, -16385, -30000};
        VolumeBoostManager.amplifyPcm16(samples, 0, samples.length, 2.0f);
        assertArrayEquals(new short[]{32766, 32767, 32767, -32768, -32768, -32768}, samples);

        // 16384 = 0x4000 and -30000 = 0x8AD0, little-endian.
        byte[] pcm = {0x00, 0x40, (byte) 0xD0, (byte) 0x8A};
        // The same clipping holds for little-endian bytes: 0x4000 doubled clips to 32767, and
        // 0x8AD0 doubled clips to -32768.
        VolumeBoostManager.amplifyPcm16(pcm, 0, pcm.length, 2.0f);
        assertEquals(32767, (short) ((pcm[0] & 0xFF) | (pcm[1] << 8)));
        assertEquals(-32768, (short) ((pcm[2] & 0xFF) | (pcm[3] << 8)));
    }
}
