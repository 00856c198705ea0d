/*
 * Stand-in for the MSA (Microsoft account) sign-in library for Android (com.microsoft.services.msa.LiveAuthListener).
 */
package com.microsoft.services.msa;

public interface LiveAuthListener {
    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
