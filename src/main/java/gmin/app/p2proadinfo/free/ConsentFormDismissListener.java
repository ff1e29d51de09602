package gmin.app.p2proadinfo.free;

import app.config.ConsentChecker;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

/**
 * Opens the map only when the status is OBTAINED and hasConsent agrees. Any other outcome,
 * including a dismissal with an error, reloads the form, so it keeps reappearing until both
 * conditions hold.
 */
class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener{
	final ConsentFormLoadListener loadListener;
	ConsentFormDismissListener(ConsentFormLoadListener loadListener){
		this.loadListener=loadListener;
	}
	@Override
	public void onConsentFormDismissed(FormError formError){
		// consent form is dismissed
		if(loadListener.host.consentInformation.getConsentStatus()==ConsentInformation.ConsentStatus.OBTAINED){
			ConsentChecker consentChecker=new ConsentChecker();
			boolean canRequest=consentChecker.hasBasicAdConsent(loadListener.dialogActivity);
			if(true == canRequest){
				// consent completed, start map screen
				loadListener.host.openMapAndFinish(
						loadListener.dialogActivity
						,"onConsentFormDismissed()");
			}else{
				// consent check failed - repeat loading
				loadListener.host.loadConsentForm(loadListener.dialogActivity);
			}
		}else{
			// consent has not been obtained - repeat loading
			loadListener.host.loadConsentForm(loadListener.dialogActivity);
		}
	}
}
