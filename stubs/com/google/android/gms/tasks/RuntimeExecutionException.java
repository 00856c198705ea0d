/*
 * Stand-in for com.google.android.gms.tasks.RuntimeExecutionException from Google Play services,
 * which no registry this build reaches serves. Thrown by Task.getResult for a failure of another
 * type than the one asked for.
 */
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {

    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
