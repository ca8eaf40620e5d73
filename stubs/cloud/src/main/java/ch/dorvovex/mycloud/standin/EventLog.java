/*
 * Stands in for the cloud service (storage): the per-user change log behind the event streams.
 * Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Appends change records per user and storage area ("Drive", "Backup", ...) to
 * &lt;cloud.data&gt;/users/&lt;userId&gt;/events-&lt;area&gt;.jsonl (one JSON Item a line) and reads them back
 * since a cursor. The cursor is Item.SystemModificationTime; {@link #nextTime()} hands out
 * strictly increasing times, so every change lands after any cursor taken before it. The log is
 * also the journal FileStore rebuilds its metadata from after a restart.
 */
@Component
public class EventLog {

    private final Path usersDir;
    private final SerializerUtils json;
    private final Map<String, List<Item>> cache = new HashMap<>();
    private long lastTime;

    public EventLog(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, SerializerUtils json) {
        this.usersDir = Path.of(dataDir).resolve("users");
        this.json = json;
    }

    /** A time in ms, never equal to or below one handed out before. */
    public synchronized long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Appends one record to the area its Path belongs to (the Path's first segment). */
    public synchronized void append(String userId, Item item) {
        String area = RemotePaths.area(item.Path);
        List<Item> list = load(userId, area);
        Item copy = item.copy();
        try {
            Path file = logFile(userId, area);
            Files.createDirectories(file.getParent());
            Files.writeString(file, json.toJSON(copy) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        list.add(copy);
        lastTime = Math.max(lastTime, copy.SystemModificationTime);
    }

    /** Every record of one area, oldest first. */
    public synchronized List<Item> all(String userId, String area) {
        List<Item> out = new ArrayList<>();
        for (Item i : load(userId, area)) {
            out.add(i.copy());
        }
        return out;
    }

    /**
     * Records under pathPrefix with SystemModificationTime >= since, only the newest per path,
     * oldest first. With since <= 0 only paths whose newest state is ACTIVE (a full listing).
     */
    public synchronized List<Item> since(String userId, String pathPrefix, long since) {
        Map<String, Item> newest = new LinkedHashMap<>();
        for (Item i : load(userId, RemotePaths.area(pathPrefix))) {
            if (i.Path.startsWith(pathPrefix) && i.SystemModificationTime >= since) {
                newest.remove(i.Path);
                newest.put(i.Path, i);
            }
        }
        List<Item> out = new ArrayList<>();
        for (Item i : newest.values()) {
            if (since > 0 || i.active()) {
                out.add(i.copy());
            }
        }
        out.sort((a, b) -> Long.compare(a.SystemModificationTime, b.SystemModificationTime));
        return out;
    }

    /**
     * Keeps only the newest record per path in the user's Drive and Backup logs (times unchanged,
     * so since() answers exactly as before) and returns how many records were dropped. Used by the
     * maintenance call that fixes endless event paging (MaintenanceController).
     */
    public synchronized int compact(String userId) {
        int dropped = 0;
        for (String area : List.of("Drive", "Backup")) {
            List<Item> list = load(userId, area);
            Map<String, Item> newest = new LinkedHashMap<>();
            for (Item i : list) {
                newest.remove(i.Path);
                newest.put(i.Path, i);
            }
            if (newest.size() == list.size()) {
                continue;
            }
            List<Item> kept = new ArrayList<>(newest.values());
            kept.sort((a, b) -> Long.compare(a.SystemModificationTime, b.SystemModificationTime));
            StringBuilder text = new StringBuilder();
            for (Item i : kept) {
                text.append(json.toJSON(i)).append('\n');
            }
            FileStore.writeAtomically(logFile(userId, area), text);
            dropped += list.size() - kept.size();
            list.clear();
            list.addAll(kept);
        }
        return dropped;
    }

    private List<Item> load(String userId, String area) {
        return cache.computeIfAbsent(userId + "/" + area, k -> {
            List<Item> list = new ArrayList<>();
            Path file = logFile(userId, area);
            if (Files.exists(file)) {
                try {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        if (!line.isBlank()) {
                            Item i = json.toObject(line, Item.class);
                            list.add(i);
                            lastTime = Math.max(lastTime, i.SystemModificationTime);
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return list;
        });
    }

    private Path logFile(String userId, String area) {
        return usersDir.resolve(userId).resolve("events-" + area + ".jsonl");
    }
}
