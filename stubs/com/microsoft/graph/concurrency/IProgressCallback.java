/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.concurrency.IProgressCallback).
 */
package com.microsoft.graph.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {
    void progress(long current, long max);
}
