// Stand-in for Google's User Messaging Platform SDK (not served here): a loaded consent form.
// Obtain it with UserMessagingPlatform.loadConsentForm(..).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

	interface OnConsentFormDismissedListener {
		/** formError is null when the form was closed by one of its buttons. */
		void onConsentFormDismissed(FormError formError);
	}

	/** Shows the form over the activity; the listener is called on the main thread. */
	void show(Activity activity, OnConsentFormDismissedListener onDismissed);
}
