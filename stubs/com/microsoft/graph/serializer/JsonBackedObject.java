/*
 * Stand-in base class for the Microsoft Graph SDK for Android 1.x model objects (the SDK's IJsonBackedObject):
 * the raw JSON an object was read from and its additional data. Both are transient, so Gson leaves them out.
 */
package com.microsoft.graph.serializer;

import com.google.gson.JsonObject;

public abstract class JsonBackedObject {
    private transient JsonObject mRawObject;
    private transient AdditionalDataManager mAdditionalDataManager = new AdditionalDataManager();

    public JsonObject getRawObject() {
        return mRawObject;
    }

    public AdditionalDataManager getAdditionalDataManager() {
        return mAdditionalDataManager;
    }

    void setRawObject(final JsonObject rawObject) {
        mRawObject = rawObject;
    }
}
