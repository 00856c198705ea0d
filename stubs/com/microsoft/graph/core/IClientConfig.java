/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.core.IClientConfig).
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationProvider;

public interface IClientConfig {
    IAuthenticationProvider getAuthenticationProvider();
}
