/*
 * Builds the upload URI and adds the headers for each of the three BITS steps: create a session,
 * send a fragment, close the session. Every request carries the POST method override and a bearer
 * token built from the access code. The fragment and close headers also need the session id
 * returned by the create step.
 */
package com.belnonex.pfu.cloudapi.bits;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.message.BasicHeader;

public class OneDriveBitsConfig {

    /**
     * The user id fills both the host prefix and the 0x segment, and the path goes last.
     */
    private static final String SERVER_ROOT_URI = "https://cid-%s.users.storage.live.com/users/0x%s/LiveFolders/%s";

    private static final char FORWARD_SLASH = '/';

    private static final Header BITS_METHOD_HEADER = new BasicHeader(
            "X-Http-Method-Override", "BITS_POST");

    private static final Header BITS_CREATE_SESSION_HEADER = new BasicHeader(
            "BITS-Packet-Type", "Create-Session");

    private static final String BITS_AUTHORIZATION_HEADER_PARTONE = "Authorization";

    private static final String BITS_AUTHORIZATION_HEADER_PARTTWO = "Bearer ";

    private static final Header BITS_SUPPORTED_PROTOCOLS_HEADER = new BasicHeader(
            "BITS-Supported-Protocols",
            "7df0354d-249b-430f-820d-3d2a9bef4931");

    private static final Header BITS_FRAGMENT_HEADER = new BasicHeader(
            "BITS-Packet-Type", "Fragment");

    public static final String BITS_SESSION_RESULT_KEY = "BITS-Session-Id";

    public static final String BITS_CONTENT_RANGE_KEY = "Content-Range";

    private static final Header BITS_CLOSE_SESSION_HEADER = new BasicHeader(
            "BITS-Packet-Type", "Close-Session");

    public static final int BITS_CREATE_SUCCESS = 201;
    public static final int BITS_UPLOAD_SUCCESS = 200;

    /**
     * 60 MiB, that is 62,914,560 bytes per fragment; the int product fits without overflow.
     */
    public static final long BITS_UPLOAD_FRAGMENT_SIZE = 60 * 1024 * 1024;

    /**
     * A single leading slash is dropped so the path joins the fixed root, but a lone "/" is kept
     * as is. Characters not allowed in a URI path, such as spaces, are percent-encoded. Returns
     * null when the URI still cannot be built.
     */
    public static URI buildUri(String userId, String filePath) {
        String returnPath = null;
        boolean hasFistChar = !TextUtils.isEmpty(filePath)
                && filePath.charAt(0) == FORWARD_SLASH;

        if (hasFistChar && filePath.length() > 1) {
            returnPath = filePath.substring(1);
        } else {
            returnPath = filePath;
        }

        try {
            // Example: userId abc and filePath /Docs/a b.txt give the path
            // /users/0xabc/LiveFolders/Docs/a b.txt after the host. A null filePath is formatted
            // as the text null.
            String uriString = String.format(SERVER_ROOT_URI, userId, userId,
                    returnPath);
            // The string is split after the scheme at the first slash, so the multi-argument URI
            // constructor gets host and path separately and quotes illegal path characters itself.
            int hostStart = "https://".length();
            int pathStart = uriString.indexOf(FORWARD_SLASH, hostStart);
            return new URI("https", uriString.substring(hostStart, pathStart),
                    uriString.substring(pathStart), null);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Call on a fresh request; headers are added, not set, so a second call would duplicate them.
     */
    public static void addCreateSessionHeader(HttpRequest request,
            String authCode) {
        request.addHeader(BITS_METHOD_HEADER);
        // The value is Bearer, a space, then the token.
        request.addHeader(BITS_AUTHORIZATION_HEADER_PARTONE,
                BITS_AUTHORIZATION_HEADER_PARTTWO + authCode);
        request.addHeader(BITS_CREATE_SESSION_HEADER);
        request.addHeader(BITS_SUPPORTED_PROTOCOLS_HEADER);
    }

    public static void addFragmentHeader(HttpRequest request, String authCode,
            String bitsSessionId, String contentRange) {
        request.addHeader(BITS_METHOD_HEADER);
        request.addHeader(BITS_AUTHORIZATION_HEADER_PARTONE,
                BITS_AUTHORIZATION_HEADER_PARTTWO + authCode);
        request.addHeader(BITS_FRAGMENT_HEADER);
        // Session id returned by createBitsSession, sent under the same header name read there.
        request.addHeader(BITS_SESSION_RESULT_KEY, bitsSessionId);
        // Range text such as bytes 0-62914559/150000000, built by the caller.
        request.addHeader(BITS_CONTENT_RANGE_KEY, contentRange);
    }

    public static void addCloseSessionHeader(HttpRequest request,
            String authCode, String bitsSessionId) {
        request.addHeader(BITS_METHOD_HEADER);
        request.addHeader(BITS_AUTHORIZATION_HEADER_PARTONE,
                BITS_AUTHORIZATION_HEADER_PARTTWO + authCode);
        request.addHeader(BITS_CLOSE_SESSION_HEADER);
        request.addHeader(BITS_SESSION_RESULT_KEY, bitsSessionId);
    }
}
