/*
 * Receives a fragment's total bytes and bytes written so far.
 */
package com.belnonex.pfu.cloudapi.bits;

public interface UploadProgressListener {
	void onProgress(long totalBytes, long numBytesWritten);
}
