/*
 * Stand-in for the OneDrive service's storage (used by OneDriveStandInServer): one drive held in memory, a tree
 * of folders and files below a root. Names are unique among siblings without regard to case, as on OneDrive.
 * A change below a folder (add, replace, rename, move, delete) moves that folder's lastModifiedDateTime and its
 * fileSystemInfo.lastModifiedDateTime to now (whole seconds). Tests may read and fill it directly.
 */
package onedrivestandin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class OneDriveStandInStore {

    /** One folder or file. Times are whole seconds. */
    public static final class Item {
        public final String id;
        public final boolean folder;
        public String name;
        /** Null for the root. */
        public String parentId;
        /** The file's bytes (empty for a folder). */
        public byte[] content = new byte[0];
        public Instant created;
        public Instant modified;
        public Instant fsCreated;
        public Instant fsModified;
        public int version = 1;

        Item(final String id, final boolean folder, final String name, final String parentId) {
            this.id = id;
            this.folder = folder;
            this.name = name;
            this.parentId = parentId;
            created = modified = fsCreated = fsModified = now();
        }
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final String driveId;
    private long nextId = 101;
    private Item root;

    /** The drive's size in bytes; used is the sum of the files' sizes. */
    public volatile long quotaTotal = 5L * 1024 * 1024 * 1024;
    public volatile String displayName = "Stand-in User";
    public volatile String userPrincipalName = "user@example.com";

    public OneDriveStandInStore() {
        driveId = String.format(Locale.ROOT, "%016X", new Random().nextLong());
        clear();
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    public String getDriveId() {
        return driveId;
    }

    /** The user's id (the drive id in lower case, as on personal OneDrive). */
    public String getUserId() {
        return driveId.toLowerCase(Locale.ROOT);
    }

    /** Empties the drive (a new root). */
    public synchronized void clear() {
        items.clear();
        root = new Item(newId(), true, "root", null);
        items.put(root.id, root);
    }

    public synchronized Item root() {
        return root;
    }

    /** The item with this id ("root" names the root), or null. */
    public synchronized Item get(final String id) {
        if ("root".equals(id)) {
            return root;
        }
        return items.get(id);
    }

    public synchronized Item parent(final Item item) {
        return item.parentId == null ? null : items.get(item.parentId);
    }

    /** A folder's children, by name. */
    public synchronized List<Item> children(final Item folder) {
        final List<Item> list = new ArrayList<>();
        for (final Item item : items.values()) {
            if (folder.id.equals(item.parentId)) {
                list.add(item);
            }
        }
        list.sort(Comparator.comparing((Item i) -> i.name.toLowerCase(Locale.ROOT)).thenComparing(i -> i.name));
        return list;
    }

    /** Everything below a folder, depth first, by name. */
    public synchronized List<Item> descendants(final Item folder) {
        final List<Item> list = new ArrayList<>();
        for (final Item child : children(folder)) {
            list.add(child);
            if (child.folder) {
                list.addAll(descendants(child));
            }
        }
        return list;
    }

    /** The child of a folder with this name (case ignored), or null. */
    public synchronized Item child(final Item folder, final String name) {
        for (final Item item : items.values()) {
            if (folder.id.equals(item.parentId) && item.name.equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    /** The item's path below the root, e.g. "/ScanSnap/a.pdf" ("" for the root). */
    public synchronized String path(final Item item) {
        if (item.parentId == null) {
            return "";
        }
        return path(items.get(item.parentId)) + "/" + item.name;
    }

    /** A new folder; fails if the name is taken. */
    public synchronized Item addFolder(final Item parent, final String name) {
        checkFree(parent, name, null);
        final Item item = new Item(newId(), true, name, parent.id);
        items.put(item.id, item);
        touch(parent);
        return item;
    }

    /** A new file, or new content for the file of that name (same id, next version). */
    public synchronized Item putFile(final Item parent, final String name, final byte[] content) {
        Item item = child(parent, name);
        if (item != null && item.folder) {
            throw new IllegalStateException("a folder has the name " + name);
        }
        if (item == null) {
            item = new Item(newId(), false, name, parent.id);
            items.put(item.id, item);
        } else {
            item.version++;
            item.modified = item.fsModified = now();
        }
        item.content = content.clone();
        touch(parent);
        return item;
    }

    /** Renames and/or moves an item; fails if the name is taken in the target folder. */
    public synchronized void renameOrMove(final Item item, final String newName, final Item newParent) {
        final Item oldParent = items.get(item.parentId);
        checkFree(newParent, newName, item);
        item.name = newName;
        item.parentId = newParent.id;
        item.modified = now();
        touch(oldParent);
        touch(newParent);
    }

    /** Deletes an item and everything below it. */
    public synchronized void delete(final Item item) {
        for (final Item child : children(item)) {
            delete(child);
        }
        items.remove(item.id);
        final Item parent = items.get(item.parentId);
        if (parent != null) {
            touch(parent);
        }
    }

    /** Bytes: a file's size, or for a folder the sum below it. */
    public synchronized long size(final Item item) {
        if (!item.folder) {
            return item.content.length;
        }
        long size = 0;
        for (final Item child : children(item)) {
            size += size(child);
        }
        return size;
    }

    public synchronized long used() {
        return size(root);
    }

    /** A free name in the folder like "name 1.ext", "name 2.ext" ... */
    public synchronized String freeName(final Item folder, final String name) {
        if (child(folder, name) == null) {
            return name;
        }
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; ; n++) {
            final String candidate = base + " " + n + ext;
            if (child(folder, candidate) == null) {
                return candidate;
            }
        }
    }

    private void checkFree(final Item folder, final String name, final Item self) {
        final Item other = child(folder, name);
        if (other != null && other != self) {
            throw new IllegalStateException("the name " + name + " is taken");
        }
    }

    private void touch(final Item folder) {
        if (folder != null) {
            folder.modified = folder.fsModified = now();
        }
    }

    private String newId() {
        return driveId + "!" + (nextId++);
    }
}
