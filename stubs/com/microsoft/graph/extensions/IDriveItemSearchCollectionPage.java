/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.IDriveItemSearchCollectionPage): one page of
 * search results.
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;

public interface IDriveItemSearchCollectionPage {
    JsonObject getRawObject();

    /** The request for the next page, or null on the last page. */
    IDriveItemSearchCollectionRequestBuilder getNextPage();
}
