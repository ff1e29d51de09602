/*
 * Runs the settings activity ScanListAct under Robolectric on a freshly created schema and checks
 * each control by reading the config table back through AppDbInitializer. The tests cover the
 * alert checkboxes and the range buttons, the cloud switch that needs a purchase flag and then a
 * sign-in result, route import through the Documents provider declared below, the line style and
 * theme pickers, and the buttons that start other screens with their extras. tearDown clears the
 * static purchase flag so that one test's purchase cannot carry into the next.
 */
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
        // The default config rows come from the schema, and the assertions below rely on them: the
        // misc alert is on and the range is 2500 m.
        new AppDbInitializer(ctx).createSchema();
    }

    @After
    public void tearDown() {
        // setPurchasedForTest holds static state that outlives the activity, so it is reset after
        // every test.
        BillingStandIn.setPurchasedForTest(false);
    }

    private String config(int key) {
        // Config keys are string resources, so callers pass the resource id and the key text is
        // resolved here.
        return AppDbInitializer.readConfigValue(ctx, ctx.getString(key));
    }

    @Test
    public void alertSettingsAreShownFromConfigAndSavedOnOk() {
        // The controller is kept so that the lifecycle can be driven again after the config
        // changes.
        ActivityController<ScanListAct> c = Robolectric.buildActivity(ScanListAct.class).setup();
        ScanListAct settings = c.get();
        assertTrue(((CheckBox) settings.findViewById(R.id.poiAlertMisc_cb)).isChecked());
        // a stored list without 106 must clear the misc box when the screen shows again
        AppDbInitializer.updateConfigValue(ctx, ctx.getString(R.string.appCfg_poiTypesEnabled), "104");
        // Stopping, restarting and resuming makes the screen read the config again; with the
        // stored list now just "104", the misc box is cleared and the petrol box is ticked.
        c.pause().stop().restart().start().resume();
        assertFalse(((CheckBox) settings.findViewById(R.id.poiAlertMisc_cb)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.poiAlertPetrol_cb)).isChecked());

        ((CheckBox) settings.findViewById(R.id.eventAlert_cb)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.poiAlertCofe_cb)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.poiAlertViewpoint_cb)).setChecked(true);
        // Two steps up and one step down leave the range one step above 2500 m; the label then
        // switches to "3 km", while the config already holds plain metres, "3000", before OK is
        // pressed.
        assertEquals("2500 m", ((TextView) settings.findViewById(R.id.poiAlertRange_tv)).getText().toString());
        settings.findViewById(R.id.rangePlus_btn).performClick();
        settings.findViewById(R.id.rangePlus_btn).performClick();
        settings.findViewById(R.id.rangeMinus_btn).performClick();
        assertEquals("3 km", ((TextView) settings.findViewById(R.id.poiAlertRange_tv)).getText().toString());
        assertEquals("3000", config(R.string.appCfg_currPOIalertRange));
        // The units button toggles its label to "mi", and OK stores distance unit "1".
        settings.findViewById(R.id.units_btn_iv).performClick();
        assertEquals("mi", ((TextView) settings.findViewById(R.id.units_btn_iv)).getText().toString());
        settings.findViewById(R.id.ok_btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("1", config(R.string.appCfg_eventAlertAudioEnabled));
        // OK writes the ticked POI types as a comma-separated list in the order shown,
        // "101,104,103", and event audio as "1".
        assertEquals("101,104,103", config(R.string.appCfg_poiTypesEnabled));
        assertEquals("1", config(R.string.appCfg_distanceUnit));
    }

    @Test
    public void cloudBackupNeedsThePurchaseThenASignIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ScanListAct settings = Robolectric.buildActivity(ScanListAct.class).setup().get();
        CheckBox cloud = (CheckBox) settings.findViewById(R.id.cloud_cb);
        // Without the purchase, ticking the cloud box is undone at once and an alert is shown
        // instead.
        cloud.setChecked(true);
        assertFalse(cloud.isChecked());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        settings.findViewById(R.id.paid_info_btn).performClick();
        // The info button's started intent opens PurchaseProdAct; with the flag still false,
        // buying ends in the not-purchased text once the looper has run.
        PurchaseProdAct purchase = Robolectric.buildActivity(PurchaseProdAct.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        purchase.findViewById(R.id.buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.text_NotPurchased), ((TextView) purchase.findViewById(R.id.state_tv)).getText().toString());

        // With the flag set, ticking the box starts sign-in for a result with request code 31047
        // instead of showing the alert.
        BillingStandIn.setPurchasedForTest(true);
        cloud.setChecked(true);
        ShadowActivity.IntentForResult signIn = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(31047, signIn.requestCode);
        // A successful result that carries an account name leaves the box ticked and stores
        // "ntbcp" as true in the shared preferences named after the package.
        shadowOf(settings).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(SignInStandInActivity.EXTRA_ACCOUNT_NAME, "user@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cloud.isChecked());
        assertTrue(settings.getSharedPreferences(settings.getPackageName(), Context.MODE_PRIVATE).getBoolean("ntbcp", false));
    }

    @Test
    public void routeFileIsImportedAndItsLineStyleAndTheThemeAreSaved() throws Exception {
        java.io.File gpx = new java.io.File(ctx.getCacheDir(), "trip.gpx");
        // Three track points, first north and then east, give two legs that meet at a single
        // corner.
        java.nio.file.Files.write(gpx.toPath(), ("<gpx><trk><trkseg><trkpt lat=\"52.0\" lon=\"13.0\"/>"
                + "<trkpt lat=\"52.01\" lon=\"13.0\"/><trkpt lat=\"52.01\" lon=\"13.01\"/></trkseg></trk></gpx>").getBytes());
        // The static field must be set before the provider is queried, because every query and
        // open serves this one file.
        Documents.file = gpx;
        // Registered under "docs.test", the authority of the URI handed back from the picker
        // below.
        Robolectric.setupContentProvider(Documents.class, "docs.test");
        ScanListAct settings = Robolectric.buildActivity(ScanListAct.class).setup().get();
        // The route button asks for a document through ACTION_OPEN_DOCUMENT, and the result is fed
        // back by hand.
        settings.findViewById(R.id.path1_btn_iv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://docs.test/document/msf%3A4711")));
        // The label shows the DISPLAY_NAME the provider reports, not the encoded document id in
        // the URI.
        assertEquals("trip.gpx", ((TextView) settings.findViewById(R.id.path1_name_tv)).getText().toString());
        // a route download into an archive records the stored route file as its way
        new java.io.File(MapCacheUtil.getStoragePath(ctx)).mkdirs();
        app.map.ui.MapCacheDatabase archive = new app.map.ui.MapCacheDatabase(ctx, "route.sqlite");
        // The stored route path from the config is added to the archive as a way, giving exactly
        // one way.
        archive.addWay(config(R.string.appCfg_kmlFilePath1), "Mapnik", 1);
        assertEquals(1, archive.getWays().size());
        // A newly started settings screen still shows "trip.gpx", so the import is kept in the
        // config, not only in the view.
        assertEquals("trip.gpx", ((TextView) Robolectric.buildActivity(ScanListAct.class).setup().get()
                .findViewById(R.id.path1_name_tv)).getText().toString());
        java.util.ArrayList<app.map.ui.TrackPoint> route = new java.util.ArrayList<>();
        // The serialised route appears only after asynchronous work, so this polls up to 100
        // times, 50 ms apart (about 5 s), idling the main looper each time.
        for (int i = 0; i < 100 && route.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            route = new app.map.ui.ObjectListStore().loadItems(ctx, ctx.getString(R.string.serKML1_fileName));
        }
        // two legs of about 1.1 km and 0.7 km, densified every 200 m; the corner is a turn
        assertTrue(route.size() > 6);
        // Points tagged 2 mark turns, and the single corner must give exactly one.
        int turns = 0;
        for (app.map.ui.TrackPoint p : route) turns += p.tag == 2 ? 1 : 0;
        assertEquals(1, turns);

        ((android.widget.SeekBar) settings.findViewById(R.id.route_width_seekBar)).setProgress(20);
        // Moving the seek bar to 20 is saved at once as "20".
        assertEquals("20", config(R.string.appCfg_routeLineWidth));
        settings.findViewById(R.id.route_color_btn).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog content's first child holds the palette rows, and in the first row the
        // swatches start at child index 2.
        android.view.ViewGroup rows = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(2).performClick(); // the first palette colour, red
        shadowOf(Looper.getMainLooper()).idle();
        // The colour is stored as the decimal string of its int value, so the expected text is
        // built from Color.RED the same way.
        assertEquals("" + android.graphics.Color.RED, config(R.string.appCfg_routeLineColor));

        settings.findViewById(R.id.uiThemeSel_btn).performClick();
        // Choosing item 1 in the theme list stores displayNightMode "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("1", config(R.string.appCfg_displayNightMode));
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        ScanListAct settings = Robolectric.buildActivity(ScanListAct.class).setup().get();
        assertEquals(ctx.getString(R.string.text_DefaultGroup), ((TextView) settings.findViewById(R.id.default_grp_btn)).getText().toString());
        settings.findViewById(R.id.default_grp_btn).performClick();
        // The default group button opens SelPoiGrpAct in md 0, md2 1 with gid 1, the mode that
        // makes the pick the new default.
        Intent groups = shadowOf(settings).getNextStartedActivity();
        assertEquals(SelPoiGrpAct.class.getName(), groups.getComponent().getClassName());
        assertEquals(0, groups.getIntExtra("md", -1));
        assertEquals(1, groups.getIntExtra("md2", -1));
        assertEquals(1L, groups.getLongExtra("gid", -1));
        settings.findViewById(R.id.cfgPoiGrpMarkers_btn).performClick();
        // The POI marker button opens the same group list in md 3, the mode that sets which groups
        // are shown.
        assertEquals(3, shadowOf(settings).getNextStartedActivity().getIntExtra("md", -1));
        settings.findViewById(R.id.cfgRoadMarkers_btn).performClick();
        assertEquals(SelEvtsVisibleAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.poiAlert_vol_btn).performClick();
        // The alert volume button passes "cn" 101 to the screen it starts.
        assertEquals(101, shadowOf(settings).getNextStartedActivity().getIntExtra("cn", -1));
        settings.findViewById(R.id.map4screen_btn_iv).performClick();
        ShadowActivity.IntentForResult download = shadowOf(settings).getNextStartedActivityForResult();
        // The map download button starts for a result with request code 18239 and "am" 3.
        assertEquals(18239, download.requestCode);
        assertEquals(3, download.intent.getIntExtra("am", -1));
        settings.findViewById(R.id.mem_mgr_btn).performClick();
        assertEquals(DiskSpaceInfoAct.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Opening DiskSpaceInfoAct also finishes the settings screen.
        assertTrue(settings.isFinishing());
    }

    /** The system picker's document provider: one document, served under its display name. */
    public static class Documents extends android.content.ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; the test has to set it
         * before any query reaches the provider.
         */
        static java.io.File file;

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded successfully.
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with DISPLAY_NAME and SIZE is returned for any URI and projection; these are
            // the columns a caller reads for a picked document's name.
            android.database.MatrixCursor c = new android.database.MatrixCursor(
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{file.getName(), file.length()});
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the file read-only whatever the URI and the requested mode.
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(android.net.Uri uri) {
            // No MIME type is reported, and insert, delete and update below change nothing.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
