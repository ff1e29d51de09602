// Stand-in for Google's AdMob SDK (not served here): SDK start-up. Nothing is contacted; the
// listener is told on the main thread that initialization is complete.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		if (listener == null) {
			return;
		}
		final InitializationStatus status = new InitializationStatus() {
		};
		new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
	}
}
