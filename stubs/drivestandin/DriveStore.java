/*
 * Stand-in for the data behind Google's servers that the app talks to: one Google account
 * (e-mail, the server auth codes its sign-in hands out, the OAuth tokens issued for them) and
 * that account's Google Drive (folders and files with their content, trash state, and the
 * change log that Drive v2's changes.list and about.largestChangeId report).
 * Used by DriveServer; tests may read and change it directly. Held in memory; when made with a
 * folder, it is also saved there (state.json plus blobs/<id>) after each change and loaded from
 * there at start. No Android classes.
 */
package drivestandin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DriveStore {

    /** System property: e-mail of the account (read by the sign-in stand-in too). */
    public static final String ACCOUNT_PROPERTY = "cloud.google.account";
    /** System property: the server auth code the sign-in hands out and the token server takes. */
    public static final String AUTH_CODE_PROPERTY = "cloud.google.authcode";
    public static final String DEFAULT_ACCOUNT = "drive.tester@example.com";
    public static final String DEFAULT_AUTH_CODE = "4/standin-server-auth-code";

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** Lifetime of an access token, as Google gives it. */
    public static final long ACCESS_TOKEN_SECONDS = 3599;

    /** One file or folder. Fields are read through the getters. */
    public static final class Item {
        String id;
        String title;
        String mimeType;
        List<String> parents = new ArrayList<>();
        long created;
        long modified;
        boolean trashed;
        boolean explicitlyTrashed;
        String originalFilename;
        long size;
        String md5;
        long changeId;
        boolean deleted;
        transient byte[] data;

        public String getId() { return id; }
        public String getTitle() { return title; }
        public String getMimeType() { return mimeType; }
        public List<String> parentIds() { return Collections.unmodifiableList(parents); }
        public long getCreated() { return created; }
        public long getModified() { return modified; }
        public boolean isTrashed() { return trashed; }
        public boolean isExplicitlyTrashed() { return explicitlyTrashed; }
        public String getOriginalFilename() { return originalFilename; }
        public long getSize() { return size; }
        public String getMd5() { return md5; }
        public long getChangeId() { return changeId; }
        public boolean isDeleted() { return deleted; }
        public boolean isFolder() { return FOLDER_MIME.equals(mimeType); }
    }

    /** What is saved in state.json. */
    private static final class State {
        String email;
        String rootId;
        long quotaTotal = 15L * 1024 * 1024 * 1024;
        long largestChangeId = 1000;
        long lastTime;
        Set<String> authCodes = new HashSet<>();
        Map<String, Long> accessTokens = new HashMap<>();
        Set<String> refreshTokens = new HashSet<>();
        Map<String, Item> items = new LinkedHashMap<>();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final File folder;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private State s;

    /** An in-memory store for the account named by the system properties (or the defaults). */
    public DriveStore() {
        this(null);
    }

    /** A store saved in folder (loaded from it when it holds one already); null for memory only. */
    public DriveStore(File folder) {
        this.folder = folder;
        if (folder != null && new File(folder, "state.json").isFile()) {
            load();
        } else {
            s = new State();
            s.email = System.getProperty(ACCOUNT_PROPERTY, DEFAULT_ACCOUNT);
            s.authCodes.add(System.getProperty(AUTH_CODE_PROPERTY, DEFAULT_AUTH_CODE));
            s.rootId = "0A" + randomId(17) + "Uk9PVA";
            Item root = new Item();
            root.id = s.rootId;
            root.title = "My Drive";
            root.mimeType = FOLDER_MIME;
            root.created = root.modified = now();
            s.items.put(root.id, root);
            save();
        }
    }

    // ------------------------------------------------------------------ account

    public synchronized String email() {
        return s.email;
    }

    public synchronized String rootId() {
        return s.rootId;
    }

    /** Exchanges a server auth code: {access token, refresh token}, or null for an unknown code. */
    public synchronized String[] exchangeCode(String code) {
        if (code == null || !s.authCodes.contains(code)) {
            return null;
        }
        String access = "ya29.standin-" + randomId(40);
        String refresh = "1//standin-" + randomId(40);
        s.accessTokens.put(access, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000);
        s.refreshTokens.add(refresh);
        save();
        return new String[] {access, refresh};
    }

    /** A new access token for a refresh token this store issued, or null. */
    public synchronized String refresh(String refreshToken) {
        if (refreshToken == null || !s.refreshTokens.contains(refreshToken)) {
            return null;
        }
        String access = "ya29.standin-" + randomId(40);
        s.accessTokens.put(access, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000);
        save();
        return access;
    }

    public synchronized boolean isValidAccessToken(String token) {
        Long until = token == null ? null : s.accessTokens.get(token);
        return until != null && until > System.currentTimeMillis();
    }

    /** Makes every access token expired (the client must then use its refresh token). */
    public synchronized void expireAccessTokens() {
        s.accessTokens.replaceAll((k, v) -> 0L);
        save();
    }

    public synchronized long quotaTotal() {
        return s.quotaTotal;
    }

    public synchronized void setQuotaTotal(long bytes) {
        s.quotaTotal = bytes;
        save();
    }

    /** Bytes used by all files, trashed ones included. */
    public synchronized long quotaUsed() {
        long used = 0;
        for (Item i : s.items.values()) {
            if (!i.deleted) {
                used += i.size;
            }
        }
        return used;
    }

    public synchronized long quotaUsedInTrash() {
        long used = 0;
        for (Item i : s.items.values()) {
            if (!i.deleted && i.trashed) {
                used += i.size;
            }
        }
        return used;
    }

    public synchronized long largestChangeId() {
        return s.largestChangeId;
    }

    // ------------------------------------------------------------------ reading

    /** "root" stands for the root folder's id. */
    public synchronized String resolveId(String id) {
        return "root".equals(id) ? s.rootId : id;
    }

    /** The item, or null when there is none (or it was deleted for good). */
    public synchronized Item get(String id) {
        Item i = s.items.get(resolveId(id));
        return i == null || i.deleted ? null : i;
    }

    /** All items but the root folder, oldest first. */
    public synchronized List<Item> items() {
        List<Item> out = new ArrayList<>();
        for (Item i : s.items.values()) {
            if (!i.deleted && !i.id.equals(s.rootId)) {
                out.add(i);
            }
        }
        return out;
    }

    /** The items that are not in the trash directly inside folder parentId. */
    public synchronized List<Item> children(String parentId) {
        String p = resolveId(parentId);
        List<Item> out = new ArrayList<>();
        for (Item i : items()) {
            if (i.parents.contains(p) && !i.trashed) {
                out.add(i);
            }
        }
        return out;
    }

    /** The first child (not trashed) of parentId titled title, or null. */
    public synchronized Item findChild(String parentId, String title) {
        for (Item i : children(parentId)) {
            if (i.title.equals(title)) {
                return i;
            }
        }
        return null;
    }

    public synchronized byte[] content(String id) {
        Item i = get(id);
        if (i == null) {
            return null;
        }
        if (i.data == null) {
            i.data = readBlob(i.id);
        }
        return i.data;
    }

    /** For each item changed at or after startChangeId its latest change, oldest first. */
    public synchronized List<Item> changesSince(long startChangeId) {
        List<Item> out = new ArrayList<>();
        for (Item i : s.items.values()) {
            if (i.changeId >= startChangeId && !i.id.equals(s.rootId)) {
                out.add(i);
            }
        }
        out.sort((a, b) -> Long.compare(a.changeId, b.changeId));
        return out;
    }

    // ------------------------------------------------------------------ changing

    /**
     * Makes a file (data not null) or a folder (mimeType FOLDER_MIME) in the given parents (the
     * root when none). Throws IllegalArgumentException naming a parent that is no folder here.
     */
    public synchronized Item insert(String title, String mimeType, List<String> parents,
                                    String originalFilename, byte[] data) {
        List<String> ps = checkParents(parents);
        Item i = new Item();
        i.id = randomId(33);
        i.title = title == null ? "Untitled" : title;
        i.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        i.parents = ps.isEmpty() ? new ArrayList<>(Arrays.asList(s.rootId)) : ps;
        i.created = i.modified = now();
        i.originalFilename = originalFilename;
        if (!i.isFolder()) {
            setData(i, data == null ? new byte[0] : data);
        }
        i.changeId = ++s.largestChangeId;
        s.items.put(i.id, i);
        save();
        return i;
    }

    /**
     * Changes what is not null: title, mimeType, parents (moves the item), originalFilename,
     * content. Bumps the modified date. Returns null for an unknown id.
     */
    public synchronized Item update(String id, String title, String mimeType, List<String> parents,
                                    String originalFilename, byte[] data) {
        Item i = get(id);
        if (i == null) {
            return null;
        }
        List<String> ps = parents == null ? null : checkParents(parents);
        if (title != null) {
            i.title = title;
        }
        if (mimeType != null && !i.isFolder()) {
            i.mimeType = mimeType;
        }
        if (ps != null && !ps.isEmpty()) {
            i.parents = ps;
        }
        if (originalFilename != null) {
            i.originalFilename = originalFilename;
        }
        if (data != null && !i.isFolder()) {
            setData(i, data);
        }
        i.modified = now();
        i.changeId = ++s.largestChangeId;
        save();
        return i;
    }

    /** Deletes for good (a folder with all it holds). Returns false for an unknown id. */
    public synchronized boolean delete(String id) {
        Item i = get(id);
        if (i == null || i.id.equals(s.rootId)) {
            return false;
        }
        for (Item c : items()) {
            if (c.parents.contains(i.id)) {
                delete(c.id);
            }
        }
        i.deleted = true;
        i.data = null;
        i.size = 0;
        i.changeId = ++s.largestChangeId;
        deleteBlob(i.id);
        save();
        return true;
    }

    /** Moves to the trash (explicitly; what a folder holds is trashed with it). */
    public synchronized boolean trash(String id) {
        Item i = get(id);
        if (i == null || i.id.equals(s.rootId)) {
            return false;
        }
        setTrashed(i, true, true);
        save();
        return true;
    }

    public synchronized boolean untrash(String id) {
        Item i = get(id);
        if (i == null || i.id.equals(s.rootId)) {
            return false;
        }
        setTrashed(i, false, true);
        save();
        return true;
    }

    /** Convenience for tests: a folder titled title in parentId ("root" for the root). */
    public Item createFolder(String parentId, String title) {
        return insert(title, FOLDER_MIME, Arrays.asList(resolveId(parentId)), null, null);
    }

    /** Convenience for tests: a file with content data in parentId ("root" for the root). */
    public Item putFile(String parentId, String title, String mimeType, byte[] data) {
        return insert(title, mimeType, Arrays.asList(resolveId(parentId)), title, data);
    }

    public Item rename(String id, String title) {
        return update(id, title, null, null, null, null);
    }

    // ------------------------------------------------------------------ inside

    private void setTrashed(Item i, boolean trashed, boolean explicit) {
        i.trashed = trashed;
        i.explicitlyTrashed = trashed && explicit;
        i.changeId = ++s.largestChangeId;
        if (i.isFolder()) {
            for (Item c : new ArrayList<>(s.items.values())) {
                if (!c.deleted && c.parents.contains(i.id) && (trashed ? !c.trashed : !c.explicitlyTrashed)) {
                    setTrashed(c, trashed, false);
                }
            }
        }
    }

    private List<String> checkParents(List<String> parents) {
        List<String> ps = new ArrayList<>();
        if (parents != null) {
            for (String p : parents) {
                Item pi = get(p);
                if (pi == null || !pi.isFolder()) {
                    throw new IllegalArgumentException(p);
                }
                if (!ps.contains(pi.id)) {
                    ps.add(pi.id);
                }
            }
        }
        return ps;
    }

    private void setData(Item i, byte[] data) {
        i.data = data;
        i.size = data.length;
        i.md5 = md5(data);
        writeBlob(i.id, data);
    }

    /** Milliseconds, strictly rising, so that two changes never share a date. */
    private long now() {
        long t = Math.max(System.currentTimeMillis(), s.lastTime + 1);
        s.lastTime = t;
        return t;
    }

    static String randomId(int len) {
        StringBuilder sb = new StringBuilder(len);
        sb.append('1');
        for (int k = 1; k < len; k++) {
            sb.append(ID_CHARS[RANDOM.nextInt(ID_CHARS.length)]);
        }
        return sb.toString();
    }

    private static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ folder

    private void save() {
        if (folder == null) {
            return;
        }
        try {
            Files.createDirectories(folder.toPath());
            File tmp = new File(folder, "state.json.tmp");
            Files.write(tmp.toPath(), gson.toJson(s).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(folder, "state.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save the Drive stand-in store in " + folder, e);
        }
    }

    private void load() {
        try {
            s = gson.fromJson(new String(Files.readAllBytes(new File(folder, "state.json").toPath()),
                    StandardCharsets.UTF_8), State.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the Drive stand-in store in " + folder, e);
        }
    }

    private void writeBlob(String id, byte[] data) {
        if (folder == null) {
            return;
        }
        try {
            File blobs = new File(folder, "blobs");
            Files.createDirectories(blobs.toPath());
            Files.write(new File(blobs, id).toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException("cannot save content in " + folder, e);
        }
    }

    private byte[] readBlob(String id) {
        if (folder == null) {
            return new byte[0];
        }
        try {
            File f = new File(new File(folder, "blobs"), id);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new IllegalStateException("cannot read content in " + folder, e);
        }
    }

    private void deleteBlob(String id) {
        if (folder != null) {
            new File(new File(folder, "blobs"), id).delete();
        }
    }
}
