/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.core.GraphErrorCodes), the codes used.
 */
package com.microsoft.graph.core;

public enum GraphErrorCodes {
    AsyncTaskFailed,
    AsyncTaskNotCompleted,
    AuthenticationFailure,
    GeneralException
}
