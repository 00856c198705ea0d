/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.core.ClientException). For a failed
 * HTTP request the message carries the status line's reason phrase ("404 : Not Found"), as the SDK's did.
 */
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {
    public ClientException(final String message, final Throwable ex, final GraphErrorCodes errorCode) {
        super(message, ex);
    }
}
