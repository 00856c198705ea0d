/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemSearchCollectionRequestBuilder).
 */
package com.microsoft.graph.extensions;

public class DriveItemSearchCollectionRequestBuilder implements IDriveItemSearchCollectionRequestBuilder {
    private final String mRequestUrl;
    private final IGraphServiceClient mClient;

    public DriveItemSearchCollectionRequestBuilder(final String requestUrl, final IGraphServiceClient client) {
        mRequestUrl = requestUrl;
        mClient = client;
    }

    @Override
    public DriveItemSearchCollectionRequest buildRequest() {
        return new DriveItemSearchCollectionRequest(mRequestUrl, mClient);
    }
}
