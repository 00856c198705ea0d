/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.authentication.IAuthenticationProvider):
 * called once for every Graph request before it is sent, to add the Authorization header.
 */
package com.microsoft.graph.authentication;

import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationProvider {
    void authenticateRequest(IHttpRequest request);
}
