/*
 * Stand-in for the Dropbox SDK's sign-in screen (com.dropbox.core.android.AuthActivity in
 * dropbox-core-sdk), which can't reach Dropbox here; it shadows the SDK's class on the class path.
 * It shows nothing: it signs in at once with the token of the system property cloud.dropbox.token
 * (default DropboxStandIn.DEFAULT_TOKEN, the token the local Dropbox stand-in server takes) and
 * finishes; Auth.getOAuth2Token gives the token. The manifest declares it, with the db-<app key>
 * scheme, as the SDK asks.
 */
package com.dropbox.core.android;

import android.app.Activity;
import android.os.Bundle;

import dropboxstandin.DropboxStandIn;

public class AuthActivity extends Activity {

    static volatile String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        token = System.getProperty(DropboxStandIn.TOKEN_PROPERTY, DropboxStandIn.DEFAULT_TOKEN);
        finish();
    }
}
