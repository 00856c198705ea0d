/*
 * Stand-in for Google Play services' sign-in screen (the activity behind
 * GoogleSignInClient.getSignInIntent()), which can't be had here. It shows nothing: it signs in
 * the test account at once and finishes with RESULT_OK and the account in the result intent
 * (read by the stand-in GoogleSignIn.getSignedInAccountFromIntent). The account's e-mail is the
 * system property cloud.google.account and the server auth code the property
 * cloud.google.authcode (defaults: DriveStore.DEFAULT_ACCOUNT / DEFAULT_AUTH_CODE, the account
 * the local Drive stand-in server serves); an empty cloud.google.authcode gives an account
 * without a code. The e-mail and the code are given only when the options asked for them.
 * The manifest needs <activity android:name="com.google.android.gms.auth.api.signin.internal.SignInHubActivity"
 * android:exported="false"/>, as the real library's manifest adds.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import drivestandin.DriveStore;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_SERVER_CLIENT_ID = "standin.serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "standin.requestEmail";
    public static final String RESULT_ACCOUNT = "standin.account";
    public static final String RESULT_EMAIL = "standin.email";
    public static final String RESULT_SERVER_AUTH_CODE = "standin.serverAuthCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty(DriveStore.ACCOUNT_PROPERTY, DriveStore.DEFAULT_ACCOUNT);
        String code = System.getProperty(DriveStore.AUTH_CODE_PROPERTY, DriveStore.DEFAULT_AUTH_CODE);
        Intent data = new Intent();
        data.putExtra(RESULT_ACCOUNT, email);
        if (getIntent().getBooleanExtra(EXTRA_REQUEST_EMAIL, false)) {
            data.putExtra(RESULT_EMAIL, email);
        }
        if (getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID) != null && code.length() > 0) {
            data.putExtra(RESULT_SERVER_AUTH_CODE, code);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
