/*
 * Stand-in for Google's servers that the app's Google Drive sync talks to: the OAuth 2.0 token
 * endpoint (oauth2.googleapis.com/token) and the Drive v2 REST API (www.googleapis.com/drive/v2
 * and /upload/drive/v2). A small HTTP server on this machine (127.0.0.1 only), plain Java 17 with
 * com.sun.net.httpserver and Gson, no Android classes, working on its own DriveStore.
 *
 * The app is pointed at it with the Java system property cloud.google.root set to rootUrl()
 * (e.g. http://127.0.0.1:8765/); see GoogleOAuth.googleUrl.
 *
 * Answers, for real, what the app (through Google's Drive v2 client 1.25) sends:
 *   POST /token                      grant_type=authorization_code | refresh_token
 *   GET  /drive/v2/about             user, quota, largestChangeId, rootFolderId
 *   GET  /drive/v2/changes           startChangeId, maxResults, pageToken, includeDeleted
 *   GET  /drive/v2/files             q (see DriveQuery), maxResults (at most 1000), pageToken
 *   POST /drive/v2/files             insert (metadata only, e.g. a folder)
 *   GET  /drive/v2/files/{id}        get; with alt=media the content, with Range as asked
 *   PUT|PATCH /drive/v2/files/{id}   update of the metadata
 *   DELETE /drive/v2/files/{id}      delete for good (a folder with what it holds)
 *   POST /drive/v2/files/{id}/trash | /untrash
 *   POST /upload/drive/v2/files, PUT /upload/drive/v2/files/{id}
 *                                    uploadType=resumable (session, then PUT chunks with
 *                                    Content-Range, 308 + Range until complete) or media
 * Every Drive call needs "Authorization: Bearer <access token>" that /token gave out (else 401,
 * and the client refreshes). Request bodies may be gzip-encoded. Errors come as Google's JSON
 * error object.
 *
 * Start on its own:  java -cp <classes>:<gson.jar> drivestandin.DriveServer [port [folder]]
 * From tests:        DriveServer s = new DriveServer(); int port = s.start(0);
 *                    System.setProperty("cloud.google.root", s.rootUrl()); ... s.stop();
 * The account's e-mail and the server auth code it takes come from the system properties
 * cloud.google.account and cloud.google.authcode (defaults in DriveStore). Setting
 * cloud.google.standin.log=true prints each request.
 */
package drivestandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    /** The system property that points the app at a server like this one. */
    public static final String ROOT_PROPERTY = "cloud.google.root";

    private static final String JSON = "application/json; charset=UTF-8";
    private static final DateTimeFormatter RFC3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final int DEFAULT_MAX_RESULTS = 100;
    private static final int MAX_MAX_RESULTS = 1000;

    /** An open resumable upload. */
    private static final class Upload {
        final String fileId;          // null: insert
        final JsonObject meta;
        final String contentType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String fileId, JsonObject meta, String contentType) {
            this.fileId = fileId;
            this.meta = meta;
            this.contentType = contentType;
        }
    }

    /** Ends the handling of a request with an answer already sent. */
    private static final class Answered extends Exception {
    }

    private final DriveStore store;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final boolean log = Boolean.getBoolean("cloud.google.standin.log");
    private HttpServer http;
    private ExecutorService executor;
    private int port;

    /** A server on a new in-memory store. */
    public DriveServer() {
        this(new DriveStore());
    }

    public DriveServer(DriveStore store) {
        this.store = store;
    }

    public DriveStore store() {
        return store;
    }

    /** Starts listening on 127.0.0.1:port (0 for any free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        if (http != null) {
            return this.port;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "drive-standin");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** The value for the system property cloud.google.root. */
    public synchronized String rootUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Arguments: [port [folder]]; port 0 or none takes a free one. */
    public static void main(String[] args) throws Exception {
        int p = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        DriveStore st = args.length > 1 ? new DriveStore(new File(args[1])) : new DriveStore();
        DriveServer s = new DriveServer(st);
        s.start(p);
        System.out.println("Drive stand-in for " + st.email() + " listening; run the app with -D"
                + ROOT_PROPERTY + "=" + s.rootUrl());
        Thread.currentThread().join();
    }

    // ================================================================== dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase();
            }
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            Map<String, String> q = parseForm(uri.getRawQuery());
            byte[] body = readBody(ex);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port) + "/";
            if (log) {
                System.out.println("drive-standin: " + method + " " + uri + " (" + body.length + " bytes)");
            }

            if (path.equals("/token")) {
                token(ex, method, body);
                return;
            }
            if (!authorized(ex)) {
                ex.getResponseHeaders().add("WWW-Authenticate",
                        "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
                error(ex, 401, "authError", "Invalid Credentials", "header", "Authorization");
            }
            if (path.startsWith("/upload/drive/v2/files")) {
                upload(ex, method, path.substring("/upload/drive/v2/files".length()), q, body, base);
            } else if (path.equals("/drive/v2/about")) {
                requireMethod(ex, method, "GET");
                sendJson(ex, 200, about(base));
            } else if (path.equals("/drive/v2/changes")) {
                requireMethod(ex, method, "GET");
                changes(ex, q, base);
            } else if (path.equals("/drive/v2/files")) {
                if (method.equals("GET")) {
                    list(ex, q, base);
                } else if (method.equals("POST")) {
                    JsonObject meta = parseMeta(ex, body);
                    DriveStore.Item i = insert(ex, meta, null, null);
                    sendJson(ex, 200, fileJson(i, base));
                } else {
                    error(ex, 405, "badRequest", "Method not allowed", null, null);
                }
            } else if (path.startsWith("/drive/v2/files/")) {
                String rest = path.substring("/drive/v2/files/".length());
                String action = null;
                int slash = rest.indexOf('/');
                if (slash >= 0) {
                    action = rest.substring(slash + 1);
                    rest = rest.substring(0, slash);
                }
                String id = URLDecoder.decode(rest, StandardCharsets.UTF_8);
                file(ex, method, id, action, q, body, base);
            } else {
                error(ex, 404, "notFound", "Not Found", null, null);
            }
        } catch (Answered a) {
            // the answer is out
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                error(ex, 500, "backendError", "Backend Error", null, null);
            } catch (Answered a) {
                // the answer is out
            } catch (IOException e) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private boolean authorized(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return false;
        }
        return store.isValidAccessToken(a.substring(7).trim());
    }

    private void requireMethod(HttpExchange ex, String method, String wanted) throws IOException, Answered {
        if (!method.equals(wanted)) {
            error(ex, 405, "badRequest", "Method not allowed", null, null);
        }
    }

    // ================================================================== token

    private void token(HttpExchange ex, String method, byte[] body) throws IOException, Answered {
        if (!method.equals("POST")) {
            error(ex, 405, "badRequest", "Method not allowed", null, null);
        }
        Map<String, String> f = parseForm(new String(body, StandardCharsets.UTF_8));
        String grant = f.get("grant_type");
        // Any non-empty client_id is accepted, and client_secret and redirect_uri are never read,
        // unlike Google's token endpoint, which rejects a client_id it does not know.
        if (f.get("client_id") == null || f.get("client_id").isEmpty()) {
            tokenError(ex, 401, "invalid_client", "The OAuth client was not found.");
        }
        JsonObject o = new JsonObject();
        if ("authorization_code".equals(grant)) {
            String[] t = store.exchangeCode(f.get("code"));
            if (t == null) {
                tokenError(ex, 400, "invalid_grant", "Bad Request");
            }
            o.addProperty("access_token", t[0]);
            o.addProperty("expires_in", DriveStore.ACCESS_TOKEN_SECONDS);
            o.addProperty("refresh_token", t[1]);
        } else if ("refresh_token".equals(grant)) {
            String a = store.refresh(f.get("refresh_token"));
            if (a == null) {
                tokenError(ex, 400, "invalid_grant", "Token has been expired or revoked.");
            }
            o.addProperty("access_token", a);
            o.addProperty("expires_in", DriveStore.ACCESS_TOKEN_SECONDS);
        } else {
            tokenError(ex, 400, "unsupported_grant_type", "Invalid grant_type: " + grant);
        }
        // The scope is always the full Drive scope, whatever was asked for when the code was
        // issued, whereas Google's token endpoint reports the scopes actually granted.
        o.addProperty("scope", "https://www.googleapis.com/auth/drive");
        o.addProperty("token_type", "Bearer");
        ex.getResponseHeaders().add("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
        sendJson(ex, 200, o);
    }

    private void tokenError(HttpExchange ex, int code, String error, String description)
            throws IOException, Answered {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        sendJson(ex, code, o);
        throw new Answered();
    }

    // ================================================================== about, changes, list

    private JsonObject about(String base) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#about");
        o.addProperty("etag", "\"" + store.largestChangeId() + "\"");
        o.addProperty("selfLink", base + "drive/v2/about");
        o.addProperty("name", displayName());
        o.add("user", userJson());
        long used = store.quotaUsed();
        o.addProperty("quotaBytesTotal", Long.toString(store.quotaTotal()));
        o.addProperty("quotaBytesUsed", Long.toString(used));
        o.addProperty("quotaBytesUsedAggregate", Long.toString(used));
        o.addProperty("quotaBytesUsedInTrash", Long.toString(store.quotaUsedInTrash()));
        o.addProperty("quotaType", "LIMITED");
        o.addProperty("largestChangeId", Long.toString(store.largestChangeId()));
        o.addProperty("remainingChangeIds", "0");
        o.addProperty("rootFolderId", store.rootId());
        o.addProperty("domainSharingPolicy", "allowed");
        o.addProperty("permissionId", permissionId());
        o.addProperty("isCurrentAppInstalled", false);
        o.addProperty("languageCode", "en");
        return o;
    }

    private void changes(HttpExchange ex, Map<String, String> q, String base) throws IOException, Answered {
        long start = 1;
        int max = DEFAULT_MAX_RESULTS;
        try {
            if (q.get("pageToken") != null) {
                start = Long.parseLong(q.get("pageToken"));
            } else if (q.get("startChangeId") != null) {
                start = Long.parseLong(q.get("startChangeId"));
            }
            if (q.get("maxResults") != null) {
                max = Integer.parseInt(q.get("maxResults"));
            }
        } catch (NumberFormatException e) {
            error(ex, 400, "invalid", "Invalid Value", "parameter", "startChangeId");
        }
        max = Math.max(1, Math.min(max, MAX_MAX_RESULTS));
        boolean includeDeleted = !"false".equals(q.get("includeDeleted"));
        List<DriveStore.Item> all = store.changesSince(start);
        JsonArray items = new JsonArray();
        String next = null;
        for (DriveStore.Item i : all) {
            if (i.isDeleted() && !includeDeleted) {
                continue;
            }
            if (items.size() == max) {
                next = Long.toString(i.getChangeId());
                break;
            }
            JsonObject c = new JsonObject();
            c.addProperty("kind", "drive#change");
            c.addProperty("id", Long.toString(i.getChangeId()));
            c.addProperty("fileId", i.getId());
            c.addProperty("selfLink", base + "drive/v2/changes/" + i.getChangeId());
            c.addProperty("deleted", i.isDeleted());
            c.addProperty("modificationDate", date(i.getModified()));
            if (!i.isDeleted()) {
                c.add("file", fileJson(i, base));
            }
            items.add(c);
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#changeList");
        o.addProperty("etag", "\"" + store.largestChangeId() + "\"");
        o.addProperty("selfLink", base + "drive/v2/changes");
        if (next != null) {
            o.addProperty("nextPageToken", next);
            o.addProperty("nextLink", base + "drive/v2/changes?pageToken=" + next);
        }
        o.addProperty("largestChangeId", Long.toString(store.largestChangeId()));
        o.add("items", items);
        sendJson(ex, 200, o);
    }

    private void list(HttpExchange ex, Map<String, String> q, String base) throws IOException, Answered {
        DriveQuery query;
        try {
            query = DriveQuery.parse(q.get("q"));
        } catch (DriveQuery.ParseException e) {
            error(ex, 400, "invalid", "Invalid query", "parameter", "q");
            return;
        }
        int max = DEFAULT_MAX_RESULTS;
        int offset = 0;
        try {
            if (q.get("maxResults") != null) {
                max = Integer.parseInt(q.get("maxResults"));
            }
            if (q.get("pageToken") != null && !q.get("pageToken").isEmpty()) {
                offset = Integer.parseInt(q.get("pageToken"));
            }
        } catch (NumberFormatException e) {
            error(ex, 400, "invalid", "Invalid Value", "parameter", "pageToken");
        }
        max = Math.max(1, Math.min(max, MAX_MAX_RESULTS));
        List<DriveStore.Item> found = new ArrayList<>();
        for (DriveStore.Item i : store.items()) {
            if (query.matches(i, store)) {
                found.add(i);
            }
        }
        JsonArray items = new JsonArray();
        for (int k = offset; k < found.size() && k < offset + max; k++) {
            items.add(fileJson(found.get(k), base));
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#fileList");
        o.addProperty("etag", "\"" + store.largestChangeId() + "\"");
        o.addProperty("selfLink", base + "drive/v2/files");
        if (offset + max < found.size()) {
            o.addProperty("nextPageToken", Integer.toString(offset + max));
            o.addProperty("nextLink", base + "drive/v2/files?pageToken=" + (offset + max));
        }
        o.add("items", items);
        sendJson(ex, 200, o);
    }

    // ================================================================== one file

    private void file(HttpExchange ex, String method, String id, String action, Map<String, String> q,
                      byte[] body, String base) throws IOException, Answered {
        DriveStore.Item i = store.get(id);
        if (i == null) {
            notFound(ex, id);
        }
        if (action != null) {
            // Only trash and untrash are served under a file here; other Drive v2 actions on a
            // file, such as copy and touch, get 404.
            if (!method.equals("POST") || !(action.equals("trash") || action.equals("untrash"))) {
                error(ex, 404, "notFound", "Not Found", null, null);
            }
            if (action.equals("trash")) {
                store.trash(i.getId());
            } else {
                store.untrash(i.getId());
            }
            sendJson(ex, 200, fileJson(store.get(i.getId()), base));
            return;
        }
        switch (method) {
            case "GET":
                if ("media".equals(q.get("alt"))) {
                    media(ex, i);
                } else {
                    sendJson(ex, 200, fileJson(i, base));
                }
                break;
            case "PUT":
            case "PATCH": {
                JsonObject meta = parseMeta(ex, body);
                DriveStore.Item u = update(ex, i.getId(), meta, null, null);
                sendJson(ex, 200, fileJson(u, base));
                break;
            }
            case "DELETE":
                store.delete(i.getId());
                send(ex, 204, null, new byte[0]);
                break;
            default:
                error(ex, 405, "badRequest", "Method not allowed", null, null);
        }
    }

    /** The content, the whole or the range asked for in "Range: bytes=a-b" / "bytes=a-". */
    private void media(HttpExchange ex, DriveStore.Item i) throws IOException, Answered {
        if (i.isFolder()) {
            error(ex, 403, "fileNotDownloadable", "Only files with binary content can be downloaded.",
                    "parameter", "alt");
        }
        byte[] data = store.content(i.getId());
        String ct = i.getMimeType();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || data.length == 0) {
            send(ex, 200, ct, data);
            return;
        }
        long a;
        long b;
        try {
            String r = range.trim();
            if (!r.startsWith("bytes=") || r.indexOf(',') >= 0) {
                throw new NumberFormatException(r);
            }
            r = r.substring(6);
            int dash = r.indexOf('-');
            String sa = r.substring(0, dash).trim();
            String sb = r.substring(dash + 1).trim();
            if (sa.isEmpty()) {              // bytes=-n: the last n
                a = Math.max(0, data.length - Long.parseLong(sb));
                b = data.length - 1;
            } else {
                a = Long.parseLong(sa);
                b = sb.isEmpty() ? data.length - 1 : Math.min(Long.parseLong(sb), data.length - 1);
            }
        } catch (RuntimeException e) {
            send(ex, 200, ct, data);
            return;
        }
        if (a >= data.length || a > b) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            error(ex, 416, "requestedRangeNotSatisfiable", "Request range not satisfiable", null, null);
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + a + "-" + b + "/" + data.length);
        send(ex, 206, ct, Arrays.copyOfRange(data, (int) a, (int) b + 1));
    }

    private DriveStore.Item insert(HttpExchange ex, JsonObject meta, String contentType, byte[] data)
            throws IOException, Answered {
        String mime = str(meta, "mimeType");
        if (mime == null) {
            mime = contentType;
        }
        String title = str(meta, "title");
        String orig = str(meta, "originalFilename");
        if (orig == null && data != null) {        // uploaded content keeps the name it came with
            orig = title;
        }
        if (data == null && !DriveStore.FOLDER_MIME.equals(mime)) {
            data = new byte[0];
        }
        try {
            return store.insert(title, mime, parents(meta), orig, DriveStore.FOLDER_MIME.equals(mime) ? null : data);
        } catch (IllegalArgumentException e) {
            notFound(ex, e.getMessage());
            return null;
        }
    }

    private DriveStore.Item update(HttpExchange ex, String id, JsonObject meta, String contentType, byte[] data)
            throws IOException, Answered {
        String mime = str(meta, "mimeType");
        if (mime == null && data != null) {
            mime = contentType;
        }
        try {
            DriveStore.Item u = store.update(id, str(meta, "title"), mime, parents(meta),
                    str(meta, "originalFilename"), data);
            if (u == null) {
                notFound(ex, id);
            }
            return u;
        } catch (IllegalArgumentException e) {
            notFound(ex, e.getMessage());
            return null;
        }
    }

    // ================================================================== upload

    private void upload(HttpExchange ex, String method, String rest, Map<String, String> q, byte[] body,
                        String base) throws IOException, Answered {
        String fileId = null;
        if (rest.startsWith("/") && rest.length() > 1) {
            fileId = URLDecoder.decode(rest.substring(1), StandardCharsets.UTF_8);
        } else if (!rest.isEmpty()) {
            error(ex, 404, "notFound", "Not Found", null, null);
        }
        String uploadId = q.get("upload_id");
        if (uploadId != null) {
            chunk(ex, method, uploadId, body, base);
            return;
        }
        if (fileId == null ? !method.equals("POST") : !(method.equals("PUT") || method.equals("PATCH"))) {
            error(ex, 405, "badRequest", "Method not allowed", null, null);
        }
        if (fileId != null && store.get(fileId) == null) {
            notFound(ex, fileId);
        }
        String type = q.get("uploadType");
        if ("media".equals(type)) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            DriveStore.Item i = fileId == null ? insert(ex, new JsonObject(), ct, body)
                    : update(ex, fileId, new JsonObject(), ct, body);
            sendJson(ex, 200, fileJson(i, base));
        } else if ("resumable".equals(type)) {
            JsonObject meta = parseMeta(ex, body);
            if (fileId == null) {
                for (String p : parents(meta) == null ? new ArrayList<String>() : parents(meta)) {
                    DriveStore.Item pi = store.get(p);
                    if (pi == null || !pi.isFolder()) {
                        notFound(ex, p);
                    }
                }
            }
            String ct = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String id = "ADPycd" + DriveStore.randomId(60).substring(1);
            uploads.put(id, new Upload(fileId, meta, ct != null ? ct : "application/octet-stream"));
            String where = base + "upload/drive/v2/files" + (fileId == null ? "" : "/" + fileId)
                    + "?uploadType=resumable&upload_id=" + id;
            ex.getResponseHeaders().add("Location", where);
            ex.getResponseHeaders().add("X-GUploader-UploadID", id);
            send(ex, 200, null, new byte[0]);
        } else {
            // uploadType=multipart, which Drive v2 accepts for metadata and content in one
            // request, gets this 400 here, as does an upload with no uploadType.
            error(ex, 400, "invalid", "Invalid Value: uploadType " + type + " is not served here",
                    "parameter", "uploadType");
        }
    }

    /**
     * A PUT on an upload session: "Content-Range: bytes a-b/total" (total or *) adds bytes a..b;
     * "bytes * /total" asks how far it is. Answers 308 with "Range: bytes=0-n" while the content is
     * not complete, and the file once it is.
     */
    private void chunk(HttpExchange ex, String method, String uploadId, byte[] body, String base)
            throws IOException, Answered {
        Upload u = uploads.get(uploadId);
        if (u == null) {
            error(ex, 404, "notFound", "No such upload session", null, null);
        }
        if (!method.equals("PUT") && !method.equals("POST")) {
            error(ex, 405, "badRequest", "Method not allowed", null, null);
        }
        synchronized (u) {
            String cr = ex.getRequestHeaders().getFirst("Content-Range");
            long total = -1;
            if (cr == null) {
                u.data.reset();
                u.data.write(body);
                total = body.length;
            } else {
                String r = cr.trim();
                if (!r.startsWith("bytes ")) {
                    error(ex, 400, "badContent", "Bad Content-Range", "header", "Content-Range");
                }
                r = r.substring(6).trim();
                int slash = r.indexOf('/');
                if (slash < 0) {
                    error(ex, 400, "badContent", "Bad Content-Range", "header", "Content-Range");
                }
                String span = r.substring(0, slash).trim();
                String tot = r.substring(slash + 1).trim();
                try {
                    if (!tot.equals("*")) {
                        total = Long.parseLong(tot);
                    }
                    if (!span.equals("*")) {
                        int dash = span.indexOf('-');
                        long a = Long.parseLong(span.substring(0, dash));
                        long b = Long.parseLong(span.substring(dash + 1));
                        if (a > u.data.size() || b - a + 1 != body.length) {
                            error(ex, 400, "badContent", "Content-Range does not fit the upload", "header",
                                    "Content-Range");
                        }
                        if (a < u.data.size()) {      // sent again: keep what came before a
                            byte[] keep = Arrays.copyOf(u.data.toByteArray(), (int) a);
                            u.data.reset();
                            u.data.write(keep);
                        }
                        u.data.write(body);
                    }
                } catch (RuntimeException e) {
                    error(ex, 400, "badContent", "Bad Content-Range", "header", "Content-Range");
                }
            }
            if (total >= 0 && u.data.size() >= total) {
                uploads.remove(uploadId);
                byte[] data = Arrays.copyOf(u.data.toByteArray(), (int) total);
                DriveStore.Item i;
                if (u.fileId == null) {
                    i = insert(ex, u.meta, u.contentType, data);
                } else {
                    i = update(ex, u.fileId, u.meta, u.contentType, data);
                }
                sendJson(ex, 200, fileJson(i, base));
                return;
            }
            if (u.data.size() > 0) {
                ex.getResponseHeaders().add("Range", "bytes=0-" + (u.data.size() - 1));
            }
            send(ex, 308, null, new byte[0]);
        }
    }

    // ================================================================== JSON of the resources

    private JsonObject fileJson(DriveStore.Item i, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", "drive#file");
        o.addProperty("id", i.getId());
        o.addProperty("etag", "\"" + i.getChangeId() + "\"");
        o.addProperty("selfLink", base + "drive/v2/files/" + i.getId());
        o.addProperty("title", i.getTitle());
        o.addProperty("mimeType", i.getMimeType());
        JsonObject labels = new JsonObject();
        // starred, hidden and restricted are always false and viewed is always true here, while
        // Drive reports each file's own state of these labels.
        labels.addProperty("starred", false);
        labels.addProperty("hidden", false);
        labels.addProperty("trashed", i.isTrashed());
        labels.addProperty("restricted", false);
        labels.addProperty("viewed", true);
        o.add("labels", labels);
        o.addProperty("explicitlyTrashed", i.isExplicitlyTrashed());
        o.addProperty("createdDate", date(i.getCreated()));
        o.addProperty("modifiedDate", date(i.getModified()));
        o.addProperty("modifiedByMeDate", date(i.getModified()));
        o.addProperty("lastViewedByMeDate", date(i.getModified()));
        o.addProperty("markedViewedByMeDate", "1970-01-01T00:00:00.000Z");
        o.addProperty("version", Long.toString(i.getChangeId()));
        JsonArray parents = new JsonArray();
        for (String p : i.parentIds()) {
            JsonObject pr = new JsonObject();
            pr.addProperty("kind", "drive#parentReference");
            pr.addProperty("id", p);
            pr.addProperty("selfLink", base + "drive/v2/files/" + i.getId() + "/parents/" + p);
            pr.addProperty("parentLink", base + "drive/v2/files/" + p);
            pr.addProperty("isRoot", p.equals(store.rootId()));
            parents.add(pr);
        }
        o.add("parents", parents);
        JsonArray ownerNames = new JsonArray();
        ownerNames.add(displayName());
        o.add("ownerNames", ownerNames);
        JsonArray owners = new JsonArray();
        owners.add(userJson());
        o.add("owners", owners);
        o.addProperty("lastModifyingUserName", displayName());
        o.add("lastModifyingUser", userJson());
        o.addProperty("editable", true);
        o.addProperty("copyable", true);
        o.addProperty("writersCanShare", true);
        o.addProperty("shared", false);
        o.addProperty("appDataContents", false);
        JsonArray spaces = new JsonArray();
        spaces.add("drive");
        o.add("spaces", spaces);
        o.addProperty("quotaBytesUsed", Long.toString(i.getSize()));
        if (!i.isFolder()) {
            o.addProperty("downloadUrl", base + "drive/v2/files/" + i.getId() + "?alt=media&source=downloadUrl");
            o.addProperty("webContentLink", base + "drive/v2/files/" + i.getId() + "?alt=media&export=download");
            if (i.getOriginalFilename() != null) {
                o.addProperty("originalFilename", i.getOriginalFilename());
            }
            String t = i.getTitle();
            int dot = t.lastIndexOf('.');
            o.addProperty("fileExtension", dot >= 0 ? t.substring(dot + 1) : "");
            o.addProperty("fullFileExtension", dot >= 0 ? t.substring(dot + 1) : "");
            o.addProperty("md5Checksum", i.getMd5());
            o.addProperty("fileSize", Long.toString(i.getSize()));
            o.addProperty("headRevisionId", "0B" + i.getChangeId());
        }
        return o;
    }

    private JsonObject userJson() {
        JsonObject u = new JsonObject();
        u.addProperty("kind", "drive#user");
        u.addProperty("displayName", displayName());
        u.addProperty("isAuthenticatedUser", true);
        u.addProperty("permissionId", permissionId());
        u.addProperty("emailAddress", store.email());
        return u;
    }

    private String displayName() {
        String e = store.email();
        int at = e.indexOf('@');
        return at > 0 ? e.substring(0, at) : e;
    }

    private String permissionId() {
        return Long.toString(Math.abs((long) store.email().hashCode()) * 1000003L);
    }

    private static String date(long millis) {
        return RFC3339.format(Instant.ofEpochMilli(millis));
    }

    // ================================================================== helpers

    private JsonObject parseMeta(HttpExchange ex, byte[] body) throws IOException, Answered {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                return e.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        error(ex, 400, "parseError", "Parse Error", null, null);
        return null;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The parent ids in the metadata, or null when it names none. */
    private static List<String> parents(JsonObject meta) {
        JsonElement e = meta.get("parents");
        if (e == null || !e.isJsonArray()) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (JsonElement p : e.getAsJsonArray()) {
            if (p.isJsonObject() && p.getAsJsonObject().get("id") != null) {
                out.add(p.getAsJsonObject().get("id").getAsString());
            }
        }
        return out;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("gzip")) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void notFound(HttpExchange ex, String id) throws IOException, Answered {
        error(ex, 404, "notFound", "File not found: " + id, "parameter", "fileId");
    }

    /** Sends Google's JSON error object and ends the request. */
    private void error(HttpExchange ex, int code, String reason, String message, String locationType,
                       String location) throws IOException, Answered {
        JsonObject err = new JsonObject();
        err.addProperty("domain", "global");
        err.addProperty("reason", reason);
        err.addProperty("message", message);
        if (location != null) {
            err.addProperty("locationType", locationType);
            err.addProperty("location", location);
        }
        JsonArray errors = new JsonArray();
        errors.add(err);
        JsonObject e = new JsonObject();
        e.add("errors", errors);
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        sendJson(ex, code, o);
        throw new Answered();
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, JSON, o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
