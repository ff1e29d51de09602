/*
 * Drives the launcher activity through first and later starts. On a first start it requests
 * permissions. Once they are answered, the background startThread sets up the database and the
 * consent form then shows; its answer decides whether the map activity starts. Each test joins
 * startThread and idles the main looper before looking at dialogs or started activities, because
 * the form and the next screen only appear after that work. With consent already stored in the
 * preferences, no form appears and the map opens directly.
 */
package gmin.app.p2proadinfo.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.config.AppDbInitializer;
import app.config.ConsentChecker;
import app.config.DatabaseHelper;
import app.config.GroupDao;
import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: permissions, database setup, the consent form, then the map.
 */
@RunWith(RobolectricTestRunner.class)
public class CsAppStartActivityTest {

    /**
     * Launches with the MAIN action and LAUNCHER category, as the home screen would, and runs it
     * through create, start and resume.
     */
    private CsAppStartActivity launch() throws Exception {
        ActivityController<CsAppStartActivity> c = Robolectric.buildActivity(CsAppStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return c.get();
    }

    /**
     * Grants exactly the permissions the activity last asked for and reports them back with
     * request code 0. A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for
     * every entry. It then waits up to 10 s for startThread.
     */
    private void answerPermissions(CsAppStartActivity start) throws Exception {
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        start.onRequestPermissionsResult(0, asked, granted);
        start.startThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartAsksPermissionsSetsUpTheDatabaseAndOpensTheMapAfterConsent() throws Exception {
        CsAppStartActivity start = launch();
        assertTrue(((android.widget.TextView) start.findViewById(R.id.label2)).getText().toString().startsWith("v"));
        // A permission request shows up as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(start).getNextStartedActivity().getAction());
        answerPermissions(start);

        DatabaseHelper db = new DatabaseHelper(start);
        // The setup leaves two groups and night mode "0" in the new database.
        assertEquals(2, GroupDao.getGroups(start, db).size());
        assertEquals("0", AppDbInitializer.readConfigValue(start, start.getString(R.string.appCfg_displayNightMode)));

        // the consent form shows; declining shows it again, consenting opens the map
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // Declining closes the form; after idling, a new form instance must be showing and no
        // activity may have started.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != form && again.isShowing());
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Consent is now stored where ConsentChecker reads it, the map is started, and the start
        // screen finishes.
        assertTrue(new ConsentChecker().hasBasicAdConsent(start));
        Intent map = shadowOf(start).getNextStartedActivity();
        assertEquals(Map4TrackOSM.class.getName(), map.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void leavingWhileTheConsentFormIsUpAndComingBackKeepsTheStartOpen() throws Exception {
        // The permissions are granted up front, so the start goes on without any permission result
        // being delivered.
        grantPermissions();
        ActivityController<CsAppStartActivity> c = Robolectric.buildActivity(CsAppStartActivity.class).setup();
        c.get().startThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves and returns while the form is up; the activity must not finish because of this,
        // and the form must still answer afterwards.
        c.pause().stop().restart().start().resume();
        assertFalse(c.get().isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map4TrackOSM.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void laterStartWithConsentStoredGoesStraightToTheMap() throws Exception {
        grantPermissions();
        // Stores IAB TCF purpose and vendor consent strings in the default preferences to stand
        // for consent already given; commit writes them before launch.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IABTCF_PurposeConsents", "1111111111")
                .putString("IABTCF_VendorConsents", new String(new char[754]).replace('\0', '0') + "1")
                .commit();
        CsAppStartActivity start = launch();
        start.startThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // No consent form was shown at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        Intent map = shadowOf(start).getNextStartedActivity();
        assertNotNull(map);
        assertEquals(Map4TrackOSM.class.getName(), map.getComponent().getClassName());
    }
}
