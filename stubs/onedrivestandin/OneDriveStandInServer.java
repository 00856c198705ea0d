/*
 * Stand-in for the OneDrive service (Microsoft Graph v1.0 drive API) that the app's OneDriveAPI reaches through
 * the stand-in Graph SDK (stubs/com/microsoft/graph). It listens on 127.0.0.1 only:
 *  - HTTP (getHttpPort()): the Graph API under getServiceRoot() = http://127.0.0.1:PORT/v1.0 -
 *    GET /me, GET /me/drive (quota), and for an item addressed as /me/drive/root, /me/drive/items/{id} or
 *    /items/{id}:/{path}: - GET, PATCH (name, parentReference.id; also as POST with X-HTTP-Method-Override),
 *    DELETE, GET|POST .../children, GET .../search(q='...') (also microsoft.graph.search), POST
 *    .../createUploadSession (also microsoft.graph.createUploadSession), GET .../content (302 to the download);
 *    lists come in pages ($top, $skiptoken, "@odata.nextLink"), setPageSize() sets the page size (default 200).
 *    Every Graph call needs "Authorization: bearer <token>" (any token but an empty one or "null").
 *    Upload sessions take the chunks at /upload/{session} (PUT with Content-Range; pre-authenticated).
 *  - HTTPS (getHttpsPort()): GET /download/{id}, the items' "@microsoft.graph.downloadUrl", served with a
 *    self-signed certificate for 127.0.0.1/localhost made by keytool at start() in a temp folder (removed at
 *    stop()). The client side trusts it through getClientSslContext() / installTrust(), or in another JVM
 *    through the trust store file getTrustStoreFile() (password getTrustStorePassword()).
 * Errors answer as Graph does, {"error":{"code","message"}} with the status's reason phrase: 404 Not Found for a
 * missing item, 409 Conflict for a taken name, 400 Bad Request for a bad name or request, 401 Unauthorized.
 * Files named .jpg/.jpeg carry the "photo" and "image" facets besides "file".
 * Plain Java 17 (com.sun.net.httpserver) and Gson, no Android classes. Start it from a test with
 * new OneDriveStandInServer().start() (ports 0 = any free port) and point the app at it with the system property
 * cloud.onedrive.root = getServiceRoot(); or run it alone: java onedrivestandin.OneDriveStandInServer [PORT [HTTPS_PORT]].
 */
package onedrivestandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class OneDriveStandInServer {
    private static final String API_PREFIX = "/v1.0";
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

    private final int requestedHttpPort;
    private final int requestedHttpsPort;
    private final OneDriveStandInStore store = new OneDriveStandInStore();
    private final Map<String, UploadSessionState> sessions = new ConcurrentHashMap<>();
    private volatile int pageSize = 200;

    private HttpServer httpServer;
    private HttpsServer httpsServer;
    private ExecutorService executor;
    private File tempDir;
    private File trustStoreFile;
    private String password;
    private KeyStore trustStore;

    private static final class UploadSessionState {
        final String parentId;
        final String name;
        final String conflictBehavior;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        long total = -1;

        UploadSessionState(final String parentId, final String name, final String conflictBehavior) {
            this.parentId = parentId;
            this.name = name;
            this.conflictBehavior = conflictBehavior;
        }
    }

    /** A server on any free ports. */
    public OneDriveStandInServer() {
        this(0, 0);
    }

    /** A server on these ports (0 = any free port). */
    public OneDriveStandInServer(final int httpPort, final int httpsPort) {
        requestedHttpPort = httpPort;
        requestedHttpsPort = httpsPort;
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        final int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : (port == 0 ? 0 : port + 1);
        final OneDriveStandInServer server = new OneDriveStandInServer(port, httpsPort);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("OneDrive stand-in: Graph API at " + server.getServiceRoot()
                + ", downloads at https://127.0.0.1:" + server.getHttpsPort() + "/download/");
        System.out.println("Client JVM flags: -Dcloud.onedrive.root=" + server.getServiceRoot()
                + " -Djavax.net.ssl.trustStore=" + server.getTrustStoreFile()
                + " -Djavax.net.ssl.trustStorePassword=" + server.getTrustStorePassword()
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        if (httpServer != null) {
            return;
        }
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final SSLContext serverSslContext = makeCertificate();
        executor = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "onedrive-standin");
            thread.setDaemon(true);
            return thread;
        });
        httpServer = HttpServer.create(new InetSocketAddress(loopback, requestedHttpPort), 0);
        httpServer.createContext("/", this::handleHttp);
        httpServer.setExecutor(executor);
        httpsServer = HttpsServer.create(new InetSocketAddress(loopback, requestedHttpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext));
        httpsServer.createContext("/", this::handleHttps);
        httpsServer.setExecutor(executor);
        httpServer.start();
        httpsServer.start();
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpsServer.stop(0);
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            httpServer = null;
            httpsServer = null;
        }
        if (tempDir != null) {
            final File[] files = tempDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    file.delete();
                }
            }
            tempDir.delete();
            tempDir = null;
        }
        sessions.clear();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public int getHttpsPort() {
        return httpsServer.getAddress().getPort();
    }

    /** The value for the system property cloud.onedrive.root, e.g. http://127.0.0.1:PORT/v1.0. */
    public String getServiceRoot() {
        return "http://127.0.0.1:" + getHttpPort() + API_PREFIX;
    }

    public OneDriveStandInStore getStore() {
        return store;
    }

    /** How many items a page of children or search results holds (default 200). */
    public void setPageSize(final int pageSize) {
        this.pageSize = pageSize;
    }

    /** A new SSLContext (of the provider first at the time of the call) that trusts this server's certificate. */
    public SSLContext getClientSslContext() {
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            final SSLContext context = sslContext();
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (final Exception e) {
            throw new IllegalStateException("cannot trust the stand-in's certificate", e);
        }
    }

    /**
     * Makes this server's certificate trusted by every HttpsURLConnection of this JVM (its default
     * SSLSocketFactory) and returns the factory it replaced, for the caller to put back.
     */
    public javax.net.ssl.SSLSocketFactory installTrust() {
        final javax.net.ssl.SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(getClientSslContext().getSocketFactory());
        return previous;
    }

    /** A PKCS12 trust store holding this server's certificate, for another JVM (javax.net.ssl.trustStore). */
    public File getTrustStoreFile() {
        return trustStoreFile;
    }

    public String getTrustStorePassword() {
        return password;
    }

    // ---------------------------------------------------------------------------------------------- certificate

    private SSLContext makeCertificate() throws IOException {
        tempDir = Files.createTempDirectory("onedrive-standin").toFile();
        password = UUID.randomUUID().toString();
        final File keyStoreFile = new File(tempDir, "server.p12");
        final String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        final Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            final KeyStore keyStore = keyStore();
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password.toCharArray());
            }
            final Certificate certificate = keyStore.getCertificate("standin");
            final KeyStore trustStore = keyStore();
            trustStore.load(null, null);
            trustStore.setCertificateEntry("standin", certificate);
            trustStoreFile = new File(tempDir, "truststore.p12");
            try (OutputStream out = new FileOutputStream(trustStoreFile)) {
                trustStore.store(out, password.toCharArray());
            }
            this.trustStore = trustStore;
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password.toCharArray());
            final SSLContext serverContext = sslContext();
            serverContext.init(kmf.getKeyManagers(), null, null);
            return serverContext;
        } catch (final IOException e) {
            throw e;
        } catch (final Exception e) {
            throw new IOException("cannot make the certificate", e);
        }
    }

    /**
     * TLS from the first provider that has it, at the time of the call. (Under Robolectric that is Conscrypt;
     * the JDK's own TLS then fails to start, as its EC setup goes through Conscrypt.)
     */
    private static SSLContext sslContext() throws Exception {
        return SSLContext.getInstance("TLS");
    }

    private static KeyStore keyStore() throws Exception {
        return Security.getProvider("SUN") != null ? KeyStore.getInstance("PKCS12", "SUN") : KeyStore.getInstance("PKCS12");
    }

    // ---------------------------------------------------------------------------------------------- HTTP

    private static final class HttpError extends Exception {
        final int status;
        final String code;

        HttpError(final int status, final String code, final String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handleHttps(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getRawPath();
            if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith("/download/")) {
                throw new HttpError(404, "itemNotFound", "Not found");
            }
            final byte[] content;
            synchronized (store) {
                final OneDriveStandInStore.Item item = store.get(decode(path.substring("/download/".length())));
                if (item == null || item.folder) {
                    throw new HttpError(404, "itemNotFound", "Item does not exist");
                }
                content = item.content;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        } catch (final HttpError e) {
            sendError(exchange, e);
        } finally {
            exchange.close();
        }
    }

    private void handleHttp(final HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) {
                method = override.toUpperCase(Locale.ROOT);
            }
            final String path = exchange.getRequestURI().getRawPath();
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/upload/")) {
                handleUpload(exchange, method, path.substring("/upload/".length()), body);
            } else if (path.startsWith(API_PREFIX + "/")) {
                checkAuthorization(exchange);
                handleGraph(exchange, method, path.substring(API_PREFIX.length()), query, body);
            } else {
                throw new HttpError(400, "invalidRequest", "Invalid request");
            }
        } catch (final HttpError e) {
            sendError(exchange, e);
        } catch (final RuntimeException e) {
            sendError(exchange, new HttpError(500, "generalException", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void checkAuthorization(final HttpExchange exchange) throws HttpError {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith("bearer ")) {
            throw new HttpError(401, "InvalidAuthenticationToken", "Access token is empty.");
        }
        final String token = header.substring("bearer ".length()).trim();
        // Any bearer token passes here except an empty one or the text "null"; the token is never
        // checked or tied to a user, unlike Graph, which answers 401 for a token that is invalid
        // or expired.
        if (token.isEmpty() || token.equals("null")) {
            throw new HttpError(401, "InvalidAuthenticationToken", "Access token is empty.");
        }
    }

    private void handleGraph(final HttpExchange exchange, final String method, final String path, final Map<String, String> query,
                             final byte[] body) throws IOException, HttpError {
        if (path.equals("/me")) {
            requireMethod(method, "GET");
            final JsonObject user = new JsonObject();
            user.addProperty("id", store.getUserId());
            user.addProperty("displayName", store.displayName);
            user.addProperty("userPrincipalName", store.userPrincipalName);
            sendJson(exchange, 200, user);
            return;
        }
        if (path.equals("/me/drive")) {
            requireMethod(method, "GET");
            sendJson(exchange, 200, driveJson());
            return;
        }
        synchronized (store) {
            // the addressed item
            OneDriveStandInStore.Item item;
            String rest;
            if (path.startsWith("/me/drive/root")) {
                item = store.root();
                rest = path.substring("/me/drive/root".length());
            } else if (path.startsWith("/me/drive/items/")) {
                final String s = path.substring("/me/drive/items/".length());
                int end = 0;
                while (end < s.length() && s.charAt(end) != '/' && s.charAt(end) != ':') {
                    end++;
                }
                item = store.get(decode(s.substring(0, end)));
                rest = s.substring(end);
            } else {
                throw new HttpError(400, "invalidRequest", "Invalid request");
            }
            if (item == null) {
                throw new HttpError(404, "itemNotFound", "Item does not exist");
            }
            String lastName = null;
            if (rest.startsWith(":/")) {
                final int end = rest.indexOf(':', 2);
                final String relative = end < 0 ? rest.substring(2) : rest.substring(2, end);
                rest = end < 0 ? "" : rest.substring(end + 1);
                final String[] parts = relative.split("/");
                for (int i = 0; i < parts.length - 1; i++) {
                    item = item.folder ? store.child(item, decode(parts[i])) : null;
                    if (item == null) {
                        throw new HttpError(404, "itemNotFound", "Item does not exist");
                    }
                }
                lastName = decode(parts[parts.length - 1]);
            }
            final String action = rest.startsWith("/microsoft.graph.") ? "/" + rest.substring("/microsoft.graph.".length()) : rest;
            if (action.equals("/createUploadSession")) {
                requireMethod(method, "POST");
                if (lastName == null) {
                    throw new HttpError(400, "invalidRequest", "The upload needs a path");
                }
                createUploadSession(exchange, item, lastName, query, parseBody(body));
                return;
            }
            if (lastName != null) {
                item = item.folder ? store.child(item, lastName) : null;
                if (item == null) {
                    throw new HttpError(404, "itemNotFound", "Item does not exist");
                }
            }
            if (action.isEmpty()) {
                switch (method) {
                    case "GET":
                        sendJson(exchange, 200, itemJson(item));
                        return;
                    case "PATCH":
                        patchItem(exchange, item, parseBody(body));
                        return;
                    case "DELETE":
                        if (item == store.root()) {
                            throw new HttpError(403, "accessDenied", "The root cannot be deleted");
                        }
                        store.delete(item);
                        exchange.sendResponseHeaders(204, -1);
                        return;
                    default:
                        throw new HttpError(405, "invalidRequest", "Method not allowed");
                }
            } else if (action.equals("/children")) {
                if (!item.folder) {
                    throw new HttpError(400, "invalidRequest", "The item is not a folder");
                }
                if (method.equals("GET")) {
                    sendPage(exchange, store.children(item), path, query);
                } else if (method.equals("POST")) {
                    createChild(exchange, item, query, parseBody(body));
                } else {
                    throw new HttpError(405, "invalidRequest", "Method not allowed");
                }
            } else if (action.startsWith("/search(")) {
                requireMethod(method, "GET");
                final String decoded = decode(action);
                final int start = decoded.indexOf("q='");
                final int end = decoded.lastIndexOf("')");
                if (start < 0 || end < start + 3) {
                    throw new HttpError(400, "invalidRequest", "Invalid search");
                }
                sendPage(exchange, search(item, decoded.substring(start + 3, end)), path, query);
            } else if (action.equals("/content")) {
                requireMethod(method, "GET");
                if (item.folder) {
                    throw new HttpError(404, "itemNotFound", "Item does not exist");
                }
                exchange.getResponseHeaders().set("Location", downloadUrl(item));
                exchange.sendResponseHeaders(302, -1);
            } else {
                throw new HttpError(400, "invalidRequest", "Invalid request");
            }
        }
    }

    /** Items below the folder whose names hold every word of the query (case ignored). */
    private List<OneDriveStandInStore.Item> search(final OneDriveStandInStore.Item folder, final String q) {
        // Only item names are searched here: the query is split into runs of letters and digits,
        // and an item is kept when its name holds each run as a substring. Graph's search also
        // matches other fields, such as metadata and file content, so it can return items whose
        // names hold none of the words.
        final String[] words = q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        final List<OneDriveStandInStore.Item> found = store.descendants(folder);
        found.removeIf(item -> {
            final String name = item.name.toLowerCase(Locale.ROOT);
            for (final String word : words) {
                if (!word.isEmpty() && !name.contains(word)) {
                    return true;
                }
            }
            return false;
        });
        return found;
    }

    private void createChild(final HttpExchange exchange, final OneDriveStandInStore.Item parent, final Map<String, String> query,
                             final JsonObject body) throws IOException, HttpError {
        final String name = checkName(body.has("name") ? body.get("name").getAsString() : null);
        if (!body.has("folder")) {
            throw new HttpError(400, "invalidRequest", "Only folders can be made here");
        }
        final String behavior = conflictBehavior(body, query);
        String finalName = name;
        final OneDriveStandInStore.Item existing = store.child(parent, name);
        if (existing != null) {
            if (behavior.equals("rename")) {
                finalName = store.freeName(parent, name);
            } else if (behavior.equals("replace")) {
                store.delete(existing);
            } else {
                throw new HttpError(409, "nameAlreadyExists", "Name already exists");
            }
        }
        sendJson(exchange, 201, itemJson(store.addFolder(parent, finalName)));
    }

    private void patchItem(final HttpExchange exchange, final OneDriveStandInStore.Item item, final JsonObject body)
            throws IOException, HttpError {
        if (item == store.root()) {
            throw new HttpError(403, "accessDenied", "The root cannot be changed");
        }
        final String newName = body.has("name") ? checkName(body.get("name").getAsString()) : item.name;
        OneDriveStandInStore.Item newParent = store.parent(item);
        if (body.has("parentReference") && body.getAsJsonObject("parentReference").has("id")) {
            newParent = store.get(body.getAsJsonObject("parentReference").get("id").getAsString());
            if (newParent == null) {
                throw new HttpError(404, "itemNotFound", "Item does not exist");
            }
            for (OneDriveStandInStore.Item up = newParent; up != null; up = store.parent(up)) {
                if (up == item) {
                    throw new HttpError(400, "invalidRequest", "An item cannot be moved below itself");
                }
            }
        }
        final OneDriveStandInStore.Item other = store.child(newParent, newName);
        if (other != null && other != item) {
            throw new HttpError(409, "nameAlreadyExists", "Name already exists");
        }
        store.renameOrMove(item, newName, newParent);
        sendJson(exchange, 200, itemJson(item));
    }

    private void createUploadSession(final HttpExchange exchange, final OneDriveStandInStore.Item parent, final String name,
                                     final Map<String, String> query, final JsonObject body) throws IOException, HttpError {
        if (!parent.folder) {
            throw new HttpError(400, "invalidRequest", "The parent is not a folder");
        }
        checkName(name);
        final JsonObject item = body.has("item") ? body.getAsJsonObject("item") : new JsonObject();
        final String behavior = conflictBehavior(item, query);
        final OneDriveStandInStore.Item existing = store.child(parent, name);
        if (existing != null && (existing.folder || behavior.equals("fail"))) {
            throw new HttpError(409, "nameAlreadyExists", "Name already exists");
        }
        final String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, new UploadSessionState(parent.id, name, behavior));
        final JsonObject answer = new JsonObject();
        answer.addProperty("uploadUrl", "http://127.0.0.1:" + getHttpPort() + "/upload/" + sessionId);
        // The session is given an end one day ahead, but no step here ever compares against that
        // time, so a session stays open until it is completed, deleted or the server stops;
        // Graph's upload sessions do expire, and later chunks then fail.
        answer.addProperty("expirationDateTime", time(Instant.now().plus(1, ChronoUnit.DAYS)));
        final JsonArray ranges = new JsonArray();
        ranges.add("0-");
        answer.add("nextExpectedRanges", ranges);
        sendJson(exchange, 200, answer);
    }

    private void handleUpload(final HttpExchange exchange, final String method, final String sessionId, final byte[] body)
            throws IOException, HttpError {
        final UploadSessionState session = sessions.get(decode(sessionId));
        if (session == null) {
            throw new HttpError(404, "itemNotFound", "The upload session does not exist");
        }
        if (method.equals("DELETE")) {
            sessions.remove(decode(sessionId));
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        requireMethod(method, "PUT");
        final String range = exchange.getRequestHeaders().getFirst("Content-Range");
        final java.util.regex.Matcher m = range == null ? null
                : java.util.regex.Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range.trim());
        if (m == null || !m.matches()) {
            throw new HttpError(400, "invalidRequest", "Bad Content-Range");
        }
        final long from = Long.parseLong(m.group(1));
        final long to = Long.parseLong(m.group(2));
        final long total = Long.parseLong(m.group(3));
        synchronized (session) {
            if (session.total >= 0 && session.total != total) {
                throw new HttpError(400, "invalidRequest", "The total size changed");
            }
            if (from != session.data.size() || to < from || to >= total) {
                throw new HttpError(416, "invalidRange", "The range is not the expected one");
            }
            // Any chunk length is taken as long as it matches the Content-Range. Graph wants each
            // range under 60 MiB and, when a file is sent in several ranges, each one a multiple
            // of 320 KiB, so a client that works here has not been shown to use chunk sizes that
            // suit Graph.
            if (body.length != to - from + 1) {
                throw new HttpError(400, "invalidRequest", "The body does not fit the range");
            }
            session.total = total;
            session.data.write(body);
            if (session.data.size() < total) {
                final JsonObject answer = new JsonObject();
                answer.addProperty("expirationDateTime", time(Instant.now().plus(1, ChronoUnit.DAYS)));
                final JsonArray ranges = new JsonArray();
                ranges.add(session.data.size() + "-");
                answer.add("nextExpectedRanges", ranges);
                sendJson(exchange, 202, answer);
                return;
            }
            sessions.remove(decode(sessionId));
        }
        synchronized (store) {
            final OneDriveStandInStore.Item parent = store.get(session.parentId);
            if (parent == null) {
                throw new HttpError(404, "itemNotFound", "The folder does not exist any more");
            }
            String name = session.name;
            final OneDriveStandInStore.Item existing = store.child(parent, name);
            if (existing != null) {
                if (session.conflictBehavior.equals("rename")) {
                    name = store.freeName(parent, name);
                } else if (existing.folder || !session.conflictBehavior.equals("replace")) {
                    throw new HttpError(409, "nameAlreadyExists", "Name already exists");
                }
            }
            final boolean replaced = store.child(parent, name) != null;
            final OneDriveStandInStore.Item item = store.putFile(parent, name, session.data.toByteArray());
            sendJson(exchange, replaced ? 200 : 201, itemJson(item));
        }
    }

    // ---------------------------------------------------------------------------------------------- JSON

    private JsonObject driveJson() {
        final JsonObject drive = new JsonObject();
        drive.addProperty("id", store.getDriveId().toLowerCase(Locale.ROOT));
        drive.addProperty("driveType", "personal");
        final JsonObject owner = new JsonObject();
        final JsonObject user = new JsonObject();
        user.addProperty("id", store.getUserId());
        user.addProperty("displayName", store.displayName);
        owner.add("user", user);
        drive.add("owner", owner);
        final long used = store.used();
        final JsonObject quota = new JsonObject();
        quota.addProperty("total", store.quotaTotal);
        quota.addProperty("used", used);
        quota.addProperty("remaining", store.quotaTotal - used);
        // The deleted count is fixed at 0 and the state at "normal" however full the drive is.
        // Graph reports the bytes held in the recycle bin as deleted, and its state moves to
        // values such as "nearing", "critical" or "exceeded" as the quota fills.
        quota.addProperty("deleted", 0);
        quota.addProperty("state", "normal");
        drive.add("quota", quota);
        return drive;
    }

    private JsonObject itemJson(final OneDriveStandInStore.Item item) {
        final JsonObject json = new JsonObject();
        json.addProperty("id", item.id);
        json.addProperty("name", item.name);
        json.addProperty("size", store.size(item));
        json.addProperty("eTag", "\"{" + item.id + "}," + item.version + "\"");
        json.addProperty("cTag", "\"c:{" + item.id + "}," + item.version + "\"");
        json.addProperty("createdDateTime", time(item.created));
        json.addProperty("lastModifiedDateTime", time(item.modified));
        final JsonObject parentReference = new JsonObject();
        parentReference.addProperty("driveId", store.getDriveId().toLowerCase(Locale.ROOT));
        parentReference.addProperty("driveType", "personal");
        final OneDriveStandInStore.Item parent = store.parent(item);
        if (parent != null) {
            parentReference.addProperty("id", parent.id);
            parentReference.addProperty("path", "/drive/root:" + store.path(parent));
        }
        json.add("parentReference", parentReference);
        final JsonObject fileSystemInfo = new JsonObject();
        fileSystemInfo.addProperty("createdDateTime", time(item.fsCreated));
        fileSystemInfo.addProperty("lastModifiedDateTime", time(item.fsModified));
        json.add("fileSystemInfo", fileSystemInfo);
        if (item.folder) {
            final JsonObject folder = new JsonObject();
            folder.addProperty("childCount", store.children(item).size());
            json.add("folder", folder);
            if (parent == null) {
                json.add("root", new JsonObject());
            }
        } else {
            final String lower = item.name.toLowerCase(Locale.ROOT);
            final boolean jpeg = lower.endsWith(".jpg") || lower.endsWith(".jpeg");
            final JsonObject file = new JsonObject();
            // Only .jpg/.jpeg and .pdf names get their own MIME type here, and every other file is
            // application/octet-stream, whereas Graph gives proper types for many more kinds of
            // file, e.g. text/plain for a .txt file.
            file.addProperty("mimeType", jpeg ? "image/jpeg" : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream");
            json.add("file", file);
            // Both facets are empty objects chosen by the file name alone. Graph fills them from
            // the picture itself, with fields such as width, height and the time it was taken, so
            // code that reads those fields finds nothing here.
            if (jpeg) {
                json.add("image", new JsonObject());
                json.add("photo", new JsonObject());
            }
            json.addProperty("@microsoft.graph.downloadUrl", downloadUrl(item));
        }
        return json;
    }

    private String downloadUrl(final OneDriveStandInStore.Item item) {
        // The download address is this server's own HTTPS port plus the item id. It needs no token
        // and never expires, while Graph's downloadUrl is a pre-authenticated link that is valid
        // for only a short time.
        return "https://127.0.0.1:" + getHttpsPort() + "/download/" + item.id;
    }

    private void sendPage(final HttpExchange exchange, final List<OneDriveStandInStore.Item> all, final String graphPath,
                          final Map<String, String> query) throws IOException, HttpError {
        int top = pageSize;
        int skip = 0;
        try {
            if (query.containsKey("$top")) {
                top = Integer.parseInt(query.get("$top"));
            }
            if (query.containsKey("$skiptoken")) {
                // The skip token is a plain item offset: with $top=200, the second page asks for
                // $skiptoken=200. Graph's skip tokens are opaque strings, so a client that builds
                // them itself rather than following "@odata.nextLink" may work here and fail
                // against Graph.
                skip = Integer.parseInt(query.get("$skiptoken"));
            }
        } catch (final NumberFormatException e) {
            throw new HttpError(400, "invalidRequest", "Bad paging");
        }
        final JsonArray value = new JsonArray();
        for (int i = skip; i < all.size() && i < skip + top; i++) {
            value.add(itemJson(all.get(i)));
        }
        final JsonObject page = new JsonObject();
        page.add("value", value);
        if (skip + top < all.size()) {
            page.addProperty("@odata.nextLink", getServiceRoot() + graphPath + "?$top=" + top + "&$skiptoken=" + (skip + top));
        }
        sendJson(exchange, 200, page);
    }

    private static String conflictBehavior(final JsonObject body, final Map<String, String> query) {
        final String key = "@microsoft.graph.conflictBehavior";
        if (body.has(key)) {
            return body.get(key).getAsString();
        }
        return query.getOrDefault(key, "fail");
    }

    private static String checkName(final String name) throws HttpError {
        if (name == null || name.trim().isEmpty()) {
            throw new HttpError(400, "invalidRequest", "The name is empty");
        }
        for (final char c : name.toCharArray()) {
            if (INVALID_NAME_CHARS.indexOf(c) >= 0 || c < 0x20) {
                throw new HttpError(400, "invalidRequest", "The name contains invalid characters");
            }
        }
        return name;
    }

    private static void requireMethod(final String method, final String expected) throws HttpError {
        if (!method.equals(expected)) {
            throw new HttpError(405, "invalidRequest", "Method not allowed");
        }
    }

    private static JsonObject parseBody(final byte[] body) throws HttpError {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            final JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (final RuntimeException e) {
            // falls through
        }
        throw new HttpError(400, "invalidRequest", "The body is not a JSON object");
    }

    private static Map<String, String> parseQuery(final String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (final String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(decode(pair.substring(0, eq).replace('+', ' ')), decode(pair.substring(eq + 1).replace('+', ' ')));
                }
            }
        }
        return query;
    }

    /** Percent-decoding (UTF-8) that leaves '+' as it is. */
    private static String decode(final String raw) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            final char c = raw.charAt(i);
            if (c == '%' && i + 2 < raw.length() && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
                out.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                final byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(final char c) {
        return Character.digit(c, 16) >= 0;
    }

    private static String time(final Instant instant) {
        return DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS));
    }

    private static void sendJson(final HttpExchange exchange, final int status, final JsonObject json) throws IOException {
        final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(final HttpExchange exchange, final HttpError e) throws IOException {
        final JsonObject error = new JsonObject();
        error.addProperty("code", e.code);
        error.addProperty("message", e.getMessage());
        final JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, e.status, json);
    }
}
