package com.belnonex.pfu.cloudapi;

import android.net.Uri;

import com.microsoft.services.msa.OAuthConfig;

/**
 * The Microsoft identity platform (v2.0) endpoints that OneDrive sign-in uses with the v2 scopes
 * of OneDriveAPI.
 */
public class MicrosoftOAuth2Endpoint implements OAuthConfig {

    private static final String AUTHORITY = "https://login.microsoftonline.com/common/oauth2/";

    private static MicrosoftOAuth2Endpoint sInstance = null;

    public static synchronized MicrosoftOAuth2Endpoint getInstance() {
        if (sInstance == null) {
            sInstance = new MicrosoftOAuth2Endpoint();
        }
        return sInstance;
    }

    private MicrosoftOAuth2Endpoint() {
    }

    @Override
    public Uri getAuthorizeUri() {
        return Uri.parse(AUTHORITY + "v2.0/authorize");
    }

    @Override
    public Uri getDesktopUri() {
        return Uri.parse(AUTHORITY + "nativeclient");
    }

    @Override
    public Uri getLogoutUri() {
        return Uri.parse(AUTHORITY + "v2.0/logout");
    }

    @Override
    public Uri getTokenUri() {
        return Uri.parse(AUTHORITY + "v2.0/token");
    }
}
