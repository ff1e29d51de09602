// Stand-in for Google's User Messaging Platform SDK (not served here): entry point of the consent
// flow. No server is asked; the form is a plain two-button AlertDialog built in code, and
// "Consent" stores the IAB TCF v2 strings this app reads (all 10 purposes, vendor 755 = Google).
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public final class UserMessagingPlatform {

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm consentForm);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError formError);
	}

	// IAB TCF v2 keys in the default SharedPreferences.
	static final String KEY_PURPOSE_CONSENTS = "IABTCF_PurposeConsents";
	static final String KEY_PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests";
	static final String KEY_VENDOR_CONSENTS = "IABTCF_VendorConsents";
	static final String KEY_VENDOR_LEGITIMATE_INTERESTS = "IABTCF_VendorLegitimateInterests";

	/** The 10 TCF purposes, all granted. */
	static final String ALL_PURPOSES = "1111111111";
	/** Google's vendor id in the IAB global vendor list. */
	static final int GOOGLE_VENDOR_ID = 755;

	private UserMessagingPlatform() {
	}

	/** The status is read from the stored consent strings, so it survives a process restart. */
	public static ConsentInformation getConsentInformation(Context context) {
		return new StandInConsentInformation(context.getApplicationContext());
	}

	/** Always succeeds; the success listener is called on the main thread. */
	public static void loadConsentForm(Context context,
			OnConsentFormLoadSuccessListener onSuccess,
			OnConsentFormLoadFailureListener onFailure) {
		final ConsentForm form = new StandInConsentForm(context.getApplicationContext());
		postToMain(() -> {
			if (onSuccess != null) {
				onSuccess.onConsentFormLoadSuccess(form);
			}
		});
	}

	static void postToMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// The app reads the TCF strings from android.preference's default preferences.
	@SuppressWarnings("deprecation")
	static SharedPreferences prefs(Context appContext) {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/** '1' at 1-based position vendorId, '0' before it. */
	static String vendorString(int vendorId) {
		StringBuilder sb = new StringBuilder(vendorId);
		for (int i = 1; i < vendorId; i++) {
			sb.append('0');
		}
		sb.append('1');
		return sb.toString();
	}

	private static final class StandInConsentInformation implements ConsentInformation {
		private final Context appContext;

		StandInConsentInformation(Context appContext) {
			this.appContext = appContext;
		}

		@Override
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
				OnConsentInfoUpdateSuccessListener onSuccess,
				OnConsentInfoUpdateFailureListener onFailure) {
			postToMain(() -> {
				if (onSuccess != null) {
					onSuccess.onConsentInfoUpdateSuccess();
				}
			});
		}

		@Override
		public boolean isConsentFormAvailable() {
			return true;
		}

		@Override
		public int getConsentStatus() {
			String pc = prefs(appContext).getString(KEY_PURPOSE_CONSENTS, null);
			if (pc != null && pc.indexOf('1') >= 0) {
				return ConsentStatus.OBTAINED;
			}
			return ConsentStatus.REQUIRED;
		}
	}

	private static final class StandInConsentForm implements ConsentForm {
		private final Context appContext;

		StandInConsentForm(Context appContext) {
			this.appContext = appContext;
		}

		@Override
		public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				postToMain(() -> show(activity, onDismissed));
				return;
			}
			// No window to attach a dialog to; the listener is not called, so a caller that
			// reloads the form on dismissal does not spin on a dead activity.
			if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
				return;
			}
			new AlertDialog.Builder(activity)
					.setMessage("Allow this app and Google to use your data for ads?")
					.setCancelable(false)
					.setPositiveButton("Consent", (dialog, which) -> {
						storeConsent();
						if (onDismissed != null) {
							onDismissed.onConsentFormDismissed(null);
						}
					})
					.setNegativeButton("Do not consent", (dialog, which) -> {
						if (onDismissed != null) {
							onDismissed.onConsentFormDismissed(null);
						}
					})
					.show();
		}

		private void storeConsent() {
			String vendors = vendorString(GOOGLE_VENDOR_ID);
			prefs(appContext).edit()
					.putString(KEY_PURPOSE_CONSENTS, ALL_PURPOSES)
					.putString(KEY_PURPOSE_LEGITIMATE_INTERESTS, ALL_PURPOSES)
					.putString(KEY_VENDOR_CONSENTS, vendors)
					.putString(KEY_VENDOR_LEGITIMATE_INTERESTS, vendors)
					.commit();
		}
	}
}
