/*
 * Stands in for the cloud service (storage): each user's files on disk with their metadata.
 * Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Keeps files under &lt;cloud.data&gt;/users/&lt;userId&gt;/files/&lt;storage path&gt; (files/Drive/...,
 * files/Backup/&lt;clientUid&gt;/&lt;osUser&gt;/&lt;Name_N&gt;/...). Paths are storage paths (see RemotePaths).
 * Metadata is the newest ACTIVE Item per path, rebuilt from the EventLog; every change is
 * appended there and the user's WebSocket connections are asked to fetch events.
 * Store roots ("/Drive/", "/Backup/u/o/N/") always exist and have no Item of their own; missing
 * parent folders below a root are created with a file.
 */
@Component
public class FileStore {

    /** A request body received into a temporary file. */
    public static final class Upload {
        public final Path file;
        public final long size;
        /** Hex MD5, as large-file parts report it. */
        public final String md5;
        /** Base64 MD5, the ETag form the client computes. */
        public final String etag;

        Upload(Path file, long size, byte[] md5) {
            this.file = file;
            this.size = size;
            this.md5 = HexFormat.of().formatHex(md5);
            this.etag = Base64.getEncoder().encodeToString(md5);
        }
    }

    /** The path (or its twin of the other kind) is taken, or a parent is a file. */
    public static class ConflictException extends RuntimeException {
        public ConflictException(String message) {
            super(message);
        }
    }

    private static final String[] AREAS = {"Drive", "Backup"};

    private final Path usersDir;
    private final EventLog eventLog;
    private final NotificationPush push;
    private final Map<String, TreeMap<String, Item>> index = new ConcurrentHashMap<>();

    public FileStore(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, EventLog eventLog,
                     NotificationPush push) {
        this.usersDir = Path.of(dataDir).resolve("users");
        this.eventLog = eventLog;
        this.push = push;
    }

    /** Streams a body into a temporary file of the user, with its size and MD5. */
    public Upload receive(String userId, InputStream body) {
        try {
            Path tmp = tempDir(userId).resolve(UUID.randomUUID() + ".upload");
            MessageDigest md5 = md5();
            long size;
            try (OutputStream out = new DigestOutputStream(Files.newOutputStream(tmp), md5)) {
                size = body.transferTo(out);
            }
            return new Upload(tmp, size, md5.digest());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Computes size and MD5 of a file already in the user's temp folder (e.g. assembled parts). */
    public Upload describe(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md5 = md5();
            long size = 0;
            byte[] buf = new byte[1 << 16];
            for (int n; (n = in.read(buf)) > 0; ) {
                md5.update(buf, 0, n);
                size += n;
            }
            return new Upload(file, size, md5.digest());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A folder for temporary files of this user, on the same disk as the files. */
    public Path tempDir(String userId) {
        try {
            return Files.createDirectories(usersDir.resolve(userId).resolve("tmp"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs checks and changes of one user as one step: no other change of that user's files
     * happens in between (the store's own methods may be called inside).
     */
    public <T> T locked(String userId, Supplier<T> action) {
        synchronized (lock(userId)) {
            return action.get();
        }
    }

    /** The active item at this path, or null (also null for a store root). */
    public Item get(String userId, String path) {
        synchronized (lock(userId)) {
            Item i = items(userId).get(path);
            return i == null ? null : i.copy();
        }
    }

    /** True for an active item or a store root. */
    public boolean exists(String userId, String path) {
        return RemotePaths.isRoot(path) || get(userId, path) != null;
    }

    /** Active items strictly below a folder path (or a root), in path order. */
    public List<Item> list(String userId, String folderPath) {
        synchronized (lock(userId)) {
            List<Item> out = new ArrayList<>();
            for (Item i : items(userId).tailMap(folderPath, false).values()) {
                if (!i.Path.startsWith(folderPath)) {
                    break;
                }
                out.add(i.copy());
            }
            return out;
        }
    }

    /** Sum of the lengths of all active files of the user. */
    public long usedBytes(String userId) {
        synchronized (lock(userId)) {
            long sum = 0;
            for (Item i : items(userId).values()) {
                sum += i.Length;
            }
            return sum;
        }
    }

    /** The stored content of an active file (read only). */
    public Path content(String userId, String path) {
        return disk(userId, path);
    }

    /**
     * Stores an uploaded file at path (creating or replacing it) with the given source
     * modification time; the upload's temp file is moved into place.
     */
    public Item putFile(String userId, String path, Upload upload, long modificationTime) {
        if (RemotePaths.isFolder(path)) {
            throw new IllegalArgumentException("Not a file path: " + path);
        }
        synchronized (lock(userId)) {
            TreeMap<String, Item> items = items(userId);
            if (items.containsKey(RemotePaths.twin(path))) {
                throw new ConflictException("A folder has this name: " + path);
            }
            List<Item> changes = new ArrayList<>(createParents(userId, path));
            long now = eventLog.nextTime();
            Item old = items.get(path);
            try {
                Path target = disk(userId, path);
                Files.createDirectories(target.getParent());
                Files.move(upload.file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Item item = new Item();
            item.Path = path;
            item.State = Item.ACTIVE;
            item.Length = upload.size;
            item.SourceCreationTime = old != null ? old.SourceCreationTime : modificationTime;
            item.SourceModificationTime = modificationTime;
            item.SystemCreationTime = old != null ? old.SystemCreationTime : now;
            item.SystemModificationTime = now;
            item.ETag = upload.etag;
            changes.add(item);
            record(userId, changes);
            return item.copy();
        }
    }

    /** Creates a folder (and missing parents) with the given source modification time. */
    public Item mkdir(String userId, String path, long modificationTime) {
        if (!RemotePaths.isFolder(path) || RemotePaths.isRoot(path)) {
            throw new IllegalArgumentException("Not a folder path below a root: " + path);
        }
        synchronized (lock(userId)) {
            TreeMap<String, Item> items = items(userId);
            if (items.containsKey(path) || items.containsKey(RemotePaths.twin(path))) {
                throw new ConflictException("Exists: " + path);
            }
            List<Item> changes = new ArrayList<>(createParents(userId, path));
            Item item = newFolder(path, modificationTime);
            try {
                Files.createDirectories(disk(userId, path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            changes.add(item);
            record(userId, changes);
            return item.copy();
        }
    }

    /** Deletes a file, or a folder with everything below it; returns the GONE records, or empty. */
    public List<Item> delete(String userId, String path) {
        synchronized (lock(userId)) {
            TreeMap<String, Item> items = items(userId);
            if (!items.containsKey(path)) {
                return List.of();
            }
            List<Item> gone = gone(subtree(userId, path));
            deleteFromDisk(disk(userId, path));
            record(userId, gone);
            return gone;
        }
    }

    /**
     * Moves a file or a folder with its content to a new path (of the same kind); returns the new
     * item. Missing parents of the target are created.
     */
    public Item move(String userId, String from, String to) {
        if (RemotePaths.isFolder(from) != RemotePaths.isFolder(to) || RemotePaths.isRoot(to)
                || to.startsWith(from) && RemotePaths.isFolder(from)) {
            throw new IllegalArgumentException("Cannot move " + from + " to " + to);
        }
        synchronized (lock(userId)) {
            TreeMap<String, Item> items = items(userId);
            if (!items.containsKey(from)) {
                return null;
            }
            if (items.containsKey(to) || items.containsKey(RemotePaths.twin(to))) {
                throw new ConflictException("Exists: " + to);
            }
            List<Item> changes = new ArrayList<>(createParents(userId, to));
            List<Item> subtree = subtree(userId, from);
            try {
                Path target = disk(userId, to);
                Files.createDirectories(target.getParent());
                Files.move(disk(userId, from), target, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            changes.addAll(gone(subtree)); // old paths go first
            List<Item> created = new ArrayList<>();
            for (Item old : subtree) { // then the new paths, parents first
                Item moved = old.copy();
                moved.Path = to + old.Path.substring(from.length());
                moved.SystemCreationTime = moved.SystemModificationTime = eventLog.nextTime();
                created.add(moved);
            }
            changes.addAll(created);
            record(userId, changes);
            return created.get(0).copy();
        }
    }

    /** The active item at path and, for a folder, everything below it, parents first. */
    private List<Item> subtree(String userId, String path) {
        List<Item> subtree = new ArrayList<>();
        subtree.add(items(userId).get(path).copy());
        if (RemotePaths.isFolder(path)) {
            subtree.addAll(list(userId, path));
        }
        return subtree;
    }

    /** GONE records of a subtree, children first, each at a new time. */
    private List<Item> gone(List<Item> subtree) {
        List<Item> gone = new ArrayList<>();
        for (int k = subtree.size() - 1; k >= 0; k--) {
            Item g = subtree.get(k).copy();
            g.State = Item.GONE;
            g.SystemModificationTime = eventLog.nextTime();
            gone.add(g);
        }
        return gone;
    }

    private List<Item> createParents(String userId, String path) {
        TreeMap<String, Item> items = items(userId);
        List<String> missing = new ArrayList<>();
        for (String p = RemotePaths.parent(path); !RemotePaths.isRoot(p); p = RemotePaths.parent(p)) {
            if (items.containsKey(RemotePaths.twin(p))) {
                throw new ConflictException("A file is in the way: " + p);
            }
            if (items.containsKey(p)) {
                break;
            }
            missing.add(0, p);
        }
        List<Item> out = new ArrayList<>();
        for (String p : missing) {
            out.add(newFolder(p, System.currentTimeMillis()));
        }
        return out;
    }

    private Item newFolder(String path, long modificationTime) {
        long now = eventLog.nextTime();
        Item item = new Item();
        item.Path = path;
        item.State = Item.ACTIVE;
        item.Length = 0;
        item.SourceCreationTime = modificationTime;
        item.SourceModificationTime = modificationTime;
        item.SystemCreationTime = now;
        item.SystemModificationTime = now;
        item.ETag = "";
        return item;
    }

    /** Appends the changes to the log, applies them to the index and tells the user's sockets. */
    private void record(String userId, List<Item> changes) {
        TreeMap<String, Item> items = items(userId);
        for (Item c : changes) {
            eventLog.append(userId, c);
            if (c.active()) {
                items.put(c.Path, c.copy());
            } else {
                items.remove(c.Path);
            }
        }
        if (!changes.isEmpty()) {
            push.askForEvents(userId);
        }
    }

    private TreeMap<String, Item> items(String userId) {
        return index.computeIfAbsent(userId, id -> {
            TreeMap<String, Item> map = new TreeMap<>();
            for (String area : AREAS) {
                for (Item i : eventLog.all(id, area)) {
                    if (i.active()) {
                        map.put(i.Path, i);
                    } else {
                        map.remove(i.Path);
                    }
                }
            }
            return map;
        });
    }

    private final Map<String, Object> locks = new HashMap<>();

    private synchronized Object lock(String userId) {
        return locks.computeIfAbsent(userId, k -> new Object());
    }

    private Path disk(String userId, String path) {
        Path p = usersDir.resolve(userId).resolve("files");
        for (String s : RemotePaths.splitStorage(path)) {
            p = p.resolve(s);
        }
        return p;
    }

    /** Writes length bytes of the channel from start on (fewer if it ends first). */
    public static void copy(FileChannel channel, long start, long length, OutputStream out) throws IOException {
        channel.position(start);
        InputStream in = Channels.newInputStream(channel);
        byte[] buf = new byte[1 << 16];
        for (long left = length; left > 0; ) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            left -= n;
        }
    }

    /** Replaces a file's text in one step: a reader sees the old text or the new, never a part. */
    static void writeAtomically(Path file, CharSequence text) {
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, text, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes a file, or a folder with everything in it; nothing there is fine. */
    static void deleteFromDisk(Path p) {
        try {
            if (Files.isDirectory(p)) {
                try (var children = Files.list(p)) {
                    for (Path c : (Iterable<Path>) children::iterator) {
                        deleteFromDisk(c);
                    }
                }
            }
            Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
