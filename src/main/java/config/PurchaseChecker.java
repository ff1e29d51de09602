package config;

import android.app.Activity;

import billing.BillingStandIn;

/**
 * The paid version's licence check: the store's billing must report the purchase.
 */
public class PurchaseChecker {

    public static final String PRODUCT_ID = "paid_version";

    public static boolean hasValidPurchase(Activity activity) {
        return BillingStandIn.isPurchased(activity, PRODUCT_ID);
    }
}
