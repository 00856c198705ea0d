/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemCollectionPage).
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;

/**
 * Unlike the SDK's page, this has no getCurrentPage(), only the raw JSON and next page.
 */
public class DriveItemCollectionPage implements IDriveItemCollectionPage {
    private final JsonObject mRawObject;
    private final IDriveItemCollectionRequestBuilder mNextPage;

    public DriveItemCollectionPage(final JsonObject rawObject, final IDriveItemCollectionRequestBuilder nextPage) {
        mRawObject = rawObject;
        mNextPage = nextPage;
    }

    @Override
    public JsonObject getRawObject() {
        return mRawObject;
    }

    @Override
    public IDriveItemCollectionRequestBuilder getNextPage() {
        return mNextPage;
    }
}
