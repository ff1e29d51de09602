// Stand-in for Google's AdMob SDK (not served here): the status passed when MobileAds has been
// initialized. The stand-in status carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
