/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.core.DefaultClientConfig).
 */
package com.microsoft.graph.core;

import com.microsoft.graph.authentication.IAuthenticationProvider;

public abstract class DefaultClientConfig implements IClientConfig {

    /**
     * The SDK's config also supplies a logger, serializer, executors and HTTP provider; this one
     * only authentication.
     */
    public static IClientConfig createWithAuthenticationProvider(final IAuthenticationProvider authenticationProvider) {
        return new DefaultClientConfig() {
            @Override
            public IAuthenticationProvider getAuthenticationProvider() {
                return authenticationProvider;
            }
        };
    }
}
