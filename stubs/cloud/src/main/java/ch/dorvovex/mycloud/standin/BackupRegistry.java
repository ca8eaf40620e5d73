/*
 * Stands in for the cloud service (desktop backend: the backup registry, i.e. which computers a
 * user registered and which local folders each backs up where). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import ch.dorvovex.mycloud.desktop.commons.websocket.BackupSettingsChangedRequestMessagePayload;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The computers ("clients") of each user with their backup folders, kept in
 * &lt;cloud.data&gt;/users/&lt;userId&gt;/backup-clients.json. Every change stamps the changed client and the
 * registry with one new time (strictly above any time handed out before for that user), is saved,
 * and pushes backupSettingsChangedRequest to the user's WebSocket connections. A folder's files
 * live in FileStore under its path ("/Backup/&lt;uid&gt;/&lt;osUser&gt;/&lt;Name_N&gt;/"); removing a folder
 * from the registry leaves its files where they are.
 */
@Component
public class BackupRegistry {

    /** What backup-clients.json holds for one user. */
    public static class Registry {
        public long lastUpdated;
        public List<Client> clients = new ArrayList<>();
    }

    public static class Client {
        public String uid;
        public String computerName;
        public String serialNumber;
        public String macAddress;
        public String osUsername;
        public long lastUpdated;
        public List<Folder> backupFolders = new ArrayList<>();
    }

    public static class Folder {
        public String displayName;
        public String path;
        public String localClientPath;
        public boolean active;
    }

    /** A request the registry cannot carry out; answered with status UNKNOWN_PROBLEM. */
    public static class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }

    private final Path usersDir;
    private final SerializerUtils json;
    private final NotificationPush push;
    private final Map<String, Registry> cache = new HashMap<>();

    public BackupRegistry(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir,
                          SerializerUtils json, NotificationPush push) {
        this.usersDir = Path.of(dataDir).resolve("users");
        this.json = json;
        this.push = push;
    }

    /** The client's GetBackupFoldersResponseData form: userid, lastUpdated, clients. */
    public synchronized Map<String, Object> data(String userId) {
        Registry r = load(userId);
        List<Map<String, Object>> clients = new ArrayList<>();
        for (Client c : r.clients) {
            List<Map<String, Object>> folders = new ArrayList<>();
            for (Folder f : c.backupFolders) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("displayName", f.displayName);
                m.put("path", f.path);
                m.put("localClientPath", f.localClientPath);
                m.put("active", f.active);
                folders.add(m);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uid", c.uid);
            m.put("computerName", c.computerName);
            m.put("serialNumber", c.serialNumber);
            m.put("lastUpdated", c.lastUpdated);
            m.put("backupFolders", folders);
            clients.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userid", userId);
        data.put("lastUpdated", r.lastUpdated);
        data.put("clients", clients);
        return data;
    }

    /**
     * Registers a computer: the client of this uid, else the newest one with this serial number,
     * else a new one (with the given uid, or a new one). Returns its uid. Only an actual change
     * stamps and pushes.
     */
    public synchronized String register(String userId, String uid, String computerName, String serialNumber,
                                        String macAddress, String osUsername) {
        Registry r = load(userId);
        Client c = byUid(r, uid);
        if (c == null && !blank(serialNumber)) {
            c = lastBySerial(r, serialNumber, null);
        }
        boolean changed = false;
        if (c == null) {
            c = new Client();
            c.uid = blank(uid) ? UUID.randomUUID().toString() : uid;
            r.clients.add(c);
            changed = true;
        }
        if (!blank(computerName) && !computerName.equals(c.computerName)) {
            c.computerName = computerName;
            changed = true;
        }
        if (!blank(serialNumber) && !serialNumber.equals(c.serialNumber)) {
            c.serialNumber = serialNumber;
            changed = true;
        }
        if (!Objects.equals(emptyToNull(macAddress), c.macAddress)) {
            c.macAddress = emptyToNull(macAddress);
            changed = true;
        }
        if (!Objects.equals(emptyToNull(osUsername), c.osUsername)) {
            c.osUsername = emptyToNull(osUsername);
            changed = true;
        }
        if (c.computerName == null) {
            c.computerName = "Computer";
        }
        if (changed) {
            changed(userId, r, c);
        }
        return c.uid;
    }

    /** Adds a folder to a client (active), or updates it if the client has it already. */
    public synchronized void addFolder(String userId, String clientUid, String displayName, String localClientPath,
                                       String path) {
        Registry r = load(userId);
        Client c = client(r, clientUid);
        String p = folderPath(path);
        for (Client other : r.clients) {
            if (other != c && find(other, p) != null) {
                throw new Refused("The folder " + p + " belongs to computer " + other.computerName);
            }
        }
        Folder f = find(c, p);
        if (f == null) {
            f = new Folder();
            f.path = p;
            c.backupFolders.add(f);
        }
        f.displayName = blank(displayName) ? RemotePaths.name(p) : displayName;
        f.localClientPath = localClientPath;
        f.active = true;
        changed(userId, r, c);
    }

    /** Removes a folder from a client; an unknown path is already gone (still stamped). */
    public synchronized void removeFolder(String userId, String clientUid, String path) {
        Registry r = load(userId);
        Client c = client(r, clientUid);
        String p = folderPath(path);
        c.backupFolders.removeIf(f -> f.path.equals(p));
        changed(userId, r, c);
    }

    /**
     * Sets a folder active or stopped. Stopping an unknown folder succeeds (it is not backed up),
     * continuing one is refused.
     */
    public synchronized void updateStatus(String userId, String clientUid, String path, boolean active) {
        Registry r = load(userId);
        Client c = client(r, clientUid);
        Folder f = find(c, folderPath(path));
        if (f == null && active) {
            throw new Refused("Unknown backup folder " + path);
        }
        if (f != null) {
            f.active = active;
        }
        changed(userId, r, c);
    }

    /** Sets several folders of one client; unknown paths are skipped. */
    public synchronized void updateMultipleStatus(String userId, String clientUid, Map<String, Boolean> statusByPath) {
        Registry r = load(userId);
        Client c = client(r, clientUid);
        for (Map.Entry<String, Boolean> e : statusByPath.entrySet()) {
            Folder f = find(c, folderPath(e.getKey()));
            if (f != null) {
                f.active = e.getValue();
            }
        }
        changed(userId, r, c);
    }

    /** Points a folder at a new local path (and display name) and sets its status. */
    public synchronized void relocate(String userId, String clientUid, String path, String newLocalPath,
                                      String newDisplayName, boolean active) {
        Registry r = load(userId);
        Client c = client(r, clientUid);
        Folder f = find(c, folderPath(path));
        if (f == null) {
            throw new Refused("Unknown backup folder " + path);
        }
        if (blank(newLocalPath)) {
            throw new Refused("No new local path");
        }
        f.localClientPath = newLocalPath;
        if (!blank(newDisplayName)) {
            f.displayName = newDisplayName;
        }
        f.active = active;
        changed(userId, r, c);
    }

    /**
     * One folder change of a takeover: the storage path and what becomes of it (a null or blank
     * newLocalPath or newDisplayName keeps the one it had).
     */
    public record TakeoverFolder(String path, String newLocalPath, String newDisplayName, boolean active) {
    }

    /**
     * This computer (serial number etc.) takes over the client takeoverUid: that client gets this
     * computer's name, serial number, MAC address and OS user; this computer's own former entries
     * (same serial number) are merged into it (their folders kept) and dropped, so one entry per
     * computer remains. The listed folders of the taken-over client are relocated or continued
     * (active) or kept stopped as given. Returns the uid the computer now has (takeoverUid).
     */
    public synchronized String takeover(String userId, String takeoverUid, String computerName, String serialNumber,
                                        String macAddress, String osUsername, List<TakeoverFolder> folders) {
        Registry r = load(userId);
        Client target = client(r, takeoverUid);
        if (!blank(serialNumber)) {
            for (Client old; (old = lastBySerial(r, serialNumber, target)) != null; ) {
                for (Folder f : old.backupFolders) {
                    if (find(target, f.path) == null) {
                        target.backupFolders.add(f);
                    }
                }
                r.clients.remove(old);
            }
            target.serialNumber = serialNumber;
        }
        if (!blank(computerName)) {
            target.computerName = uniqueName(r, target, computerName);
        }
        target.macAddress = emptyToNull(macAddress);
        target.osUsername = emptyToNull(osUsername);
        for (TakeoverFolder t : folders) {
            Folder f = find(target, folderPath(t.path()));
            if (f == null) {
                continue;
            }
            if (!blank(t.newLocalPath())) {
                f.localClientPath = t.newLocalPath();
            }
            if (!blank(t.newDisplayName())) {
                f.displayName = t.newDisplayName();
            }
            f.active = t.active();
        }
        changed(userId, r, target);
        return target.uid;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void changed(String userId, Registry r, Client c) {
        long now = Math.max(System.currentTimeMillis(), r.lastUpdated + 1);
        c.lastUpdated = now;
        r.lastUpdated = now;
        save(userId, r);
        push.send(userId, new BackupSettingsChangedRequestMessagePayload());
    }

    private static Client client(Registry r, String uid) {
        Client c = byUid(r, uid);
        if (c == null) {
            throw new Refused("Unknown computer " + uid);
        }
        return c;
    }

    private static Client byUid(Registry r, String uid) {
        if (blank(uid)) {
            return null;
        }
        for (Client c : r.clients) {
            if (uid.equals(c.uid)) {
                return c;
            }
        }
        return null;
    }

    /** The last client with this serial number other than except, or null. */
    private static Client lastBySerial(Registry r, String serialNumber, Client except) {
        for (int i = r.clients.size() - 1; i >= 0; i--) {
            Client c = r.clients.get(i);
            if (c != except && serialNumber.equals(c.serialNumber)) {
                return c;
            }
        }
        return null;
    }

    private static Folder find(Client c, String path) {
        for (Folder f : c.backupFolders) {
            if (f.path.equals(path)) {
                return f;
            }
        }
        return null;
    }

    /** The name, or the name with " (2)", " (3)" ... if another client has it. */
    private static String uniqueName(Registry r, Client self, String name) {
        for (int i = 1; ; i++) {
            String candidate = i == 1 ? name : name + " (" + i + ")";
            boolean taken = r.clients.stream().anyMatch(c -> c != self && candidate.equals(c.computerName));
            if (!taken) {
                return candidate;
            }
        }
    }

    /** "/Backup/uid/user/Name_N/" (a missing final "/" is added); anything else is refused. */
    static String folderPath(String path) {
        if (blank(path)) {
            throw new Refused("No path");
        }
        String p = path.trim().endsWith("/") ? path.trim() : path.trim() + "/";
        try {
            if (p.startsWith(RemotePaths.BACKUP) && RemotePaths.rootOf(p).equals(p)) {
                RemotePaths.splitStorage(p);
                return p;
            }
        } catch (IllegalArgumentException e) {
            // refused below
        }
        throw new Refused("Not a backup folder path: " + path);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }

    private static String emptyToNull(String s) {
        return blank(s) ? null : s;
    }

    private Registry load(String userId) {
        return cache.computeIfAbsent(userId, id -> {
            Path file = file(id);
            if (!Files.exists(file)) {
                return new Registry();
            }
            try {
                return json.toObject(Files.readString(file, StandardCharsets.UTF_8), Registry.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private void save(String userId, Registry r) {
        FileStore.writeAtomically(file(userId), json.toJSON(r));
    }

    private Path file(String userId) {
        return usersDir.resolve(userId).resolve("backup-clients.json");
    }
}
