/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.User): the fields used.
 */
package com.microsoft.graph.extensions;

import com.google.gson.annotations.SerializedName;
import com.microsoft.graph.serializer.JsonBackedObject;

public class User extends JsonBackedObject {
    @SerializedName("id")
    public String id;

    @SerializedName("displayName")
    public String displayName;

    @SerializedName("userPrincipalName")
    public String userPrincipalName;
}
