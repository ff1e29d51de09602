package app.map.ui;

import android.app.NotificationChannel;

/**
 * Small helper class to manage notification channel.
 */

public final class NotificationBubbleHelper {

    /**
     * setAllowBubbles exists only from API 29, so callers check the version first.
     */
    public static void setBubblesAllowed(NotificationChannel ch, boolean blAllowed) {
        ch.setAllowBubbles(blAllowed);
    }
}
