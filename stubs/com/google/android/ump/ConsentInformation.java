// Stand-in for Google's User Messaging Platform SDK (not served here): the consent status of the
// app. Obtain it with UserMessagingPlatform.getConsentInformation(Context).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

	/** Consent status values returned by getConsentStatus(). */
	@interface ConsentStatus {
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	/**
	 * The stand-in always succeeds; the success listener is called on the main thread, also when
	 * this is called from another thread.
	 */
	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess,
			OnConsentInfoUpdateFailureListener onFailure);

	/** Always true in the stand-in. */
	boolean isConsentFormAvailable();

	/** OBTAINED (3) once consent strings are stored, else REQUIRED (2). */
	int getConsentStatus();
}
