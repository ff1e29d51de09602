/*
 * Copies an asset to destPath on a new thread. It writes first to a sibling ".part" file and
 * renames that into place only after the whole stream has been copied. copyDb returns at once and
 * reports neither success nor failure.
 */
package common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled asset to a file off the UI thread, once: an existing file is kept.
 */
public class AsyncFileCopy {

    public void copyDb(final Context ctx, final String assetName, final String destPath) {
        final Thread copy = new Thread(new Runnable() {
            @Override
            public void run() {
                final File dest = new File(destPath);
                // Any file already at destPath is kept, whatever its origin, and no copy is made.
                if (dest.exists()) {
                    return;
                }
                dest.getParentFile().mkdirs();
                final File part = new File(destPath + ".part");
                try (InputStream in = ctx.getAssets().open(assetName); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (Exception e) {
                    // A failed open, read or write removes the partial file and returns, so no
                    // truncated copy is renamed to destPath.
                    part.delete();
                    return;
                }
                part.renameTo(dest);
            }
        });
        copy.start();
    }
}
