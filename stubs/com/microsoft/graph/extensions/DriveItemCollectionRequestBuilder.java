/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemCollectionRequestBuilder).
 */
package com.microsoft.graph.extensions;

public class DriveItemCollectionRequestBuilder implements IDriveItemCollectionRequestBuilder {
    private final String mRequestUrl;
    private final IGraphServiceClient mClient;

    public DriveItemCollectionRequestBuilder(final String requestUrl, final IGraphServiceClient client) {
        mRequestUrl = requestUrl;
        mClient = client;
    }

    @Override
    public DriveItemCollectionRequest buildRequest() {
        return new DriveItemCollectionRequest(mRequestUrl, mClient);
    }
}
