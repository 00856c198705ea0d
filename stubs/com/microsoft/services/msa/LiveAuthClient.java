/*
 * Stand-in for the MSA (Microsoft account) sign-in library for Android (com.microsoft.services.msa.LiveAuthClient).
 * It signs in on this machine without any server or UI: a sign-in makes a new access token (valid one hour) and
 * refresh token and keeps the refresh token where the library keeps it, SharedPreferences "com.microsoft.live",
 * key "refresh_token". Listeners are called on the calling thread, before the method returns.
 * As the library did, login() first tries a silent sign-in and, when there is no refresh token, tells the
 * listener so (onAuthComplete(UNKNOWN, null, ...)) before the interactive sign-in ends with
 * onAuthComplete(CONNECTED, session, ...); so a first sign-in calls onAuthComplete twice.
 * loginSilent() with no refresh token answers onAuthComplete(UNKNOWN, null, ...). logout() forgets the tokens
 * and answers onAuthComplete(UNKNOWN, null, ...).
 * Test setting: the system property "msa.standin.error", when set, is the library error text that the
 * interactive sign-in and the silent refresh fail with (onAuthError), e.g.
 * "The user cancelled the login operation." or "The user could not be authenticated or the grant is expired.
 * The user must first sign in and if needed grant the client application access to the requested scope."
 */
package com.microsoft.services.msa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;

public class LiveAuthClient {
    /** The system property that makes sign-ins fail with the library error text it holds. */
    public static final String ERROR_PROPERTY = "msa.standin.error";
    private static final String PREFERENCES_FILE = "com.microsoft.live";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final long TOKEN_LIFETIME_MS = 3600L * 1000L;

    private final Context context;
    private final LiveConnectSession session = new LiveConnectSession();

    public LiveAuthClient(final Context context, final String clientId, final Iterable<String> scopes, final OAuthConfig oAuthConfig) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void login(final Activity activity, final LiveAuthListener listener) {
        if (loginSilent(listener)) {
            return;
        }
        // the interactive sign-in
        final String error = System.getProperty(ERROR_PROPERTY);
        if (error != null && !error.isEmpty()) {
            listener.onAuthError(new LiveAuthException(error), null);
            return;
        }
        signIn(UUID.randomUUID().toString());
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
    }

    /** Returns false (after telling the listener UNKNOWN) when there is no refresh token to sign in with. */
    public Boolean loginSilent(final LiveAuthListener listener) {
        if (!session.isExpired()) {
            listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
            return true;
        }
        final String refreshToken = preferences().getString(REFRESH_TOKEN_KEY, null);
        if (refreshToken == null || refreshToken.isEmpty()) {
            listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
            return false;
        }
        final String error = System.getProperty(ERROR_PROPERTY);
        if (error != null && !error.isEmpty()) {
            listener.onAuthError(new LiveAuthException(error), null);
            return true;
        }
        signIn(refreshToken);
        listener.onAuthComplete(LiveStatus.CONNECTED, session, null);
        return true;
    }

    public void logout(final LiveAuthListener listener) {
        session.setTokens(null, null);
        preferences().edit().remove(REFRESH_TOKEN_KEY).commit();
        listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
    }

    public LiveConnectSession getSession() {
        return session;
    }

    private void signIn(final String refreshToken) {
        session.setTokens("standin-" + UUID.randomUUID(), new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        preferences().edit().putString(REFRESH_TOKEN_KEY, refreshToken).commit();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
