// Stand-in for Google Play Billing (not served here): answers whether a product was bought.
// Nothing is ever bought through it: the answer is "not purchased" unless a test in the same
// process has called setPurchasedForTest(true). The app never calls that method.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BillingStandIn {

	public interface PurchaseListener {
		void onPurchaseResult(boolean purchased);
	}

	private static volatile boolean purchasedForTest = false;

	private BillingStandIn() {
	}

	/** For tests only. */
	public static void setPurchasedForTest(boolean purchased) {
		purchasedForTest = purchased;
	}

	public static boolean isPurchased(Context ctx, String productId) {
		return purchasedForTest;
	}

	/**
	 * No purchase screen: the listener gets the current state (not purchased, unless a test set
	 * it) on the main thread.
	 */
	public static void launchPurchaseFlow(Activity activity, String productId, PurchaseListener listener) {
		if (listener == null) {
			return;
		}
		final boolean purchased = isPurchased(activity, productId);
		new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(purchased));
	}
}
