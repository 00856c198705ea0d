/*
 * Stand-in for the MSA (Microsoft account) sign-in library for Android (com.microsoft.services.msa.LiveConnectSession): the tokens of a sign-in.
 */
package com.microsoft.services.msa;

import java.util.Date;

public class LiveConnectSession {
    private String accessToken;
    private Date expiresIn;

    LiveConnectSession() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** True when there is no access token or it has run out. */
    public boolean isExpired() {
        return accessToken == null || expiresIn == null || new Date().after(expiresIn);
    }

    void setTokens(final String accessToken, final Date expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }
}
