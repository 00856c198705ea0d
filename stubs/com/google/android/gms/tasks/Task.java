/*
 * Stand-in for com.google.android.gms.tasks.Task from Google Play services, which no registry this
 * build reaches serves. Only the members the app calls. Every stand-in task is complete from the
 * start (made by Tasks); like the real one, a listener added with an Activity is called later on
 * the main thread, not from inside addOnCompleteListener.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The result; a failure whose exception is of type exceptionType is thrown as it is, any other
     * failure as a RuntimeExecutionException (as the real one does).
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
