package gmin.app.p2proadinfo.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.config.AppSettings;
import billing.BillingStandIn;
import config.PurchaseChecker;

/**
 * Shows whether the paid version is purchased and offers the store's purchase flow.
 */
public class PurchaseProdAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_prod_act);
        showState(PurchaseChecker.hasValidPurchase(this));
        findViewById(R.id.buy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingStandIn.launchPurchaseFlow(PurchaseProdAct.this, PurchaseChecker.PRODUCT_ID, new BillingStandIn.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(boolean purchased) {
                        showState(purchased);
                    }
                });
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showState(boolean purchased) {
        ((TextView) findViewById(R.id.state_tv)).setText(purchased ? R.string.text_Purchased : R.string.text_NotPurchased);
        findViewById(R.id.buy_btn).setVisibility(purchased ? View.GONE : View.VISIBLE);
    }
}
