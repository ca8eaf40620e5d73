/*
 * Works out the overlay status of one local path against the sync client's state. The public
 * getFileStatus first filters out requests that cannot or should not be judged (no settings, bad
 * or unresolvable path, outside the sync directory), answers the sync root from the global queues
 * and running tasks, then builds a local FileMetaInfo, runs the ignore filter, and finally
 * compares against the last known remote state. Some SKIP and IGNORED outcomes also publish an
 * unsynced-file event through ApplicationEventPublisher, while others return silently. The service
 * keeps no state of its own; every answer reads the current settings, readers and scheduler.
 */
package ch.dorvovex.mycloud.desktop.client.os.overlay;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.engine.TaskScheduler;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.FileMetaInfoDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.IgnoredFileFileFilter;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderService;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;
import ch.dorvovex.mycloud.desktop.client.util.file.FileNameUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.common.StandardFileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileStatusService {
    private static final Logger LOG = LoggerFactory.getLogger(FileStatusService.class);

    private final PathFactory pathFactory;
    private final FileStoreFactory fileStoreFactory;
    private final SettingsProvider settingsProvider;
    private final RemoteKnownState remoteKnownState;
    private final LocalReaderService localReaderService;
    private final RemoteReaderService remoteReaderService;
    private final TaskScheduler taskScheduler;
    private final IgnoredFileFileFilter ignoredFileFileFilter;
    private final StandardFileSystemUtils standardFileSystemUtils;
    private final FileNameUtils fileNameUtils;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public FileStatusService(PathFactory pathFactory, FileStoreFactory fileStoreFactory, SettingsProvider settingsProvider, RemoteKnownState remoteKnownState, LocalReaderService localReaderService, RemoteReaderService remoteReaderService, TaskScheduler taskScheduler, IgnoredFileFileFilter ignoredFileFileFilter, StandardFileSystemUtils standardFileSystemUtils, FileNameUtils fileNameUtils, ApplicationEventPublisher applicationEventPublisher) {
        this.pathFactory = pathFactory;
        this.fileStoreFactory = fileStoreFactory;
        this.settingsProvider = settingsProvider;
        this.remoteKnownState = remoteKnownState;
        this.localReaderService = localReaderService;
        this.remoteReaderService = remoteReaderService;
        this.taskScheduler = taskScheduler;
        this.ignoredFileFileFilter = ignoredFileFileFilter;
        this.standardFileSystemUtils = standardFileSystemUtils;
        this.fileNameUtils = fileNameUtils;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Checks run in a fixed order and the first one that decides returns, so earlier checks shadow
     * later ones; for example a missing sync directory setting yields SKIP even for an unparseable
     * path.
     */
    public FileStatus getFileStatus(String absolutePath) {
        Settings settings = settingsProvider.get();
        boolean noSettings = settings == null;
        if (noSettings) {
            return FileStatus.SKIP;
        }

        String syncDirectoryString = settings.getSyncDirectory();
        boolean noSyncDirectory = syncDirectoryString == null;
        if (noSyncDirectory) {
            return FileStatus.SKIP;
        }

        File file = new File(absolutePath);
        Path path;
        try {
            // A string the platform cannot turn into a Path is reported as IGNORED rather than
            // SKIP.
            path = file.toPath();
        } catch (InvalidPathException e) {
            LOG.debug("Cannot create file a path: {}, exception: {}", file, e.getMessage());
            return FileStatus.IGNORED;
        }

        Path realPath;
        try {
            // toRealPath needs the file to exist and resolves links, so a vanished file ends here
            // as SKIP without an event.
            realPath = path.toRealPath();
        } catch (IOException e) {
            LOG.debug("Cannot create from path a real path: {}, exception: {}", path, e.getMessage());
            return FileStatus.SKIP;
        }

        AbsoluteSyncPath absoluteSyncPath;
        // The kind is tested on the original File while the sync path is built from the real path;
        // a path that is neither directory nor file, for instance one removed after the previous
        // step, publishes SKIP.
        if (file.isDirectory()) {
            absoluteSyncPath = pathFactory.createDirectoryFromFileSystemPath(realPath);
        } else if (file.isFile()) {
            absoluteSyncPath = pathFactory.createFileFromFileSystemPath(realPath);
        } else {
            applicationEventPublisher.publishUnsyncedFile(absolutePath, FileStatus.SKIP);
            return FileStatus.SKIP;
        }

        Path syncDirectory = Paths.get(syncDirectoryString);
        AbsoluteSyncPath syncDirectoryAbsolutePath = pathFactory.createDirectoryFromFileSystemPath(syncDirectory);
        // Containment is checked between the sync path built from the real path and the one built
        // from the configured sync directory string.
        boolean isManagedBySyncClient = absoluteSyncPath.isChildOf(syncDirectoryAbsolutePath);
        if (!isManagedBySyncClient) {
            return FileStatus.SKIP;
        }

        RelativeSyncPath relativePath = syncDirectoryAbsolutePath.relativize(absoluteSyncPath);
        // An empty relative path means the query is the sync root itself, which gets an aggregate
        // answer: with nothing queued in either reader and zero running local and remote events it
        // is SYNCED, while one pending local event alone makes it SYNCING.
        boolean isSyncRootDirectory = relativePath.getPathSegments().isEmpty();
        if (isSyncRootDirectory) {
            boolean hasUnprocessedEvent = localReaderService.hasNext() || remoteReaderService.hasNext();
            boolean hasRunningTask = taskScheduler.getNumberOfRunningLocalEvents() != 0 || taskScheduler.getNumberOfRunningRemoteEvents() != 0;
            return !hasUnprocessedEvent && !hasRunningTask ? FileStatus.SYNCED : FileStatus.SYNCING;
        }

        BasicFileAttributes basicFileAttributes;
        try {
            // On a read failure the path is published as unsynced with SKIP before returning.
            basicFileAttributes = standardFileSystemUtils.readBasicFileAttributes(absoluteSyncPath.asJavaPath());
        } catch (IOException e) {
            applicationEventPublisher.publishUnsyncedFile(absolutePath, FileStatus.SKIP);
            return FileStatus.SKIP;
        }

        FileStore fileStore;
        try {
            // A missing file store for this path is logged at debug level and answered with SKIP
            // without an event.
            fileStore = fileStoreFactory.get(absoluteSyncPath);
        } catch (SyncDirectoryNotFoundException e) {
            LOG.debug("Sync directory was not found, path: {}", absoluteSyncPath);
            return FileStatus.SKIP;
        }

        String userid = settings.getUserid();
        // Directories get size 0 and the modification time passes through
        // truncateDateTimeToSeconds, because this object is later compared with equals against the
        // remote record; the user id comes from the same settings read at the start.
        FileMetaInfo localFileMetaInfo = new FileMetaInfo(
                fileStore,
                userid,
                relativePath,
                relativePath.isDirectory() ? 0L : basicFileAttributes.size(),
                FileMetaInfoFactory.truncateDateTimeToSeconds(basicFileAttributes.lastModifiedTime().toMillis()),
                ""
        );
        localFileMetaInfo.setIsDir(relativePath.isDirectory());

        // The ignore filter runs before the link test, so an ignored symbolic link publishes a
        // filter event while a link that passes the filter returns IGNORED silently.
        boolean ignored = isIgnored(absolutePath, localFileMetaInfo);
        if (ignored) {
            return FileStatus.IGNORED;
        }

        boolean isSymbolicLink = fileNameUtils.isSymbolicLink(basicFileAttributes);
        if (isSymbolicLink) {
            return FileStatus.IGNORED;
        }

        return getFileStatus(localFileMetaInfo);
    }

    /**
     * Six filter results count as ignored and publish the result with the path and directory flag;
     * every other result returns false without an event.
     */
    private boolean isIgnored(String absolutePath, FileMetaInfo localFileMetaInfo) {
        FileMetaInfoDataAccessor fileMetaInfoDataAccessor = new FileMetaInfoDataAccessor(localFileMetaInfo);
        FileFilterResult fileFilterResult = ignoredFileFileFilter.accept(fileMetaInfoDataAccessor);

        if (fileFilterResult == FileFilterResult.IGNORED_NAME ||
                fileFilterResult == FileFilterResult.IGNORED_NAME_SPACES ||
                fileFilterResult == FileFilterResult.IGNORED_FILE_SIZE ||
                fileFilterResult == FileFilterResult.IGNORED_FILE_ATTRIBUTES ||
                fileFilterResult == FileFilterResult.SELECTIVE_SYNC_IGNORE ||
                fileFilterResult == FileFilterResult.IGNORED_PATH_FILE_LENGTH) {
            // Directory-ness goes with the result, since the filter itself only sees the accessor.
            applicationEventPublisher.publishUnsyncedFileFilterResult(absolutePath, fileFilterResult, localFileMetaInfo.isDir());
            return true;
        } else {
            return false;
        }
    }

    /**
     * A running task wins with SYNCING before the remote state is read. An IllegalStateException
     * from the remote store means SKIP, a missing record UNSYNCED. Files are SYNCED only when the
     * remote record equals the freshly built local one, otherwise UNSYNCED; directories skip
     * equals and are UNSYNCED only while either reader reports an unprocessed event for their
     * path.
     */
    private FileStatus getFileStatus(FileMetaInfo localFileMetaInfo) {
        boolean hasRunningTask = taskScheduler.hasRunningTask(localFileMetaInfo.relativePath);
        if (hasRunningTask) {
            return FileStatus.SYNCING;
        }

        Optional<FileMetaInfo> optionalRemoteFileMetaInfo;
        try {
            optionalRemoteFileMetaInfo = remoteKnownState.getLast(localFileMetaInfo.fileStore, localFileMetaInfo.relativePath);
        } catch (IllegalStateException e) {
            return FileStatus.SKIP;
        }

        if (!optionalRemoteFileMetaInfo.isPresent()) {
            return FileStatus.UNSYNCED;
        }

        FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
        if (localFileMetaInfo.isFile()) {
            return remoteFileMetaInfo.equals(localFileMetaInfo) ? FileStatus.SYNCED : FileStatus.UNSYNCED;
        }

        RelativeSyncPath directoryRelativePath = remoteFileMetaInfo.relativePath;
        boolean hasUnprocessedEvent = localReaderService.hasUnprocessedEvent(directoryRelativePath) || remoteReaderService.hasUnprocessedEvent(directoryRelativePath);
        return hasUnprocessedEvent ? FileStatus.UNSYNCED : FileStatus.SYNCED;
    }
}
