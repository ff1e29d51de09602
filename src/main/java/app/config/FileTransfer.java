package app.config;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import app.map.ui.MapCacheDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File operations on the map archives of the maps folder. An archive's description is kept in a
 * text file beside it, "<archive name>.txt".
 */
public class FileTransfer {

    private static File descriptionFile(String mapDir, String fileName) {
        return new File(mapDir + fileName + ".txt");
    }

    /**
     * Creates an empty archive with its tiles, ways and areas tables.
     */
    public static void createMapFile(Context ctx, String mapDir, String name) {
        new MapCacheDatabase(ctx, name).closeAndDeleteFiles();
    }

    /**
     * Renames the archive and its description.
     */
    public static boolean renameMapFile(Context ctx, String mapDir, String oldName, String newName) {
        descriptionFile(mapDir, oldName).renameTo(descriptionFile(mapDir, newName));
        return new File(mapDir + oldName).renameTo(new File(mapDir + newName));
    }

    /**
     * Deletes the archive, its journal and its description.
     */
    public static void deleteMapFile(Context ctx, String mapDir, String fileName) {
        new File(mapDir + fileName).delete();
        new File(mapDir + fileName + "-journal").delete();
        descriptionFile(mapDir, fileName).delete();
    }

    public static void writeDescription(String mapDir, String fileName, String text) {
        try (OutputStream out = new FileOutputStream(descriptionFile(mapDir, fileName))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The archive's description, "" when it has none.
     */
    public static String readDescription(String mapDir, String fileName) {
        final File file = descriptionFile(mapDir, fileName);
        if (!file.isFile()) {
            return "";
        }
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            copy(new FileInputStream(file), text);
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Copies the archive into the user's chosen folder (a tree Uri); with move the archive and its
     * description are then deleted here. Nothing happens without a folder.
     */
    public static boolean transfer(Activity activity, String srcDir, String fileName, Uri destTreeUri, boolean move) {
        if (destTreeUri == null) {
            return false;
        }
        final DocumentFile dir = DocumentFile.fromTreeUri(activity, destTreeUri);
        if (dir == null) {
            return false;
        }
        try {
            final DocumentFile old = dir.findFile(fileName);
            if (old != null) {
                old.delete();
            }
            final DocumentFile dest = dir.createFile("application/octet-stream", fileName);
            if (dest == null) {
                return false;
            }
            copy(new FileInputStream(srcDir + fileName), activity.getContentResolver().openOutputStream(dest.getUri()));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        if (move) {
            deleteMapFile(activity, srcDir, fileName);
        }
        return true;
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            final byte[] buffer = new byte[16384];
            for (int n = i.read(buffer); n > 0; n = i.read(buffer)) {
                o.write(buffer, 0, n);
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteTree(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
