/*
 * Stand-in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com, API v2) that
 * the app's Dropbox sync (DropBoxCoreAPI, on Dropbox's Java SDK) talks to. A small HTTP server on
 * this machine (127.0.0.1 only), plain Java 17 with com.sun.net.httpserver and Gson, no Android
 * classes, working on its own DropboxStore.
 *
 * The app is pointed at it with the Java system property cloud.dropbox.host set to baseUrl()
 * (e.g. http://127.0.0.1:8790): the SDK builds https://<Dropbox host>/2/... URLs, and
 * DropBoxCoreAPI's requestor sends them to that base instead, over plain http.
 *
 * Answers, for real, the routes the SDK sends for the calls the app makes:
 *   RPC (JSON body):   /2/users/get_current_account, /2/users/get_space_usage,
 *                      /2/files/get_metadata, /2/files/list_folder, /2/files/list_folder/continue,
 *                      /2/files/create_folder_v2, /2/files/delete_v2, /2/files/move_v2
 *   content (argument in the Dropbox-API-Arg header, data in the body):
 *                      /2/files/upload, /2/files/upload_session/start, /append_v2, /finish,
 *                      /2/files/download (result in the Dropbox-API-Result header)
 * Every call needs "Authorization: Bearer <token>", the token being the system property
 * cloud.dropbox.token (default DEFAULT_TOKEN, the one the SDK sign-in stand-in hands out) or
 * what setToken gave; any other gets 401 invalid_access_token. Route errors come as 409 with
 * Dropbox's error JSON (path/not_found, path/conflict, insufficient_space, ...). Listings are
 * paged (2000 entries a page) and their cursors also give the changes made since.
 *
 * Start on its own:  java -cp <classes>:<gson.jar> dropboxstandin.DropboxStandIn [port]
 * From tests:        DropboxStandIn s = new DropboxStandIn(); s.start(0);
 *                    System.setProperty("cloud.dropbox.host", s.baseUrl()); ... s.stop();
 * Setting cloud.dropbox.standin.log=true prints each request.
 */
package dropboxstandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class DropboxStandIn {

    /** The system property that points the app at a server like this one. */
    public static final String HOST_PROPERTY = "cloud.dropbox.host";
    public static final String TOKEN_PROPERTY = "cloud.dropbox.token";
    /** The token the Dropbox sign-in stand-in (stubs/com/dropbox/core/android) hands out by default. */
    public static final String DEFAULT_TOKEN = "dropbox-test-token";

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /** Thrown by a route to answer with an error. */
    private static final class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(body);
            this.status = status;
            this.body = body;
        }
    }

    private final DropboxStore store = new DropboxStore();
    private final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextSession = new AtomicLong(1);
    /**
     * One fixed bearer token is the only one accepted here, unlike Dropbox, which accepts each
     * OAuth token it issued for the account; setToken swaps that single token for all later calls.
     */
    private volatile String token = System.getProperty(TOKEN_PROPERTY, DEFAULT_TOKEN);
    /**
     * The account is fixed: get_current_account answers with this e-mail and name whatever the
     * token is, where Dropbox answers with the account the token belongs to.
     */
    private final String email = "dropbox.user@example.com";
    private final String displayName = "Test User";
    /**
     * Listings always come in pages of this size; list_folder's limit argument, which Dropbox
     * takes, is never read here.
     */
    private final int pageSize = 2000;
    private final boolean log = Boolean.getBoolean("cloud.dropbox.standin.log");
    private HttpServer server;
    private ExecutorService executor;

    public DropboxStore store() {
        return store;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** Starts on 127.0.0.1 at the port (0: any free one) and returns the port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        DropboxStandIn s = new DropboxStandIn();
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Dropbox stand-in at http://127.0.0.1:" + port + "  (-D" + HOST_PROPERTY + "=http://127.0.0.1:" + port + ")");
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (log) {
                System.out.println("[dropbox stand-in] " + ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
            }
            try {
                if (!"POST".equals(ex.getRequestMethod())) {
                    throw new Reply(405, "Method not allowed");
                }
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.equals("Bearer " + token)) {
                    throw new Reply(401, error("invalid_access_token/", tag("invalid_access_token")));
                }
                route(ex, path, body);
            } catch (Reply r) {
                send(ex, r.status, r.status == 400 ? "text/plain; charset=utf-8" : "application/json", r.body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, byte[] body) throws Reply, IOException {
        switch (path) {
            case "/2/users/get_current_account":
                json(ex, account());
                return;
            case "/2/users/get_space_usage": {
                JsonObject usage = new JsonObject();
                usage.addProperty("used", store.used());
                JsonObject allocation = tag("individual");
                allocation.addProperty("allocated", store.quota());
                usage.add("allocation", allocation);
                json(ex, usage);
                return;
            }
            case "/2/files/get_metadata": {
                DropboxStore.Item item = lookup(pathArg(rpcArg(body), "path"), "path");
                // An empty path gives metadata for a root folder here, whereas Dropbox refuses
                // metadata for the root folder with a 400 error.
                json(ex, item == null ? rootFolder() : metadata(item));
                return;
            }
            case "/2/files/list_folder": {
                JsonObject arg = rpcArg(body);
                String folder = pathArg(arg, "path");
                boolean recursive = arg.has("recursive") && arg.get("recursive").getAsBoolean();
                json(ex, listPage(folder, recursive, store.currentSeq(), 0));
                return;
            }
            case "/2/files/list_folder/continue":
                json(ex, listContinue(rpcArg(body)));
                return;
            case "/2/files/create_folder_v2": {
                String folder = pathArg(rpcArg(body), "path");
                try {
                    json(ex, wrap(store.createFolder(folder)));
                } catch (DropboxStore.StoreException e) {
                    throw writeError("path", e);
                }
                return;
            }
            case "/2/files/delete_v2": {
                String target = pathArg(rpcArg(body), "path");
                try {
                    json(ex, wrap(store.delete(target)));
                } catch (DropboxStore.StoreException e) {
                    JsonObject err = tag("path_lookup");
                    err.add("path_lookup", tag(e.tag));
                    throw new Reply(409, error("path_lookup/" + e.tag + "/", err));
                }
                return;
            }
            case "/2/files/move_v2": {
                JsonObject arg = rpcArg(body);
                try {
                    json(ex, wrap(store.move(pathArg(arg, "from_path"), pathArg(arg, "to_path"))));
                } catch (DropboxStore.StoreException e) {
                    JsonObject err = tag(e.tag);
                    if (e.detail != null) {
                        JsonObject inner = tag(e.detail);
                        if ("conflict".equals(e.detail)) {
                            inner.add("conflict", tag("file"));
                        }
                        err.add(e.tag, inner);
                    }
                    throw new Reply(409, error(e.getMessage() + "/", err));
                }
                return;
            }
            case "/2/files/upload": {
                JsonObject arg = contentArg(ex);
                commit(ex, arg, body, "path");
                return;
            }
            case "/2/files/upload_session/start": {
                // The Dropbox-API-Arg of start, such as its close flag, is not read, and a session
                // stays in memory until finish removes it, with no time limit, unlike Dropbox,
                // where an upload session can be used for at most seven days.
                String id = "session" + nextSession.getAndIncrement();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(body);
                sessions.put(id, data);
                JsonObject result = new JsonObject();
                result.addProperty("session_id", id);
                json(ex, result);
                return;
            }
            case "/2/files/upload_session/append_v2": {
                JsonObject arg = contentArg(ex);
                sessionData(arg.getAsJsonObject("cursor"), false).write(body);
                json(ex, JsonNull.INSTANCE);
                return;
            }
            case "/2/files/upload_session/finish": {
                JsonObject arg = contentArg(ex);
                ByteArrayOutputStream data = sessionData(arg.getAsJsonObject("cursor"), true);
                data.write(body);
                sessions.remove(arg.getAsJsonObject("cursor").get("session_id").getAsString());
                commit(ex, arg.getAsJsonObject("commit"), data.toByteArray(), null);
                return;
            }
            case "/2/files/download": {
                DropboxStore.Item item = lookup(pathArg(contentArg(ex), "path"), "path");
                if (item == null || item.folder) {
                    JsonObject err = tag("path");
                    err.add("path", tag("not_file"));
                    throw new Reply(409, error("path/not_file/", err));
                }
                byte[] data;
                synchronized (store) {
                    data = item.data.clone();
                }
                ex.getResponseHeaders().set("Dropbox-API-Result", ascii(metadata(item).toString()));
                send(ex, 200, "application/octet-stream", data);
                return;
            }
            default:
                throw new Reply(400, "Unknown API function: \"" + path + "\"");
        }
    }

    // ------------------------------------------------------------------ routes

    private JsonObject account() {
        JsonObject name = new JsonObject();
        String[] parts = displayName.split(" ", 2);
        name.addProperty("given_name", parts[0]);
        name.addProperty("surname", parts.length > 1 ? parts[1] : "");
        name.addProperty("familiar_name", parts[0]);
        name.addProperty("display_name", displayName);
        name.addProperty("abbreviated_name", displayName.substring(0, 1));
        JsonObject account = new JsonObject();
        // account ids are 40 characters long
        String id = "dbid:" + Integer.toHexString(email.hashCode());
        account.addProperty("account_id", (id + "0".repeat(40)).substring(0, 40));
        account.add("name", name);
        account.addProperty("email", email);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "http://127.0.0.1/referrals");
        account.addProperty("is_paired", false);
        account.add("account_type", tag("basic"));
        JsonObject root = tag("user");
        root.addProperty("root_namespace_id", "1");
        root.addProperty("home_namespace_id", "1");
        account.add("root_info", root);
        return account;
    }

    /** The item at the path; null for the root; a 409 "not_found" under the error tag when none. */
    private DropboxStore.Item lookup(String path, String errorTag) throws Reply {
        if (path.isEmpty()) {
            return null;
        }
        DropboxStore.Item item = store.get(path);
        if (item == null) {
            JsonObject err = tag(errorTag);
            err.add(errorTag, tag("not_found"));
            throw new Reply(409, error(errorTag + "/not_found/", err));
        }
        return item;
    }

    private JsonObject listPage(String folder, boolean recursive, long seq, int offset) throws Reply {
        List<DropboxStore.Item> items;
        try {
            items = store.list(folder, recursive);
        } catch (DropboxStore.StoreException e) {
            JsonObject err = tag("path");
            err.add("path", tag(e.tag));
            throw new Reply(409, error("path/" + e.tag + "/", err));
        }
        int end = Math.min(items.size(), offset + pageSize);
        JsonObject result = new JsonObject();
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        for (DropboxStore.Item item : items.subList(Math.min(offset, end), end)) {
            entries.add(metadata(item));
        }
        result.add("entries", entries);
        boolean more = end < items.size();
        result.addProperty("cursor", cursor(folder, recursive, seq, more ? end : -1));
        result.addProperty("has_more", more);
        return result;
    }

    private JsonObject listContinue(JsonObject arg) throws Reply {
        JsonObject c;
        try {
            c = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(arg.get("cursor").getAsString()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Reply(409, error("reset/", tag("reset")));
        }
        String folder = c.get("p").getAsString();
        boolean recursive = c.get("r").getAsBoolean();
        int offset = c.get("o").getAsInt();
        if (offset >= 0) {
            return listPage(folder, recursive, c.get("s").getAsLong(), offset);
        }
        // a cursor at the end of a listing: what changed since
        long seq = store.currentSeq();
        JsonObject result = new JsonObject();
        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        for (DropboxStore.Item item : store.changes(folder, recursive, c.get("s").getAsLong())) {
            entries.add(metadata(item));
        }
        result.add("entries", entries);
        result.addProperty("cursor", cursor(folder, recursive, seq, -1));
        result.addProperty("has_more", false);
        return result;
    }

    private static String cursor(String folder, boolean recursive, long seq, int offset) {
        JsonObject c = new JsonObject();
        c.addProperty("p", folder);
        c.addProperty("r", recursive);
        c.addProperty("s", seq);
        c.addProperty("o", offset);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(c.toString().getBytes(StandardCharsets.UTF_8));
    }

    private ByteArrayOutputStream sessionData(JsonObject cursor, boolean finish) throws Reply {
        ByteArrayOutputStream data = sessions.get(cursor.get("session_id").getAsString());
        if (data == null) {
            JsonObject notFound = tag("not_found");
            if (finish) {
                JsonObject err = tag("lookup_failed");
                err.add("lookup_failed", notFound);
                throw new Reply(409, error("lookup_failed/not_found/", err));
            }
            throw new Reply(409, error("not_found/", notFound));
        }
        long offset = cursor.get("offset").getAsLong();
        if (offset != data.size()) {
            JsonObject wrong = tag("incorrect_offset");
            wrong.addProperty("correct_offset", data.size());
            if (finish) {
                JsonObject err = tag("lookup_failed");
                err.add("lookup_failed", wrong);
                throw new Reply(409, error("lookup_failed/incorrect_offset/", err));
            }
            throw new Reply(409, error("incorrect_offset/", wrong));
        }
        return data;
    }

    /** Writes an upload; uploadErrorTag "path" for /upload's error form, null for finish's. */
    private void commit(HttpExchange ex, JsonObject commit, byte[] data, String uploadErrorTag) throws Reply, IOException {
        String path = pathArg(commit, "path");
        String mode = "add";
        if (commit.has("mode")) {
            JsonElement m = commit.get("mode");
            mode = m.isJsonObject() ? m.getAsJsonObject().get(".tag").getAsString() : m.getAsString();
        }
        try {
            DropboxStore.Item old = store.get(path);
            // Only add mode is refused for a file already at the path. Update is treated as
            // overwrite, without comparing its rev, and autorename is never read. Dropbox refuses
            // an update whose rev differs and, with autorename set, saves under a new name instead
            // of failing.
            if (old != null && !old.folder && "add".equals(mode)) {
                throw new DropboxStore.StoreException("conflict", "file");
            }
            // The upload's client_modified argument is not read, so the stored dates come from the
            // store alone, while Dropbox keeps the client_modified it was given as the file's
            // client_modified.
            json(ex, metadata(store.putFile(path, data)));
        } catch (DropboxStore.StoreException e) {
            JsonObject reason = tag(e.tag);
            if (e.detail != null) {
                reason.add(e.tag, tag(e.detail));
            }
            JsonObject err = tag("path");
            if (uploadErrorTag != null) {
                // UploadError.path is an UploadWriteFailed, whose fields sit beside the tag
                err.add("reason", reason);
                err.addProperty("upload_session_id", "none");
            } else {
                err.add("path", reason);
            }
            throw new Reply(409, error("path/" + e.getMessage() + "/", err));
        }
    }

    // ------------------------------------------------------------------ JSON

    private static JsonObject tag(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static String error(String summary, JsonObject error) {
        JsonObject o = new JsonObject();
        o.addProperty("error_summary", summary);
        o.add("error", error);
        return o.toString();
    }

    private static Reply writeError(String tag, DropboxStore.StoreException e) {
        JsonObject reason = tag(e.tag);
        if (e.detail != null) {
            reason.add(e.tag, tag(e.detail));
        }
        JsonObject err = tag(tag);
        err.add(tag, reason);
        return new Reply(409, error(tag + "/" + e.getMessage() + "/", err));
    }

    private static JsonObject rootFolder() {
        JsonObject o = tag("folder");
        o.addProperty("name", "");
        o.addProperty("id", "id:root");
        return o;
    }

    private static JsonObject metadata(DropboxStore.Item item) {
        JsonObject o = tag(item.deleted ? "deleted" : item.folder ? "folder" : "file");
        o.addProperty("name", item.name());
        o.addProperty("path_lower", item.pathLower());
        o.addProperty("path_display", item.pathDisplay);
        if (item.deleted) {
            return o;
        }
        o.addProperty("id", item.id);
        if (!item.folder) {
            o.addProperty("client_modified", DATE.format(item.clientModified));
            o.addProperty("server_modified", DATE.format(item.serverModified));
            o.addProperty("rev", String.format("%09x", item.rev));
            o.addProperty("size", item.data.length);
            o.addProperty("is_downloadable", true);
        }
        return o;
    }

    private static JsonObject wrap(DropboxStore.Item item) {
        JsonObject o = new JsonObject();
        o.add("metadata", metadata(item));
        return o;
    }

    private static JsonObject rpcArg(byte[] body) throws Reply {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Reply(400, "Error in call: could not decode input as JSON");
        }
    }

    private static JsonObject contentArg(HttpExchange ex) throws Reply {
        String arg = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null && ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("arg=")) {
                    arg = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
        }
        if (arg == null) {
            throw new Reply(400, "Error in call: missing Dropbox-API-Arg");
        }
        return rpcArg(arg.getBytes(StandardCharsets.UTF_8));
    }

    private static String pathArg(JsonObject arg, String name) throws Reply {
        String path = arg.has(name) ? arg.get(name).getAsString() : null;
        if (!DropboxStore.isValidPath(path)) {
            throw new Reply(400, "Error in call: invalid path " + path);
        }
        return path;
    }

    /** JSON for an HTTP header: characters past ASCII as \\uXXXX escapes. */
    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char ch : json.toCharArray()) {
            if (ch < 0x7f) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
