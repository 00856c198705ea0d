/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount from Google Play
 * services, which no registry this build reaches serves. The signed-in account: the server
 * auth code that the app exchanges for tokens at Google's token server (here the
 * local stand-in, drivestandin.DriveServer).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
