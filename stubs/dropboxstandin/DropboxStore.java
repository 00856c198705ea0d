/*
 * Stand-in for the storage behind Dropbox's API (one user's Dropbox): the in-memory files and
 * folders that DropboxStandIn serves. Plain Java 17, no Android classes.
 *
 * Paths work as Dropbox's do: "" is the root, every other path starts with "/", names are matched
 * without regard to case (path_lower) and keep the case they were made with (path_display).
 * Writing a file makes its missing parent folders. Every change takes the next number of a change
 * sequence, and deletions leave a record, so that a listing cursor can ask for what changed.
 * Tests may fill and read it directly: putFile, getFile, createFolder, delete, exists.
 */
package dropboxstandin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class DropboxStore {

    /** A failure with Dropbox's error tag, e.g. "not_found", "conflict", "insufficient_space". */
    public static final class StoreException extends Exception {
        public final String tag;
        /** For "conflict": "file" or "folder". */
        public final String detail;

        StoreException(String tag, String detail) {
            super(tag + (detail == null ? "" : "/" + detail));
            this.tag = tag;
            this.detail = detail;
        }
    }

    /** A file or folder; for a deletion record, deleted is true. */
    public static final class Item {
        public final boolean folder;
        public final String id;
        public String pathDisplay;
        public byte[] data;
        public Instant serverModified;
        public Instant clientModified;
        public long rev;
        public long seq;
        public boolean deleted;

        Item(boolean folder, String id) {
            this.folder = folder;
            this.id = id;
        }

        public String name() {
            return pathDisplay.substring(pathDisplay.lastIndexOf('/') + 1);
        }

        public String pathLower() {
            return lower(pathDisplay);
        }
    }

    private final Map<String, Item> items = new TreeMap<>();
    private final List<Item> deletions = new ArrayList<>();
    private long seq = 0;
    private long nextId = 1;
    private long nextRev = 0x100000000L;
    private final long quota = 2L * 1024 * 1024 * 1024;

    static String lower(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    static String parent(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    /** "" or "/a/b" without a trailing "/" and without empty names. */
    static boolean isValidPath(String path) {
        return path != null && (path.isEmpty() || (path.startsWith("/") && !path.endsWith("/") && !path.contains("//")));
    }

    public synchronized long currentSeq() {
        return seq;
    }

    public synchronized long quota() {
        return quota;
    }

    public synchronized long used() {
        long used = 0;
        for (Item item : items.values()) {
            if (!item.folder) {
                used += item.data.length;
            }
        }
        return used;
    }

    /** The item at the path, null if none. The root is a folder with no item. */
    public synchronized Item get(String path) {
        return items.get(lower(path));
    }

    public synchronized boolean exists(String path) {
        return path.isEmpty() || items.containsKey(lower(path));
    }

    /** The content of the file at the path, null if there is none. */
    public synchronized byte[] getFile(String path) {
        Item item = get(path);
        return item == null || item.folder ? null : item.data.clone();
    }

    /** The folder's children, or all below it when recursive, in path order. */
    public synchronized List<Item> list(String folder, boolean recursive) throws StoreException {
        checkFolder(folder);
        String key = lower(folder);
        List<Item> result = new ArrayList<>();
        for (Map.Entry<String, Item> e : items.entrySet()) {
            if (recursive ? e.getKey().startsWith(key + "/") : parent(e.getKey()).equals(key)) {
                result.add(e.getValue());
            }
        }
        return result;
    }

    /** Items and deletion records at or below the folder changed after the given number. */
    public synchronized List<Item> changes(String folder, boolean recursive, long since) {
        String key = lower(folder);
        List<Item> result = new ArrayList<>();
        List<Item> all = new ArrayList<>(items.values());
        all.addAll(deletions);
        for (Item item : all) {
            String p = item.pathLower();
            boolean inside = recursive ? p.equals(key) || p.startsWith(key + "/") : p.equals(key) || parent(p).equals(key);
            if (inside && item.seq > since) {
                result.add(item);
            }
        }
        result.sort((a, b) -> Long.compare(a.seq, b.seq));
        return result;
    }

    private void checkFolder(String folder) throws StoreException {
        if (folder.isEmpty()) {
            return;
        }
        Item item = items.get(lower(folder));
        if (item == null) {
            throw new StoreException("not_found", null);
        }
        if (!item.folder) {
            throw new StoreException("not_folder", null);
        }
    }

    /** Makes the missing folders above the path; a file on the way is a conflict. */
    private String makeParents(String path) throws StoreException {
        String parent = parent(path);
        if (parent.isEmpty()) {
            return "";
        }
        Item item = items.get(lower(parent));
        if (item == null) {
            return newFolder(makeParents(parent) + "/" + parent.substring(parent.lastIndexOf('/') + 1)).pathDisplay;
        }
        if (!item.folder) {
            throw new StoreException("conflict", "file");
        }
        return item.pathDisplay;
    }

    private Item newFolder(String pathDisplay) {
        Item folder = new Item(true, "id:" + Long.toString(nextId++, 36) + "standin");
        folder.pathDisplay = pathDisplay;
        folder.seq = ++seq;
        items.put(lower(pathDisplay), folder);
        return folder;
    }

    public synchronized Item createFolder(String path) throws StoreException {
        if (path.isEmpty() || !isValidPath(path)) {
            throw new StoreException("malformed_path", null);
        }
        Item old = items.get(lower(path));
        if (old != null) {
            throw new StoreException("conflict", old.folder ? "folder" : "file");
        }
        return newFolder(makeParents(path) + "/" + path.substring(path.lastIndexOf('/') + 1));
    }

    /** Writes a file, replacing the file that is there. */
    public synchronized Item putFile(String path, byte[] data) throws StoreException {
        if (path.isEmpty() || !isValidPath(path)) {
            throw new StoreException("malformed_path", null);
        }
        Item old = items.get(lower(path));
        if (old != null && old.folder) {
            throw new StoreException("conflict", "folder");
        }
        if (used() - (old == null ? 0 : old.data.length) + data.length > quota) {
            throw new StoreException("insufficient_space", null);
        }
        Item file = old;
        if (file == null) {
            file = new Item(false, "id:" + Long.toString(nextId++, 36) + "standin");
            file.pathDisplay = makeParents(path) + "/" + path.substring(path.lastIndexOf('/') + 1);
            items.put(lower(path), file);
        }
        file.data = data.clone();
        file.serverModified = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        file.clientModified = file.serverModified;
        file.rev = nextRev++;
        file.seq = ++seq;
        return file;
    }

    /** Deletes the item, a folder with all below it; returns the item as it was. */
    public synchronized Item delete(String path) throws StoreException {
        Item item = path.isEmpty() ? null : items.get(lower(path));
        if (item == null) {
            throw new StoreException("not_found", null);
        }
        String key = lower(path);
        for (String k : new ArrayList<>(items.keySet())) {
            if (k.equals(key) || k.startsWith(key + "/")) {
                Item removed = items.remove(k);
                Item record = new Item(removed.folder, removed.id);
                record.pathDisplay = removed.pathDisplay;
                record.deleted = true;
                record.seq = ++seq;
                deletions.add(record);
            }
        }
        return item;
    }

    /** Moves (renames) the item, a folder with all below it; returns it at its new place. */
    public synchronized Item move(String from, String to) throws StoreException {
        Item item = from.isEmpty() ? null : items.get(lower(from));
        if (item == null) {
            throw new StoreException("from_lookup", "not_found");
        }
        if (to.isEmpty() || !isValidPath(to)) {
            throw new StoreException("to", "malformed_path");
        }
        String fromKey = lower(from);
        String toKey = lower(to);
        Item there = items.get(toKey);
        if (there != null && there != item) {
            throw new StoreException("to", "conflict");
        }
        if (toKey.startsWith(fromKey + "/")) {
            throw new StoreException("cant_move_folder_into_itself", null);
        }
        String newDisplay = makeParents(to) + "/" + to.substring(to.lastIndexOf('/') + 1);
        String oldDisplay = item.pathDisplay;
        for (String k : new ArrayList<>(items.keySet())) {
            if (k.equals(fromKey) || k.startsWith(fromKey + "/")) {
                Item moved = items.remove(k);
                Item record = new Item(moved.folder, moved.id);
                record.pathDisplay = moved.pathDisplay;
                record.deleted = true;
                record.seq = ++seq;
                deletions.add(record);
                moved.pathDisplay = newDisplay + moved.pathDisplay.substring(oldDisplay.length());
                moved.seq = ++seq;
                items.put(lower(moved.pathDisplay), moved);
            }
        }
        return item;
    }
}
