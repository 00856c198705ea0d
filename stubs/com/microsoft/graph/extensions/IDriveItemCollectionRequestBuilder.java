/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.IDriveItemCollectionRequestBuilder): an item's
 * children, or the next page of them.
 */
package com.microsoft.graph.extensions;

public interface IDriveItemCollectionRequestBuilder {
    DriveItemCollectionRequest buildRequest();
}
