/*
 * Shares path instances across the sync client: remote path strings and local Paths are parsed
 * once, and absolute paths under a registered FileStore root are relativized once per root. add
 * must register a store before getRelativePath or getConvertedRelativePath can handle paths
 * beneath its root; otherwise they throw IllegalStateException. clear empties everything.
 * clearBackup keeps only stores whose isSync is true, together with their relative-path caches.
 * Each cache does get, then builds the value, then putIfAbsent, so concurrent misses may build
 * equal duplicates but never replace a cached entry.
 */
package ch.dorvovex.mycloud.desktop.client.path;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CachingPathFactory implements PathFactory {


    private static final Logger LOG = LoggerFactory.getLogger(CachingPathFactory.class);
    /**
     * Maps a remote path string to its parsed relative path; filled by fromRemotePath.
     */
    private final Map<String, RelativeSyncPath> remotePathToRelativeSyncPathMap = new ConcurrentHashMap<>();
    /**
     * Holds, for each registered root, a cache from absolute path to relative path; add creates
     * the inner map that getRelativePath later reads for the matched root.
     */
    private Map<AbsoluteSyncPath, Map<AbsoluteSyncPath, RelativeSyncPath>> absoluteSyncPathToRelativeSyncPathMap = new ConcurrentHashMap<>();
    /**
     * Keyed by Path.toString(). Directory and file instances are kept in separate maps because the
     * same string yields different types, and SyncPath.equals never matches a FILE with a
     * DIRECTORY.
     */
    private final Map<String, AbsoluteSyncPath> pathToDirectoryAbsoluteSyncPathMap = new ConcurrentHashMap<>();
    private final Map<String, AbsoluteSyncPath> pathToFileAbsoluteSyncPathMap = new ConcurrentHashMap<>();
    /**
     * Maps each store root to its FileStore. The lookups below take the first root that equals or
     * contains a path, in this map's iteration order.
     */
    private Map<AbsoluteSyncPath, FileStore> absoluteSyncDirectoryPathToFileStoreMap = new HashMap<>();

    @Override
    public void add(FileStore fileStore) {
        AbsoluteSyncPath syncDirectoryAbsolutePath = fileStore.getRootDirectory();
        absoluteSyncDirectoryPathToFileStoreMap.put(syncDirectoryAbsolutePath, fileStore);
        absoluteSyncPathToRelativeSyncPathMap.put(syncDirectoryAbsolutePath, new ConcurrentHashMap<>());
    }

    @Override
    public void clear() {
        remotePathToRelativeSyncPathMap.clear();
        pathToDirectoryAbsoluteSyncPathMap.clear();
        pathToFileAbsoluteSyncPathMap.clear();
        absoluteSyncPathToRelativeSyncPathMap.clear();
        absoluteSyncDirectoryPathToFileStoreMap.clear();
    }

    @Override
    public void clearBackup(){
        // Builds a new map holding only the stores that report isSync. This must run before the
        // next statement, which filters the relative-path caches against this map's keys.
        absoluteSyncDirectoryPathToFileStoreMap = absoluteSyncDirectoryPathToFileStoreMap.entrySet().stream()
                .filter(e -> e.getValue().isSync())
                .collect(Collectors.<Map.Entry<AbsoluteSyncPath, FileStore>, AbsoluteSyncPath, FileStore>toMap(e -> e.getKey(), e -> e.getValue()));
        // Only the relative-path maps of the sync stores left after the first filter are kept.
        absoluteSyncPathToRelativeSyncPathMap = absoluteSyncPathToRelativeSyncPathMap.entrySet().stream()
                .filter(e -> absoluteSyncDirectoryPathToFileStoreMap.containsKey(e.getKey()))
                .collect(Collectors.<Map.Entry<AbsoluteSyncPath, Map<AbsoluteSyncPath, RelativeSyncPath>>,AbsoluteSyncPath,Map<AbsoluteSyncPath, RelativeSyncPath>>toMap(e -> e.getKey(), e -> e.getValue()));
        // These caches are not tied to a store, so they are simply emptied and refill on later
        // lookups.
        pathToDirectoryAbsoluteSyncPathMap.clear();
        remotePathToRelativeSyncPathMap.clear();
        pathToFileAbsoluteSyncPathMap.clear();
    }

    @Override
    public RelativeSyncPath fromRemotePath(String remotePath) {
        RelativeSyncPath relativePath = remotePathToRelativeSyncPathMap.get(remotePath);
        if (relativePath == null) {
            relativePath = SyncPathConverter.fromRemotePath(remotePath);
            remotePathToRelativeSyncPathMap.putIfAbsent(remotePath, relativePath);
        }
        return relativePath;
    }

    @Override
    public RelativeSyncPath getRelativePath(AbsoluteSyncPath absolutePath) {
        // Any registered root equal to the path or an ancestor of it (ignoring case) qualifies;
        // with nested roots, which one wins depends on iteration order.
        Optional<AbsoluteSyncPath> optionalSyncDirectoryAbsolutePath = absoluteSyncDirectoryPathToFileStoreMap.entrySet().stream()
                .filter(e -> absolutePath.equals(e.getKey()) || absolutePath.isChildOf(e.getKey()))
                .map(Map.Entry::getKey)
                .findFirst();
        if (!optionalSyncDirectoryAbsolutePath.isPresent()) {
            throw new IllegalStateException("Cannot find fileStore for absolutePath: " + absolutePath);
        }
        AbsoluteSyncPath syncDirectoryRootPath = optionalSyncDirectoryAbsolutePath.get();
        Map<AbsoluteSyncPath, RelativeSyncPath> absoluteSyncPathRelativeSyncPathMap = absoluteSyncPathToRelativeSyncPathMap.get(syncDirectoryRootPath);
        // Uses SyncPath equality and its case-insensitive hash, so a path differing only in letter
        // case hits the same cached entry.
        RelativeSyncPath relativePath = absoluteSyncPathRelativeSyncPathMap.get(absolutePath);
        if (relativePath == null) {
            // The root itself relativizes to the empty path, since subList(depth, depth) is empty.
            relativePath = syncDirectoryRootPath.relativize(absolutePath);
            absoluteSyncPathRelativeSyncPathMap.putIfAbsent(absolutePath, relativePath);
        }
        return relativePath;
    }

    @Override
    public RelativeSyncPath getConvertedRelativePath(AbsoluteSyncPath absolutePath) {
        // Uses the same root search as getRelativePath, but nothing is cached here. The result is
        // computed against the store's own getRootDirectory rather than the map key.
        Optional<FileStore> optionalFileStore = absoluteSyncDirectoryPathToFileStoreMap.entrySet().stream()
                .filter(e -> absolutePath.equals(e.getKey()) || absolutePath.isChildOf(e.getKey()))
                .map(Map.Entry::getValue)
                .findFirst();
        if (!optionalFileStore.isPresent()) {
            throw new IllegalStateException("Cannot find fileStore for absolutePath: " + absolutePath);
        }
        FileStore fileStore = optionalFileStore.get();
        final AbsoluteSyncPath rootDirectory = fileStore.getRootDirectory();

        return rootDirectory.relativize(absolutePath);
    }


    @Override
    public AbsoluteSyncPath createDirectoryFromFileSystemPath(Path fileSystemPath) {
        String key = fileSystemPath.toString();
        AbsoluteSyncPath absolutePath = pathToDirectoryAbsoluteSyncPathMap.get(key);
        if (absolutePath == null) {
            absolutePath = AbsoluteSyncPath.createDirectoryFromFileSystemPath(fileSystemPath);
            pathToDirectoryAbsoluteSyncPathMap.putIfAbsent(key, absolutePath);
        }
        return absolutePath;
    }

    @Override
    public AbsoluteSyncPath createFileFromFileSystemPath(Path fileSystemPath) {
        String key = fileSystemPath.toString();
        AbsoluteSyncPath absolutePath = pathToFileAbsoluteSyncPathMap.get(key);
        if (absolutePath == null) {
            absolutePath = AbsoluteSyncPath.createFileFromFileSystemPath(fileSystemPath);
            pathToFileAbsoluteSyncPathMap.putIfAbsent(key, absolutePath);
        }
        return absolutePath;
    }


    /**
     * On macOS only, a path string not in Unicode NFC is recomposed to NFC, for example a plain e
     * followed by a combining accent becomes the single character é. Any exception is logged as a
     * warning and the input Path is returned unchanged. Other systems and paths already in NFC
     * pass through as they are.
     */
    private Path normalizePathIfRequired(Path fileSystemPath, String originFunction) {
        if (SystemUtils.IS_OS_MAC_OSX) {
            if (!Normalizer.isNormalized(fileSystemPath.toString(), Normalizer.Form.NFC)) {
                try {
                    LOG.debug("normalize path is required, NFC is false, function: {}  path: {} before normalize {} ", originFunction, fileSystemPath.toString(), new ToStringBuilder("Test", ToStringStyle.JSON_STYLE).append("key", fileSystemPath.toString()).toString());
                    return Paths.get(Normalizer.normalize(fileSystemPath.toString(), Normalizer.Form.NFC));
                } catch (Exception e) {
                    LOG.warn("normalize path required, NFC is false, function: {}  path: {} error: {} ", originFunction, fileSystemPath.toString(), e.getMessage());
                    return fileSystemPath;
                }
            }
        }
        return fileSystemPath;
    }


}
