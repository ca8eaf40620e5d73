/*
 * Stands in for the cloud service (data export: backup storage listing, metadata and objects;
 * photo timeline, photo downloads and the metadata JSON files). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Backup storage (BASE/backup): /sync/list gives the backup folders (store roots
 * "/Backup/&lt;clientUid&gt;/&lt;osUser&gt;/&lt;Name_N&gt;/") that hold stored items, /metadata every file below
 * one folder, /object a file's bytes. Library (BASE/library): the photo timeline, /download and
 * /v3/download/zip of a photo, and the export's metadata files (albums, tags; BASE/social and
 * BASE/assets-data for comments and iOS items, of which the stand-in stores none, so those lists
 * are empty). A "Range: bytes=a-b" is answered with 206 and just those bytes (the client's
 * export HTTP client reads a 206 as 200).
 */
@RestController
public class DataExportController {

    /** .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
    private static final long TICKS_AT_EPOCH = 621_355_968_000_000_000L;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final BearerAuth auth;
    private final FileStore files;
    private final PhotoLibrary library;

    public DataExportController(BearerAuth auth, FileStore files, PhotoLibrary library) {
        this.auth = auth;
        this.files = files;
        this.library = library;
    }

    // ---- backup storage --------------------------------------------------------------------

    /** GET BASE/backup/sync/list?p=&lt;b64("/Backup/")&gt;&amp;type=directory → the backup folders below p. */
    @GetMapping("/backup/sync/list")
    public ResponseEntity<Object> backupFolders(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        String prefix = path(request.getParameter("p"));
        if (prefix == null || !prefix.startsWith(RemotePaths.BACKUP)) {
            return ResponseEntity.badRequest().body(Map.of("message", "p must lie below /Backup/"));
        }
        String type = request.getParameter("type");
        if (type != null && !type.isEmpty() && !"directory".equals(type)) {
            return ResponseEntity.ok(List.of());
        }
        // Store root -> [min source creation, max source modification, min system creation, max system modification]
        Map<String, long[]> roots = new TreeMap<>();
        for (Item i : files.list(a.identifier, RemotePaths.BACKUP)) {
            String root;
            try {
                root = RemotePaths.rootOf(i.Path);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (!root.startsWith(prefix) && !prefix.startsWith(root)) {
                continue;
            }
            long[] t = roots.computeIfAbsent(root, r -> new long[] {Long.MAX_VALUE, 0, Long.MAX_VALUE, 0});
            t[0] = Math.min(t[0], i.SourceCreationTime);
            t[1] = Math.max(t[1], i.SourceModificationTime);
            t[2] = Math.min(t[2], i.SystemCreationTime);
            t[3] = Math.max(t[3], i.SystemModificationTime);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        roots.forEach((root, t) -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Path", root);
            m.put("Attributes", "Active");
            m.put("CreationTimeTicks", ticks(t[0]));
            m.put("ModificationTimeTicks", ticks(t[1]));
            m.put("SystemCreationTimeTicks", ticks(t[2]));
            m.put("SystemModificationTimeTicks", ticks(t[3]));
            out.add(m);
        });
        return ResponseEntity.ok(out);
    }

    /**
     * GET BASE/backup/metadata?p=&lt;b64(folderPath)&gt; → {"Path","Name","Files":[{"Path","Name","Length",
     * "ModificationTime"}]}, every file below the folder; 404 for a folder that is not stored.
     */
    @GetMapping("/backup/metadata")
    public ResponseEntity<Object> backupMetadata(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        String folder = path(request.getParameter("p"));
        if (folder == null || !folder.startsWith(RemotePaths.BACKUP) || !RemotePaths.isFolder(folder)) {
            return ResponseEntity.badRequest().body(Map.of("message", "p must be a folder below /Backup/"));
        }
        boolean isRoot;
        try {
            isRoot = RemotePaths.isRoot(folder);
        } catch (IllegalArgumentException e) {
            return notFound("No such backup folder");
        }
        List<Item> items = files.list(a.identifier, folder);
        if (items.isEmpty() || !isRoot && files.get(a.identifier, folder) == null) {
            return notFound("No such backup folder");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Item i : items) {
            if (i.folder()) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Path", i.Path);
            m.put("Name", i.Path.substring(i.Path.lastIndexOf('/') + 1));
            m.put("Length", i.Length);
            m.put("ModificationTime", LibraryController.iso(i.SourceModificationTime));
            list.add(m);
        }
        String trimmed = folder.substring(0, folder.length() - 1);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Path", folder);
        m.put("Name", trimmed.substring(trimmed.lastIndexOf('/') + 1));
        m.put("Files", list);
        return ResponseEntity.ok(m);
    }

    /** GET BASE/backup/object?p=&lt;b64(filePath)&gt; [Range] → the stored bytes. */
    @GetMapping("/backup/object")
    public void backupObject(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Accounts.Account a = auth.require(request);
        String path = path(request.getParameter("p"));
        if (path == null || !path.startsWith(RemotePaths.BACKUP) || RemotePaths.isFolder(path)) {
            response.sendError(400, "p must be a file below /Backup/");
            return;
        }
        // Open while no change can happen; the open file keeps its content if replaced later.
        FileChannel channel = files.locked(a.identifier, () -> {
            try {
                Item item = files.get(a.identifier, path);
                return item == null ? null : FileChannel.open(files.content(a.identifier, path), StandardOpenOption.READ);
            } catch (IllegalArgumentException | IOException e) {
                return null;
            }
        });
        if (channel == null) {
            response.sendError(404, "No such file");
            return;
        }
        try (channel) {
            send(request, response, channel, "application/octet-stream");
        }
    }

    // ---- library ---------------------------------------------------------------------------

    /**
     * GET BASE/library/v2/photos/assets/timeline (showTLHidden, fields or $fields are accepted and
     * change nothing: the stand-in hides no photos) → every stored photo, newest first.
     */
    @GetMapping("/library/v2/photos/assets/timeline")
    public List<Map<String, Object>> timeline(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        List<PhotoLibrary.Asset> assets = library.assets(a.identifier);
        assets.sort(Comparator.comparingLong((PhotoLibrary.Asset x) -> x.modificationTime).reversed());
        List<Map<String, Object>> out = new ArrayList<>();
        for (PhotoLibrary.Asset asset : assets) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Length", asset.length);
            m.put("UploadedTime", LibraryController.iso(asset.uploadedTime));
            m.put("Name", asset.name);
            m.put("ETag", asset.etag);
            m.put("Mime", asset.mime);
            m.put("Timestamp", LibraryController.iso(asset.modificationTime));
            m.put("Identifier", asset.identifier());
            if (asset.height != null) {
                m.put("Height", asset.height);
            }
            m.put("ModificationTimestamp", LibraryController.iso(asset.modificationTime));
            m.put("TimestampEpoch", asset.modificationTime);
            m.put("UploadedEpoch", asset.uploadedTime);
            if (asset.width != null) {
                m.put("Width", asset.width);
            }
            m.put("SubAssets", List.of());
            out.add(m);
        }
        return out;
    }

    /** GET BASE/library/download/&lt;assetIdentifier&gt; [Range] → the photo's bytes. */
    @GetMapping("/library/download/**")
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Accounts.Account a = auth.require(request);
        PhotoLibrary.Asset asset = library.asset(a.identifier, LibraryController.rest(request, "/library/download/"));
        if (asset == null) {
            response.sendError(404, "No such photo");
            return;
        }
        response.setHeader("Content-Disposition", "attachment; filename=\"" + asset.name.replace("\"", "") + "\"");
        try (FileChannel channel = FileChannel.open(library.content(a.identifier, asset), StandardOpenOption.READ)) {
            send(request, response, channel, asset.mime);
        }
    }

    /**
     * GET BASE/library/v3/download/zip/&lt;assetIdentifier&gt; [Range] → a zip of the photo with its
     * sub-assets (the stand-in stores none, so the photo alone). Built the same way each time, so
     * ranges of repeated calls fit together.
     */
    @GetMapping("/library/v3/download/zip/**")
    public void downloadZip(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Accounts.Account a = auth.require(request);
        PhotoLibrary.Asset asset = library.asset(a.identifier, LibraryController.rest(request, "/library/v3/download/zip/"));
        if (asset == null) {
            response.sendError(404, "No such photo");
            return;
        }
        Path zip = Files.createTempFile(files.tempDir(a.identifier), "photo", ".zip");
        try {
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
                ZipEntry e = new ZipEntry(asset.name);
                e.setTime(asset.modificationTime);
                out.putNextEntry(e);
                Files.copy(library.content(a.identifier, asset), out);
                out.closeEntry();
            }
            response.setHeader("Content-Disposition", "attachment; filename=\"" + asset.name.replace("\"", "") + ".zip\"");
            try (FileChannel channel = FileChannel.open(zip, StandardOpenOption.READ)) {
                send(request, response, channel, "application/zip");
            }
        } finally {
            Files.deleteIfExists(zip);
        }
    }

    /** GET BASE/library/v3/photos/projects → the albums with the identifiers of their photos. */
    @GetMapping("/library/v3/photos/projects")
    public List<Map<String, Object>> albumsForExport(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        List<Map<String, Object>> out = new ArrayList<>();
        for (PhotoLibrary.Album album : library.albums(a.identifier)) {
            List<String> ids = new ArrayList<>();
            for (PhotoLibrary.Asset asset : library.albumAssets(a.identifier, album)) {
                ids.add(asset.identifier());
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Name", album.name);
            m.put("Identifier", album.identifier());
            m.put("CreationTime", LibraryController.iso(album.created));
            m.put("Timestamp", LibraryController.iso(album.modified));
            m.put("Count", ids.size());
            m.put("Assets", ids);
            out.add(m);
        }
        return out;
    }

    /** GET BASE/library/tags → the user's photo tags (the stand-in stores none). */
    @GetMapping("/library/tags")
    public List<Object> tags(HttpServletRequest request) {
        auth.require(request);
        return List.of();
    }

    /** GET BASE/social/comments/takeout/for-user → the user's comments (the stand-in stores none). */
    @GetMapping("/social/comments/takeout/for-user")
    public List<Object> comments(HttpServletRequest request) {
        auth.require(request);
        return List.of();
    }

    /** GET BASE/assets-data/v2/items/ios → the user's iOS asset data (the stand-in stores none). */
    @GetMapping("/assets-data/v2/items/ios")
    public List<Object> iosItems(HttpServletRequest request) {
        auth.require(request);
        return List.of();
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Sends the whole channel (200), or with "Range: bytes=a-b" (or a-, or -n) just that part (206). */
    private static void send(HttpServletRequest request, HttpServletResponse response, FileChannel channel,
                             String contentType) throws IOException {
        long size = channel.size();
        long start = 0;
        long end = size - 1;
        String range = request.getHeader("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (ok) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, size - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                ok = start <= end;
            }
            if (!ok) {
                response.setHeader("Content-Range", "bytes */" + size);
                response.sendError(416, "Range not satisfiable");
                return;
            }
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = Math.max(0, end - start + 1);
        response.setStatus(range != null ? 206 : 200);
        response.setContentType(contentType);
        response.setContentLengthLong(length);
        FileStore.copy(channel, start, length, response.getOutputStream());
    }

    /** A storage path from a Base64 "p" parameter, or null. */
    private static String path(String p) {
        if (p == null || p.isEmpty()) {
            return null;
        }
        try {
            String s = new String(RemotePaths.decodeBase64(p), StandardCharsets.UTF_8);
            return s.contains("/../") || s.contains("/./") ? null : s;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long ticks(long ms) {
        return TICKS_AT_EPOCH + ms * 10_000L;
    }

    private static ResponseEntity<Object> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("message", message));
    }
}
