/*
 * Stands in for the cloud service (desktop backend: large-file uploads in parts). Not the real
 * service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A transfer lives in &lt;cloud.data&gt;/users/&lt;userId&gt;/transfers/&lt;id&gt;/: "transfer" holds
 * "size modificationDateTime createdMs", each part is "&lt;index&gt;.part" with its hex MD5 in
 * "&lt;index&gt;.md5". Transfers older than cloud.transfer-ttl-hours (default 24) are expired.
 * Failures are TransferException carrying the status the client knows (EXPIRED_TRANSFER,
 * BROKEN_TRANSFER).
 */
@Component
public class LargeUploads {

    public static final String EXPIRED_TRANSFER = "EXPIRED_TRANSFER";
    public static final String BROKEN_TRANSFER = "BROKEN_TRANSFER";

    /** A part as the finalize request lists it. */
    public record Part(int index, long size, String md5) {
    }

    public static class TransferException extends RuntimeException {
        public final String status;

        public TransferException(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Pattern ID = Pattern.compile("[0-9a-f-]{36}");

    private final Path usersDir;
    private final FileStore store;
    private final long ttlMs;

    public LargeUploads(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, FileStore store,
                        @Value("${cloud.transfer-ttl-hours:24}") long ttlHours) {
        this.usersDir = Path.of(dataDir).resolve("users");
        this.store = store;
        this.ttlMs = ttlHours * 3600_000L;
    }

    /** Opens a transfer for a file of this size; returns its identifier. */
    public String init(String userId, long size, long modificationDateTime) {
        String id = UUID.randomUUID().toString();
        try {
            Path dir = Files.createDirectories(dir(userId, id));
            Files.writeString(dir.resolve("transfer"), size + " " + modificationDateTime + " " + System.currentTimeMillis());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return id;
    }

    /** Stores one part (replacing an earlier one with the same index); returns its hex MD5. */
    public String part(String userId, String id, int index, InputStream body, long declaredSize) {
        Path dir = open(userId, id);
        if (index < 0) {
            throw new TransferException(BROKEN_TRANSFER, "Bad index " + index);
        }
        FileStore.Upload upload = store.receive(userId, body);
        try {
            if (declaredSize >= 0 && upload.size != declaredSize) {
                Files.deleteIfExists(upload.file);
                throw new TransferException(BROKEN_TRANSFER, "Part " + index + " has " + upload.size
                        + " bytes, expected " + declaredSize);
            }
            Files.move(upload.file, dir.resolve(index + ".part"), StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(dir.resolve(index + ".md5"), upload.md5);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return upload.md5;
    }

    /**
     * Joins the listed parts (indexes 0..n-1, sizes and MD5s as uploaded, adding up to size and to
     * the size given at init) into a temporary file of the user; the transfer stays until
     * {@link #finish}.
     */
    public FileStore.Upload assemble(String userId, String id, long size, List<Part> parts) {
        Path dir = open(userId, id);
        long initSize = Long.parseLong(read(dir.resolve("transfer")).split(" ")[0]);
        List<Part> sorted = new ArrayList<>(parts == null ? List.of() : parts);
        sorted.sort(Comparator.comparingInt(Part::index));
        long total = 0;
        for (int k = 0; k < sorted.size(); k++) {
            Part p = sorted.get(k);
            Path file = dir.resolve(p.index() + ".part");
            if (p.index() != k || !Files.exists(file)) {
                throw new TransferException(BROKEN_TRANSFER, "Part " + k + " is missing");
            }
            try {
                if (Files.size(file) != p.size() || !read(dir.resolve(p.index() + ".md5")).equalsIgnoreCase(unquote(p.md5()))) {
                    throw new TransferException(BROKEN_TRANSFER, "Part " + k + " differs from the uploaded one");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            total += p.size();
        }
        if (total != size || size != initSize) {
            throw new TransferException(BROKEN_TRANSFER, "Parts add up to " + total + " bytes, expected " + size
                    + " (init: " + initSize + ")");
        }
        Path out = store.tempDir(userId).resolve(UUID.randomUUID() + ".assembled");
        try (OutputStream o = Files.newOutputStream(out)) {
            for (Part p : sorted) {
                Files.copy(dir.resolve(p.index() + ".part"), o);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return store.describe(out);
    }

    /** The modificationDateTime given at init (used by the photo library's large uploads). */
    public long modificationTime(String userId, String id) {
        return Long.parseLong(read(open(userId, id).resolve("transfer")).split(" ")[1]);
    }

    /** Removes a transfer after its file was stored. */
    public void finish(String userId, String id) {
        FileStore.deleteFromDisk(dir(userId, id));
    }

    private Path open(String userId, String id) {
        if (id == null || !ID.matcher(id).matches()) {
            throw new TransferException(EXPIRED_TRANSFER, "Unknown transfer " + id);
        }
        Path dir = dir(userId, id);
        if (!Files.exists(dir.resolve("transfer"))) {
            throw new TransferException(EXPIRED_TRANSFER, "Unknown transfer " + id);
        }
        long created = Long.parseLong(read(dir.resolve("transfer")).split(" ")[2]);
        if (created + ttlMs < System.currentTimeMillis()) {
            FileStore.deleteFromDisk(dir);
            throw new TransferException(EXPIRED_TRANSFER, "Transfer " + id + " expired");
        }
        return dir;
    }

    private Path dir(String userId, String id) {
        return usersDir.resolve(userId).resolve("transfers").resolve(id);
    }

    /** "abc", W/"abc" and abc all give abc. */
    private static String unquote(String etag) {
        if (etag == null) {
            return "";
        }
        String e = etag.trim();
        if (e.startsWith("W/")) {
            e = e.substring(2);
        }
        return e.length() >= 2 && e.startsWith("\"") && e.endsWith("\"") ? e.substring(1, e.length() - 1) : e;
    }

    private static String read(Path p) {
        try {
            return Files.readString(p, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
