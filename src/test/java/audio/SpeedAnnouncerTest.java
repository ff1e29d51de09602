package audio;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

/**
 * The target distance beeps: the closer, the more often; calls in between are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedAnnouncerTest {

    private void after(long ms, int metres) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        SpeedAnnouncer.announce(metres);
    }

    @Test
    public void rhythmFollowsTheDistance() {
        // earlier tests in this process may have beeped on a clock that has since started again
        org.robolectric.util.ReflectionHelpers.setStaticField(SpeedAnnouncer.class, "lastBeepMs", 0L);
        after(60000, 50);
        after(100, 50);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        after(1500, 50);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(1).type());
        after(5000, 2000);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        after(5000, 2000);
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(2).type());
    }
}
