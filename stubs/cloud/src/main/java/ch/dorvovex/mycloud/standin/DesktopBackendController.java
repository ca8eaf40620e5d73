/*
 * Stands in for the cloud service (desktop backend: /api/files/v1 file calls). Not the real
 * service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * BASE/db/api/files/v1 (the marker header is added by CloudStandinApp's filter). Outcomes are
 * HTTP 200 with a JSON "status" (downloads: a File-Status header); a bad token gives
 * AUTHORIZATION_FAILED. Query parameters are read from the raw query string so a body is never
 * taken for a form; request bodies are always read to the end before answering.
 */
@RestController
@RequestMapping("/db/api/files/v1")
public class DesktopBackendController {

    private static final int EVENTS_PAGE = 1000;

    private final BearerAuth auth;
    private final Accounts accounts;
    private final FileStore store;
    private final EventLog eventLog;
    private final LargeUploads largeUploads;
    private final SerializerUtils json;

    public DesktopBackendController(BearerAuth auth, Accounts accounts, FileStore store, EventLog eventLog,
                                    LargeUploads largeUploads, SerializerUtils json) {
        this.auth = auth;
        this.accounts = accounts;
        this.store = store;
        this.eventLog = eventLog;
        this.largeUploads = largeUploads;
        this.json = json;
    }

    // ---- downloads -------------------------------------------------------------------------

    @GetMapping
    public void get(HttpServletRequest request, HttpServletResponse response) throws IOException {
        download(request, response, false);
    }

    /** rangeStart..rangeEnd (inclusive) of the file, with status 200. */
    @GetMapping("/partial")
    public void partial(HttpServletRequest request, HttpServletResponse response) throws IOException {
        download(request, response, true);
    }

    /** The outcome of looking up a file to send: a File-Status, and the open file if OK. */
    private record Opened(String status, Item item, FileChannel channel) {
    }

    private void download(HttpServletRequest request, HttpServletResponse response, boolean ranged) throws IOException {
        Map<String, String> q = query(request);
        Accounts.Account a = user(request, q.get("userid"));
        if (a == null) {
            fileStatus(response, "AUTHORIZATION_FAILED");
            return;
        }
        String path;
        try {
            path = path(q.get("rootEncoded"), q.get("relativePathEncoded"));
        } catch (IllegalArgumentException e) {
            fileStatus(response, "NOT_FOUND");
            return;
        }
        // Open while no change can happen; the open file keeps its content if replaced later.
        Opened opened = store.locked(a.identifier, () -> {
            Item item = store.get(a.identifier, path);
            if (item == null || item.folder() && ranged) {
                return new Opened("NOT_FOUND", null, null);
            }
            if (item.folder()) { // a folder "downloads" as File-Status OK with an empty body
                return new Opened("OK", item, null);
            }
            if (!sameVersion(item, q.get("size"), q.get("modificationDateTime"))) {
                return new Opened("OUTDATED", null, null);
            }
            try {
                return new Opened("OK", item, FileChannel.open(store.content(a.identifier, path), StandardOpenOption.READ));
            } catch (IOException e) {
                return new Opened("TRANSFER_FAILED", null, null);
            }
        });
        if (opened.channel() == null) {
            fileStatus(response, opened.status());
            return;
        }
        Item item = opened.item();
        try (FileChannel channel = opened.channel()) {
            long start = 0;
            long end = item.Length - 1;
            if (ranged) {
                try {
                    start = Long.parseLong(q.get("rangeStart"));
                    end = Math.min(end, Long.parseLong(q.get("rangeEnd")));
                } catch (RuntimeException e) {
                    start = -1;
                }
                if (start < 0 || start > end) {
                    fileStatus(response, "TRANSFER_FAILED");
                    return;
                }
            }
            long length = Math.max(0, end - start + 1);
            response.setHeader("File-Status", "OK");
            response.setContentType("application/octet-stream");
            response.setContentLengthLong(length);
            FileStore.copy(channel, start, length, response.getOutputStream());
        }
    }

    // ---- small-file commands ---------------------------------------------------------------

    /** A whole file as the body, or a folder (path ending "\."). */
    @PostMapping("/create")
    public Map<String, Object> create(HttpServletRequest request) throws IOException {
        Map<String, String> q = query(request);
        Accounts.Account a = user(request, q.get("userid"));
        if (a == null) {
            drain(request);
            return reply("AUTHORIZATION_FAILED", null, "Unknown or expired token");
        }
        String path;
        try {
            path = path(q.get("rootEncoded"), q.get("relativePathEncoded"));
        } catch (IllegalArgumentException e) {
            drain(request);
            return reply("BAD_REQUEST", null, e.getMessage());
        }
        long mtime = number(q.get("modificationDateTime"), System.currentTimeMillis());
        if (RemotePaths.isFolder(path)) {
            drain(request);
            return store.locked(a.identifier, () -> {
                if (store.exists(a.identifier, path) || store.get(a.identifier, RemotePaths.twin(path)) != null) {
                    return reply("ALREADY_EXIST", null, "Exists: " + path);
                }
                try {
                    return reply("OK", fileMetaInfo(a, store.mkdir(a.identifier, path, mtime), true), null);
                } catch (FileStore.ConflictException e) {
                    return reply("ALREADY_EXIST", null, e.getMessage());
                }
            });
        }
        return storeNew(a, path, store.receive(a.identifier, request.getInputStream()), q.get("size"), mtime,
                i -> fileMetaInfo(a, i, true));
    }

    /** The whole new content of a known file version (oldSize, oldModificationDateTime). */
    @PostMapping("/modify")
    public Map<String, Object> modify(HttpServletRequest request) throws IOException {
        Map<String, String> q = query(request);
        Accounts.Account a = user(request, q.get("userid"));
        if (a == null) {
            drain(request);
            return reply("AUTHORIZATION_FAILED", null, "Unknown or expired token");
        }
        String path;
        try {
            path = path(q.get("rootEncoded"), q.get("relativePathEncoded"));
        } catch (IllegalArgumentException e) {
            drain(request);
            return reply("NOT_FOUND", null, e.getMessage());
        }
        return replace(a, path, store.receive(a.identifier, request.getInputStream()), q.get("oldSize"),
                q.get("oldModificationDateTime"), q.get("newSize"),
                number(q.get("newModificationDateTime"), System.currentTimeMillis()), i -> fileMetaInfo(a, i, true));
    }

    /** Deletes a file, or a folder with its content. */
    @PostMapping("/delete")
    public Map<String, Object> delete(HttpServletRequest request) throws IOException {
        drain(request);
        Map<String, String> q = query(request);
        Accounts.Account a = user(request, q.get("userid"));
        if (a == null) {
            return reply("AUTHORIZATION_FAILED", null, "Unknown or expired token");
        }
        String path;
        try {
            path = path(q.get("rootEncoded"), q.get("relativePathEncoded"));
        } catch (IllegalArgumentException e) {
            return reply("NOT_FOUND", null, e.getMessage());
        }
        return store.locked(a.identifier, () -> {
            Item item = store.get(a.identifier, path);
            if (item == null) {
                return reply("NOT_FOUND", null, "Nothing at " + path);
            }
            if (!item.folder() && !sameVersion(item, q.get("size"), q.get("modificationDateTime"))) {
                return reply("OUTDATED", null, "The stored version differs");
            }
            List<Item> gone = store.delete(a.identifier, path);
            return reply("OK", fileMetaInfo(a, gone.get(gone.size() - 1), false), null);
        });
    }

    /** Renames or moves a file or folder within its root. */
    @PostMapping("/move-file")
    public Map<String, Object> move(HttpServletRequest request) throws IOException {
        drain(request);
        Map<String, String> q = query(request);
        Accounts.Account a = user(request, q.get("userid"));
        if (a == null) {
            return reply("AUTHORIZATION_FAILED", null, "Unknown or expired token");
        }
        String from;
        String to;
        try {
            from = path(q.get("rootEncoded"), q.get("oldRelativePathEncoded"));
            to = path(q.get("rootEncoded"), q.get("newRelativePathEncoded"));
        } catch (IllegalArgumentException e) {
            return reply("NOT_FOUND", null, e.getMessage());
        }
        return store.locked(a.identifier, () -> {
            Item item = store.get(a.identifier, from);
            if (item == null) {
                return reply("NOT_FOUND", null, "Nothing at " + from);
            }
            if (!item.folder() && !sameVersion(item, q.get("size"), q.get("modificationDateTime"))) {
                return reply("OUTDATED", null, "The stored version differs");
            }
            if (store.exists(a.identifier, to) || store.get(a.identifier, RemotePaths.twin(to)) != null) {
                return reply("ALREADY_EXIST", null, "Exists: " + to);
            }
            try {
                return reply("OK", fileMetaInfo(a, store.move(a.identifier, from, to), true), null);
            } catch (FileStore.ConflictException e) {
                return reply("ALREADY_EXIST", null, e.getMessage());
            } catch (IllegalArgumentException e) {
                return reply("UNKNOWN_PROBLEM", null, e.getMessage());
            }
        });
    }

    // ---- large files -----------------------------------------------------------------------

    /** JSON {"userid","size","modificationDateTime"}: opens a transfer. */
    @PostMapping("/large-init")
    public Map<String, Object> largeInit(HttpServletRequest request) throws IOException {
        JsonNode body = jsonBody(request);
        Accounts.Account a = user(request, body.path("userid").asText(null));
        Map<String, Object> r = new LinkedHashMap<>();
        long size = body.path("size").asLong(-1);
        if (a == null) {
            r.put("status", "AUTHORIZATION_FAILED");
        } else if (size < 0) {
            r.put("status", "UNKNOWN_PROBLEM");
        } else if (store.usedBytes(a.identifier) + size > accounts.storageLimit(a)) {
            r.put("status", "OUT_OF_QUOTA");
        } else {
            r.put("status", "OK");
            r.put("identifier", largeUploads.init(a.identifier, size, body.path("modificationDateTime").asLong()));
        }
        r.putIfAbsent("identifier", null);
        r.put("message", null);
        return r;
    }

    /** ?userid&amp;transferIdentifier&amp;index&amp;size with the part's bytes: answers the part's hex MD5. */
    @PostMapping("/large-upload")
    public Map<String, Object> largeUpload(HttpServletRequest request) throws IOException {
        Map<String, String> q = query(request);
        Accounts.Account a = user(request, q.get("userid"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        r.put("md5", null);
        r.put("message", null);
        if (a == null) {
            r.put("status", "AUTHORIZATION_FAILED");
        } else {
            try {
                r.put("md5", largeUploads.part(a.identifier, q.get("transferIdentifier"),
                        (int) number(q.get("index"), -1), request.getInputStream(), number(q.get("size"), -1)));
            } catch (LargeUploads.TransferException e) {
                r.put("status", e.status);
                r.put("message", e.getMessage());
            }
        }
        drain(request);
        return r;
    }

    /** JSON {"userid","transferIdentifier","root","relativePath","size","modificationDateTime","md5","parts"}. */
    @PostMapping("/large-finalize-create")
    public Map<String, Object> largeFinalizeCreate(HttpServletRequest request) throws IOException {
        JsonNode body = jsonBody(request);
        Accounts.Account a = user(request, body.path("userid").asText(null));
        if (a == null) {
            return reply("AUTHORIZATION_FAILED", null, "Unknown or expired token");
        }
        String path;
        try {
            path = RemotePaths.toStoragePath(body.path("root").asText(""), body.path("relativePath").asText(""));
        } catch (IllegalArgumentException e) {
            return reply("UNKNOWN_PROBLEM", null, e.getMessage());
        }
        if (RemotePaths.isFolder(path)) {
            return reply("UNKNOWN_PROBLEM", null, "Not a file path: " + path);
        }
        String id = body.path("transferIdentifier").asText(null);
        FileStore.Upload upload;
        try {
            upload = largeUploads.assemble(a.identifier, id, body.path("size").asLong(-1), parts(body));
        } catch (LargeUploads.TransferException e) {
            return reply(e.status, null, e.getMessage());
        }
        Map<String, Object> r = storeNew(a, path, upload, null,
                body.path("modificationDateTime").asLong(System.currentTimeMillis()), DesktopBackendController::shortMetaInfo);
        if ("OK".equals(r.get("status"))) {
            largeUploads.finish(a.identifier, id);
        }
        return r;
    }

    /** JSON {..., "oldSize","oldModificationDateTime","newSize","newModificationDateTime", "parts"}. */
    @PostMapping("/large-finalize-modify")
    public Map<String, Object> largeFinalizeModify(HttpServletRequest request) throws IOException {
        JsonNode body = jsonBody(request);
        Accounts.Account a = user(request, body.path("userid").asText(null));
        if (a == null) {
            return reply("AUTHORIZATION_FAILED", null, "Unknown or expired token");
        }
        String path;
        try {
            path = RemotePaths.toStoragePath(body.path("root").asText(""), body.path("relativePath").asText(""));
        } catch (IllegalArgumentException e) {
            return reply("NOT_FOUND", null, e.getMessage());
        }
        Item current = store.get(a.identifier, path);
        if (current == null || current.folder()) {
            return reply("NOT_FOUND", null, "No file at " + path);
        }
        String id = body.path("transferIdentifier").asText(null);
        FileStore.Upload upload;
        try {
            upload = largeUploads.assemble(a.identifier, id, body.path("newSize").asLong(-1), parts(body));
        } catch (LargeUploads.TransferException e) {
            return reply(e.status, null, e.getMessage());
        }
        Map<String, Object> r = replace(a, path, upload, body.path("oldSize").asText(null),
                body.path("oldModificationDateTime").asText(null), null,
                body.path("newModificationDateTime").asLong(System.currentTimeMillis()), DesktopBackendController::shortMetaInfo);
        if ("OK".equals(r.get("status"))) {
            largeUploads.finish(a.identifier, id);
        }
        return r;
    }

    /**
     * Stores an upload as a new file (create, large-finalize-create): ALREADY_EXIST if the path or
     * its twin is taken, TRANSFER_FAILED if expectedSize (when given) differs, OUT_OF_QUOTA over the
     * limit. The upload's temporary file is gone afterwards.
     */
    private Map<String, Object> storeNew(Accounts.Account a, String path, FileStore.Upload upload, String expectedSize,
                                         long mtime, Function<Item, Map<String, Object>> meta) throws IOException {
        try {
            return store.locked(a.identifier, () -> {
                if (store.get(a.identifier, path) != null || store.get(a.identifier, RemotePaths.twin(path)) != null) {
                    return reply("ALREADY_EXIST", null, "Exists: " + path);
                }
                if (expectedSize != null && number(expectedSize, -1) != upload.size) {
                    return reply("TRANSFER_FAILED", null, "Received " + upload.size + " bytes, expected " + expectedSize);
                }
                if (store.usedBytes(a.identifier) + upload.size > accounts.storageLimit(a)) {
                    return reply("OUT_OF_QUOTA", null, "Storage limit reached");
                }
                try {
                    return reply("OK", meta.apply(store.putFile(a.identifier, path, upload, mtime)), null);
                } catch (FileStore.ConflictException e) {
                    return reply("ALREADY_EXIST", null, e.getMessage());
                }
            });
        } finally {
            Files.deleteIfExists(upload.file);
        }
    }

    /**
     * Replaces the stored version oldSize/oldModificationDateTime of a file with an upload (modify,
     * large-finalize-modify): NOT_FOUND, OUTDATED for another version, TRANSFER_FAILED if
     * expectedSize (when given) differs, OUT_OF_QUOTA over the limit. The upload's temporary file is
     * gone afterwards.
     */
    private Map<String, Object> replace(Accounts.Account a, String path, FileStore.Upload upload, String oldSize,
                                        String oldModificationDateTime, String expectedSize, long mtime,
                                        Function<Item, Map<String, Object>> meta) throws IOException {
        try {
            return store.locked(a.identifier, () -> {
                Item old = store.get(a.identifier, path);
                if (old == null || old.folder()) {
                    return reply("NOT_FOUND", null, "No file at " + path);
                }
                if (!sameVersion(old, oldSize, oldModificationDateTime)) {
                    return reply("OUTDATED", null, "The stored version differs");
                }
                if (expectedSize != null && number(expectedSize, -1) != upload.size) {
                    return reply("TRANSFER_FAILED", null, "Received " + upload.size + " bytes, expected " + expectedSize);
                }
                if (store.usedBytes(a.identifier) - old.Length + upload.size > accounts.storageLimit(a)) {
                    return reply("OUT_OF_QUOTA", null, "Storage limit reached");
                }
                return reply("OK", meta.apply(store.putFile(a.identifier, path, upload, mtime)), null);
            });
        } finally {
            Files.deleteIfExists(upload.file);
        }
    }

    // ---- queries ---------------------------------------------------------------------------

    /** Called before each stream poll; answers OK. */
    @GetMapping("/track")
    public Map<String, Object> track(HttpServletRequest request) {
        auth.require(request);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        r.put("message", null);
        return r;
    }

    /** The Drive folder tree in desktop form, root ("\.") first, depth-first. */
    @GetMapping("/tree")
    public Map<String, Object> tree(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        List<String> directories = new ArrayList<>();
        directories.add("\\.");
        for (Item i : store.list(a.identifier, RemotePaths.DRIVE)) {
            if (i.folder()) {
                directories.add(RemotePaths.desktopRelativePath(i.Path));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        r.put("directories", directories);
        r.put("message", null);
        return r;
    }

    /** Paged change events after a time (the e2e profile's variant of the stream). */
    @GetMapping("/events")
    public Map<String, Object> events(HttpServletRequest request) {
        Map<String, String> q = query(request);
        Map<String, Object> r = new LinkedHashMap<>();
        Accounts.Account a = user(request, q.get("userid"));
        if (a == null) {
            r.put("status", "AUTHORIZATION_FAILED");
            r.put("message", "Unknown or expired token");
            return r;
        }
        long after = number(q.get("after"), 0);
        long since = after <= 0 ? 0 : after + 1;
        List<Item> items = new ArrayList<>(eventLog.since(a.identifier, RemotePaths.DRIVE, since));
        items.addAll(eventLog.since(a.identifier, RemotePaths.BACKUP, since));
        items.sort((x, y) -> Long.compare(x.SystemModificationTime, y.SystemModificationTime));
        List<Map<String, Object>> events = new ArrayList<>();
        for (Item i : items.subList(0, Math.min(EVENTS_PAGE, items.size()))) {
            Map<String, Object> fmi = new LinkedHashMap<>();
            fmi.put("userid", a.identifier);
            fmi.put("root", RemotePaths.desktopRoot(i.Path));
            fmi.putAll(fileMetaInfo(a, i, i.active()));
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("eventType", i.active() ? "CREATED" : "DELETED");
            e.put("fileMetaInfo", fmi);
            events.add(e);
        }
        r.put("status", "OK");
        r.put("message", null);
        r.put("systemDateTime", System.currentTimeMillis());
        r.put("hasNext", items.size() > EVENTS_PAGE);
        r.put("remoteFileEvents", events);
        return r;
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The token's account, or null if there is none or the userid parameter names someone else. */
    private Accounts.Account user(HttpServletRequest request, String userid) {
        Accounts.Account a = auth.user(request);
        if (a == null || userid != null && !userid.isEmpty() && !userid.equals(a.identifier)) {
            return null;
        }
        return a;
    }

    private static String path(String rootEncoded, String relativePathEncoded) {
        if (rootEncoded == null || relativePathEncoded == null) {
            throw new IllegalArgumentException("Missing root or path");
        }
        return RemotePaths.toStoragePath(RemotePaths.decodeParam(rootEncoded), RemotePaths.decodeParam(relativePathEncoded));
    }

    /** Same length and the same modification time to the second (the client keeps seconds). */
    private static boolean sameVersion(Item item, String size, String modificationDateTime) {
        if (size != null && !size.isEmpty() && number(size, -1) != item.Length) {
            return false;
        }
        return modificationDateTime == null || modificationDateTime.isEmpty()
                || Math.floorDiv(number(modificationDateTime, -1), 1000) == Math.floorDiv(item.SourceModificationTime, 1000);
    }

    /** The client's FileMetaInfo form. */
    private static Map<String, Object> fileMetaInfo(Accounts.Account a, Item i, boolean active) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userid", a.identifier);
        m.put("relativePath", RemotePaths.desktopRelativePath(i.Path));
        m.put("size", i.Length);
        m.put("modificationDateTime", i.SourceModificationTime);
        m.put("lastUploadDateTime", i.SystemModificationTime);
        m.put("deleted", !active);
        m.put("active", active);
        m.put("ETag", i.folder() ? "" : i.ETag);
        return m;
    }

    /** The four fields the large-file finalize replies carry. */
    private static Map<String, Object> shortMetaInfo(Item i) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("relativePath", RemotePaths.desktopRelativePath(i.Path));
        m.put("size", i.Length);
        m.put("modificationDateTime", i.SourceModificationTime);
        m.put("lastUploadDateTime", i.SystemModificationTime);
        return m;
    }

    private static Map<String, Object> reply(String status, Object fileMetaInfo, String message) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        r.put("fileMetaInfo", fileMetaInfo);
        r.put("message", message);
        return r;
    }

    private static void fileStatus(HttpServletResponse response, String status) {
        response.setHeader("File-Status", status);
        response.setContentLength(0);
    }

    private static List<LargeUploads.Part> parts(JsonNode body) {
        List<LargeUploads.Part> parts = new ArrayList<>();
        for (JsonNode p : body.path("parts")) {
            parts.add(new LargeUploads.Part(p.path("index").asInt(-1), p.path("size").asLong(-1), p.path("md5").asText(null)));
        }
        return parts;
    }

    private JsonNode jsonBody(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            return bytes.length == 0 ? json.toObject("{}", JsonNode.class) : json.toObject(new String(bytes, StandardCharsets.UTF_8), JsonNode.class);
        }
    }

    /** Query parameters decoded once, '+' kept (it is a Base64 character here, never a space). */
    static Map<String, String> query(HttpServletRequest request) {
        Map<String, String> m = new HashMap<>();
        String qs = request.getQueryString();
        if (qs == null) {
            return m;
        }
        for (String pair : qs.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static long number(String s, long otherwise) {
        try {
            return s == null ? otherwise : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static void drain(HttpServletRequest request) throws IOException {
        request.getInputStream().transferTo(OutputStream.nullOutputStream());
    }
}
