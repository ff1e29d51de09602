package app.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * IAB TCF v2 consent as UMP stores it, and the AdMob request built from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentCheckerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ConsentChecker checker = new ConsentChecker();

    /** A TCF bit string of the given length with the given 1-based positions set. */
    private static String bits(int length, int... set) {
        char[] c = new char[length];
        Arrays.fill(c, '0');
        for (int i : set) {
            c[i - 1] = '1';
        }
        return new String(c);
    }

    private void store(String purposeConsents, String vendorConsents, String purposeLi, String vendorLi) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("IABTCF_PurposeConsents", purposeConsents)
                .putString("IABTCF_VendorConsents", vendorConsents)
                .putString("IABTCF_PurposeLegitimateInterests", purposeLi)
                .putString("IABTCF_VendorLegitimateInterests", vendorLi)
                .commit();
    }

    /** "basic full npa" for the stored strings. */
    private String verdict() {
        return checker.hasBasicAdConsent(ctx) + " " + checker.hasFullAdConsent(ctx) + " "
                + checker.buildAdRequest(ctx).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa");
    }

    @Test
    public void consentStringsDecideBasicAndFullConsentAndNpa() {
        String google = bits(800, 755);
        assertEquals("false false 1", verdict());

        store(bits(11, 1, 2, 7, 9, 10), google, "", "");
        assertEquals("true false 1", verdict());

        store(bits(11, 1, 2, 3, 4, 7, 9, 10), google, "", "");
        assertEquals("true true 0", verdict());

        // purpose 7 by legitimate interest only: needs Google's legitimate interest as well
        store(bits(11, 1, 2, 3, 4, 9, 10), google, bits(11, 7), google);
        assertEquals("true true 0", verdict());
        store(bits(11, 1, 2, 3, 4, 9, 10), google, bits(11, 7), bits(800, 754));
        assertEquals("false false 1", verdict());

        // vendor 755 not consented, only its neighbours
        store(bits(11, 1, 2, 3, 4, 7, 9, 10), bits(800, 754, 756), "", "");
        assertEquals("false false 1", verdict());
    }
}
