package gmin.app.p2proadinfo.free;

import android.app.Activity;

import app.config.ConsentChecker;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Keeps the loaded form on the host. If the status is REQUIRED or consent is missing, the form is
 * shown and ConsentFormDismissListener handles its dismissal; otherwise the map opens at once.
 */
class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener{
	final CsAppStartActivity host;
	final Activity dialogActivity;
	ConsentFormLoadListener(CsAppStartActivity host,Activity dialogActivity){
		this.host=host;
		this.dialogActivity=dialogActivity;
	}

	@Override
	public void onConsentFormLoadSuccess(ConsentForm consentForm){
		final ConsentChecker consentChecker=new ConsentChecker();
		host.consentForm=consentForm;
		if(host.consentInformation.getConsentStatus()!=ConsentInformation.ConsentStatus.REQUIRED
				&&consentChecker.hasBasicAdConsent(dialogActivity)){
			// no consent needed or already given: start map activity
			host.openMapAndFinish(dialogActivity
					,"onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
		}else{// consent needed: show consent form
			host.consentStep=host.stepTwo;
			host.consentForm.show(
					dialogActivity,
					new ConsentFormDismissListener(this));
		}//endif consent not needed
	}
}
