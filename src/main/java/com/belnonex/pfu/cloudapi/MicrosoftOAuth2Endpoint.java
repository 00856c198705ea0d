package com.belnonex.pfu.cloudapi;

import com.microsoft.services.msa.OAuthConfig;

/**
 * The Microsoft identity platform (v2.0) endpoints that OneDrive sign-in uses with the v2 scopes
 * of OneDriveAPI.
 */
public class MicrosoftOAuth2Endpoint implements OAuthConfig {

    private static MicrosoftOAuth2Endpoint sInstance = null;

    public static synchronized MicrosoftOAuth2Endpoint getInstance() {
        if (sInstance == null) {
            sInstance = new MicrosoftOAuth2Endpoint();
        }
        return sInstance;
    }

    private MicrosoftOAuth2Endpoint() {
    }
}
