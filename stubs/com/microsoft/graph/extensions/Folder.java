/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.Folder): the folder facet; an empty one marks a
 * new item as a folder.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.serializer.JsonBackedObject;

public class Folder extends JsonBackedObject {
}
