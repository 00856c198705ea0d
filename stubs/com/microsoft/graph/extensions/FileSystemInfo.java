/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.FileSystemInfo): the field used.
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class FileSystemInfo extends JsonBackedObject {
    @SerializedName("@odata.type")
    public String oDataType;
}
