/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemRequestBuilder): one item, by id
 * (/items/{id}), the root (/root) or a path below an item (/items/{id}:/{path}:).
 */
package com.microsoft.graph.extensions;

public class DriveItemRequestBuilder {
    private final String mRequestUrl;
    private final IGraphServiceClient mClient;

    public DriveItemRequestBuilder(final String requestUrl, final IGraphServiceClient client) {
        mRequestUrl = requestUrl;
        mClient = client;
    }

    public DriveItemRequest buildRequest() {
        return new DriveItemRequest(mRequestUrl, mClient);
    }

    public IDriveItemCollectionRequestBuilder getChildren() {
        return new DriveItemCollectionRequestBuilder(mRequestUrl + "/children", mClient);
    }

    public IDriveItemSearchCollectionRequestBuilder getSearch(final String q) {
        return new DriveItemSearchCollectionRequestBuilder(mRequestUrl + "/microsoft.graph.search(q='" + q + "')", mClient);
    }

    public DriveItemRequestBuilder getItemWithPath(final String path) {
        return new DriveItemRequestBuilder(mRequestUrl + ":/" + path + ":", mClient);
    }

    public DriveItemCreateUploadSessionRequestBuilder getCreateUploadSession(final DriveItemUploadableProperties item) {
        return new DriveItemCreateUploadSessionRequestBuilder(mRequestUrl + "/microsoft.graph.createUploadSession", mClient, item);
    }
}
