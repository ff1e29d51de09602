/*
 * Shows a one-line text prompt and reports the entered text through a Handler.Callback. Each call
 * builds a new Dialog, fills in the title and default text, and wires up OK and Cancel before
 * showing it.
 */
package tools;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.config.AppSettings;
import gmin.app.p2proadinfo.free.R;

/**
 * Asks for one line of text. OK sends arg1 = R.id.ok_btn and obj = the text to the callback.
 */
public class InputDialog {

    public static void show(Activity activity, String title, String defaultText, final Handler.Callback callback) {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.input_dlg);
        AppSettings.styleDialog(dialog);
        ((TextView) dialog.findViewById(R.id.title_tv)).setText(title);
        final EditText input = (EditText) dialog.findViewById(R.id.input_et);
        input.setText(defaultText);
        dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Message msg = new Message();
                msg.arg1 = R.id.ok_btn;
                msg.obj = input.getText().toString();
                // The Handler is bound to the Looper of the thread running onClick, which is the
                // UI thread. The callback therefore runs later from its queue, after the dismiss
                // below has already happened.
                new Handler(callback).sendMessage(msg);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends no message, so the callback never learns that the dialog was
                // cancelled.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
