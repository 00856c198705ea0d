/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemCreateUploadSessionRequest): POST
 * {"item": {...}} to .../createUploadSession; waits for the answer.
 */
package com.microsoft.graph.extensions;

import com.google.gson.JsonObject;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.http.HttpMethod;
import com.microsoft.graph.serializer.DefaultSerializer;

public class DriveItemCreateUploadSessionRequest extends BaseRequest {
    private final DriveItemUploadableProperties mItem;

    public DriveItemCreateUploadSessionRequest(final String requestUrl, final IGraphServiceClient client, final DriveItemUploadableProperties item) {
        super(requestUrl, client, null);
        mItem = item;
    }

    public UploadSession post() throws ClientException {
        final JsonObject body = new JsonObject();
        if (mItem != null) {
            body.add("item", DefaultSerializer.toJson(mItem));
        }
        return DefaultSerializer.fromJson(send(HttpMethod.POST, body), UploadSession.class);
    }
}
