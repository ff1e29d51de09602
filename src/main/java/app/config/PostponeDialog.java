package app.config;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import gmin.app.p2proadinfo.free.R;

/**
 * Asks how long to snooze an alert: 1, 5 or 10 minutes, or until tomorrow (cancel_btn). The
 * clicked button's id goes to the callback in arg1. It can only be closed by a choice.
 */
public class PostponeDialog {

    public static void show(Activity activity, final Handler.Callback callback) {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.postpone_dlg);
        dialog.setCancelable(false);
        AppSettings.styleDialog(dialog);
        final int[] buttons = {R.id.postpone_1_btn, R.id.postpone_5_btn, R.id.postpone_10_btn, R.id.cancel_btn};
        for (int id : buttons) {
            dialog.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteConfirmDialog.sendResultAndDismiss(v, dialog, callback);
                }
            });
        }
        dialog.show();
    }
}
