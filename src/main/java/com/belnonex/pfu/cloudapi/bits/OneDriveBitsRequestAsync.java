/*
 * Runs one upload request off the main thread and relays its progress and outcome to an upload
 * listener. The request calls onProgress from the sending thread; that is forwarded through
 * publishProgress to the main thread, or, once cancel is set, used to abort the current POST.
 * doInBackground turns the outcome of execute into a runnable that onPostExecute runs on the main
 * thread. addListener must be called before the task starts, since progress updates and the result
 * runnables use the listener.
 */
package com.belnonex.pfu.cloudapi.bits;

import android.os.AsyncTask;

import com.belnonex.pfu.util.MyLog;

public class OneDriveBitsRequestAsync extends AsyncTask<Void, Long, Runnable>
        implements UploadProgressListener {
    private static final String Tag = "OneDriveBitsRequestAsync";
    private OneDriveBitsUploadListener listener;
    private long fileLength;
    private OneDriveBitsUploadRequest request;

    public static OneDriveBitsRequestAsync newInstance(OneDriveBitsUploadRequest request) {
        return new OneDriveBitsRequestAsync(request);
    }

    public OneDriveBitsRequestAsync(OneDriveBitsUploadRequest request) {
        // Registers as the request's progress listener so every written chunk reaches onProgress.
        request.addListener(this);
        this.request = request;
    }

    @Override
    public void onProgress(long totalBytes, long numBytesWritten) {
        if (!request.isCancel()) {
            publishProgress(totalBytes, numBytesWritten);
        }
        else {
            getRequest().getRequest().abort();
        }
    }

    public void addListener(OneDriveBitsUploadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(Void... params) {
        // Read once, before the upload; the progress math uses this value.
        fileLength = request.getUploadFileLength();
        try {
            request.execute();
        } catch (OneDriveBitsException e) {
            return new OnErrorRunnable(e);
        }
        // execute returns null on every path, so only a thrown exception counts as failure; a run
        // that stops at a cancel check also lands here.
        return new OnCompleteRunnable();
    }

    @Override
    protected void onPostExecute(Runnable runnable) {
        super.onPostExecute(runnable);
        runnable.run();
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        long totalLength = fileLength;
        // values[1] is bytes sent of the current fragment. Example: a 150,000,000 byte file with
        // one 62,914,560 byte fragment done and 1,000,000 sent of the next leaves 86,085,440.
        long remainingBytes = totalLength - request.getUploadedFileLength() - values[1];
        listener.onUploadProgress((int) totalLength, (int) remainingBytes);
    }

    private class OnErrorRunnable implements Runnable {
        private final OneDriveBitsException exception;

        public OnErrorRunnable(OneDriveBitsException exception) {
            this.exception = exception;
        }

        public void run() {
            try {
                listener.onUploadFailed(exception);
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e, false);
            }
        }
    }

    private class OnCompleteRunnable implements Runnable {
        public void run() {
            try {
                listener.onUploadCompleted();
            } catch (Throwable e) {
                e.printStackTrace();
                MyLog.addLog(Tag, "An error occurred during the execution of the thread \uff1a " + e, false);
            }
        }
    }

    public OneDriveBitsUploadRequest getRequest() {
        return request;
    }

}
