/*
 * Callbacks for an upload's end and for its progress as total and remaining bytes.
 */
package com.belnonex.pfu.cloudapi.bits;

public interface OneDriveBitsUploadListener {

    public void onUploadFailed(Exception exception);

    public void onUploadCompleted();

    void onUploadProgress(long totalLength, long remainingLength);
}
