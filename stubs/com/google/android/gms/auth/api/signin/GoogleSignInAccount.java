/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount from Google Play
 * services, which no registry this build reaches serves. The signed-in account: its e-mail and
 * the server auth code that the app exchanges for tokens at Google's token server (here the
 * local stand-in, drivestandin.DriveServer).
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String serverAuthCode;

    GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
