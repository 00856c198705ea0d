/*
 * Stand-in for SugarSync's API server (api.sugarsync.com) that the app's SugarSync sync
 * (SugarSyncApi) talks to. A small HTTP server on this machine (127.0.0.1 only), plain Java 17
 * with com.sun.net.httpserver, no Android classes, with an in-memory store of one user's folders
 * and files.
 *
 * The app is pointed at it with the Java system property cloud.sugarsync.base set to baseUrl()
 * (e.g. http://127.0.0.1:8791); every other URL the app uses is a ref this server hands out.
 *
 * Answers, for real, the XML the app sends and parses:
 *   POST /app-authorization   user name and password (checked: a wrong one gets 401) ->
 *                             201, Location: the refresh token
 *   POST /authorization       refresh token -> 201, Location: an access token, body
 *                             <authorization><expiration/><user/></authorization>
 *   GET  /user                user: refs (magicBriefcase ...) and quota (limit, usage)
 *   GET  /folder/{id}         folder; GET /folder/{id}/contents its collectionContents
 *   POST /folder/{id}         <folder><displayName/></folder> makes a folder, a <file> element
 *                             (also the app's "< file>...< /file>" form) makes an empty file;
 *                             201, Location: the new ref
 *   PUT  /folder/{id}, /file/{id}   rename (displayName); DELETE them (a folder with its content)
 *   GET  /file/{id}           file; GET|PUT /file/{id}/data its content
 * Every call but the two authorizations needs "Authorization: <access token>" (else 401, and the
 * app gets a new access token with its refresh token). Refresh tokens are derived from the user
 * name and password, so they stay valid across restarts while the password does. Dates are
 * written as 2012-05-08T14:23:45.123+00:00, the 29-character form the app cuts apart.
 *
 * The user is the system properties cloud.sugarsync.user / cloud.sugarsync.password (defaults
 * DEFAULT_USER / DEFAULT_PASSWORD) or what setUser gave.
 * Start on its own:  java -cp <classes> sugarsyncstandin.SugarSyncStandIn [port]
 * From tests:        SugarSyncStandIn s = new SugarSyncStandIn(); s.start(0);
 *                    System.setProperty("cloud.sugarsync.base", s.baseUrl()); ... s.stop();
 * Setting cloud.sugarsync.standin.log=true prints each request.
 */
package sugarsyncstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SugarSyncStandIn {

    public static final String BASE_PROPERTY = "cloud.sugarsync.base";
    public static final String USER_PROPERTY = "cloud.sugarsync.user";
    public static final String PASSWORD_PROPERTY = "cloud.sugarsync.password";
    public static final String DEFAULT_USER = "sugarsync.user@example.com";
    public static final String DEFAULT_PASSWORD = "sugarsync-test-password";

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx").withZone(ZoneOffset.UTC);
    private static final Pattern DISPLAY_NAME = Pattern.compile("<displayName>(.*?)</displayName>", Pattern.DOTALL);

    /** A folder or a file. */
    public static final class Node {
        public final String id;
        public final boolean folder;
        public String name;
        public Node parent;
        public String mediaType;
        /** null until data is put */
        public byte[] data;
        public final Instant created = Instant.now();
        public Instant modified = created;
        final Map<String, Node> children = new LinkedHashMap<>();

        Node(String id, boolean folder, String name) {
            this.id = id;
            this.folder = folder;
            this.name = name;
        }

        public List<Node> children() {
            return new ArrayList<>(children.values());
        }

        long size() {
            if (!folder) {
                return data == null ? 0 : data.length;
            }
            long size = 0;
            for (Node child : children.values()) {
                size += child.size();
            }
            return size;
        }
    }

    /** Thrown by a route to answer with a status and no body. */
    private static final class Reply extends Exception {
        final int status;

        Reply(int status) {
            super(String.valueOf(status));
            this.status = status;
        }
    }

    private final Map<String, Node> nodes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<>();
    private final Node magicBriefcase;
    private volatile String user = System.getProperty(USER_PROPERTY, DEFAULT_USER);
    private volatile String password = System.getProperty(PASSWORD_PROPERTY, DEFAULT_PASSWORD);
    /**
     * The quota limit here is a fixed 5 GiB for the one user, and usage counts only what sits
     * under the Magic Briefcase, whereas SugarSync reports each account's own plan limit and
     * usage.
     */
    private final long quota = 5L * 1024 * 1024 * 1024;
    private long nextId = 1;
    private final boolean log = Boolean.getBoolean("cloud.sugarsync.standin.log");
    private HttpServer server;
    private ExecutorService executor;

    public SugarSyncStandIn() {
        magicBriefcase = new Node("mb", true, "Magic Briefcase");
        nodes.put(magicBriefcase.id, magicBriefcase);
    }

    public void setUser(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** The user's Magic Briefcase, the folder the app keeps its sync folder in. */
    public Node magicBriefcase() {
        return magicBriefcase;
    }

    /** The child of the folder with that name, null if none. */
    public synchronized Node child(Node folder, String name) {
        for (Node child : folder.children.values()) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }

    public synchronized Node addFolder(Node folder, String name) {
        return add(folder, name, true);
    }

    /** A file with the given content; null data gives a file made but never written. */
    public synchronized Node addFile(Node folder, String name, byte[] data, String mediaType) {
        Node node = add(folder, name, false);
        node.data = data;
        node.mediaType = mediaType;
        return node;
    }

    private Node add(Node folder, String name, boolean isFolder) {
        Node node = new Node((isFolder ? "d" : "f") + (nextId++), isFolder, name);
        node.parent = folder;
        folder.children.put(node.id, node);
        folder.modified = Instant.now();
        nodes.put(node.id, node);
        return node;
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
        SugarSyncStandIn s = new SugarSyncStandIn();
        int port = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("SugarSync stand-in at http://127.0.0.1:" + port + "  (-D" + BASE_PROPERTY + "=http://127.0.0.1:" + port + ")");
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (log) {
                System.out.println("[sugarsync stand-in] " + method + " " + path);
            }
            try {
                route(ex, method, path, body);
            } catch (Reply r) {
                send(ex, r.status, null, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, new byte[0]);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] body) throws Reply, IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/app-authorization") && method.equals("POST")) {
            String u = element(text, "username");
            String p = element(text, "password");
            // Only the username and password are read and checked; the application, accessKeyId
            // and privateAccessKey elements that SugarSync's app-authorization also requires and
            // verifies are ignored by this stub.
            if (u == null || p == null || !u.equals(user) || !p.equals(password)) {
                throw new Reply(401);
            }
            ex.getResponseHeaders().set("Location", baseUrl() + "/app-authorization/" + refreshId());
            send(ex, 201, null, new byte[0]);
            return;
        }
        if (path.equals("/authorization") && method.equals("POST")) {
            String refresh = element(text, "refreshToken");
            if (refresh == null || !refresh.equals(baseUrl() + "/app-authorization/" + refreshId())) {
                throw new Reply(401);
            }
            String token = baseUrl() + "/authorization/" + UUID.randomUUID();
            // Access tokens stored here are never removed, so they stay valid until the server
            // stops. The expiration written below is an hour ahead only for show, whereas
            // SugarSync access tokens expire and are then refused.
            accessTokens.put(token, Boolean.TRUE);
            ex.getResponseHeaders().set("Location", token);
            xml(ex, 201, "<authorization><expiration>" + DATE.format(Instant.now().plusSeconds(3600))
                    + "</expiration><user>" + baseUrl() + "/user</user></authorization>");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !accessTokens.containsKey(auth)) {
            throw new Reply(401);
        }
        if (path.equals("/user") && method.equals("GET")) {
            xml(ex, 200, userXml());
            return;
        }
        // Only the path is matched and the query string is dropped. So the type=folder and
        // type=file refs that folderXml hands out return the full mixed listing here, and start or
        // max paging parameters have no effect, unlike SugarSync, which filters and pages by them.
        Matcher m = Pattern.compile("/(folder|file)/([^/]+)(/contents|/data)?").matcher(path);
        if (!m.matches()) {
            throw new Reply(404);
        }
        synchronized (this) {
            Node node = nodes.get(m.group(2));
            if (node == null || node.folder != m.group(1).equals("folder")) {
                throw new Reply(404);
            }
            String sub = m.group(3);
            if (sub == null) {
                switch (method) {
                    case "GET":
                        xml(ex, 200, node.folder ? folderXml(node) : fileXml(node, "file", false));
                        return;
                    case "POST":
                        if (!node.folder) {
                            throw new Reply(400);
                        }
                        create(ex, node, text);
                        return;
                    case "PUT": {
                        String name = displayName(text);
                        if (name == null || name.isEmpty()) {
                            throw new Reply(400);
                        }
                        node.name = name;
                        node.modified = Instant.now();
                        send(ex, 204, null, new byte[0]);
                        return;
                    }
                    case "DELETE":
                        if (node == magicBriefcase) {
                            throw new Reply(403);
                        }
                        delete(node);
                        send(ex, 204, null, new byte[0]);
                        return;
                    default:
                        throw new Reply(405);
                }
            }
            if (sub.equals("/contents") && node.folder && method.equals("GET")) {
                xml(ex, 200, contentsXml(node));
                return;
            }
            if (sub.equals("/data") && !node.folder) {
                if (method.equals("GET")) {
                    if (node.data == null) {
                        throw new Reply(404);
                    }
                    send(ex, 200, node.mediaType == null ? "application/octet-stream" : node.mediaType, node.data);
                    return;
                }
                if (method.equals("PUT")) {
                    node.data = body;
                    node.modified = Instant.now();
                    node.parent.modified = node.modified;
                    send(ex, 204, null, new byte[0]);
                    return;
                }
            }
            throw new Reply(405);
        }
    }

    /** The refresh token's id: fixed for a user name and password. */
    private String refreshId() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((user + "\n" + password).getBytes(StandardCharsets.UTF_8));
            return "rt" + HexFormat.of().formatHex(hash, 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void create(HttpExchange ex, Node folder, String text) throws Reply, IOException {
        String name = displayName(text);
        if (name == null || name.isEmpty()) {
            throw new Reply(400);
        }
        Node node;
        if (Pattern.compile("<\\s*folder\\b").matcher(text).find()) {
            node = addFolder(folder, name);
        } else if (Pattern.compile("<\\s*file\\b").matcher(text).find()) {
            node = addFile(folder, name, null, element(text, "mediaType"));
        } else {
            throw new Reply(400);
        }
        ex.getResponseHeaders().set("Location", ref(node));
        send(ex, 201, null, new byte[0]);
    }

    private void delete(Node node) {
        for (Node child : node.children()) {
            delete(child);
        }
        nodes.remove(node.id);
        node.parent.children.remove(node.id);
        node.parent.modified = Instant.now();
    }

    // ------------------------------------------------------------------ XML

    private String ref(Node node) {
        return baseUrl() + (node.folder ? "/folder/" : "/file/") + node.id;
    }

    private String userXml() {
        long usage;
        synchronized (this) {
            usage = magicBriefcase.size();
        }
        String base = baseUrl();
        // Of the refs listed in the user element, only magicBriefcase is served; workspaces,
        // syncfolders, deleted and the others reach the router's 404, while SugarSync answers each
        // of them.
        return "<user><username>" + esc(user) + "</username><nickname>" + esc(user) + "</nickname>"
                + "<quota><limit>" + quota + "</limit><usage>" + usage + "</usage></quota>"
                + "<workspaces>" + base + "/user/workspaces</workspaces>"
                + "<syncfolders>" + base + "/user/syncfolders</syncfolders>"
                + "<deleted>" + base + "/user/deleted</deleted>"
                + "<magicBriefcase>" + ref(magicBriefcase) + "</magicBriefcase>"
                + "<webArchive>" + base + "/user/webArchive</webArchive>"
                + "<mobilePhotos>" + base + "/user/mobilePhotos</mobilePhotos>"
                + "<albums>" + base + "/user/albums</albums>"
                + "<recentActivities>" + base + "/user/recentActivities</recentActivities>"
                + "<receivedShares>" + base + "/user/receivedShares</receivedShares>"
                + "<publicLinks>" + base + "/user/publicLinks</publicLinks></user>";
    }

    private String folderXml(Node node) {
        String ref = ref(node);
        return "<folder><displayName>" + esc(node.name) + "</displayName><dsid>/sc/1/" + node.id + "</dsid>"
                + "<timeCreated>" + DATE.format(node.created) + "</timeCreated>"
                + (node.parent == null ? "" : "<parent>" + ref(node.parent) + "</parent>")
                + "<collections>" + ref + "/contents?type=folder</collections>"
                + "<files>" + ref + "/contents?type=file</files>"
                + "<contents>" + ref + "/contents</contents></folder>";
    }

    private String fileXml(Node node, String element, boolean inListing) {
        String ref = ref(node);
        return "<" + element + "><displayName>" + esc(node.name) + "</displayName><ref>" + ref + "</ref>"
                + "<size>" + node.size() + "</size><lastModified>" + DATE.format(node.modified) + "</lastModified>"
                + (inListing ? "" : "<timeCreated>" + DATE.format(node.created) + "</timeCreated><parent>" + ref(node.parent) + "</parent>")
                + "<mediaType>" + esc(node.mediaType == null ? "application/octet-stream" : node.mediaType) + "</mediaType>"
                + "<presentOnServer>" + (node.data != null) + "</presentOnServer>"
                + "<fileData>" + ref + "/data</fileData></" + element + ">";
    }

    private String contentsXml(Node folder) {
        StringBuilder sb = new StringBuilder();
        List<Node> children = folder.children();
        // The listing is always returned whole in one answer with hasMore="false", where SugarSync
        // can split a large folder into pages.
        sb.append("<collectionContents start=\"0\" hasMore=\"false\" end=\"").append(Math.max(0, children.size() - 1)).append("\">");
        for (Node child : children) {
            if (child.folder) {
                sb.append("<collection type=\"folder\"><displayName>").append(esc(child.name)).append("</displayName>")
                        .append("<ref>").append(ref(child)).append("</ref>")
                        .append("<contents>").append(ref(child)).append("/contents</contents>")
                        .append("<size>").append(child.size()).append("</size>")
                        .append("<lastModified>").append(DATE.format(child.modified)).append("</lastModified></collection>");
            }
        }
        for (Node child : children) {
            if (!child.folder) {
                sb.append(fileXml(child, "file", true));
            }
        }
        return sb.append("</collectionContents>").toString();
    }

    private static String displayName(String text) {
        Matcher m = DISPLAY_NAME.matcher(text);
        return m.find() ? unesc(m.group(1)) : null;
    }

    private static String element(String text, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(text);
        return m.find() ? unesc(m.group(1)) : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "application/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
