// Stand-in for Google Play services Tasks API (not served here): factories for completed tasks.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {

	private Tasks() {
	}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new CompletedTask<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception e) {
		if (e == null) {
			throw new NullPointerException("exception");
		}
		return new CompletedTask<>(null, e);
	}

	private static final class CompletedTask<TResult> extends Task<TResult> {
		private final TResult result;
		private final Exception exception;

		CompletedTask(TResult result, Exception exception) {
			this.result = result;
			this.exception = exception;
		}

		@Override
		public boolean isComplete() {
			return true;
		}

		@Override
		public boolean isSuccessful() {
			return exception == null;
		}

		@Override
		public TResult getResult() {
			if (exception != null) {
				// A failed task throws a plain RuntimeException wrapping its exception here,
				// whereas Play services throws RuntimeExecutionException, so code catching that
				// subclass sees nothing in this stub.
				throw new RuntimeException(exception);
			}
			return result;
		}

		@Override
		public Exception getException() {
			return exception;
		}

		@Override
		public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
			if (listener != null && exception == null) {
				new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
			}
			return this;
		}

		@Override
		public Task<TResult> addOnFailureListener(OnFailureListener listener) {
			if (listener != null && exception != null) {
				new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
			}
			return this;
		}
	}
}
