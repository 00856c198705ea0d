/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.IDriveItemCollectionPage): one page of children.
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;

public interface IDriveItemCollectionPage {
    JsonObject getRawObject();

    /** The request for the next page, or null on the last page. */
    IDriveItemCollectionRequestBuilder getNextPage();
}
