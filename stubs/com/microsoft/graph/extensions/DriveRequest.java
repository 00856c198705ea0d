/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveRequest): GET /me/drive.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.serializer.DefaultSerializer;

public class DriveRequest extends BaseRequest {
    public DriveRequest(final String requestUrl, final IGraphServiceClient client) {
        super(requestUrl, client, null);
    }

    public void get(final ICallback<Drive> callback) {
        sendAsync(() -> DefaultSerializer.fromJson(send(HttpMethod.GET, null), Drive.class), callback);
    }
}
