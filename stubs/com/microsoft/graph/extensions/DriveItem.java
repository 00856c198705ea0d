/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.DriveItem): the fields used; every JSON member of
 * an item read from the server is in getRawObject() and getAdditionalDataManager().
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class DriveItem extends JsonBackedObject {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("folder")
    public Folder folder;
}
