/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.UserRequestBuilder): /me.
 */
package com.microsoft.graph.extensions;

public class UserRequestBuilder {
    private final String mRequestUrl;
    private final IGraphServiceClient mClient;

    public UserRequestBuilder(final String requestUrl, final IGraphServiceClient client) {
        mRequestUrl = requestUrl;
        mClient = client;
    }

    public UserRequest buildRequest() {
        return new UserRequest(mRequestUrl, mClient);
    }

    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(mRequestUrl + "/drive", mClient);
    }
}
