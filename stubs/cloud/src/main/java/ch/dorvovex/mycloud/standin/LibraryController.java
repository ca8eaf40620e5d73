/*
 * Stands in for the cloud service (photo library: albums, photo uploads, verify, thumbnails, as
 * the photo uploader calls them). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * BASE/library/... (the client's "library" endpoint; thumbnails also on BASE/library&lt;N&gt;/...
 * for library instance N). JSON keys are the client's PascalCase ones; times are
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" (UTC). Every call needs the bearer token (401 otherwise).
 */
@RestController
public class LibraryController {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(java.time.ZoneOffset.UTC);
    private static final Pattern DISPOSITION_DATE = Pattern.compile("modification-date=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final int MAX_THUMBNAIL_SIDE = 4096;

    private final BearerAuth auth;
    private final Accounts accounts;
    private final FileStore files;
    private final PhotoLibrary library;
    private final LargeUploads largeUploads;
    private final SerializerUtils json;

    public LibraryController(BearerAuth auth, Accounts accounts, FileStore files, PhotoLibrary library,
                             LargeUploads largeUploads, SerializerUtils json) {
        this.auth = auth;
        this.accounts = accounts;
        this.files = files;
        this.library = library;
        this.largeUploads = largeUploads;
        this.json = json;
    }

    static String iso(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms));
    }

    // ---- albums ----------------------------------------------------------------------------

    /** {"Name"} → 201 with the new album; 409 if the user has an album of that name. */
    @PutMapping("/library/v2/photos/projects")
    public ResponseEntity<Object> createAlbum(HttpServletRequest request) throws IOException {
        Accounts.Account a = auth.require(request);
        JsonNode body = readJson(request);
        String name = body == null || body.path("Name").isNull() ? "" : body.path("Name").asText("").trim();
        if (name.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("message", "Name is required"));
        }
        PhotoLibrary.Album album = library.createAlbum(a.identifier, name);
        if (album == null) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(Map.of("message", "Album exists: " + name));
        }
        return ResponseEntity.status(HttpStatus.CREATED).body(albumJson(a.identifier, album));
    }

    /** The user's albums. */
    @GetMapping("/library/v2/photos/projects")
    public List<Map<String, Object>> albums(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        List<Map<String, Object>> out = new ArrayList<>();
        for (PhotoLibrary.Album album : library.albums(a.identifier)) {
            out.add(albumJson(a.identifier, album));
        }
        return out;
    }

    /** Name, Identifier, Timestamp, Count, and Previews (up to 4, newest first) only if non-empty. */
    private Map<String, Object> albumJson(String userId, PhotoLibrary.Album album) {
        List<PhotoLibrary.Asset> assets = library.albumAssets(userId, album);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Name", album.name);
        m.put("Identifier", album.identifier());
        List<Map<String, Object>> previews = new ArrayList<>();
        for (int k = assets.size() - 1; k >= 0 && previews.size() < 4; k--) {
            previews.add(Map.of("Identifier", assets.get(k).identifier()));
        }
        if (!previews.isEmpty()) {
            m.put("Previews", previews);
        }
        m.put("Timestamp", iso(album.modified));
        m.put("Count", assets.size());
        return m;
    }

    /** GET BASE/library/v2/album//&lt;albumIdentifier&gt;: the album with its photos. */
    @GetMapping("/library/v2/album/**")
    public ResponseEntity<Object> album(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        PhotoLibrary.Album album = library.album(a.identifier, rest(request, "/library/v2/album/"));
        if (album == null) {
            return notFound("No such album");
        }
        List<Map<String, Object>> assets = new ArrayList<>();
        for (PhotoLibrary.Asset asset : library.albumAssets(a.identifier, album)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Identifier", asset.identifier());
            m.put("Name", asset.name);
            m.put("ETag", asset.etag);
            assets.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Assets", assets);
        m.put("Name", album.name);
        m.put("Identifier", album.identifier());
        return ResponseEntity.ok(m);
    }

    /** PUT BASE/library/v2/album/assets//&lt;albumIdentifier&gt; {"Add":[assetIdentifiers]} → 204. */
    @PutMapping("/library/v2/album/assets/**")
    public ResponseEntity<Object> addToAlbum(HttpServletRequest request) throws IOException {
        Accounts.Account a = auth.require(request);
        JsonNode body = readJson(request);
        PhotoLibrary.Album album = library.album(a.identifier, rest(request, "/library/v2/album/assets/"));
        if (album == null) {
            return notFound("No such album");
        }
        List<String> ids = new ArrayList<>();
        if (body != null && body.path("Add").isArray()) {
            body.path("Add").forEach(n -> ids.add(n.asText()));
        }
        List<String> unknown = library.addToAlbum(a.identifier, album, ids);
        if (!unknown.isEmpty()) {
            return notFound("Not stored: " + String.join(", ", unknown));
        }
        return ResponseEntity.noContent().build();
    }

    // ---- photos ----------------------------------------------------------------------------

    /**
     * PUT BASE/library/v2/photos/assets/?project=&lt;b64(albumIdentifier)&gt;&amp;p=&lt;b64(name)&gt; with the
     * photo as the body → 200 {"Name","Identifier","ETag"}; 404 unknown album, 507 out of quota.
     */
    @PutMapping({"/library/v2/photos/assets/", "/library/v2/photos/assets"})
    public ResponseEntity<Object> upload(HttpServletRequest request) throws IOException {
        Accounts.Account a = auth.require(request);
        FileStore.Upload upload = files.receive(a.identifier, request.getInputStream());
        try {
            PhotoLibrary.Album album = library.album(a.identifier, decodeParam(request.getParameter("project")));
            if (album == null) {
                return notFound("No such album");
            }
            String disposition = request.getHeader("Content-Disposition");
            String name = decodeParam(request.getParameter("p"));
            if (name == null || name.isBlank()) {
                name = dispositionName(disposition);
            }
            if (name == null || name.isBlank()) {
                return ResponseEntity.badRequest().body(Map.of("message", "No file name"));
            }
            long mtime = dispositionDate(disposition);
            String length = request.getHeader("Content-Length");
            if (length != null && Long.parseLong(length.trim()) != upload.size) {
                return ResponseEntity.badRequest().body(Map.of("message", "Incomplete body"));
            }
            PhotoLibrary.Asset asset = library.store(a.identifier, upload, name, mtime, List.of(album));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Name", asset.name);
            m.put("Identifier", asset.identifier());
            m.put("ETag", asset.etag);
            return ResponseEntity.ok(m);
        } catch (PhotoLibrary.OutOfQuota e) {
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE).body(Map.of("message", e.getMessage()));
        } finally {
            Files.deleteIfExists(upload.file);
        }
    }

    /** GET (with a JSON array of asset identifiers as the body) → those of them that are stored. */
    @GetMapping("/library/photos/assets/verify")
    public List<String> verify(HttpServletRequest request) throws IOException {
        Accounts.Account a = auth.require(request);
        JsonNode body = readJson(request);
        List<String> out = new ArrayList<>();
        if (body != null && body.isArray()) {
            for (JsonNode n : body) {
                String id = n.asText();
                if (library.asset(a.identifier, id) != null && !out.contains(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    /** GET BASE/library[N]/thumbnail/&lt;assetIdentifier&gt;?width&amp;height → JPEG of exactly that size. */
    @GetMapping({"/library/thumbnail/**", "/library{instance:[0-9]+}/thumbnail/**"})
    public void thumbnail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Accounts.Account a = auth.require(request);
        String uri = request.getRequestURI();
        int at = uri.indexOf("/thumbnail/");
        String id = URLDecoder.decode(uri.substring(at + "/thumbnail/".length()).replace("+", "%2B"), StandardCharsets.UTF_8);
        PhotoLibrary.Asset asset = library.asset(a.identifier, id);
        if (asset == null) {
            response.sendError(404, "No such photo");
            return;
        }
        int w;
        int h;
        try {
            w = size(request.getParameter("width"));
            h = size(request.getParameter("height"));
        } catch (NumberFormatException e) {
            response.sendError(400, "Bad width or height");
            return;
        }
        BufferedImage image = library.thumbnail(a.identifier, asset, w, h);
        if (image == null) {
            response.sendError(404, "No thumbnail for " + asset.mime);
            return;
        }
        response.setContentType("image/jpeg");
        ImageIO.write(image, "jpg", response.getOutputStream());
    }

    // ---- large photos ----------------------------------------------------------------------

    /**
     * POST BASE/library/photos/assets/lfu {"Filename","Length","CreationTime","ModificationTime"}
     * → {"Identifier","MinimalPartSize","MaximalPartSize"}; 413 too large, 507 out of quota.
     */
    @PostMapping("/library/photos/assets/lfu")
    public ResponseEntity<Object> lfuInit(HttpServletRequest request) throws IOException {
        Accounts.Account a = auth.require(request);
        JsonNode body = readJson(request);
        if (body == null || !body.path("Length").canConvertToLong() || body.path("Length").asLong() < 0) {
            return ResponseEntity.badRequest().body(Map.of("message", "Length is required"));
        }
        long length = body.path("Length").asLong();
        if (length > accounts.maxFileSize(a)) {
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(Map.of("message", "File too large"));
        }
        if (files.usedBytes(a.identifier) + library.usedBytes(a.identifier) + length > accounts.storageLimit(a)) {
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE).body(Map.of("message", "Storage limit reached"));
        }
        long mtime = isoTime(body.path("ModificationTime").asText(null));
        String id = largeUploads.init(a.identifier, length, mtime);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Identifier", id);
        m.put("MinimalPartSize", 1);
        m.put("MaximalPartSize", accounts.maxFileSize(a));
        return ResponseEntity.ok(m);
    }

    /** POST BASE/library/photos/assets/lfu/&lt;id&gt;/&lt;index&gt; with the part → {"Index","Length","ETag": hex MD5}. */
    @PostMapping("/library/photos/assets/lfu/{transfer}/{index}")
    public ResponseEntity<Object> lfuPart(HttpServletRequest request, @PathVariable("transfer") String transfer,
                                          @PathVariable("index") int index) throws IOException {
        Accounts.Account a = auth.require(request);
        try {
            long[] count = {0};
            InputStream counted = new java.io.FilterInputStream(request.getInputStream()) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    count[0] += b < 0 ? 0 : 1;
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    count[0] += Math.max(n, 0);
                    return n;
                }
            };
            String md5 = largeUploads.part(a.identifier, transfer, index, counted, -1);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Index", index);
            m.put("Length", count[0]);
            m.put("ETag", md5);
            return ResponseEntity.ok(m);
        } catch (LargeUploads.TransferException e) {
            drain(request);
            return transferError(e);
        }
    }

    /**
     * POST BASE/library/photos/assets/lfu/&lt;id&gt; {"Filename","ProjectIds","ETag","Parts"} → the stored
     * photo; the parts must be those uploaded, the ETag (Base64 MD5) that of the whole.
     */
    @PostMapping("/library/photos/assets/lfu/{transfer}")
    public ResponseEntity<Object> lfuFinish(HttpServletRequest request, @PathVariable("transfer") String transfer)
            throws IOException {
        Accounts.Account a = auth.require(request);
        JsonNode body = readJson(request);
        if (body == null) {
            return ResponseEntity.badRequest().body(Map.of("message", "JSON body required"));
        }
        String name = body.path("Filename").asText("").trim();
        if (name.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("message", "Filename is required"));
        }
        List<PhotoLibrary.Album> albums = new ArrayList<>();
        for (JsonNode p : body.path("ProjectIds")) {
            PhotoLibrary.Album album = library.albumById(a.identifier, p.asText());
            if (album == null) {
                album = library.album(a.identifier, p.asText());
            }
            if (album == null) {
                return notFound("No such album: " + p.asText());
            }
            albums.add(album);
        }
        List<LargeUploads.Part> parts = new ArrayList<>();
        long total = 0;
        for (JsonNode p : body.path("Parts")) {
            parts.add(new LargeUploads.Part(p.path("Index").asInt(), p.path("Length").asLong(), p.path("ETag").asText("")));
            total += p.path("Length").asLong();
        }
        FileStore.Upload upload;
        try {
            upload = largeUploads.assemble(a.identifier, transfer, total, parts);
        } catch (LargeUploads.TransferException e) {
            return transferError(e);
        }
        try {
            String etag = body.hasNonNull("ETag") ? body.get("ETag").asText() : null;
            if (etag != null && !etag.isEmpty() && !etag.equals(upload.etag)) {
                return ResponseEntity.badRequest().body(Map.of("message", "ETag " + etag + " differs from the content's " + upload.etag));
            }
            long mtime = largeUploads.modificationTime(a.identifier, transfer);
            PhotoLibrary.Asset asset = library.store(a.identifier, upload, name, mtime, albums);
            largeUploads.finish(a.identifier, transfer);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Length", asset.length);
            m.put("UploadedTime", iso(asset.uploadedTime));
            m.put("Name", asset.name);
            m.put("ETag", asset.etag);
            m.put("Mime", asset.mime);
            m.put("Timestamp", iso(asset.modificationTime));
            m.put("Identifier", asset.identifier());
            return ResponseEntity.ok(m);
        } catch (PhotoLibrary.OutOfQuota e) {
            return ResponseEntity.status(HttpStatus.INSUFFICIENT_STORAGE).body(Map.of("message", e.getMessage()));
        } finally {
            Files.deleteIfExists(upload.file);
        }
    }

    // ---- helpers ---------------------------------------------------------------------------

    private ResponseEntity<Object> transferError(LargeUploads.TransferException e) {
        HttpStatus status = LargeUploads.EXPIRED_TRANSFER.equals(e.status) ? HttpStatus.NOT_FOUND : HttpStatus.BAD_REQUEST;
        return ResponseEntity.status(status).body(Map.of("message", e.getMessage()));
    }

    private static ResponseEntity<Object> notFound(String message) {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("message", message));
    }

    /** The rest of the raw request path after prefix, URL-decoded, leading slashes dropped. */
    static String rest(HttpServletRequest request, String prefix) {
        String uri = request.getRequestURI();
        int at = uri.indexOf(prefix);
        String r = at < 0 ? "" : uri.substring(at + prefix.length());
        while (r.startsWith("/")) {
            r = r.substring(1);
        }
        return URLDecoder.decode(r.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Base64 (no padding) of UTF-8 text, as the client sends project and p; null if unreadable. */
    private static String decodeParam(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new String(RemotePaths.decodeBase64(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String dispositionName(String disposition) {
        Matcher m = disposition == null ? null : DISPOSITION_NAME.matcher(disposition);
        if (m == null || !m.find()) {
            return null;
        }
        return URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
    }

    /** "EEE, dd MMM yyyy HH:mm:ss Z" from Content-Disposition, or now. */
    private static long dispositionDate(String disposition) {
        Matcher m = disposition == null ? null : DISPOSITION_DATE.matcher(disposition);
        if (m != null && m.find()) {
            try {
                return ZonedDateTime.parse(m.group(1).trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                // fall through
            }
        }
        return System.currentTimeMillis();
    }

    /** "yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'" as UTC, or now. */
    private static long isoTime(String value) {
        if (value != null) {
            try {
                return Instant.parse(value.trim()).toEpochMilli();
            } catch (RuntimeException e) {
                // fall through
            }
        }
        return System.currentTimeMillis();
    }

    private static int size(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        int v = Integer.parseInt(value.trim());
        if (v < 0) {
            throw new NumberFormatException("negative");
        }
        return Math.min(v, MAX_THUMBNAIL_SIDE);
    }

    private JsonNode readJson(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            byte[] b = in.readAllBytes();
            if (b.length == 0) {
                return null;
            }
            return json.toObject(new String(b, StandardCharsets.UTF_8), JsonNode.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void drain(HttpServletRequest request) {
        try (InputStream in = request.getInputStream()) {
            in.transferTo(java.io.OutputStream.nullOutputStream());
        } catch (IOException e) {
            // nothing to do
        }
    }
}
