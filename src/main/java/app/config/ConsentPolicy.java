package app.config;

import android.app.Activity;

/**
 * Whether the start may skip the consent request.
 */
public class ConsentPolicy {

    /**
     * True when the consent stored on this device already suffices for the ads.
     */
    public static boolean isConsentRequestSkipped(Activity activity) {
        return new ConsentChecker().hasBasicAdConsent(activity);
    }
}
