/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.options.HeaderOption): an HTTP header.
 */
package com.microsoft.graph.options;

public class HeaderOption extends Option {
    public HeaderOption(final String name, final String value) {
        super(name, value);
    }
}
