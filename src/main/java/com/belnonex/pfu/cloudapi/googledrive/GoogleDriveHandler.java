/*
 * Base for the Drive operations: it keeps the credential, the typed result, a status that handle()
 * moves to EXECUTING and finish() to FINISHED, and a stop flag. A subclass such as the upload
 * executor calls super.handle() first, runs its requests through executeDriveRequest and calls
 * finish() at the end. executeDriveRequest makes up to five attempts, retrying only when a 403
 * names a rate-limit reason, and turns other failures into CloudException codes. stop() raises the
 * stop flags, which running code checks between steps.
 */
package com.belnonex.pfu.cloudapi.googledrive;

import com.belnonex.pfu.cloudapi.CloudException;
import com.belnonex.pfu.util.MyLog;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.DriveRequest;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Random;

public abstract class GoogleDriveHandler<T> {
    private static final String Tag = "GoogleDriveHandler";
    protected T result;
    /**
     * Volatile because stop() and its waiting thread read it from a thread other than the one
     * running handle().
     */
    transient volatile Status status = Status.NOT_START;

    enum Status {
        NOT_START, EXECUTING, FINISHED
    }

    private Credential credential;
    /**
     * Set by stop() from another thread and read by subclasses between steps; nothing here resets
     * it, so a stopped handler stays stopped.
     */
    transient volatile boolean stopReceived;

    GoogleDriveHandler(Credential credential) {
        if (credential == null) {
            throw new InvalidParameterException("credential");
        }
        this.credential = credential;
    }

    void handle() throws CloudException {
        status = Status.EXECUTING;
    }

    void finish() {
        status = Status.FINISHED;
    }

    <V> V executeDriveRequest(DriveRequest<V> request, boolean createSSCA) throws CloudException {
        // Five attempts; rate-limited attempt i waits 2^i seconds plus 0 to 1000 ms of jitter, so
        // attempt 0 waits 1 to 2 s and attempt 4 waits 16 to 17 s, about 31 to 36 s in all before
        // SERVER_BUSY.
        int count = 5;
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            try {
                V st = request.execute();
                return st;
            } catch (GoogleJsonResponseException e) {
                GoogleJsonError err1 = e.getDetails();
                // A JSON error without details carries nothing to classify, so it is reported as a
                // network error without retrying.
                if (err1 == null) {
                    throw new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
                }
                if (err1.getCode() == 403) {
                    List<GoogleJsonError.ErrorInfo> err = err1.getErrors();
                    if (err == null || err.size() == 0) {
                        throw new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
                    }
                    // Only the first listed error's reason decides between retrying and reporting
                    // CLOUD_FILE_NO_AUTHORITY.
                    if (err.get(0).getReason().equals("rateLimitExceeded")
                            || err.get(0).getReason().equals("userRateLimitExceeded")) {
                        // exponential backoff with random jitter before retrying
                        int sleepTime = (1 << i) * 1000;
                        try {
                            Thread.sleep(sleepTime + random.nextInt(1001));
                        } catch (InterruptedException e1) {
                            MyLog.w(Tag, "executeDriveRequest interrupted:" + e1);
                            // Restores the interrupt flag that catching InterruptedException
                            // cleared, so code further up the stack can still see it.
                            Thread.currentThread().interrupt();
                            throw new CloudException(e1, CloudException.CloudError.INTERNAL_ERROR);
                        }
                    } else {
                        throw new CloudException(e, CloudException.CloudError.CLOUD_FILE_NO_AUTHORITY);
                    }
                } else {
                    ExceptionConverter.convert(err1.getCode(), e);
                }
            } catch (HttpResponseException e) {
                // GoogleJsonResponseException extends HttpResponseException, so it has to be
                // caught first; here, with no parsed JSON, the rate-limit reasons are searched for
                // in the raw response body.
                if (e.getStatusCode() == 403) {
                    String err1 = e.getContent();
                    if (err1 != null && (err1.contains("rateLimitExceeded") || err1.contains("userRateLimitExceeded"))) {
                        int sleepTime = (1 << i) * 1000;
                        try {
                            Thread.sleep(sleepTime + random.nextInt(1001));
                        } catch (InterruptedException e1) {
                            MyLog.w(Tag, "executeDriveRequest interrupted:" + e1);
                            Thread.currentThread().interrupt();
                            throw new CloudException(e1, CloudException.CloudError.INTERNAL_ERROR);
                        }
                    } else {
                        throw new CloudException(e, CloudException.CloudError.CLOUD_FILE_NO_AUTHORITY);
                    }
                } else {
                    ExceptionConverter.convert(e.getStatusCode(), e);
                }
            } catch (IOException e) {
                // Other I/O failures, such as a dropped connection, are not retried.
                throw new CloudException(e, CloudException.CloudError.NETWORK_ERROR);
            } catch (Exception e) {
                throw new CloudException(e, CloudException.CloudError.INTERNAL_ERROR);
            }
        }
        // Reached when the loop runs out, as after five rate-limited attempts in a row.
        throw new CloudException(CloudException.CloudError.SERVER_BUSY);
    }

    static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    static final String MIME_TYPE_APPLICATION_PDF = "application/pdf";

    /**
     * Sets the shared static download stop flag and this handler's own flag, then starts a thread
     * that, while status is EXECUTING, polls every 100 ms until it becomes FINISHED; the caller is
     * not blocked.
     */
    public void stop() {
        DownloadProgressListener.bStop = true;
        stopReceived = true;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if (status == Status.NOT_START || status == Status.FINISHED) {
                    return;
                } else {
                    do {
                        try {
                            Thread.sleep(100);
                        } catch (Throwable e) {
                            // An error occurred during the execution of the thread.
                            e.printStackTrace();
                            MyLog.addLog(Tag,"An error occurred during the execution of the thread ： "+ e, false);
                        }
                    } while (status != Status.FINISHED);
                }

            }
        });
        thread.start();
    }

    public T getResult() {
        return result;
    }
}
