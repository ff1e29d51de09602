package audio;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;

/**
 * Beeps that tell the distance to the target: the closer, the more often, and under 100 m a
 * double beep. Each call returns at once; calls that come sooner than the current rhythm are
 * dropped.
 */
public class SpeedAnnouncer {
    private static ToneGenerator toneGenerator = null;
    private static long lastBeepMs = 0;

    /**
     * The pause between beeps: 1 s at the target, growing by 1 s per 100 m, at most 10 s.
     */
    static long intervalMs(int metres) {
        return Math.min(10000L, 1000L + Math.max(0, metres) * 10L);
    }

    public static synchronized void announce(int metres) {
        final long now = SystemClock.elapsedRealtime();
        if (lastBeepMs != 0 && now - lastBeepMs < intervalMs(metres)) {
            return;
        }
        lastBeepMs = now;
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            }
            toneGenerator.startTone(metres < 100 ? ToneGenerator.TONE_PROP_BEEP2 : ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            // no audio output available
        }
    }
}
