/*
 * Stand-in for the MSA (Microsoft account) sign-in library for Android (com.microsoft.services.msa.LiveAuthException): the message is the library's
 * error text (e.g. "The user cancelled the login operation."), error and errorUri are the OAuth error fields.
 */
package com.microsoft.services.msa;

public class LiveAuthException extends RuntimeException {
    private final String error;
    private final String errorUri;

    public LiveAuthException(final String errorMessage) {
        super(errorMessage);
        this.error = "";
        this.errorUri = "";
    }

    public String getError() {
        return error;
    }

    public String getErrorUri() {
        return errorUri;
    }
}
