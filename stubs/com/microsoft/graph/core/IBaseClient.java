/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.core.IBaseClient): what a request
 * needs from its client.
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationProvider;

public interface IBaseClient {
    IAuthenticationProvider getAuthenticationProvider();
}
