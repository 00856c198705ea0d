/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions from Google Play
 * services, which no registry this build reaches serves. Only the members the app calls. It
 * records whether a server auth code (for which client id) and the e-mail are asked for; the
 * sign-in stand-in (GoogleSignInClient, SignInHubActivity) hands back only what was asked for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(new ArrayList<Scope>(), null, false);

    final List<Scope> scopes;
    final String serverClientId;
    final boolean requestEmail;

    GoogleSignInOptions(List<Scope> scopes, String serverClientId, boolean requestEmail) {
        this.scopes = scopes;
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
    }

    public static final class Builder {
        private final List<Scope> scopes;
        private String serverClientId;
        private boolean requestEmail;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<Scope>(options.scopes);
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            this.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, serverClientId, requestEmail);
        }
    }
}
