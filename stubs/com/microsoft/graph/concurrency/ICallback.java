/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.concurrency.ICallback): the result of an
 * asynchronous request. This stand-in calls it on a background thread (the SDK used the main thread).
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
