/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener from Google Play services, which no
 * registry this build reaches serves. Called when a Task completes.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
