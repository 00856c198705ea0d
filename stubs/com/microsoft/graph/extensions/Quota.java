/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.Quota): the fields used.
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class Quota extends JsonBackedObject {
    @SerializedName("total")
    public Long total;

    @SerializedName("used")
    public Long used;
}
