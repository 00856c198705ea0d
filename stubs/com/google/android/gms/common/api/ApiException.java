/*
 * Stand-in for com.google.android.gms.common.api.ApiException from Google Play services, which no
 * registry this build reaches serves. The failure of a Play services call, with its status code
 * (e.g. 12501, sign-in cancelled).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
