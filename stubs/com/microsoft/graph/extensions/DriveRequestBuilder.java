/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveRequestBuilder): /me/drive.
 */
package com.microsoft.graph.extensions;

public class DriveRequestBuilder {
    private final String mRequestUrl;
    private final IGraphServiceClient mClient;

    public DriveRequestBuilder(final String requestUrl, final IGraphServiceClient client) {
        mRequestUrl = requestUrl;
        mClient = client;
    }

    public DriveRequest buildRequest() {
        return new DriveRequest(mRequestUrl, mClient);
    }

    public DriveItemRequestBuilder getRoot() {
        return new DriveItemRequestBuilder(mRequestUrl + "/root", mClient);
    }

    public DriveItemRequestBuilder getItems(final String id) {
        return new DriveItemRequestBuilder(mRequestUrl + "/items/" + id, mClient);
    }
}
