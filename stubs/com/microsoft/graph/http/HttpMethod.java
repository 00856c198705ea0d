/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.http.HttpMethod).
 */
package com.microsoft.graph.http;

public enum HttpMethod {
    GET, POST, PATCH, DELETE, PUT
}
