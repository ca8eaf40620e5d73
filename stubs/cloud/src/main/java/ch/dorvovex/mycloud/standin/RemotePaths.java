/*
 * Stands in for the cloud service (desktop backend and storage): converts between the client's
 * path forms. Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Storage paths are the stand-in's own keys: "/Drive/Docs/a.txt", folders end in "/"
 * ("/Drive/Docs/"), backup items live under "/Backup/&lt;clientUid&gt;/&lt;osUser&gt;/&lt;Name_N&gt;/".
 * The client's desktop form is a root ("\Drive\." or "\Backup\Uid\Os\N\.") plus a relative path
 * joined with "\" where folders end in "\." ("Docs\a.txt", "Docs\.").
 */
public final class RemotePaths {

    public static final String DRIVE = "/Drive/";
    public static final String BACKUP = "/Backup/";

    private RemotePaths() {
    }

    /**
     * Decodes a "...Encoded" query parameter (URL-encoded Base64 of UTF-8, percent-encoded once
     * more by the client); a value that is only single-encoded is accepted too.
     */
    public static String decodeParam(String value) {
        if (value == null) {
            return null;
        }
        String v = value;
        if (v.indexOf('%') >= 0) {
            v = URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return new String(decodeBase64(v), StandardCharsets.UTF_8);
    }

    /** Standard or URL-safe Base64, with or without padding; a space stands for a lost '+'. */
    public static byte[] decodeBase64(String value) {
        StringBuilder s = new StringBuilder(value.trim().replace(' ', '+').replace('-', '+').replace('_', '/')
                .replace("=", ""));
        while (s.length() % 4 != 0) {
            s.append('=');
        }
        return Base64.getDecoder().decode(s.toString());
    }

    /** "\Drive\." gives "/Drive/", "\Backup\Uid\Os\N\." gives "/Backup/u/o/N/". */
    public static String storageRoot(String desktopRoot) {
        String root = desktopRoot.endsWith("\\.") ? desktopRoot.substring(0, desktopRoot.length() - 1) : desktopRoot;
        List<String> segments = splitDesktop(root);
        if (segments.size() == 1 && "Drive".equals(segments.get(0))) {
            return DRIVE;
        }
        if (segments.size() == 4 && "Backup".equals(segments.get(0))) {
            return "/" + String.join("/", segments) + "/";
        }
        throw new IllegalArgumentException("Unknown root: " + desktopRoot);
    }

    /** Root plus desktop relative path to a storage path; the root itself gives the root. */
    public static String toStoragePath(String desktopRoot, String relativePath) {
        String root = storageRoot(desktopRoot);
        String rel = relativePath == null ? "" : relativePath;
        boolean dir = rel.isEmpty() || ".".equals(rel) || rel.endsWith("\\.");
        List<String> segments = splitDesktop(dir && rel.endsWith(".") ? rel.substring(0, rel.length() - 1) : rel);
        if (segments.isEmpty()) {
            return root;
        }
        return root + String.join("/", segments) + (dir ? "/" : "");
    }

    /** The store root a storage path belongs to: "/Drive/" or "/Backup/u/o/N/". */
    public static String rootOf(String storagePath) {
        if (storagePath.startsWith(DRIVE)) {
            return DRIVE;
        }
        if (storagePath.startsWith(BACKUP)) {
            String[] parts = storagePath.split("/", -1);
            if (parts.length >= 6) {
                return "/" + parts[1] + "/" + parts[2] + "/" + parts[3] + "/" + parts[4] + "/";
            }
        }
        throw new IllegalArgumentException("Not below a store root: " + storagePath);
    }

    /** The client's root form of a storage path's root: "\Drive\." or "\Backup\Uid\Os\N\.". */
    public static String desktopRoot(String storagePath) {
        String root = rootOf(storagePath);
        return root.replace('/', '\\') + ".";
    }

    /** The client's relative form: "Docs\a.txt", "Docs\."; the root itself is "\.". */
    public static String desktopRelativePath(String storagePath) {
        String rel = storagePath.substring(rootOf(storagePath).length());
        if (rel.isEmpty()) {
            return "\\.";
        }
        boolean dir = rel.endsWith("/");
        String joined = String.join("\\", splitStorage(rel));
        return dir ? joined + "\\." : joined;
    }

    public static boolean isFolder(String storagePath) {
        return storagePath.endsWith("/");
    }

    public static boolean isRoot(String storagePath) {
        return rootOf(storagePath).equals(storagePath);
    }

    /** "/Drive/Docs/a.txt" and "/Drive/Docs/" both give "/Drive/"... parent folder path. */
    public static String parent(String storagePath) {
        String p = isFolder(storagePath) ? storagePath.substring(0, storagePath.length() - 1) : storagePath;
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    /** The same name as the other kind: "/Drive/Docs" and "/Drive/Docs/". */
    public static String twin(String storagePath) {
        return isFolder(storagePath) ? storagePath.substring(0, storagePath.length() - 1) : storagePath + "/";
    }

    /** "Drive" or "Backup" (the first segment). */
    public static String area(String storagePath) {
        int end = storagePath.indexOf('/', 1);
        return end < 0 ? storagePath.substring(1) : storagePath.substring(1, end);
    }

    /** Segments of a storage path below "/", checked for names that cannot be stored. */
    public static List<String> splitStorage(String storagePath) {
        return split(storagePath, "/");
    }

    /** The last segment of a storage path: a file's or folder's name. */
    public static String name(String storagePath) {
        List<String> s = splitStorage(storagePath);
        return s.get(s.size() - 1);
    }

    private static List<String> splitDesktop(String path) {
        return split(path, "\\\\");
    }

    /** The non-empty parts between separators (a regex), each checked: ".", "..", '/' and NUL are refused. */
    private static List<String> split(String path, String separator) {
        List<String> out = new ArrayList<>();
        for (String s : path.split(separator)) {
            if (s.isEmpty()) {
                continue;
            }
            if (".".equals(s) || "..".equals(s) || s.indexOf('/') >= 0 || s.indexOf('\0') >= 0) {
                throw new IllegalArgumentException("Bad path segment: " + s);
            }
            out.add(s);
        }
        return out;
    }
}
