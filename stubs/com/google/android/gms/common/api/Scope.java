/*
 * Stand-in for com.google.android.gms.common.api.Scope from Google Play services, which no
 * registry this build reaches serves. An OAuth 2.0 scope asked for at sign-in.
 */
package com.google.android.gms.common.api;

public final class Scope {

    public Scope(String scopeUri) {
    }
}
