/*
 * Stands in for the cloud service (photo library: stored photos and albums of each user).
 * Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Photo bytes live in &lt;cloud.data&gt;/users/&lt;userId&gt;/library/&lt;md5 hex&gt; (one file per distinct
 * content, so only photo bytes are under library/); albums and photo metadata in
 * &lt;cloud.data&gt;/users/&lt;userId&gt;/photos.json. A photo is known by its content: its ETag is the
 * Base64 MD5 (as the client computes it) and its identifier "Storage::Photos::Asset::" +
 * Base64(ETag). An album's identifier is "Storage::Photos::Project::" + Base64(album id), the
 * album id being 24 hex digits (its Base64 then has no '/', '+' or '=' and is safe in URL paths).
 */
@Component
public class PhotoLibrary {

    public static final String ALBUM_PREFIX = "Storage::Photos::Project::";
    public static final String ASSET_PREFIX = "Storage::Photos::Asset::";

    /** One stored photo (distinct content). */
    public static class Asset {
        public String md5;
        public String etag;
        public String name;
        public String mime;
        public long length;
        /** The source file's modification time (ms), as the upload gave it. */
        public long modificationTime;
        /** When the stand-in stored it (ms). */
        public long uploadedTime;
        public Integer width;
        public Integer height;

        public Asset() {
        }

        public String identifier() {
            return ASSET_PREFIX + Base64.getEncoder().encodeToString(etag.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static class Album {
        public String id;
        public String name;
        public long created;
        public long modified;
        /** MD5 hex of the album's photos, in the order they were added. */
        public List<String> assets = new ArrayList<>();

        public Album() {
        }

        public String identifier() {
            return ALBUM_PREFIX + Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** What photos.json holds. */
    public static class State {
        public List<Album> albums = new ArrayList<>();
        public Map<String, Asset> assets = new LinkedHashMap<>();
    }

    /** The upload would exceed the user's storage limit. */
    public static class OutOfQuota extends RuntimeException {
        public OutOfQuota() {
            super("Storage limit reached");
        }
    }

    private final Path usersDir;
    private final SerializerUtils json;
    private final FileStore files;
    private final Accounts accounts;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, State> states = new ConcurrentHashMap<>();

    public PhotoLibrary(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, SerializerUtils json,
                        FileStore files, Accounts accounts) {
        this.usersDir = Path.of(dataDir).resolve("users");
        this.json = json;
        this.files = files;
        this.accounts = accounts;
    }

    // ---- albums ----------------------------------------------------------------------------

    public synchronized List<Album> albums(String userId) {
        return new ArrayList<>(state(userId).albums);
    }

    /** A new empty album, or null if the user has an album of that name already. */
    public synchronized Album createAlbum(String userId, String name) {
        State s = state(userId);
        for (Album a : s.albums) {
            if (a.name.equals(name)) {
                return null;
            }
        }
        Album a = new Album();
        byte[] b = new byte[12];
        random.nextBytes(b);
        a.id = HexFormat.of().formatHex(b);
        a.name = name;
        a.created = a.modified = System.currentTimeMillis();
        s.albums.add(a);
        save(userId);
        return a;
    }

    /** The album with this identifier ("Storage::Photos::Project::..."), or null. */
    public synchronized Album album(String userId, String identifier) {
        if (identifier == null) {
            return null;
        }
        for (Album a : state(userId).albums) {
            if (a.identifier().equals(identifier)) {
                return a;
            }
        }
        return null;
    }

    /** The album with this plain id (the decoded last part of its identifier), or null. */
    public synchronized Album albumById(String userId, String id) {
        for (Album a : state(userId).albums) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Adds stored photos (by identifier) to an album; returns the identifiers that are not
     * stored (then nothing is added).
     */
    public synchronized List<String> addToAlbum(String userId, Album album, List<String> assetIdentifiers) {
        List<String> unknown = new ArrayList<>();
        List<String> md5s = new ArrayList<>();
        for (String id : assetIdentifiers) {
            Asset a = asset(userId, id);
            if (a == null) {
                unknown.add(id);
            } else {
                md5s.add(a.md5);
            }
        }
        if (unknown.isEmpty()) {
            add(album, md5s);
            save(userId);
        }
        return unknown;
    }

    // ---- photos ----------------------------------------------------------------------------

    /** All stored photos of the user. */
    public synchronized List<Asset> assets(String userId) {
        return new ArrayList<>(state(userId).assets.values());
    }

    /** The stored photo with this identifier ("Storage::Photos::Asset::..."), or null. */
    public synchronized Asset asset(String userId, String identifier) {
        if (identifier == null || !identifier.startsWith(ASSET_PREFIX)) {
            return null;
        }
        String etag;
        try {
            etag = new String(RemotePaths.decodeBase64(identifier.substring(ASSET_PREFIX.length())), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (Asset a : state(userId).assets.values()) {
            if (a.etag.equals(etag)) {
                return a;
            }
        }
        return null;
    }

    public synchronized List<Asset> albumAssets(String userId, Album album) {
        List<Asset> out = new ArrayList<>();
        for (String md5 : album.assets) {
            Asset a = state(userId).assets.get(md5);
            if (a != null) {
                out.add(a);
            }
        }
        return out;
    }

    /**
     * Stores an uploaded photo (its temp file is moved in, or dropped when the same content is
     * stored already) and adds it to the albums; returns the stored photo.
     */
    public synchronized Asset store(String userId, FileStore.Upload upload, String name, long modificationTime,
                                    List<Album> albums) {
        State s = state(userId);
        Asset a = s.assets.get(upload.md5);
        try {
            if (a == null) {
                Accounts.Account account = accounts.byId(userId);
                if (account != null && files.usedBytes(userId) + usedBytes(userId) + upload.size > accounts.storageLimit(account)) {
                    throw new OutOfQuota();
                }
                Path target = content(userId, upload.md5);
                Files.createDirectories(target.getParent());
                Files.move(upload.file, target, StandardCopyOption.REPLACE_EXISTING);
                a = new Asset();
                a.md5 = upload.md5;
                a.etag = upload.etag;
                a.name = name;
                a.mime = mime(name);
                a.length = upload.size;
                a.modificationTime = modificationTime;
                a.uploadedTime = System.currentTimeMillis();
                int[] size = imageSize(target);
                if (size != null) {
                    a.width = size[0];
                    a.height = size[1];
                }
                s.assets.put(a.md5, a);
            } else {
                Files.deleteIfExists(upload.file);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Album album : albums) {
            add(album, List.of(a.md5));
        }
        save(userId);
        return a;
    }

    /** The stored bytes of a photo. */
    public Path content(String userId, Asset asset) {
        return content(userId, asset.md5);
    }

    /** Bytes of all stored photos of the user (each distinct content once). */
    public synchronized long usedBytes(String userId) {
        long sum = 0;
        for (Asset a : state(userId).assets.values()) {
            sum += a.length;
        }
        return sum;
    }

    // ---- helpers ---------------------------------------------------------------------------

    private void add(Album album, List<String> md5s) {
        boolean changed = false;
        for (String md5 : md5s) {
            if (!album.assets.contains(md5)) {
                album.assets.add(md5);
                changed = true;
            }
        }
        if (changed) {
            album.modified = System.currentTimeMillis();
        }
    }

    private Path content(String userId, String md5) {
        if (!md5.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("Bad content id");
        }
        return usersDir.resolve(userId).resolve("library").resolve(md5);
    }

    /** Width and height read from the image header, or null if ImageIO cannot read it. */
    private static int[] imageSize(Path file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            if (in == null) {
                return null;
            }
            var readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader r = readers.next();
            try {
                r.setInput(in);
                return new int[] {r.getWidth(0), r.getHeight(0)};
            } finally {
                r.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The stored image scaled (and cropped to fill) to exactly width x height, or null if not an image. */
    public BufferedImage thumbnail(String userId, Asset asset, int width, int height) {
        BufferedImage src;
        try (InputStream in = Files.newInputStream(content(userId, asset))) {
            src = ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
        if (src == null) {
            return null;
        }
        int w = width;
        int h = height;
        if (w <= 0 && h <= 0) {
            w = src.getWidth();
            h = src.getHeight();
        } else if (w <= 0) {
            w = Math.max(1, (int) Math.round((double) src.getWidth() * h / src.getHeight()));
        } else if (h <= 0) {
            h = Math.max(1, (int) Math.round((double) src.getHeight() * w / src.getWidth()));
        }
        // Cover: scale so the box is filled, then cut the middle part.
        double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
        double cropW = w / scale;
        double cropH = h / scale;
        int sx = (int) Math.round((src.getWidth() - cropW) / 2);
        int sy = (int) Math.round((src.getHeight() - cropH) / 2);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        var g = out.createGraphics();
        try {
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(src, 0, 0, w, h, sx, sy, sx + (int) Math.round(cropW), sy + (int) Math.round(cropH), null);
        } finally {
            g.dispose();
        }
        return out;
    }

    private static final Map<String, String> MIME = Map.of(
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
            "heic", "image/heic", "heif", "image/heif", "webp", "image/webp", "tif", "image/tiff",
            "mp4", "video/mp4", "mov", "video/quicktime");

    static String mime(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String m = MIME.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (m != null) {
                return m;
            }
        }
        String guess = name == null ? null : URLConnection.guessContentTypeFromName(name);
        return guess != null ? guess : "application/octet-stream";
    }

    private State state(String userId) {
        return states.computeIfAbsent(userId, id -> {
            Path f = file(id);
            if (Files.exists(f)) {
                try {
                    return json.toObject(Files.readString(f, StandardCharsets.UTF_8), State.class);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return new State();
        });
    }

    private void save(String userId) {
        try {
            Path f = file(userId);
            Files.createDirectories(f.getParent());
            Path tmp = f.resolveSibling("photos.json.tmp");
            Files.writeString(tmp, json.toJSON(state(userId)), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path file(String userId) {
        return usersDir.resolve(userId).resolve("photos.json");
    }
}
