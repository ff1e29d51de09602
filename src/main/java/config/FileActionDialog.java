/*
 * Offers a one-item menu titled with the file name. Choosing Delete deletes at once when the
 * caller passed dontDelNextTime as true, and otherwise asks first. On OK, the confirmation's
 * checkbox state is stored under the SharedPreferences key "dontDelNextTime" in the package-named
 * file, a value callers can pass back as the flag. Each deletion ends with a message whose arg1 is
 * 1 sent to the callback.
 */
package config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.CheckBox;

import app.config.FileTransfer;
import gmin.app.p2proadinfo.free.R;

import java.io.File;

/**
 * Actions on a file or folder of the file manager: delete it (a folder with its contents). The
 * deletion is confirmed unless "don't ask again" was ticked before. The callback gets arg1 = 1
 * when the listing changed.
 */
public class FileActionDialog {

    public static void show(final Activity activity, final File file, final Handler.Callback callback, final boolean dontDelNextTime) {
        new AlertDialog.Builder(activity)
                .setTitle(file.getName())
                .setItems(new String[]{activity.getString(R.string.text_Delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag comes only from the caller; this class writes the preference
                        // but never reads it.
                        if (dontDelNextTime) {
                            delete(file, callback);
                        } else {
                            confirmDelete(activity, file, callback);
                        }
                    }
                })
                .show();
    }

    private static void confirmDelete(final Activity activity, final File file, final Handler.Callback callback) {
        // The checkbox is the confirmation dialog's whole custom view. Its state is read only when
        // OK is pressed, so Cancel leaves the stored preference unchanged.
        final CheckBox dontAsk = new CheckBox(activity);
        dontAsk.setText(R.string.text_DontAskAgain);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.text_Delete) + " " + file.getName() + " ?")
                .setView(dontAsk)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit() writes synchronously before deletion starts; an unticked box
                        // stores false, which turns the question back on.
                        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                                .putBoolean("dontDelNextTime", dontAsk.isChecked()).commit();
                        delete(file, callback);
                    }
                })
                .show();
    }

    private static void delete(File file, Handler.Callback callback) {
        // Deletion runs on the calling thread, here inside a dialog click handler.
        FileTransfer.deleteTree(file);
        // The message (what 0, arg1 1) is sent without checking the outcome of the deletion.
        new Handler(callback).obtainMessage(0, 1, 0).sendToTarget();
    }
}
