/*
 * Stand-in for com.google.android.gms.tasks.Tasks from Google Play services, which no registry
 * this build reaches serves. Makes the completed tasks the sign-in stand-in hands back.
 */
package com.google.android.gms.tasks;

public final class Tasks {

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<TResult>(null, e);
    }
}
