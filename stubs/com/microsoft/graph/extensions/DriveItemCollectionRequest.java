/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemCollectionRequest): GET a page of
 * children, POST a new child (e.g. a folder).
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.serializer.DefaultSerializer;

public class DriveItemCollectionRequest extends BaseRequest {
    private final IGraphServiceClient mClient;

    public DriveItemCollectionRequest(final String requestUrl, final IGraphServiceClient client) {
        super(requestUrl, client, null);
        mClient = client;
    }

    public void get(final ICallback<IDriveItemCollectionPage> callback) {
        sendAsync(() -> {
            final JsonObject json = send(HttpMethod.GET, null);
            final String next = json.has("@odata.nextLink") ? json.get("@odata.nextLink").getAsString() : null;
            return new DriveItemCollectionPage(json, next == null ? null : new DriveItemCollectionRequestBuilder(next, mClient));
        }, callback);
    }

    public void post(final DriveItem newDriveItem, final ICallback<DriveItem> callback) {
        sendAsync(() -> DefaultSerializer.fromJson(send(HttpMethod.POST, DefaultSerializer.toJson(newDriveItem)), DriveItem.class), callback);
    }
}
