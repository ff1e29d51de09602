// Stand-in for Google's AdMob SDK (not served here): the AdMob mediation adapter. Only its class
// object is used, as the key of the network extras bundle in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
