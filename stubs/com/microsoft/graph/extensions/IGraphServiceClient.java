/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.IGraphServiceClient).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.core.IBaseClient;

public interface IGraphServiceClient extends IBaseClient {
    UserRequestBuilder getMe();
}
