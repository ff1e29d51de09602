/*
 * Decides from four saved preference strings whether the user has allowed ads, and builds an ad
 * request that reflects that decision. Each string is read as a row of '0'/'1' characters, where a
 * 1-based position counts as set only when that character is '1'. A vendor check at position 755
 * gates the purpose checks. A missing preference reads as the empty default and so counts as
 * unset. buildAdRequest calls hasFullAdConsent and adds a flag to the request.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import gmin.app.p2proadinfo.free.R;

import java.util.ArrayList;
import java.util.List;

public class ConsentChecker {

    /**
     * Position i is character i-1. A null string, or one shorter than i, counts as unset.
     */
    private boolean isFlagSet(String consent, int i)
    {
        if (consent == null)
            return false;
        if (consent.length() >= i && consent.charAt(i-1) == '1')
            return true;
        return false;
    }

    /**
     * ANDs every listed position and then the vendor flag. An empty list returns vendorBase alone.
     */
    private boolean allFlagsSet(List<Integer> list, String consent, boolean vendorBase)
    {
        boolean isSet = true;
        for (Integer i : list) {
            isSet &= isFlagSet(consent, i);
        }
        return (isSet && vendorBase);
    }

    /**
     * Since & binds tighter than ||, each position passes through the interest string with
     * vendorBase2 or the consent string with vendorBase1. The loop stops at the first position
     * that fails, and an empty list gives true. For example, pc "0100000000" and pli "0000001011"
     * cover positions 2, 7, 9 and 10 when both vendor flags are set.
     */
    private boolean hasAnyConsentPerFlag(List<Integer> list, String consent, String interest, boolean vendorBase1, boolean vendorBase2)
    {
        boolean isSet = true;
        for (Integer i : list) {
            isSet = isFlagSet(interest,i) & vendorBase2 || isFlagSet(consent,i) & vendorBase1;
            if (!isSet)
                break;
        }
        return isSet;
    }

    /**
     * Needs position 1 plus the vendor flag, and each of positions 2, 7, 9 and 10 through either
     * route.
     */
    public boolean hasBasicAdConsent(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String pc = pref.getString(context.getString(R.string.shPref_iabtcf_pc),"");
        String vc = pref.getString(context.getString(R.string.shPref_iabtcf_vc),"");
        String vli = pref.getString(context.getString(R.string.shPref_iabtcf_vli),"");
        String pli = pref.getString(context.getString(R.string.shPref_iabtcf_pli),"");

        int google_id = 755;
        boolean vendorBaseConsent = isFlagSet(vc, google_id);
        boolean vendorBaseInterest = isFlagSet(vli,google_id);
        List<Integer> foundationFlags = new ArrayList<Integer>();
        foundationFlags.add(1);
        List<Integer> specialFlags = new ArrayList<Integer>();
        specialFlags.add(2);
        specialFlags.add(7);
        specialFlags.add(9);
        specialFlags.add(10);

        return allFlagsSet(foundationFlags,pc,vendorBaseConsent) && hasAnyConsentPerFlag(specialFlags,pc,pli,vendorBaseConsent,vendorBaseInterest);
    }

    /**
     * Same as hasBasicAdConsent, except that positions 3 and 4 must also be set.
     */
    public boolean hasFullAdConsent(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String pc = pref.getString(context.getString(R.string.shPref_iabtcf_pc),"");
        String vc = pref.getString(context.getString(R.string.shPref_iabtcf_vc),"");
        String vli = pref.getString(context.getString(R.string.shPref_iabtcf_vli),"");
        String pli = pref.getString(context.getString(R.string.shPref_iabtcf_pli),"");

        int google_id = 755;
        boolean vendorBaseConsent = isFlagSet(vc, google_id);
        boolean vendorBaseInterest = isFlagSet(vli,google_id);

        List<Integer> foundationFlags = new ArrayList<Integer>();
        foundationFlags.add(1);
        foundationFlags.add(3);
        foundationFlags.add(4);
        List<Integer> specialFlags = new ArrayList<Integer>();
        specialFlags.add(2);
        specialFlags.add(7);
        specialFlags.add(9);
        specialFlags.add(10);

        return allFlagsSet(foundationFlags,pc,vendorBaseConsent) && hasAnyConsentPerFlag(specialFlags,pc,pli,vendorBaseConsent,vendorBaseInterest);
    }

    /**
     * Returns null if anything here throws, so callers must handle a null request.
     */
    public AdRequest buildAdRequest(Context context) {
        AdRequest ar = null;
        try {
            Bundle extras = new Bundle();

            // Without full consent the extra is set to "1" instead of "0".
            if (hasFullAdConsent(context)) {
                extras.putString(context.getString(R.string.adRequest_params_npa), "0");

                ar = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                extras.putString(context.getString(R.string.adRequest_params_npa), "1");

                ar = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        } catch (Exception e) {

        }
        return ar;
    }
}
