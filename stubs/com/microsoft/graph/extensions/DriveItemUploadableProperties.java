/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItemUploadableProperties): the "item" sent
 * when an upload session is created.
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class DriveItemUploadableProperties extends JsonBackedObject {
    @SerializedName("name")
    public String name;

    @SerializedName("fileSystemInfo")
    public FileSystemInfo fileSystemInfo;
}
