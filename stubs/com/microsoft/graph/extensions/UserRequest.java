/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.UserRequest): GET /me.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.serializer.DefaultSerializer;

public class UserRequest extends BaseRequest {
    public UserRequest(final String requestUrl, final IGraphServiceClient client) {
        super(requestUrl, client, null);
    }

    public void get(final ICallback<User> callback) {
        sendAsync(() -> DefaultSerializer.fromJson(send(HttpMethod.GET, null), User.class), callback);
    }
}
