/*
 * Checks against a Robolectric database: the tables, seed rows and triggers of a fresh schema,
 * that rerunning createSchema repairs without reseeding, the config key/value store, and the
 * timestamp comparison behind the backup upload flag. setUp builds the schema before any
 * DatabaseHelper use, and each test reads through that shared helper.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.p2proadinfo.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The schema and seed data of a fresh database, the config store, and the change tracking that
 * drives the cloud backup.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDbInitializerTest {
    private Context ctx;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The schema is created here before the DatabaseHelper is used, so every test starts from
        // the seeded state.
        new AppDbInitializer(ctx).createSchema();
        db = new DatabaseHelper(ctx);
    }

    /**
     * Expects a query with one numeric column and at least one row. It reads that first value,
     * then closes the cursor.
     */
    private long count(String sql) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    @Test
    public void freshDatabaseGetsTablesSeedsAndTriggers() {
        assertEquals("52.516449,13.420381", AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_lastKnownLocation)));
        assertEquals("1", AppDbInitializer.readConfigValue(ctx, ctx.getString(R.string.appCfg_mapEvtPoliceEnabled)));
        assertEquals(2, count("SELECT COUNT(*) FROM " + ctx.getString(R.string.db_tbl_event)));
        assertEquals(4, count("SELECT COUNT(*) FROM " + ctx.getString(R.string.db_tbl_poi)));
        ContentValues defaultGroup = GroupDao.findDefaultGroup(ctx, db);
        assertEquals(1L, (long) defaultGroup.getAsLong("_id"));
        assertEquals(ctx.getString(R.string.text_DefaultGroup), defaultGroup.getAsString(ctx.getString(R.string.tc_grp_name)));
        // Fifteen triggers in sqlite_master confirm that the change-tracking triggers exist; a
        // changed trigger set changes this number.
        assertEquals(15, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'trigger'"));
        // a second run seeds nothing again
        new AppDbInitializer(ctx).createSchema();
        assertEquals(4, count("SELECT COUNT(*) FROM " + ctx.getString(R.string.db_tbl_poi)));
    }

    @Test
    public void anOlderDatabaseWithoutABackupPathGetsOne() {
        String key = ctx.getString(R.string.app_cfg_param_bcp_path);
        String path = AppDbInitializer.readConfigValue(ctx, key);
        // Deleting only the backup-path row mimics an older database, and a rerun of createSchema
        // must restore the same value.
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_config), ctx.getString(R.string.tc_cfg_param_name) + " = ?", new String[]{key});
        new AppDbInitializer(ctx).createSchema();
        assertEquals(path, AppDbInitializer.readConfigValue(ctx, key));
    }

    @Test
    public void configValuesAreReadAndUpdatedButNeverInserted() {
        String key = ctx.getString(R.string.appCfg_distanceUnit);
        AppDbInitializer.updateConfigValue(ctx, key, "1");
        assertEquals("1", AppDbInitializer.readConfigValue(ctx, key));
        assertEquals("1", AppDbInitializer.readConfigMap(ctx).getAsString(key));
        // Updating an unknown key changes nothing and adds no row, so the read below returns null.
        AppDbInitializer.updateConfigValue(ctx, "noSuchKey", "x");
        assertNull(AppDbInitializer.readConfigValue(ctx, "noSuchKey"));
    }

    @Test
    public void changesNeedUploadUntilTheUploadIsRecorded() throws Exception {
        // The upload time is set 2 s ahead, so existing rows count as uploaded. After the 3 s
        // sleep, the new event's change time is about 1 s later than that mark, so an upload is
        // needed. Recording now plus 1 s clears the flag again.
        DbTriggers.setUploadedTimestamp(ctx, db, System.currentTimeMillis() + 2000);
        assertFalse(DbTriggers.needsUpload(ctx, db));
        Thread.sleep(3000);
        EventCounter.addEvent(ctx, db, 1, 13.4, 52.5, System.currentTimeMillis());
        assertTrue(DbTriggers.needsUpload(ctx, db));
        DbTriggers.setUploadedTimestamp(ctx, db, System.currentTimeMillis() + 1000);
        assertFalse(DbTriggers.needsUpload(ctx, db));
    }
}
