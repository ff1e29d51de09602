// Stand-in for Google Play services Tasks API (not served here): failure callback of a Task.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
