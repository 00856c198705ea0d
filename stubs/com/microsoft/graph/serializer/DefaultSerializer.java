/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.serializer.DefaultSerializer): turns
 * model objects into JSON (null fields left out, additional data added) and back (raw JSON and every member kept
 * in the additional data).
 */
package com.microsoft.graph.serializer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class DefaultSerializer {
    private static final Gson GSON = new Gson();

    public static JsonObject toJson(final Object object) {
        final JsonObject json = GSON.toJsonTree(object).getAsJsonObject();
        if (object instanceof JsonBackedObject) {
            for (final Map.Entry<String, JsonElement> entry : ((JsonBackedObject) object).getAdditionalDataManager().entrySet()) {
                json.add(entry.getKey(), entry.getValue());
            }
        }
        return json;
    }

    public static <T> T fromJson(final JsonObject json, final Class<T> clazz) {
        final T object = GSON.fromJson(json, clazz);
        if (object instanceof JsonBackedObject) {
            final JsonBackedObject backed = (JsonBackedObject) object;
            backed.setRawObject(json);
            for (final Map.Entry<String, JsonElement> entry : json.entrySet()) {
                backed.getAdditionalDataManager().put(entry.getKey(), entry.getValue());
            }
        }
        return object;
    }
}
