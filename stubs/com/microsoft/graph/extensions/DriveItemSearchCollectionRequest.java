/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemSearchCollectionRequest): GET a page of
 * search results.
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;

public class DriveItemSearchCollectionRequest extends BaseRequest {
    private final IGraphServiceClient mClient;

    public DriveItemSearchCollectionRequest(final String requestUrl, final IGraphServiceClient client) {
        super(requestUrl, client, null);
        mClient = client;
    }

    public void get(final ICallback<IDriveItemSearchCollectionPage> callback) {
        sendAsync(() -> {
            final JsonObject json = send(HttpMethod.GET, null);
            final String next = json.has("@odata.nextLink") ? json.get("@odata.nextLink").getAsString() : null;
            return new DriveItemSearchCollectionPage(json, next == null ? null : new DriveItemSearchCollectionRequestBuilder(next, mClient));
        }, callback);
    }
}
