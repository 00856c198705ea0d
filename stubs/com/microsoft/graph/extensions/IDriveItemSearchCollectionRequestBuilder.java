/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.IDriveItemSearchCollectionRequestBuilder): a search
 * below an item, or the next page of its results.
 */
package com.microsoft.graph.extensions;

public interface IDriveItemSearchCollectionRequestBuilder {
    DriveItemSearchCollectionRequest buildRequest();
}
