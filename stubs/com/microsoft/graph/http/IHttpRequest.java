/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.http.IHttpRequest): the request as the
 * authentication provider sees it.
 */
package com.microsoft.graph.http;

import com.microsoft.graph.options.HeaderOption;

import java.util.List;

public interface IHttpRequest {
    List<HeaderOption> getHeaders();

    void addHeader(String header, String value);
}
