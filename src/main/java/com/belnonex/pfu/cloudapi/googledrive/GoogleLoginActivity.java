/*
 * Runs Google Sign-In to obtain a server auth code with Drive scope, and returns the outcome
 * through the static authResult intent instead of setResult before finishing. onCreate starts the
 * flow once; startWebAuth ends at once with an error code when the launching intent carries a
 * start error or no client ID. Otherwise it builds the client, revokes access, then signs out, and
 * only then launches the sign-in screen, so each run starts with no signed-in account.
 * onActivityResult passes the returned task to handleSignInResult, which packs RESULTCODE, the
 * auth code and AUTHFINISH.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belnonex.pfu.util.MyLog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * 操作Google SignInAcccount的Activity クラス
 */

public class GoogleLoginActivity extends Activity {

    private static final String Tag = "GoogleLoginActivity";
    public static final String AUTHFINISH = "authfinish";
    /**
     * Set by authFinished just before finish() and cleared when a new flow starts, so it is null
     * while sign-in is in progress.
     */
    public static Intent authResult;
    /**
     * 認証成功
     */
    public static final int RESULT_OK = -1;
    /**
     * 認証失敗
     */
    public static final int RESULT_CANCELED = 0;
    /**
     * Codes 2 to 4 sit beside RESULT_OK and RESULT_CANCELED, whose values match Activity's -1 and
     * 0, and mark a start error, a missing client ID and a missing auth code.
     */
    public static final int RESULT_ERR_START = 2;
    public static final int RESULT_NO_CRIENT_ID = 3;
    public static final int RESULT_ERR_NETWORK = 4;

    public static final String INTENTPARAM_CLIENT_ID = "client_id";

    public static final String INTENTPARAM_START_ERROR_MSG = "start_error";

    public static final String INTENTPARAM_AUTH_URI = "auth_uri";

    public static final String INTENTPARAM_REDIRECT_URI = "redirect_uri";

    public static final String INTENTPARAM_SCOPE = "scope";

    public static final String INTENTRESULT_OK_AUTH_CODE = "authorizationCode";

    public static final String INTENTRESULT_ERR_START_MSG = "start_error";

    public static final String INTENTRESULT_ERR_NETWORK_ECODE = "net_err_cd";

    public static final String RESULTCODE = "resultCode";

    protected static final String DEF_SCOPE = "https://www.googleapis.com/auth/drive";
    protected static final String DEF_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    protected static final String DEF_AUTH_URI = "https://accounts.google.com/o/oauth2/auth";

    /**
     * Saved in onSaveInstanceState, so an activity recreated while the sign-in screen is open does
     * not start a second flow.
     */
    private boolean mAuthorizationStarted = false;

    private GoogleSignInClient mGoogleSignInClient;
    private static final int RC_SIGN_IN = 9001;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mAuthorizationStarted = savedInstanceState.getBoolean("authorizationStarted", false);
        }
        if (!mAuthorizationStarted) {
            authResult = null;
            startWebAuth();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("authorizationStarted", mAuthorizationStarted);
    }

    public void startWebAuth() {
        Intent intent = getIntent();
        String startError = intent.getStringExtra(INTENTPARAM_START_ERROR_MSG);

        // ログイン前
        String clientID = intent.getStringExtra(INTENTPARAM_CLIENT_ID);
        // The start error is checked before the client ID, so an intent from getErrOpenIntent,
        // which has no client ID, still reports RESULT_ERR_START with its message.
        if (startError != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(RESULTCODE, RESULT_ERR_START);
            resultIntent.putExtra(INTENTRESULT_ERR_START_MSG, startError);
            resultIntent.putExtra(AUTHFINISH, true);
            authFinished(resultIntent);
            return;
        } else if (TextUtils.isEmpty(clientID)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(RESULTCODE, RESULT_NO_CRIENT_ID);
            resultIntent.putExtra(AUTHFINISH, true);
            authFinished(resultIntent);
            return;
        }

        // GSO(GoogleSignInOptions)のsetting
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope("https://www.googleapis.com/auth/drive")).requestServerAuthCode(clientID).requestEmail().build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        startSignIn();
        return;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent() returns the newest one.
        setIntent(intent);
    }

    private void authFinished(Intent result) {
        authResult = result;
        finish();
    }

    public static Intent getOpenIntent(Context context, String clientID, String authUri, String redirectUri, String scope) {
        Intent intent = new Intent(context, GoogleLoginActivity.class);
        intent.putExtra(INTENTPARAM_CLIENT_ID, clientID);
        intent.putExtra(INTENTPARAM_AUTH_URI, authUri);
        intent.putExtra(INTENTPARAM_REDIRECT_URI, redirectUri);
        intent.putExtra(INTENTPARAM_SCOPE, scope);

        return intent;
    }

    /**
     * Builds an intent that makes the activity finish at once with RESULT_ERR_START and the given
     * message, without showing sign-in.
     */
    public static Intent getErrOpenIntent(Context context, String errorMsg) {
        Intent intent = new Intent(context, GoogleLoginActivity.class);
        intent.putExtra(INTENTPARAM_START_ERROR_MSG, errorMsg);
        return intent;
    }

    //BrowserのURL解析ようのIntent。
    public static Intent createResponseHandlingIntent(Context context, Uri responseUri) {
        // No component is set, so the system picks the activity that handles the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(responseUri);
        return intent;
    }

    // revoke access and sign out first, then show the sign-in screen
    private void startSignIn() {

        revokeAccess();


    }

    /**
     * Set before launching, so a recreation from this point on keeps onCreate from restarting the
     * flow.
     */
    private void signIn() {
        mAuthorizationStarted = true;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut() {
        mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                signIn();
            }
        });
    }

    private void revokeAccess() {
        // OnCompleteListener runs on failure as well as success, so a failed revoke still goes on
        // to sign-out and then sign-in.
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                signOut();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            Intent resultIntent = new Intent();
            MyLog.d(Tag, "handleSignInResult:" + completedTask.isSuccessful());
            // getResult throws ApiException for a failed task, and that case is reported as
            // RESULT_CANCELED.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                String authCode = account.getServerAuthCode();
                // A signed-in account without a server auth code is reported as
                // RESULT_ERR_NETWORK, with no code extra.
                if (authCode == null || authCode.equals("")) {
                    MyLog.d(Tag, "handleSignInResult : authCode is null");
                    resultIntent.putExtra(RESULTCODE, RESULT_ERR_NETWORK);
                } else {
                    MyLog.d(Tag, "handleSignInResult: success");
                    resultIntent.putExtra(INTENTRESULT_OK_AUTH_CODE, authCode);
                    resultIntent.putExtra(RESULTCODE, RESULT_OK);
                }
            } else {
                MyLog.d(Tag, "handleSignInResult : date is null");
                resultIntent.putExtra(RESULTCODE, RESULT_CANCELED);
            }
            resultIntent.putExtra(AUTHFINISH, true);
            authFinished(resultIntent);
        } catch (ApiException e) {
            MyLog.d(Tag, "handleSignInResult:error" + e);
            Intent resultIntent = new Intent();
            resultIntent.putExtra(RESULTCODE, RESULT_CANCELED);
            resultIntent.putExtra(AUTHFINISH, true);
            authFinished(resultIntent);
        }
    }

}
