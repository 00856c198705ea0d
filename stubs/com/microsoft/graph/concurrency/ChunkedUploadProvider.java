/*
 * Stand-in for the Microsoft Graph SDK for Android 1.x (com.microsoft.graph.concurrency.ChunkedUploadProvider):
 * reads the stream in chunks and PUTs each one to the upload session's uploadUrl with a Content-Range header
 * (the URL is pre-authenticated, so no Authorization header is sent). After each chunk it reports progress;
 * the last chunk's answer (the new item) goes to success(), an error answer to failure(). Like the SDK it takes
 * the stream size as an int and refuses a size of 0 or less.
 */
package com.microsoft.graph.concurrency;

import com.google.gson.JsonObject;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.UploadSession;
import com.microsoft.graph.http.BaseRequest;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.serializer.DefaultSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ChunkedUploadProvider<UploadType> {
    private static final int DEFAULT_CHUNK_SIZE = 5 * 1024 * 1024;

    private final String mUploadUrl;
    private final IGraphServiceClient mClient;
    private final InputStream mInputStream;
    private final int mStreamSize;
    private final Class<UploadType> mUploadTypeClass;
    private int mReadSoFar;

    public ChunkedUploadProvider(final UploadSession uploadSession, final IGraphServiceClient client, final InputStream inputStream,
                                 final int streamSize, final Class<UploadType> uploadTypeClass) {
        if (uploadSession == null) {
            throw new IllegalArgumentException("Upload session is null.");
        }
        if (inputStream == null) {
            throw new IllegalArgumentException("Input stream is null.");
        }
        if (streamSize <= 0) {
            throw new IllegalArgumentException("Stream size should larger than 0.");
        }
        mUploadUrl = uploadSession.uploadUrl;
        mClient = client;
        mInputStream = inputStream;
        mStreamSize = streamSize;
        mUploadTypeClass = uploadTypeClass;
    }

    public void upload(final List<Option> options, final IProgressCallback<UploadType> callback, final int... configs) throws IOException {
        // The SDK also reads configs[1] as the most tries per chunk and refuses a chunk size that
        // is not a multiple of 320 KiB. This stub reads only configs[0], does not check it, and
        // makes one try per chunk, so the first error goes straight to failure().
        final int chunkSize = configs.length > 0 ? configs[0] : DEFAULT_CHUNK_SIZE;
        final byte[] buffer = new byte[chunkSize];
        // the options go on the upload URL, as the SDK's ChunkedUploadRequest did
        final BaseRequest target = new BaseRequest(mUploadUrl, mClient, options);
        final URL url = target.getRequestUrl();
        while (mReadSoFar < mStreamSize) {
            int read = 0;
            while (read < chunkSize && mReadSoFar + read < mStreamSize) {
                final int n = mInputStream.read(buffer, read, Math.min(chunkSize - read, mStreamSize - mReadSoFar - read));
                if (n == -1) {
                    break;
                }
                read += n;
            }
            if (read == 0) {
                callback.failure(new ClientException("The stream ended after " + mReadSoFar + " of " + mStreamSize + " bytes",
                        null, GraphErrorCodes.GeneralException));
                return;
            }
            final JsonObject answer;
            try {
                answer = putChunk(url, target.getHeaders(), buffer, read);
            } catch (final ClientException e) {
                callback.failure(e);
                return;
            } catch (final IOException e) {
                callback.failure(new ClientException("Error during upload", e, GraphErrorCodes.GeneralException));
                return;
            }
            mReadSoFar += read;
            callback.progress(mReadSoFar, mStreamSize);
            if (answer != null && answer.has("id")) {
                callback.success(DefaultSerializer.fromJson(answer, mUploadTypeClass));
                return;
            }
        }
        callback.failure(new ClientException("The upload session did not complete", null, GraphErrorCodes.GeneralException));
    }

    private JsonObject putChunk(final URL url, final List<HeaderOption> headers, final byte[] buffer, final int length) throws IOException {
        // Each chunk is sent over a plain HttpURLConnection, not through the client's HTTP
        // provider as in the SDK.
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            for (final HeaderOption header : headers) {
                connection.setRequestProperty(header.getName(), String.valueOf(header.getValue()));
            }
            connection.setRequestProperty("Content-Range",
                    "bytes " + mReadSoFar + "-" + (mReadSoFar + length - 1) + "/" + mStreamSize);
            connection.setFixedLengthStreamingMode(length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(buffer, 0, length);
            }
            return BaseRequest.readResponse(connection, "PUT", url);
        } finally {
            connection.disconnect();
        }
    }
}
