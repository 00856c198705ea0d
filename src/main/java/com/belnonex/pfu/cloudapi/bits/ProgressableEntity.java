/*
 * Wraps an HTTP entity so each write of its body reports progress. writeTo wraps the output stream
 * in a counting stream sized by the wrapped entity's content length, and every write reports that
 * total and the bytes written so far to the listener, on the thread doing the sending.
 */
package com.belnonex.pfu.cloudapi.bits;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressableEntity extends HttpEntityWrapper {

    private static class ProgressableOutputStream extends FilterOutputStream {
        final UploadProgressListener listener;
        long numBytesWritten;
        long totalBytes;

        public ProgressableOutputStream(
                OutputStream outputStream,
                long totalBytes,
                UploadProgressListener listener) {
            super(outputStream);
            this.listener = listener;
            this.numBytesWritten = 0;
            this.totalBytes = totalBytes;
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            // Goes to out directly; calling super would route through the overridden write(bytes,
            // offset, count) and count the bytes twice.
            out.write(bytes);
            this.numBytesWritten += bytes.length;
            this.notifyListener();
        }

        @Override
        public void write(byte[] bytes, int offset, int count) throws IOException {
            out.write(bytes, offset, count);
            this.numBytesWritten += count;
            this.notifyListener();
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            this.numBytesWritten++;
            this.notifyListener();
        }

        private void notifyListener() {
            System.out.println("************************************notifyListener*********************************");
            this.listener.onProgress(this.totalBytes, this.numBytesWritten);
        }

    }

    final UploadProgressListener listener;

    /**
     * The listener must not be null, since notifyListener calls it on every write.
     */
    public ProgressableEntity(HttpEntity httpEntity, UploadProgressListener listener) {
        super(httpEntity);
        this.listener = listener;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        // The count starts at 0 on each call, so a repeated write reports from the start again.
        this.wrappedEntity.writeTo(new ProgressableOutputStream(outputStream, getContentLength(), listener));
        this.wrappedEntity.consumeContent();

    }


}
