/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.options.QueryOption): a parameter added
 * to the request's query string.
 */
package com.microsoft.graph.options;

public class QueryOption extends Option {
    public QueryOption(final String name, final String value) {
        super(name, value);
    }
}
