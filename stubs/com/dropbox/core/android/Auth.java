/*
 * Stand-in for the Dropbox SDK's Android sign-in (com.dropbox.core.android.Auth in
 * dropbox-core-sdk), whose web sign-in can't reach Dropbox here. It holds only the calls the app
 * makes and shadows the SDK's class: the build's classes come before the SDK's jar on the class
 * path. startOAuth2Authentication checks that the manifest routes the db-<app key> scheme to
 * an activity, then starts the stand-in AuthActivity, which signs in at once; getOAuth2Token
 * then gives that sign-in's token.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Auth {

    public static void startOAuth2Authentication(Context context, String appKey) {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + appKey + "://1/connect"));
        back.addCategory(Intent.CATEGORY_BROWSABLE);
        if (context.getPackageManager().queryIntentActivities(back, 0).isEmpty()) {
            throw new IllegalStateException("The manifest has no activity for the scheme db-" + appKey);
        }
        AuthActivity.token = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The token of the last sign-in, null before one has finished. */
    public static String getOAuth2Token() {
        return AuthActivity.token;
    }
}
