package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import app.config.AppDbInitializer;
import billing.BillingStandIn;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen: alert settings saved on OK, and the cloud backup switch behind the purchase
 * check and the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanListActTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new AppDbInitializer(ctx).createSchema();
    }

    @After
    public void tearDown() {
        BillingStandIn.setPurchasedForTest(false);
    }

    private String config(int key) {
        return AppDbInitializer.readConfigValue(ctx, ctx.getString(key));
    }

    @Test
    public void alertSettingsAreShownFromConfigAndSavedOnOk() {
        ActivityController<ScanListAct> c = Robolectric.buildActivity(ScanListAct.class).setup();
        ScanListAct settings = c.get();
        assertTrue(((CheckBox) settings.findViewById(R.id.poiAlertMisc_cb)).isChecked());
        // a stored list without 106 must clear the misc box when the screen shows again
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_poiTypesEnabled), "104");
        c.pause().stop().restart().start().resume();
        assertFalse(((CheckBox) settings.findViewById(R.id.poiAlertMisc_cb)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.poiAlertPetrol_cb)).isChecked());

        ((CheckBox) settings.findViewById(R.id.eventAlert_cb)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.poiAlertCofe_cb)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.poiAlertViewpoint_cb)).setChecked(true);
        settings.findViewById(R.id.units_btn_iv).performClick();
        assertEquals("mi", ((TextView) settings.findViewById(R.id.units_btn_iv)).getText().toString());
        settings.findViewById(R.id.ok_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("1", config(R.string.appCfg_eventAlertAudioEnabled));
        assertEquals("101,104,103", config(R.string.appCfg_poiTypesEnabled));
        assertEquals("1", config(R.string.appCfg_distanceUnit));
    }

    @Test
    public void cloudBackupNeedsThePurchaseThenASignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ScanListAct settings = Robolectric.buildActivity(ScanListAct.class).setup().get();
        CheckBox cloud = (CheckBox) settings.findViewById(R.id.cloud_cb);
        cloud.setChecked(true);
        assertFalse(cloud.isChecked());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        settings.findViewById(R.id.paid_info_btn).performClick();
        PurchaseProdAct purchase = Robolectric.buildActivity(PurchaseProdAct.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        purchase.findViewById(R.id.buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.text_NotPurchased), ((TextView) purchase.findViewById(R.id.state_tv)).getText().toString());

        BillingStandIn.setPurchasedForTest(true);
        cloud.setChecked(true);
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(31047, signIn.requestCode);
        shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(SignInStandInActivity.EXTRA_ACCOUNT_NAME, "user@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cloud.isChecked());
        assertTrue(settings.getSharedPreferences(settings.getPackageName(), Context.MODE_PRIVATE).getBoolean("ntbcp", false));
    }
}
