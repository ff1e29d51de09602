// Stand-in for Google Play services Tasks API (not served here): the result of an operation.
// Stand-in tasks are created already complete (see Tasks); listeners are called on the main
// thread, after the call that adds them has returned.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

	public abstract boolean isComplete();

	public abstract boolean isSuccessful();

	/** The result of a successful task; throws a RuntimeException for a failed one. */
	public abstract TResult getResult();

	/** The failure of a failed task, else null. */
	public abstract Exception getException();

	public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

	public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
