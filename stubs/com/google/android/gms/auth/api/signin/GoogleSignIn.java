/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn from Google Play services,
 * which no registry this build reaches serves. Only the members the app calls. Reads the account
 * out of the result that the stand-in SignInHubActivity gives back; no result (the sign-in screen
 * left with Back) fails with ApiException 12501, "sign-in cancelled", as the real one does.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.RESULT_ACCOUNT)) {
            return Tasks.forException(new ApiException(12501, "Sign in cancelled"));
        }
        return Tasks.forResult(new GoogleSignInAccount(
                data.getStringExtra(SignInHubActivity.RESULT_SERVER_AUTH_CODE)));
    }
}
