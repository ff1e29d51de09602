/*
 * Round-trips BackupZip on Robolectric temporary folders. A database file and a photo folder are
 * zipped and unpacked with info.dat added. An unreadable source must leave neither the zip nor
 * info.dat behind. A "../" entry must not be written outside the target folder.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupZipTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void backupZipUnpacksToTheSameFilesWithInfoDat() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "db.sqlite").toPath(), "data".getBytes());
        new File(src, "photos").mkdir();
        Files.write(new File(src, "photos/p1.jpg").toPath(), "jpeg".getBytes());

        BackupZip.createBackup(src.getPath(), "b_bcp.zip", new String[]{"db.sqlite", "photos"});
        // info.dat is absent from the source folder after zipping, so if it is written there it
        // does not outlast createBackup.
        assertFalse(new File(src, "info.dat").exists());

        File out = tmp.newFolder("out");
        // The unpacked info.dat holds a stamp of eight digits, a dash, four digits and a newline,
        // as the pattern below requires.
        assertTrue(BackupZip.unzipBackup(ctx, Uri.fromFile(new File(src, "b_bcp.zip")), out.getPath(), BackupZip.skipDirsMode));
        assertEquals("data", new String(Files.readAllBytes(new File(out, "db.sqlite").toPath())));
        assertEquals("jpeg", new String(Files.readAllBytes(new File(out, "photos/p1.jpg").toPath())));
        assertTrue(new String(Files.readAllBytes(new File(out, "info.dat").toPath())).matches("\\d{8}-\\d{4}\\n"));
    }

    @Test
    public void aFileThatCannotBeReadLeavesNoBackup() throws Exception {
        File src = tmp.newFolder("src");
        // reading this file's first bytes fails with an I/O error
        Files.createSymbolicLink(new File(src, "db.sqlite").toPath(), new File("/proc/self/mem").toPath());
        BackupZip.createBackup(src.getPath(), "b_bcp.zip", new String[]{"db.sqlite"});
        // A failed read must leave neither a partial zip nor a stray info.dat.
        assertFalse(new File(src, "b_bcp.zip").exists());
        assertFalse(new File(src, "info.dat").exists());
    }

    @Test
    public void entryOutsideTheTargetIsNotWritten() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // A crafted entry name that climbs one level out of the folder passed to unzipBackup.
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write("x".getBytes());
            z.closeEntry();
            z.putNextEntry(new ZipEntry("ok.txt"));
            z.write("y".getBytes());
            z.closeEntry();
        }
        File out = tmp.newFolder("target");
        // Mode 0 is passed instead of skipDirsMode, and unzipBackup still reports success even
        // though one entry is dropped.
        assertTrue(BackupZip.unzipBackup(ctx, Uri.fromFile(zip), out.getPath(), 0));
        // The escaping entry is not written, while the safe entry next to it is still unpacked.
        assertFalse(new File(out.getParentFile(), "escaped.txt").exists());
        assertTrue(new File(out, "ok.txt").exists());
    }
}
