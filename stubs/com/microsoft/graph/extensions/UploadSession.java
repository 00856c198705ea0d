/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.UploadSession): where the chunks of an upload go.
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class UploadSession extends JsonBackedObject {
    @SerializedName("uploadUrl")
    public String uploadUrl;
}
