/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.options.Option): a name/value pair
 * sent with a request.
 */
package com.microsoft.graph.options;

public class Option {
    private final String mName;
    private final Object mValue;

    protected Option(final String name, final Object value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }
}
