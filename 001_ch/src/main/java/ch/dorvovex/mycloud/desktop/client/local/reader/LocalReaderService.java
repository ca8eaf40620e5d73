/*
 * Keeps two queues of local file-system events for the sync client: one for created paths and one
 * for deleted paths. Events come in through add, addAll and reAdd. Events the remote known state
 * already reflects, or that disk does not bear out, are dropped. A created event also queues
 * missing parent directories, and a deleted directory queues deletions for its remembered
 * children. Consumers ask for the next event that is due and not blocked by locked paths, then
 * call removeCreated or removeDeleted once it is handled. Every method that touches the two sorted
 * sets is synchronized on this instance, so readers and writers share one lock.
 */
package ch.dorvovex.mycloud.desktop.client.local.reader;

import ch.dorvovex.mycloud.desktop.client.event.sync.EventConsumer;
import ch.dorvovex.mycloud.desktop.client.event.sync.EventSource;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.filters.FileMetaInfoDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.ignored.IgnoredFileFileFilter;
import ch.dorvovex.mycloud.desktop.client.local.reader.comparator.LocalFileEventFirstPathLengthComparator;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RemoteKnownState;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfoFactory;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.FilesWalkerUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring component that acts both as the source consumers pull local events from and as the sink
 * that watchers and scans push them into.
 */
@Component
public class LocalReaderService implements EventSource<LocalFileEvent>, EventConsumer<LocalFileEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(LocalReaderService.class);

    private final PathFactory pathFactory;
    private final SettingsProvider settingsProvider;
    private final FileUtils fileUtils;
    private final FileMetaInfoFactory fileMetaInfoFactory;
    private final RemoteKnownState remoteKnownState;
    private final FilesWalkerUtil filesWalkerUtil;
    private final IgnoredFileFileFilter ignoredFileFileFilter;

    /**
     * Ordered by the path-length comparator, so iteration and findFirst follow that order. TreeSet
     * uses the comparator, not equals, for contains and remove, so two events count as the same
     * entry when the comparator returns zero.
     */
    private final SortedSet<LocalFileEvent> createdEvents = new TreeSet<>(new LocalFileEventFirstPathLengthComparator());
    /**
     * Uses the reversed comparator, so deleted events iterate in the opposite order to created
     * events. Duplicate detection and removal likewise rely on the comparator.
     */
    private final SortedSet<LocalFileEvent> deletedEvents = new TreeSet<>(new LocalFileEventFirstPathLengthComparator().reversed());

    @Autowired
    public LocalReaderService(PathFactory pathFactory,
                              SettingsProvider settingsProvider,
                              FileUtils fileUtils,
                              FileMetaInfoFactory fileMetaInfoFactory,
                              RemoteKnownState remoteKnownState,
                              FilesWalkerUtil filesWalkerUtil,
                              IgnoredFileFileFilter ignoredFileFileFilter) {
        this.pathFactory = pathFactory;
        this.settingsProvider = settingsProvider;
        this.fileUtils = fileUtils;
        this.fileMetaInfoFactory = fileMetaInfoFactory;
        this.remoteKnownState = remoteKnownState;
        this.filesWalkerUtil = filesWalkerUtil;
        this.ignoredFileFileFilter = ignoredFileFileFilter;
    }

    /**
     * Runs every 3,600,000 ms (one hour) after an initial 1,200,250 ms. Logs the size of each
     * queue and up to five sample events. The samples are collected into a Set, so their logged
     * order need not match queue order.
     */
    @Scheduled(fixedDelay = 3_600_000, initialDelay = 1_200_250)
    public synchronized void logStatePeriodically() {
        final Set<LocalFileEvent> someUnprocessedCreatedEvents = createdEvents.stream().limit(5).collect(Collectors.toSet());
        final Set<LocalFileEvent> someUnprocessedDeletedEvents = deletedEvents.stream().limit(5).collect(Collectors.toSet());
        LOG.info("Unprocessed local created event(s). Count: {}, some of them: {}", createdEvents.size(), someUnprocessedCreatedEvents);
        LOG.info("Unprocessed local deleted event(s). Count: {}, some of them: {}", deletedEvents.size(), someUnprocessedDeletedEvents);
    }

    /**
     * True while either queue holds an event, including events still waiting for their retry time
     * or blocked by locks.
     */
    public synchronized boolean hasNext() {
        return !createdEvents.isEmpty() || !deletedEvents.isEmpty();
    }

    @Override
    public synchronized Optional<LocalFileEvent> getNextNotPostponedDeleted(final Set<RelativeSyncPath> lockedPaths) {
        return getNextDeleted(lockedPaths);
    }

    @Override
    public synchronized Optional<LocalFileEvent> getNextNotPostponedCreated(final Set<RelativeSyncPath> lockedPaths) {
        return getNextCreated(lockedPaths);
    }

    /**
     * Passes an empty lock set, so only wait times and pending child deletions can hold an event
     * back here.
     */
    @Override
    public synchronized boolean hasNotPostponedDeleted() {
        return getNextDeleted(Collections.emptySortedSet()).isPresent();
    }

    /**
     * Same as above for created events, where only wait times and pending parent creations can
     * postpone one.
     */
    @Override
    public synchronized boolean hasNotPostponedCreated() {
        return getNextCreated(Collections.emptySortedSet()).isPresent();
    }

    /**
     * The distinct filter keeps only the first event per relative path in queue order. Without it,
     * Collectors.toMap would throw IllegalStateException on a duplicate key.
     */
    @Override
    public synchronized Map<RelativeSyncPath, Optional<FileAttributes>> getUnprocessedCreatedFiles() {
        return createdEvents.stream()
                .filter(filterOutMultipleEntriesForSamePath())
                .collect(Collectors.toMap(LocalFileEvent::getRelativePath, LocalFileEvent::getOptionalFileAttributes));
    }

    @Override
    public synchronized int getNumberOfUnprocessedEvents() {
        return createdEvents.size() + deletedEvents.size();
    }

    @Override
    public synchronized boolean hasUnprocessedEvent(final RelativeSyncPath directoryRelativePath) {
        return createdEvents.stream().anyMatch(lfe -> lfe.getRelativePath().isChildOf(directoryRelativePath)) ||
                deletedEvents.stream().anyMatch(lfe -> lfe.getRelativePath().isChildOf(directoryRelativePath));
    }

    @Override
    public synchronized void removeDeleted(final LocalFileEvent event) {
        deletedEvents.remove(event);
    }

    @Override
    public synchronized void removeCreated(final LocalFileEvent event) {
        createdEvents.remove(event);
    }

    @Override
    public synchronized void removeUnnecessaryCreatedEvents(final Map<RelativeSyncPath, Optional<FileAttributes>> unprocessedRemoteCreatedFiles) {
        final Iterator<LocalFileEvent> it = createdEvents.iterator();

        while (it.hasNext()) {
            final LocalFileEvent localFileCreatedEvent = it.next();
            final RelativeSyncPath relativePath = localFileCreatedEvent.getRelativePath();
            final Optional<FileAttributes> optionalAttributes = localFileCreatedEvent.getOptionalFileAttributes();

            // A directory of depth 0 is the sync root itself. It is always removed, before any
            // other check.
            final boolean isRootDirectory = relativePath.isDirectory() && relativePath.depth() == 0;
            if (isRootDirectory) {
                it.remove();
                continue;
            }

            // If the created event belongs to an ignored file remove it
            if (ignoredFileFileFilter.accept(new LocalFileEventDataAccessor(localFileCreatedEvent)) != FileFilterResult.OK) {
                it.remove();
                continue;
            }

            // Anything the remote side is not also creating stays queued. The remaining checks
            // only run for paths both sides are creating.
            if (!unprocessedRemoteCreatedFiles.containsKey(relativePath)) {
                continue;
            }

            // A directory being created on both sides needs nothing more, so it is removed without
            // comparing attributes.
            if (relativePath.isDirectory()) {
                it.remove();
                continue;
            }

            // Remove if the remote created file has the same attributes
            final Optional<FileAttributes> optionalOtherAttributes = unprocessedRemoteCreatedFiles.get(relativePath);
            // A file is dropped only when both attribute sets are present and isSameAs holds. If
            // either side lacks attributes, the event stays queued.
            if (!optionalAttributes.isEmpty() && !optionalOtherAttributes.isEmpty() && optionalAttributes.get().isSameAs(optionalOtherAttributes.get())) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized void add(LocalFileEvent localFileEvent) {
        add(localFileEvent, true);
    }

    @Override
    public synchronized void addAll(SortedSet<LocalFileEvent> fileEvents) {
        fileEvents.forEach(this::add);
    }

    /**
     * Skips the fake parent and child expansion. Each event still goes through the known-state,
     * duplicate and on-disk checks in addLocalCreated or addLocalDeleted.
     */
    public synchronized void addAllWithoutRecursiveChecks(SortedSet<LocalFileEvent> fileEvents) {
        fileEvents.forEach((fileEvent) -> add(fileEvent, false));
    }

    /**
     * Queues the event returned by retry() instead of the original, through the normal add path
     * with recursive checks.
     */
    public synchronized void reAdd(final LocalFileEvent localFileEvent) {
        LOG.debug("External hint to re-add event: {}", localFileEvent);
        add(localFileEvent.retry());
    }

    /**
     * Resolves the relative path against the file store's root directory and asks FileUtils
     * whether that absolute path is occupied.
     */
    public synchronized boolean isPathTaken(FileStore fileStore, RelativeSyncPath relativePath) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);
        return fileUtils.isPathTaken(absolutePath);
    }

    /**
     * Clears both queues under the lock. In-flight events a consumer already holds are not
     * affected.
     */
    public synchronized void removeAllEvents() {
        createdEvents.clear();
        deletedEvents.clear();
    }

    /**
     * Not synchronized and does not touch the queues. It returns empty when the path is free or
     * reading fails. Otherwise it builds non-synced meta info using the current settings' user id.
     */
    public Optional<FileMetaInfo> getFileMetaInfo(FileStore fileStore, RelativeSyncPath relativePath) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);
        try {
            final boolean isPathTaken = fileUtils.isPathTaken(absolutePath);
            if (!isPathTaken) {
                return Optional.empty();
            }
            Settings settings = settingsProvider.get();
            FileMetaInfo fileMetaInfo = fileMetaInfoFactory.createNonSyncedFileMetaInfo(fileStore, settings.getUserid(), absolutePath);
            return Optional.of(fileMetaInfo);
        } catch (AccessDeniedException e) {
            LOG.warn("Cannot read file from disk! Is it locked?", e);
            return Optional.empty();
        } catch (IOException e) {
            LOG.warn("Cannot read file from disk! Does not exist?", e);
            return Optional.empty();
        }
    }

    /**
     * The requested size is padded with FileUtils' reserved space. For example, a 100-byte file
     * with 50 reserved bytes checks for 150 free bytes at the sync root.
     */
    public boolean isSpaceAvailable(FileStore fileStore, long size) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        long expectedSpace = size + fileUtils.getReservedSpace();
        return fileUtils.isSpaceAvailable(syncDirectory, expectedSpace);
    }

    /**
     * Resolves against the store root and delegates the accessibility and free check to FileUtils.
     */
    public boolean isPathAccessibleAndFree(FileStore fileStore, RelativeSyncPath relativePath) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);
        return fileUtils.isPathAccessibleAndFree(absolutePath);
    }

    /**
     * Resolves against the store root and delegates the existence check to FileUtils.
     */
    public boolean existsOnSystem(FileStore fileStore, RelativeSyncPath relativePath) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);
        return fileUtils.existsOnSystem(absolutePath);
    }

    /**
     * Builds one created event per child of the sync folder. An empty Optional signals that the
     * walk failed, which callers can tell apart from an empty set.
     */
    public Optional<Set<LocalFileEvent>> getSyncDirectoryFilesAsLocalCreatedFileEventSet(FileStore fileStore) {
        final String directoryPathString = fileStore.getRootDirectory().asJavaPath().toString();
        final Path directoryPath;
        try {
            // Round-trips the root through a String into a java.nio Path. A NullPointerException
            // here is logged with the string and rethrown unchanged.
            directoryPath = Paths.get(directoryPathString);
        } catch (final NullPointerException npe) {
            LOG.error("Just for the moment: {}", directoryPathString);
            throw npe;
        }

        AbsoluteSyncPath syncFolder = pathFactory.createDirectoryFromFileSystemPath(directoryPath);
        try {
            // The temp directory's relative path is handed to the walker along with the store and
            // root folder.
            Set<LocalFileEvent> events = filesWalkerUtil.createOneLocalFileCreatedEventForEachChildren(fileStore, syncFolder, fileStore.getTempDirectoryRelativePath());
            return Optional.of(events);
        } catch (IOException e) {
            LOG.warn("Failed to walk syncFolder", e);
            return Optional.empty();
        }
    }

    /**
     * Rebuilds the created event from the meta info's store, path, size and modification time,
     * then removes whatever queued event the comparator treats as equal. This drops the event
     * caused by the client's own write.
     */
    public synchronized void removeEchoForCreatedFile(FileMetaInfo fileMetaInfo) {
        LocalFileEvent localFileEvent = LocalFileEvent.localFileCreatedEvent(fileMetaInfo.fileStore, fileMetaInfo.relativePath, fileMetaInfo.size, fileMetaInfo.modificationDateTime);
        createdEvents.remove(localFileEvent);
    }

    /**
     * Builds a deleted event for the path and removes the queued entry the comparator matches, if
     * any.
     */
    public synchronized void removeEchoForDeletedFile(FileStore fileStore, RelativeSyncPath relativePath) {
        LocalFileEvent localFileEvent = LocalFileEvent.localFileDeletedEvent(fileStore, relativePath);
        deletedEvents.remove(localFileEvent);
    }

    /**
     * Sums getSize over queued created events of this store only. Events of other stores are
     * filtered out by equals on FileStore.
     */
    public synchronized long calculateSumOfFileSizesForCreatedEvents(FileStore fileStore) {
        return createdEvents.parallelStream()
                .filter(localFileEvent -> localFileEvent.getFileStore().equals(fileStore))
                .mapToLong(LocalFileEvent::getSize).sum();
    }

    /**
     * Lists only the direct entries of the sync directory (listFiles is not recursive). It returns
     * 0 when listing fails and yields null.
     */
    public synchronized long calculateSumOfFileSizes(FileStore fileStore) {
        File syncDir = fileStore.getSyncDirectoryJavaFile();
        File[] files = syncDir.listFiles();
        if (files == null) return 0;
        List<File> notDiscardedPaths = new ArrayList<>();
        for (File file : files) {
            RelativeSyncPath relativeSyncPath = getRelativeSyncPath(fileStore, file);
            // A path counts as discarded when its meta info cannot be read or the ignored-file
            // filter rejects it. Each check may hit the disk, and this runs while the lock is
            // held.
            boolean pathDiscarded = isPathDiscarded(fileStore, relativeSyncPath);
            if (!pathDiscarded && !file.isDirectory()) {
                notDiscardedPaths.add(file);
            }
        }
        // Drops files whose absolute path contains the temp directory's name anywhere as a
        // substring, then sums File.length of the rest.
        return notDiscardedPaths.stream()
                .parallel()
                .filter(f -> !f.getAbsolutePath().contains(fileStore.getTempDirectoryRelativePath().getName()))
                .mapToLong(File::length).sum();
    }

    /**
     * Counts queued created events whose file store equals the given one.
     */
    public synchronized long calculateNumberOfCreatedEvents(FileStore fileStore) {
        return createdEvents.parallelStream()
                .filter(localFileEvent -> localFileEvent.getFileStore().equals(fileStore))
                .count();
    }

    /**
     * Looks for a queued created event that matches the deleted path's last remote record, which
     * lets a delete plus create be paired up. Nothing is returned when that record is missing or
     * inactive.
     */
    public synchronized Optional<LocalFileEvent> getFileCreatedPair(LocalFileEvent deletedLocalFileEvent) {
        final Optional<FileMetaInfo> optionalLastKnown = remoteKnownState.getLast(deletedLocalFileEvent.getFileStore(), deletedLocalFileEvent.getRelativePath());
        if (optionalLastKnown.isEmpty()) {
            return Optional.empty();
        }

        final FileMetaInfo fileMetaInfo = optionalLastKnown.get();
        if (!fileMetaInfo.active) {
            return Optional.empty();
        }

        // All four fields must match: size, modification time, file name (not the full path) and
        // file store. The stream is ordered, so findFirst returns the earliest match in queue
        // order even though it runs in parallel.
        return createdEvents.parallelStream()
                .filter(localFileEvent -> localFileEvent.getSize() == fileMetaInfo.size)
                .filter(localFileEvent -> localFileEvent.getLastModifiedTime() == fileMetaInfo.modificationDateTime)
                .filter(localFileEvent -> localFileEvent.getRelativePath().getName().equals(fileMetaInfo.relativePath.getName()))
                .filter(localFileEvent -> localFileEvent.getFileStore().equals(fileMetaInfo.fileStore))
                .findFirst();
    }

    /**
     * Used by calculateSumOfFileSizes. Unreadable or free paths count as discarded, just like
     * paths the ignored-file filter rejects.
     */
    private boolean isPathDiscarded(final FileStore fileStore, final RelativeSyncPath relativePath) {
        Optional<FileMetaInfo> fileMetaInfo = getFileMetaInfo(fileStore, relativePath);
        if (fileMetaInfo.isEmpty()) {
            return true;
        }
        final FileMetaInfoDataAccessor fileMetaInfoDataAccessor = new FileMetaInfoDataAccessor(fileMetaInfo.get());
        final FileFilterResult fileFilterResult = ignoredFileFileFilter.accept(fileMetaInfoDataAccessor);
        if (fileFilterResult != FileFilterResult.OK) {
            return true;
        }
        return false;
    }

    /**
     * Any IOException while reading attributes becomes an empty Optional instead of an exception.
     */
    private Optional<FileAttributes> readAttributes(FileStore fileStore, RelativeSyncPath relativePath) {
        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);
        try {
            return Optional.of(fileUtils.readFileAttributes(absolutePath));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Strips the root directory's segments from the front of the file's segments, one position at
     * a time, stopping at the first mismatch. For example, root segments [r1, r2] and file
     * segments [r1, r2, x] give [x].
     */
    private RelativeSyncPath getRelativeSyncPath(FileStore fileStore, File file) {
        Path path = file.toPath();
        List<String> segmentsFromPath = SyncPathConverter.createSegmentsFromPath(path);
        int pathSegmentsCount = fileStore.getRootDirectory().getPathSegments().size();
        for (int i = 0; i < pathSegmentsCount; i++) {
            if (segmentsFromPath.get(0).equals(fileStore.getRootDirectory().getPathSegments().get(i))) {
                segmentsFromPath.remove(0);
            } else {
                break;
            }
        }
        return new RelativeSyncPath(segmentsFromPath);
    }

    /**
     * Recursive checks run before the event itself is queued, so fake parent created events and
     * child deleted events enter the sets first.
     */
    private void add(LocalFileEvent localFileEvent, boolean recursiveChecks) {
        LOG.debug("Add event: {}", localFileEvent);
        if (recursiveChecks) {
            createFakeLocalFileCreatedEventForParentIfNecessary(localFileEvent);
            createFakeLocalFileDeletedEventForDirectChildrenIfNecessary(localFileEvent);
        }

        final FileEventType fileEventType = localFileEvent.getFileEventType();
        if (fileEventType == FileEventType.LOCAL_CREATED) {
            addLocalCreated(localFileEvent);
        } else if (localFileEvent.getFileEventType() == FileEventType.LOCAL_DELETED) {
            addLocalDeleted(localFileEvent);
        } else {
            // Only LOCAL_CREATED and LOCAL_DELETED are accepted. Any other type fails loudly
            // instead of being silently dropped.
            throw new IllegalStateException("Unknown localFileEvent: {}" + localFileEvent);
        }
    }

    private void addLocalDeleted(LocalFileEvent localFileEvent) {
        // The remote record already marked deleted means the deletion is already reflected, so
        // nothing is queued.
        if (isDeletedEventAlreadyKnown(localFileEvent)) {
            LOG.debug("Skip already known deleted event: {}", localFileEvent);
            return;
        }

        RelativeSyncPath relativePath = localFileEvent.getRelativePath();
        AbsoluteSyncPath syncDirectory = localFileEvent.getFileStore().getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);

        // A deleted event is queued only if nothing exists at the path now. If the path was
        // recreated in the meantime, the event is dropped with a warning.
        final boolean isPathTaken = fileUtils.isPathTaken(absolutePath);
        if (!isPathTaken) {
            if (isDeletedEventAlreadyInQueue(localFileEvent)) {
                LOG.debug("Skip duplicated event: {}", localFileEvent);
                return;
            }
            LOG.debug("File/directory deleted event: {}", relativePath);
            deletedEvents.add(localFileEvent);
        } else {
            LOG.warn("Cannot add deleted event since file/directory exists: {}", localFileEvent);
        }
    }

    private void addLocalCreated(LocalFileEvent localFileEvent) {
        // The known-state check runs before the duplicate check. Both run before any disk check,
        // so these events never cost an existence query.
        if (isCreatedEventAlreadyKnown(localFileEvent)) {
            LOG.debug("Skip already known created event: {}", localFileEvent);
            return;
        }

        if (isCreatedEventAlreadyInQueue(localFileEvent)) {
            LOG.debug("Skip duplicated event: {}", localFileEvent);
            return;
        }

        RelativeSyncPath relativePath = localFileEvent.getRelativePath();
        AbsoluteSyncPath syncDirectory = localFileEvent.getFileStore().getRootDirectory();
        AbsoluteSyncPath absolutePath = SyncPathConverter.absolutePath(syncDirectory, relativePath);

        // Only a path that exists as a regular file or a directory is queued. A taken path of
        // neither kind, or a missing path, is dropped with a debug log.
        final boolean isPathTaken = fileUtils.isPathTaken(absolutePath);
        if (isPathTaken) {
            if (fileUtils.existAsFileOnSystem(absolutePath)) {
                LOG.debug("File created event: {}", relativePath);
                createdEvents.add(localFileEvent);
            } else if (fileUtils.existsAsDirectoryOnSystem(absolutePath)) {
                LOG.debug("Directory created event: {}", relativePath);
                createdEvents.add(localFileEvent);
            } else {
                LOG.debug("Created event of an unknown file type. File/directory does not exist? {}", absolutePath);
            }
        } else {
            LOG.debug("Cannot add created event since file does not exist: {}", localFileEvent);
        }
    }

    /**
     * Ensures every ancestor directory the remote side lacks gets its own created event, so
     * directories are created remotely before their contents.
     */
    private void createFakeLocalFileCreatedEventForParentIfNecessary(final LocalFileEvent localFileCreatedEvent) {
        if (localFileCreatedEvent.getFileEventType() == FileEventType.LOCAL_CREATED) {
            final FileStore fileStore = localFileCreatedEvent.getFileStore();
            final RelativeSyncPath relativePath = localFileCreatedEvent.getRelativePath();

            // A depth of 1 or less stops the walk, which is the point at which no further parent
            // event is created.
            final boolean parentIsNotRoot = relativePath.depth() > 1;
            if (parentIsNotRoot) {
                final RelativeSyncPath parentRelativePath = relativePath.getParent();

                // The trigger event for the parent is compared through the TreeSet comparator.
                // Once an ancestor is queued, the walk stops there.
                final boolean isKnownByLocalReaderService = createdEvents.contains(LocalFileEvent.localFileCreatedTriggerEvent(localFileCreatedEvent.getFileStore(), parentRelativePath));
                if (isKnownByLocalReaderService) {
                    // If localReaderService knows this event, then it's already fine.
                    // We don't need to add it again.
                    return;
                }
   
                final Optional<FileMetaInfo> optionalParentFileMetaInfo = remoteKnownState.getLast(fileStore, parentRelativePath);
                // A fake event is needed when the remote state has no record of the parent, or its
                // record is inactive or not a directory.
                final boolean fakeCreatedEventIsNecessary = optionalParentFileMetaInfo.isEmpty() || !optionalParentFileMetaInfo.get().active || !optionalParentFileMetaInfo.get().isDirectory();
                if (fakeCreatedEventIsNecessary) {
                    final LocalFileEvent parentLocalFileCreatedEvent = LocalFileEvent.localFileCreatedTriggerEvent(localFileCreatedEvent.getFileStore(), parentRelativePath);
                    // Handles the grandparent chain before queueing the parent. The walk repeated
                    // inside add then stops at the already-queued or remotely known ancestors.
                    createFakeLocalFileCreatedEventForParentIfNecessary(parentLocalFileCreatedEvent);
                    add(parentLocalFileCreatedEvent);
                }
            }
        }
    }

    /**
     * When a directory the remote side holds as active is deleted locally, deleted events are
     * queued for its remembered active children. Recursion into child directories makes this cover
     * the whole remote subtree.
     */
    private void createFakeLocalFileDeletedEventForDirectChildrenIfNecessary(final LocalFileEvent localFileEvent) {
        if (localFileEvent.getFileEventType() == FileEventType.LOCAL_DELETED) {
            final FileStore fileStore = localFileEvent.getFileStore();
            final RelativeSyncPath relativePath = localFileEvent.getRelativePath();

            final Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(fileStore, relativePath);
            if (optionalRemoteFileMetaInfo.isPresent()) {
                final FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
                if (remoteFileMetaInfo.isDirectory() && remoteFileMetaInfo.active) {
                    // Only immediate children are fetched here. Deeper levels come from the
                    // recursive call on each child directory.
                    final List<FileMetaInfo> allActiveImmediateChildrenOrderedByPathLength = remoteKnownState.getAllActiveImmediateChildrenOrderedByPathLength(remoteFileMetaInfo.fileStore, remoteFileMetaInfo.relativePath);
                    final List<LocalFileEvent> fakeLocalFileDeletedEvents = allActiveImmediateChildrenOrderedByPathLength.stream()
                            .map(fileMetaInfo -> LocalFileEvent.localFileDeletedEvent(fileMetaInfo.fileStore, fileMetaInfo.relativePath))
                            .collect(Collectors.toList());

                    // recursive call!
                    fakeLocalFileDeletedEvents.stream()
                            .filter(e -> e.getRelativePath().isDirectory())
                            .forEach(this::createFakeLocalFileDeletedEventForDirectChildrenIfNecessary);

                    // Add the local file deleted events in top-down order
                    fakeLocalFileDeletedEvents.forEach(this::add);
                }
            }
        }
    }

    /**
     * Returns the first created event in queue order that is due, is not tied to a locked path,
     * and has no shallower queued created event for one of its ancestors.
     */
    private Optional<LocalFileEvent> getNextCreated(final Set<RelativeSyncPath> lockedPaths) {
        final long now = System.currentTimeMillis();
        for (final LocalFileEvent createdEvent : createdEvents) {
            final long waitUntil = createdEvent.getWaitUntil();
            // Events whose waitUntil lies in the future are postponed and skipped, not removed.
            if (waitUntil > now) {
                continue;
            }

            final RelativeSyncPath relativePath = createdEvent.getRelativePath();
            // Builds both a directory form and a file form of the event's path, because the queued
            // path's kind may differ from how the locked paths are stored.
            final RelativeSyncPath relativePathAsDirectory = relativePath.getParent().resolveDirectory(relativePath.getName());
            final RelativeSyncPath relativePathAsFile = relativePath.getParent().resolveFile(relativePath.getName());

            // The event is blocked either way: if it lies inside a locked path, or if a locked
            // path lies inside it.
            final Predicate<RelativeSyncPath> relativePathIsUnderLockedPathPredicate = lockedPath -> relativePathAsFile.isChildOf(lockedPath.getParent().resolveDirectory(lockedPath.getName()));
            final Predicate<RelativeSyncPath> lockedPathIsUnderRelativePathPredicate = lockedPath -> lockedPath.getParent().resolveFile(lockedPath.getName()).isChildOf(relativePathAsDirectory);

            final boolean locked = lockedPaths.stream().anyMatch(relativePathIsUnderLockedPathPredicate.or(lockedPathIsUnderRelativePathPredicate));
            if (locked) {
                continue;
            }

            // the createEvent should not be returned if there is still another unprocessed parent's createdEvent
            final Optional<RelativeSyncPath> hasUnprocessedParentCreatedEvent =
                    createdEvents.stream()
                            .map(LocalFileEvent::getRelativePath)
                            .filter(rp -> rp.depth() < relativePath.depth())
                            .map(rp -> rp.getParent().resolveDirectory(rp.getName()))
                            .filter(relativePathAsFile::isStrictChildOf)
                            .findFirst();
            if (hasUnprocessedParentCreatedEvent.isPresent()) {
                LOG.warn("Skip created event since it has an unprocessed parent created event, event: {}, ancestor: {}", createdEvent, hasUnprocessedParentCreatedEvent.get());
                continue;
            }

            return Optional.of(createdEvent);
        }

        return Optional.empty();
    }

    /**
     * Mirror of getNextCreated for deletions. Here a queued deeper event under this path postpones
     * it, so children are handed out before their parent directory.
     */
    private Optional<LocalFileEvent> getNextDeleted(final Set<RelativeSyncPath> lockedPaths) {
        final long now = System.currentTimeMillis();
        for (final LocalFileEvent deletedEvent : deletedEvents) {
            final long waitUntil = deletedEvent.getWaitUntil();
            if (waitUntil > now) {
                continue;
            }

            final RelativeSyncPath relativePath = deletedEvent.getRelativePath();
            final RelativeSyncPath relativePathAsDirectory = relativePath.getParent().resolveDirectory(relativePath.getName());
            final RelativeSyncPath relativePathAsFile = relativePath.getParent().resolveFile(relativePath.getName());

            final Predicate<RelativeSyncPath> relativePathIsUnderLockedPathPredicate = lockedPath -> relativePathAsFile.isChildOf(lockedPath.getParent().resolveDirectory(lockedPath.getName()));
            final Predicate<RelativeSyncPath> lockedPathIsUnderRelativePathPredicate = lockedPath -> lockedPath.getParent().resolveFile(lockedPath.getName()).isChildOf(relativePathAsDirectory);

            final boolean locked = lockedPaths.stream().anyMatch(relativePathIsUnderLockedPathPredicate.or(lockedPathIsUnderRelativePathPredicate));
            if (locked) {
                continue;
            }

            // the deleteEvent should not be returned if there is still another unprocessed child's deletedEvent
            final Optional<RelativeSyncPath> hasUnprocessedChildDeletedEvent =
                    deletedEvents.stream()
                            .map(LocalFileEvent::getRelativePath)
                            .filter(rp -> rp.depth() > relativePath.depth())
                            .map(rp -> rp.getParent().resolveFile(rp.getName()))
                            .filter(rpAsFile -> rpAsFile.isStrictChildOf(relativePathAsDirectory))
                            .findFirst();
            if (hasUnprocessedChildDeletedEvent.isPresent()) {
                LOG.warn("Skip deleted event since it has an unprocessed child deleted event, event: {}, child: {}", deletedEvent, hasUnprocessedChildDeletedEvent.get());
                continue;
            }

            return Optional.of(deletedEvent);
        }

        return Optional.empty();
    }

    /**
     * A created event counts as already known when the remote state holds an active record that
     * matches it.
     */
    private boolean isCreatedEventAlreadyKnown(LocalFileEvent localFileEvent) {
        // Either reuse localFileCreatedEvent's FileAttributes, or re-read them. This is done for duplicate checks.
        final Optional<FileAttributes> optionalLocalFileAttributes = localFileEvent.getOptionalFileAttributes().isPresent() ?
                localFileEvent.getOptionalFileAttributes() :
                readAttributes(localFileEvent.getFileStore(), localFileEvent.getRelativePath());

        final Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(localFileEvent.getFileStore(), localFileEvent.getRelativePath());

        // Both the remote record and the local attributes must be present. With no remote record,
        // or no readable attributes, the event is not known.
        final boolean parentIsKnownByRemoteKnownState = optionalRemoteFileMetaInfo.isPresent() && optionalLocalFileAttributes.isPresent();
        if (parentIsKnownByRemoteKnownState) {
            final FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
            if (remoteFileMetaInfo.active) {
                // Any active remote directory at this path makes a local directory creation
                // redundant, whatever its attributes.
                if (remoteFileMetaInfo.isDirectory()) {
                    return true;
                }
                // For files, the remote size and modification time are wrapped as FileAttributes
                // and compared with isSameAs.
                final FileAttributes remoteFileAttributes = new FileAttributes(remoteFileMetaInfo.size, remoteFileMetaInfo.modificationDateTime);
                final FileAttributes localFileAttributes = optionalLocalFileAttributes.get();
                return remoteFileAttributes.isSameAs(localFileAttributes);
            }
        }

        return false;
    }

    /**
     * Looks only at the remote record's deleted flag. A path with no remote record is never
     * considered known.
     */
    private boolean isDeletedEventAlreadyKnown(LocalFileEvent localFileEvent) {
        final Optional<FileMetaInfo> optionalRemoteFileMetaInfo = remoteKnownState.getLast(localFileEvent.getFileStore(), localFileEvent.getRelativePath());
        if (optionalRemoteFileMetaInfo.isPresent()) {
            FileMetaInfo remoteFileMetaInfo = optionalRemoteFileMetaInfo.get();
            return remoteFileMetaInfo.deleted;
        }
        return false;
    }

    /**
     * Containment is decided by the comparator, not by LocalFileEvent.equals.
     */
    private boolean isCreatedEventAlreadyInQueue(LocalFileEvent localFileEvent) {
        return createdEvents.contains(localFileEvent);
    }

    private boolean isDeletedEventAlreadyInQueue(LocalFileEvent localFileEvent) {
        return deletedEvents.contains(localFileEvent);
    }

    /**
     * A fresh predicate per call keeps the seen-set scoped to a single stream.
     */
    private Predicate<LocalFileEvent> filterOutMultipleEntriesForSamePath() {
        return distinctByKey(LocalFileEvent::getRelativePath);
    }

    /**
     * The first element seen for a key passes, and later ones fail because putIfAbsent returns the
     * existing value. ConcurrentHashMap keeps this working if the stream runs in parallel.
     */
    private <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Adapts a queued event to the FileDataAccessor interface so the ignored-file filter can judge
     * it without reading the disk.
     */
    private static class LocalFileEventDataAccessor implements FileDataAccessor {
        private final LocalFileEvent localFileEvent;

        LocalFileEventDataAccessor(final LocalFileEvent localFileEvent) {
            this.localFileEvent = localFileEvent;
        }

        @Override
        public long size() {
            // Returns the event's recorded size as stored on the event, without reading the file
            // from disk.
            return localFileEvent.getSize();
        }

        @Override
        public String name() {
            return localFileEvent.getRelativePath().getName();
        }

        @Override
        public Collection<String> pathElements() {
            // Returns the parent's segments only. The final element is exposed separately through
            // name().
            return localFileEvent.getRelativePath().getParent().getPathSegments();
        }

        @Override
        public RelativeSyncPath relativePath() {
            return localFileEvent.getRelativePath();
        }
    }
}
