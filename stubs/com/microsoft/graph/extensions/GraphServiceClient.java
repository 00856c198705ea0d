/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.extensions.GraphServiceClient): the Graph client.
 * Its service root is the Java system property "cloud.onedrive.root" (read for every request), by default the
 * real one, https://graph.microsoft.com/v1.0; tests point it at the OneDrive stand-in server
 * (onedrivestandin.OneDriveStandInServer.getServiceRoot()).
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.core.IClientConfig;

public class GraphServiceClient implements IGraphServiceClient {
    /** The system property that holds the Graph service root. */
    public static final String SERVICE_ROOT_PROPERTY = "cloud.onedrive.root";
    public static final String DEFAULT_SERVICE_ROOT = "https://graph.microsoft.com/v1.0";

    private final IClientConfig mConfig;

    protected GraphServiceClient(final IClientConfig config) {
        mConfig = config;
    }

    public String getServiceRoot() {
        String root = System.getProperty(SERVICE_ROOT_PROPERTY, DEFAULT_SERVICE_ROOT);
        while (root.endsWith("/")) {
            root = root.substring(0, root.length() - 1);
        }
        return root;
    }

    @Override
    public IAuthenticationProvider getAuthenticationProvider() {
        return mConfig.getAuthenticationProvider();
    }

    @Override
    public UserRequestBuilder getMe() {
        return new UserRequestBuilder(getServiceRoot() + "/me", this);
    }

    public static class Builder {
        private IClientConfig mConfig;

        public Builder fromConfig(final IClientConfig config) {
            mConfig = config;
            return this;
        }

        public IGraphServiceClient buildClient() {
            return new GraphServiceClient(mConfig);
        }
    }
}
