/*
 * Shows a centered delete confirmation dialog whose OK button reports the click through a Handler
 * and then closes the dialog.
 */
package app.config;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.p2proadinfo.free.R;

public class DeleteConfirmDialog {
	/**
	 * Handler(callback) binds to the calling thread's looper. The callback therefore runs later,
	 * with arg1 holding the clicked view's id, after dismiss has already happened.
	 */
	public static boolean sendResultAndDismiss(View v, Dialog confirmDialog, Handler.Callback handlerCallback ) {
		Handler h = new Handler(handlerCallback);
		Message m  = new Message();
		m.arg1 = v.getId();
		h.sendMessage(m);
		confirmDialog.dismiss();
		return true;
	}
	
	public static void showDeleteDialog(final View v, String itemName, final Handler.Callback okHandler, boolean multireport) {
		final Dialog confirmDialog = new Dialog(v.getContext(),R.style.notitle_dialog_style);
		confirmDialog.setContentView(R.layout.confirm_delete_dialog);
		
		confirmDialog.setTitle(itemName);
		AppSettings.styleDialog(confirmDialog);
		// Only OK is wired here, so cancelling is left to the back key.
		confirmDialog.setCancelable(true);
		
		Window window = confirmDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);
						
		confirmDialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View clicked) {
			sendResultAndDismiss(clicked, confirmDialog,okHandler);
		}});
		
		// Shows or hides the extra row, depending on multireport.
		if (multireport)
			confirmDialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
		else
			confirmDialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);

		confirmDialog.show();
	}
}
