/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.serializer.AdditionalDataManager):
 * the JSON members of an object that its fields do not hold (e.g. "@microsoft.graph.downloadUrl"), and extra
 * members to send with it (e.g. "@microsoft.graph.conflictBehavior").
 */
package com.microsoft.graph.serializer;

import com.google.gson.JsonElement;

import java.util.HashMap;

public class AdditionalDataManager extends HashMap<String, JsonElement> {
}
