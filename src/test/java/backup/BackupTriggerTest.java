package backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.config.AppDbInitializer;
import app.config.DatabaseHelper;
import app.config.DbTriggers;
import app.config.EventCounter;
import drive.DriveStandIn;
import gmin.app.p2proadinfo.free.R;
import gmin.app.p2proadinfo.free.map.Map4TrackOSM;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Cloud backup: leaving the map with cloud backup on and a change not yet uploaded sends a backup
 * zip to the signed-in account's Drive (a local Drive stand-in here).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTriggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search from v that returns the first view of the given type. A null text matches
     * any such view; otherwise the view's TextView text must equal it, so text only works with
     * TextView types such as Button.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((android.widget.TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void leavingTheMapUploadsTheChangedDatabase() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new AppDbInitializer(ctx).createSchema();
        DriveStandIn drive = DriveStandIn.start(tmp.newFolder("drive"));
        ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("ntbcp", true).putString("drive_root_url", drive.rootUrl()).commit();
        SignInStandInActivity signIn = Robolectric.buildActivity(SignInStandInActivity.class).setup().get();
        View root = signIn.findViewById(android.R.id.content);
        // The first EditText found takes the account name, then the button labelled OK is clicked.
        find(root, EditText.class, null).setText("user@example.com");
        find(root, Button.class, "OK").performClick();

        DatabaseHelper db = new DatabaseHelper(ctx);
        EventCounter.addEvent(ctx, db, 1, 13.4, 52.5, System.currentTimeMillis());
        // The new event leaves a change not yet uploaded, which is the precondition for the back
        // press to send anything.
        assertTrue(DbTriggers.needsUpload(ctx, db));

        Map4TrackOSM map = Robolectric.buildActivity(Map4TrackOSM.class).setup().get();
        map.findViewById(R.id.back_btn).performClick();
        assertTrue(map.isFinishing());
        File[] uploaded = null;
        // Polls at most 200 rounds of 50 ms, about 10 s, idling the main looper each round so
        // callbacks posted to the main thread can run.
        for (int i = 0; i < 200 && DbTriggers.needsUpload(ctx, db); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(DbTriggers.needsUpload(ctx, db));
        uploaded = new File(tmp.getRoot(), "drive").listFiles();
        // Exactly one file is expected, so a second upload of the same change would fail here.
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].getName().endsWith(ctx.getString(R.string.text_bcp_zipFileSuffix)));
        try (ZipFile zip = new ZipFile(uploaded[0])) {
            assertNotNull(zip.getEntry(DatabaseHelper.DB_NAME));
        }
        drive.stop();
    }
}
