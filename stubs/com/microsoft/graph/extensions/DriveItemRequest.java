/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemRequest): GET, PATCH and DELETE of one
 * item; get() waits for the answer, the others answer through the callback.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.serializer.DefaultSerializer;

public class DriveItemRequest extends BaseRequest {
    public DriveItemRequest(final String requestUrl, final IGraphServiceClient client) {
        super(requestUrl, client, null);
    }

    public DriveItem get() throws ClientException {
        return DefaultSerializer.fromJson(send(HttpMethod.GET, null), DriveItem.class);
    }

    public void get(final ICallback<DriveItem> callback) {
        sendAsync(this::get, callback);
    }

    public void patch(final DriveItem sourceDriveItem, final ICallback<DriveItem> callback) {
        sendAsync(() -> DefaultSerializer.fromJson(send(HttpMethod.PATCH, DefaultSerializer.toJson(sourceDriveItem)), DriveItem.class), callback);
    }

    public void delete(final ICallback<Void> callback) {
        sendAsync(() -> {
            send(HttpMethod.DELETE, null);
            return null;
        }, callback);
    }
}
