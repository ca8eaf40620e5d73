/*
 * Keeps an in-memory index of the operation log, held per FileStore and per relative path. Each
 * path maps to a priority queue of entries whose head, under the reversed upload-time comparator,
 * is treated as the current state. init fills the index by streaming every stored entry through
 * internalAdd. add and addAll update the index the same way and append to the oplog store. The
 * queries read only the queue heads, except getLastUploadDateTime and the file case of isKnown,
 * which scan the whole queue. Instance-synchronized methods guard the inner HashMaps and queues;
 * oplogContainsItems instead locks the maps themselves.
 */
package ch.dorvovex.mycloud.desktop.client.remote;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileMetaInfoLastUploadDateTimeComparator;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileMetaInfoRelativePathComparator;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileStore;
import ch.dorvovex.mycloud.desktop.client.oplog.ValidationException;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;

import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maintains the state of the remote files based on the operation log file.
 * <p>
 * It is used to answer questions including: 'Is a local file already
 * synchronized (or just modified locally)?', 'Is a local deletion a remote or a
 * local deletion?', 'Is a remote deletion a local or a remote deletion?', 'Give
 * me all children of a directory', etc.
 */
@Component
public class RemoteKnownState {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteKnownState.class);
    /**
     * Sentinel returned by getLastUploadDateTime when a path has no queue or an empty queue.
     */
    private static final long NEVER_DATE_TIME_VALUE = -1L;
    private static final int LAST_N_ELEMENTS=10; // size of last changes list
    /**
     * Static, so it is shared by every instance in the JVM. Only the first
     * readLastActivityFromOplogFile call in the process sees true.
     */
    private static boolean firstInit=true; // flag to detect if it's first startup of the app
    
    /**
     * Queue order for every path. peek() returns the first element under the reversed upload-time
     * comparator, and the rest of the class treats that element as the latest entry.
     */
    private static final Comparator<OplogFileMetaInfo> MOST_RECENT_FIRST = new OplogFileMetaInfoLastUploadDateTimeComparator().reversed();
    private final FileStoreFactory fileStoreFactory;
    private final OplogFileStore oplogFileStore;
    private final SettingsProvider settingsProvider;
    /**
     * The outer map gets one key per FileStore only in init. The inner HashMaps and PriorityQueues
     * are not thread-safe, so they are reached through synchronized methods.
     */
    private final Map<FileStore, Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>>> oplogFileMetaInfosMap = new ConcurrentHashMap<>();
    /**
     * Cleared and refilled in place on every init, so a reference handed out by
     * getLastActivityList follows later refreshes.
     */
    private final List<FileMetaInfo> lastActivityList = new CopyOnWriteArrayList<>();
    /**
     * Counts calls to internalAdd per entry hashCode, across all stores and paths. Nothing here
     * clears it, so counts carry over through init and reset.
     */
    private final Map<Integer, Integer> oplogEntryCount = new HashMap<>();

    /**
     * Compared with '>', so the flag first trips on the sixth counted occurrence of a hash code.
     */
    private final int MAX_IDENTICAL_OPLOG_ENTRIES = 4;

    @Autowired
    public RemoteKnownState(FileStoreFactory fileStoreFactory, OplogFileStore oplogFileStore,
                            SettingsProvider settingsProvider) {
        // No loading happens here. Until init runs, the outer map is empty and every lookup
        // through getOpLogFileMetaInfos throws IllegalStateException.
        this.fileStoreFactory = fileStoreFactory;
        this.oplogFileStore = oplogFileStore;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Read the operation log file and builds up the internal structure
     */
    public synchronized void init() {
        oplogFileMetaInfosMap.clear();
        lastActivityList.clear();
        // Registers an empty path map for each current FileStore. Entries whose root resolves to
        // any other store make internalAdd throw.
        fileStoreFactory.getFileStores().forEach(fileStore ->
                oplogFileMetaInfosMap.put(fileStore, new HashMap<>()));
        try {
            // Index building must come first, because the last-activity list is computed from the
            // filled index.
            processOplogFile();
            readLastActivityFromOplogFile(); // read the last n elements, so dont have to go through the existing ones
        } catch (SerializerException | ValidationException | UncheckedIOException e) {
            LOG.warn("Malformed or outdated oplog file: drop current file and create a new one", e);
            settingsProvider.resetSyncStatus();
            oplogFileStore.reset();
            // Clears only the inner maps and keeps the FileStore keys, so the second pass can
            // still find its stores. Exceptions from this second pass are not caught.
            oplogFileMetaInfosMap.values().forEach(Map::clear);
            processOplogFile();
            readLastActivityFromOplogFile();
        }
    }

    public synchronized void reset() {
        LOG.info("Reset RemoteKnownState");
        // Clears sync status and the stored oplog before init, so init rebuilds from the now-reset
        // store.
        settingsProvider.resetSyncStatus();
        oplogFileStore.reset();
        init();
    }

    // returns the last n elements
    public synchronized List<FileMetaInfo> getLastActivityList() {
        // Returns the live list rather than a copy. Its contents are replaced on the next init.
        return lastActivityList;
    }

    //return the latest upload date time for given file store and relative path. needed for comparing local against remote changes
    public synchronized long getLastUploadDateTime(FileStore fileStore, RelativeSyncPath relativePath) {
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        PriorityQueue<OplogFileMetaInfo> oplogFileMetaInfos = oplogFileMetaInfosMap.get(relativePath);
        boolean noEntry = (oplogFileMetaInfos == null);
        if (noEntry)
            return NEVER_DATE_TIME_VALUE;

        // Takes the maximum over every entry in the queue, not just the head. For entries at 100
        // and 250 this returns 250; an empty queue gives an empty OptionalLong and so -1.
        OptionalLong max = oplogFileMetaInfos.stream().mapToLong(olfmi -> olfmi.lastUploadDateTime).max();
        if (max.isPresent())
            return max.getAsLong();
        return NEVER_DATE_TIME_VALUE;
    }

    /**
     * Retrieves the most recent FileMetaInfo for a given fileStore and
     * relativePath.
     *
     * @param fileStore
     * @param relativePath for files, directories and symlinks
     * @return an Optional containing the most recent FileMetaInfo or an empty one
     * if there is no FileMetaInfo for the provided fileStore and relativePath
     */
    public synchronized Optional<FileMetaInfo> getLast(FileStore fileStore, RelativeSyncPath relativePath) {
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        PriorityQueue<OplogFileMetaInfo> oplogFileMetaInfosAsFiles = oplogFileMetaInfosMap.get(relativePath);
        if (oplogFileMetaInfosAsFiles != null) {
            // The head is taken as the most recent entry for this path.
            OplogFileMetaInfo oplogFileMetaInfo = oplogFileMetaInfosAsFiles.peek();
            FileMetaInfo fileMetaInfo = convert(oplogFileMetaInfo);
            return Optional.of(fileMetaInfo);
        }
        PriorityQueue<OplogFileMetaInfo> fileMetaInfosAsDirectory = oplogFileMetaInfosMap.get(relativePath);
        if (fileMetaInfosAsDirectory != null) {
            OplogFileMetaInfo oplogFileMetaInfo = fileMetaInfosAsDirectory.peek();
            FileMetaInfo fileMetaInfo = convert(oplogFileMetaInfo);
            return Optional.of(fileMetaInfo);
        }
        return Optional.empty();
    }

    /**
     * Get all 'active' {@link FileMetaInfo FileMetaInfos} for a given fileStore
     *
     * @param fileStore
     * @return the list of active FileMetaInfo for a given fileStore, or empty if the given fileStore has no active items
     */
    public synchronized List<FileMetaInfo> getAllActive(FileStore fileStore) {
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        // Looks only at each path's head. A path whose latest entry is inactive is excluded, even
        // if older entries in its queue are active.
        return oplogFileMetaInfosMap.entrySet().parallelStream()
                .map(Map.Entry::getValue) // Map<...> --> PriorityQueue<OplogFileMetaInfo>
                .flatMap((PriorityQueue<OplogFileMetaInfo> olfmis) ->
                        (olfmis.peek() != null) ? Stream.of(olfmis.peek()) : Stream.empty()) // Stream<PriorityQueue<OplogFileMetaInfo>> --> Stream<OplogFileMetaInfo>
                .filter(entry -> entry.active)
                .map(this::convert)
                .collect(Collectors.toList());
    }

    public synchronized List<FileMetaInfo> getAllActiveChildrenOrderedByPathLength(FileStore fileStore, RelativeSyncPath directoryRelativePath) {
        // The directory check runs before any lookup, so a non-directory path fails even for an
        // unknown store.
        if (!directoryRelativePath.isDirectory())
            throw new IllegalStateException("Non-root directoryRelativePath expected: " + directoryRelativePath);
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        // Keeps active heads of every path for which isChildOf holds, then drops the directory's
        // own entry. Sorting happens after the parallel filtering, and collect keeps the sorted
        // order.
        return oplogFileMetaInfosMap.entrySet().parallelStream()
                .filter(entry -> entry.getKey().isChildOf(directoryRelativePath))
                .map(Map.Entry::getValue) // Map<...> --> PriorityQueue<OplogFileMetaInfo>
                .flatMap((PriorityQueue<OplogFileMetaInfo> olfmis) ->
                        (olfmis.peek() != null) ? Stream.of(olfmis.peek()) : Stream.empty()) // Stream<PriorityQueue<OplogFileMetaInfo>> --> Stream<OplogFileMetaInfo>
                .filter(entry -> entry.active)
                .filter(entry -> !directoryRelativePath.equals(entry.relativePath))
                .sorted(new OplogFileMetaInfoRelativePathComparator())
                .map(this::convert)
                .collect(Collectors.toList());
    }

    public synchronized List<FileMetaInfo> getAllActiveImmediateChildrenOrderedByPathLength(FileStore fileStore, RelativeSyncPath directoryRelativePath) {
        if (!directoryRelativePath.isDirectory())
            throw new IllegalStateException("Non-root directoryRelativePath expected: " + directoryRelativePath);
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        // The depth test narrows the children to the next level only. For a directory at depth 1,
        // only paths at depth 2 that are children of it pass.
        return oplogFileMetaInfosMap.entrySet().parallelStream()
                .filter(entry -> entry.getKey().depth() == directoryRelativePath.depth() + 1)
                .filter(entry -> entry.getKey().isChildOf(directoryRelativePath))
                .map(Map.Entry::getValue) // Map<...> --> PriorityQueue<OplogFileMetaInfo>
                .flatMap((PriorityQueue<OplogFileMetaInfo> olfmis) ->
                        (olfmis.peek() != null) ? Stream.of(olfmis.peek()) : Stream.empty()) // Stream<PriorityQueue<OplogFileMetaInfo>> --> Stream<OplogFileMetaInfo>
                .filter(entry -> entry.active)
                .filter(entry -> !directoryRelativePath.equals(entry.relativePath))
                .sorted(new OplogFileMetaInfoRelativePathComparator())
                .map(this::convert)
                .collect(Collectors.toList());
    }

    public synchronized void addAll(List<FileMetaInfo> addToRemoteKnownStateInBulk) {
        List<OplogFileMetaInfo> newOplogFileMetaInfos = addToRemoteKnownStateInBulk.parallelStream()
                .map(this::convert)
                .collect(Collectors.toList());
        // Entries are added one by one, in list order, after the parallel conversion. The persist
        // below then writes the whole converted list, including entries internalAdd did not
        // accept.
        newOplogFileMetaInfos.stream().forEach(this::internalAdd);
        if (!newOplogFileMetaInfos.isEmpty())
            oplogFileStore.persist(newOplogFileMetaInfos);
    }

    /**
     * Add a fileMetaInfo to this class and appends it to operation log file. If
     * the fileMetaInfo is the same as the previous one for the same
     * relativePath then it will not be added to this class and, consequently,
     * it will not be appended to the log file.
     *
     * @param newFileMetaInfo
     */
    public synchronized void add(FileMetaInfo newFileMetaInfo) {
        OplogFileMetaInfo newOplogFileMetaInfo = convert(newFileMetaInfo);
        // Only entries that internalAdd reports as new are written to the oplog store.
        boolean newEntry = internalAdd(newOplogFileMetaInfo);
        if (newEntry)
            oplogFileStore.persist(newOplogFileMetaInfo);
    }

    /**
     * Determines if a fileMetaInfo has already been 'known' by this class.
     *
     * @param fileMetaInfo
     * @return true is this fileMetaInfo has already been 'known', false
     * otherwise
     */
    public synchronized boolean isKnown(FileMetaInfo fileMetaInfo) {
        FileStore fileStore = fileMetaInfo.fileStore;
        // This early return must precede convert, which calls getRootDirectory on the FileStore.
        boolean fileStoreFromAnotherComputerOrUserOrDirectoryIsNotBackedUp = (fileStore == null);
        if (fileStoreFromAnotherComputerOrUserOrDirectoryIsNotBackedUp)
            return true;
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        PriorityQueue<OplogFileMetaInfo> oplogFileMetaInfos = oplogFileMetaInfosMap.get(relativePath);
        if (oplogFileMetaInfos == null || oplogFileMetaInfos.isEmpty())
            return false;
        OplogFileMetaInfo newOplogFileMetaInfo = convert(fileMetaInfo);
        if (fileMetaInfo.isDirectory()) {
            // For directories only the active flag of the head is compared, whatever the upload
            // times are.
            boolean directoryCreationWithDifferentLastUploadDateTime = oplogFileMetaInfos.peek().active == newOplogFileMetaInfo.active;
            if (directoryCreationWithDifferentLastUploadDateTime) // <-- scans matches the remote know state, so it's known
                return true;

            // a deletion that is not newer than the latest known entry counts as known, so it does not appear as conflict
            return newOplogFileMetaInfo.deleted && oplogFileMetaInfos.peek().lastUploadDateTime >= newOplogFileMetaInfo.lastUploadDateTime;
        }
        // For files, the entry counts as known if any entry in the queue equals it, not only the
        // head.
        return oplogFileMetaInfos.contains(newOplogFileMetaInfo);
    }

    public synchronized boolean isOutdated(FileMetaInfo fileMetaInfo) {
        FileStore fileStore = fileMetaInfo.fileStore;
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> oplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        RelativeSyncPath relativePath = fileMetaInfo.relativePath;
        PriorityQueue<OplogFileMetaInfo> oplogFileMetaInfos = oplogFileMetaInfosMap.get(relativePath);
        boolean knownPath = (oplogFileMetaInfos != null);

        if (!knownPath)
            return false;

        OplogFileMetaInfo latestOplogFileMetaInfo = oplogFileMetaInfos.peek();
        boolean knownPathWithEntry = (latestOplogFileMetaInfo != null);
        if (!knownPathWithEntry)
            return false;
        // Strictly newer only. With a head at 300 and a given time of 200 the result is true;
        // equal times give false.
        return latestOplogFileMetaInfo.lastUploadDateTime > fileMetaInfo.lastUploadDateTime;
    }

    public synchronized long calculateSumOfFilesSizesForAlreadySyncedItems(FileStore fileStore) {
        // Sums the sizes of the same active heads that getAllActive returns.
        return getAllActive(fileStore)
                .parallelStream()
                .mapToLong(FileMetaInfo::getSize)
                .sum();
    }

    // ~ private methods ///////////////////////////////////////////////////////////////////////////////////////////////
    private Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> getOpLogFileMetaInfos(FileStore
                                                                                                  fileStore) {
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> fileStoreOplogFileMetaInfos =
                oplogFileMetaInfosMap.get(fileStore);
        // Reached when init has not run or the store was not present at the last init.
        if (fileStoreOplogFileMetaInfos == null)
            throw new IllegalStateException("FileStore was not found: " + fileStore);
        return fileStoreOplogFileMetaInfos;
    }

    /* update the last activity list to show in UI. if first time of app opening, make it empty */
    private void readLastActivityFromOplogFile() {
        int last_n_elements = LAST_N_ELEMENTS;
        // On the first call in the process the limit becomes 0, so the list stays empty. Later
        // calls, such as those made by reset, show up to LAST_N_ELEMENTS entries.
        if(firstInit){ // reset the list to not repopulate it, only go through the existing. return the empty list
            last_n_elements = 0;
            firstInit=false;
        }
        // Flattens every queued entry of every store, not just the heads. It sorts them newest
        // first and keeps the first last_n_elements.
        List<FileMetaInfo> newLastActivityList =oplogFileMetaInfosMap.values().parallelStream()
                .map(Map::values)                   // Stream<Map> --> Stream<Collection>
                .flatMap(Collection::stream)        // Stream<Collection> --> Stream<PriorityQueue>
                .flatMap(Collection::stream)        // Stream<PriorityQueue> --> Stream<OplogFileMetaInfo>
                .sorted(new OplogFileMetaInfoLastUploadDateTimeComparator().reversed())
                .limit(last_n_elements)
                .map(this::convert)
                .collect(Collectors.toList());
        lastActivityList.clear();
        lastActivityList.addAll(newLastActivityList);
    }

    private void processOplogFile() {
        long start = System.currentTimeMillis();
        // Each stored entry passes through internalAdd, so loading applies the same replacement
        // and duplicate rules as live adds.
        oplogFileStore.streamAllEntries(this::internalAdd);
        LOG.info("RemoteKnownState has {} keys and initialized in {} ms",
                oplogFileMetaInfosMap.size(), System.currentTimeMillis() - start);
    }

    private boolean internalAdd(OplogFileMetaInfo newOplogFileMetaInfo) {
        LOG.debug("Adding: {}", newOplogFileMetaInfo);
        // A null root yields a null store. That is passed to getOpLogFileMetaInfos, whose
        // ConcurrentHashMap lookup rejects null keys.
        FileStore fileStore = (newOplogFileMetaInfo.root != null) ? fileStoreFactory.get(newOplogFileMetaInfo.root) : null;
        Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>> innerOplogFileMetaInfosMap = getOpLogFileMetaInfos(fileStore);
        RelativeSyncPath relativePath = newOplogFileMetaInfo.relativePath;
        // A queue is created the first time a path is seen, so every path that has been added has
        // a queue afterwards.
        PriorityQueue<OplogFileMetaInfo> oplogFileMetaInfos = innerOplogFileMetaInfosMap.computeIfAbsent(relativePath, k -> new PriorityQueue<>(MOST_RECENT_FIRST));
        OplogFileMetaInfo mostRecent = oplogFileMetaInfos.peek();
        boolean hasAtLeastOne = (mostRecent != null);
        if (hasAtLeastOne) {
            long newLastUploadDateTime = newOplogFileMetaInfo.lastUploadDateTime;
            long mostRecentLastUploadDateTime = mostRecent.lastUploadDateTime;
            // True when the new entry is at least as recent as the head and differs from it. For a
            // head at 100, a different entry at 150 qualifies; one at 50 does not.
            boolean isNewerOrSameAsTheAlreadyExistingEntry = newLastUploadDateTime >= mostRecentLastUploadDateTime && !newOplogFileMetaInfo.equals(mostRecent);

            // so we dont add identical entries multiple times
            int metaInfoHash = newOplogFileMetaInfo.hashCode();
            boolean addedTooManyTimes = false;

            // Counting happens only when the queue already holds an entry, so the first add for a
            // path is never counted.
            if (oplogEntryCount.containsKey(metaInfoHash)) {
                int entryCount = oplogEntryCount.get(metaInfoHash);
                oplogEntryCount.put(metaInfoHash, entryCount + 1);
                addedTooManyTimes = (entryCount > MAX_IDENTICAL_OPLOG_ENTRIES);
            } else {
                oplogEntryCount.put(metaInfoHash, 1);
            }

            // Removes only the head, so a newer entry replaces the latest one. Older entries stay,
            // and an entry older than the head is added beside them.
            if (isNewerOrSameAsTheAlreadyExistingEntry || addedTooManyTimes) {
                if(addedTooManyTimes)
                    LOG.error("new meta info already added {} times, fix: deleting oplog entries {} and adding {}", MAX_IDENTICAL_OPLOG_ENTRIES, oplogFileMetaInfos, newOplogFileMetaInfo);
                oplogFileMetaInfos.remove();
            }
        }
        boolean newEntry;

        boolean isFile = !newOplogFileMetaInfo.relativePath.isDirectory();
        if (isFile) {
            // For a file, the entry is new when no entry in the queue equals it.
            newEntry = !oplogFileMetaInfos.contains(newOplogFileMetaInfo);
        } else {
            // For a directory, the entry is compared with the head as it stands after any removal
            // above. An empty queue gives a null head, so the entry is added.
            OplogFileMetaInfo mostRecentOplogFileMetaInfo = oplogFileMetaInfos.peek();
            newEntry = !newOplogFileMetaInfo.equals(mostRecentOplogFileMetaInfo);
        }
        if (newEntry) {
            oplogFileMetaInfos.add(newOplogFileMetaInfo);
            LOG.debug("Updated oplogFileMetaInfos of relativePath {} with {}", relativePath, newOplogFileMetaInfo);
        }
        return newEntry;
    }

    /**
     * Resolves the FileStore from the stored root directory, then copies every other field across
     * unchanged.
     */
    private FileMetaInfo convert(OplogFileMetaInfo oplogFileMetaInfo) {
        FileStore fileStore = getSyncFileStore(oplogFileMetaInfo);
        return new FileMetaInfo(fileStore, oplogFileMetaInfo.userid, oplogFileMetaInfo.relativePath,
                oplogFileMetaInfo.size, oplogFileMetaInfo.modificationDateTime,
                oplogFileMetaInfo.lastUploadDateTime, oplogFileMetaInfo.active,
                oplogFileMetaInfo.deleted, oplogFileMetaInfo.ETag);
    }


    /**
     * The reverse mapping keeps only the store's root directory. It requires a non-null fileStore.
     */
    private OplogFileMetaInfo convert(FileMetaInfo fileMetaInfo) {
        return new OplogFileMetaInfo(fileMetaInfo.fileStore.getRootDirectory(), fileMetaInfo.userid, fileMetaInfo.relativePath,
                fileMetaInfo.size, fileMetaInfo.modificationDateTime,
                fileMetaInfo.lastUploadDateTime, fileMetaInfo.active,
                fileMetaInfo.deleted, fileMetaInfo.ETag);
    }

    private FileStore getSyncFileStore(OplogFileMetaInfo oplogFileMetaInfo) {
        // Lookup by root directory through the factory; the result may differ from the map keys if
        // stores changed since init.
        return fileStoreFactory.get(oplogFileMetaInfo.root);
    }

    public boolean oplogContainsItems() {
        try {
            Map<FileStore, Map<RelativeSyncPath, PriorityQueue<OplogFileMetaInfo>>> snapshot;
            // Locks the outer map object rather than this instance, so this runs alongside the
            // synchronized methods. The copy holds references to the same inner maps and queues.
            synchronized (oplogFileMetaInfosMap) {
                snapshot = new HashMap<>(oplogFileMetaInfosMap);
            }

            // Sorting and limiting to one just tests whether any store has at least one queued
            // entry.
            List<FileMetaInfo> newLastActivityList = snapshot.values().parallelStream()
                    .map(innerMap -> {
                        synchronized (innerMap) {
                            return innerMap.values();
                        }
                    })
                    .flatMap(Collection::stream)
                    .flatMap(queue -> {
                        synchronized (queue) {
                            return queue.stream();
                        }
                    })
                    .sorted(new OplogFileMetaInfoLastUploadDateTimeComparator().reversed())
                    .limit(1)
                    .map(this::convert)
                    .collect(Collectors.toList());

            return !newLastActivityList.isEmpty();
        } catch (ConcurrentModificationException e) {
            LOG.error("ConcurrentModificationException in oplogContainsItems - cause: {}", String.valueOf(e.getCause()));
            return false;
        } catch (Exception e) {
            LOG.error("Exception in oplogContainsItems - cause: {}", String.valueOf(e.getCause()));
            return false;
        }
    }

}
