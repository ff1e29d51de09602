// Stand-in for Google Play services Tasks API (not served here): success callback of a Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
