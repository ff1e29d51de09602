/*
 * Shows a centred, cancelable dialog with five map colour buttons. A tap posts a Message whose
 * arg1 is the tapped view's id to the caller's callback and then closes the dialog. A back press
 * or a touch outside the dialog closes it without sending any message.
 */
package app.map.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.p2proadinfo.free.R;

public class MapColorsDialog {

    /**
     * The message is queued on the current thread's looper, so the callback runs only after this
     * click handler returns and the dialog has been dismissed.
     */
    public static boolean sendResultAndDismiss(View v,Dialog dlg,Callback callback){
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1=v.getId();
        h.sendMessage(msg);
        dlg.dismiss();
        return true;
    }


    public static boolean showMapColorsDialog(final Activity act, final Callback callback) {

        final Dialog dlg=new Dialog(act, R.style.notitle_noframe_dialog_style);
        dlg.setContentView(R.layout.map_colors_dlg);
        dlg.setCancelable(true);

        Window dialogWindow = dlg.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        final int btnIds[]={R.id.set_bright_btn,R.id.d1_btn,R.id.d2_btn,
                R.id.n1_btn,R.id.n2_btn};


        // Every button shares the same handler; the callback tells the buttons apart only by the
        // view id carried in arg1.
        for(int i=0;i< btnIds.length;i++){
            int btnId=btnIds[i];
            dlg.findViewById(btnId).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            sendResultAndDismiss(v,dlg,callback);
                        }
                    });
        }

        dlg.setCanceledOnTouchOutside(true);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        dlg.show();

        // The method always returns false; any result arrives only through the callback.
        return false;
    }

}
