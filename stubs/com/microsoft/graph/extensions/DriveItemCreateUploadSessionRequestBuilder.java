/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemCreateUploadSessionRequestBuilder).
 */
package com.microsoft.graph.extensions;

public class DriveItemCreateUploadSessionRequestBuilder {
    private final String mRequestUrl;
    private final IGraphServiceClient mClient;
    private final DriveItemUploadableProperties mItem;

    public DriveItemCreateUploadSessionRequestBuilder(final String requestUrl, final IGraphServiceClient client, final DriveItemUploadableProperties item) {
        mRequestUrl = requestUrl;
        mClient = client;
        mItem = item;
    }

    public DriveItemCreateUploadSessionRequest buildRequest() {
        return new DriveItemCreateUploadSessionRequest(mRequestUrl, mClient, mItem);
    }
}
