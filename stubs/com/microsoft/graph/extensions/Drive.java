/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.Drive): the fields used.
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class Drive extends JsonBackedObject {
    @SerializedName("quota")
    public Quota quota;
}
