/*
 * Starts uploads for one user and token, each as its own request and background task, and returns
 * a handle that can cancel it.
 */
package com.belnonex.pfu.cloudapi.bits;

import java.io.File;

public class OneDriveBitsUploadClient {

    private String accessToken;
    private String userId;

    public OneDriveBitsUploadClient(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public BitsUploadOperation uploadAsync(final String path, File file,
            final OneDriveBitsUploadListener callback) {
        // Without a callback nothing is started and the caller gets null.
        if (callback == null) {
            return null;
        }
        OneDriveBitsUploadRequest request = new OneDriveBitsUploadRequest(path, file, userId, accessToken);
        OneDriveBitsRequestAsync requestAsync = OneDriveBitsRequestAsync.newInstance(request);
        BitsUploadOperation result = new BitsUploadOperation.Builder(path)
                .apiRequestAsync(requestAsync).build();
        // The listener must be in place before execute, since the task calls it on the main thread
        // when done.
        requestAsync.addListener(callback);
        requestAsync.execute();
        return result;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
