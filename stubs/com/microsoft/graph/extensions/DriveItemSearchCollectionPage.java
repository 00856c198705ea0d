/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemSearchCollectionPage).
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;

public class DriveItemSearchCollectionPage implements IDriveItemSearchCollectionPage {
    private final JsonObject mRawObject;
    private final IDriveItemSearchCollectionRequestBuilder mNextPage;

    public DriveItemSearchCollectionPage(final JsonObject rawObject, final IDriveItemSearchCollectionRequestBuilder nextPage) {
        mRawObject = rawObject;
        mNextPage = nextPage;
    }

    @Override
    public JsonObject getRawObject() {
        return mRawObject;
    }

    @Override
    public IDriveItemSearchCollectionRequestBuilder getNextPage() {
        return mNextPage;
    }
}
