package gmin.app.p2proadinfo.free;

import android.view.View;

import app.config.DeleteConfirmDialog;

/**
 * Click listener for clear button of given event type.
 *
 */
class ClearClickListener implements View.OnClickListener {
	final int viewId;
	final SelEvtsVisibleAct activity;
	ClearClickListener(SelEvtsVisibleAct activity, int viewId) {
		this.activity = activity;
		this.viewId = viewId;
	}


	/**
	 * The dialog is anchored on the ok button view. The callback holds this listener so that, on
	 * confirm, it can read viewId.
	 */
	@Override
	public void onClick(View v) {
		// clear events of the given type
		// confirm with the user 
		DeleteConfirmDialog.showDeleteDialog(activity.findViewById(R.id.ok_btn), "?", new ClearMessageCallback(this), false);
	}
	
}
