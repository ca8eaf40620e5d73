/*
 * Keeps resumable progress for segmented file downloads inside the persisted client settings. The
 * data is a map keyed by "sync root|remote path" whose values record the temporary file, the
 * expected size and modification time, and the last finished segment. add creates an entry with no
 * segments done. update writes back a changed entry under the same key. get returns an entry only
 * when the remote file still has the recorded size and modification time. init purges entries
 * started more than a week ago together with their temporary files, and removeAll drops every
 * entry. All changes go through settingsProvider.update, and the public methods are synchronized,
 * so they do not interleave with each other on this service.
 */
package ch.dorvovex.mycloud.desktop.client.local;

import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** State of (L)arge (F)ile (D)ownload
 * Used to store and resume in-progress downloads
 * */
@Component("lfdStateService")
public class LFDStateService {
    private static final Logger LOG = LoggerFactory.getLogger(LFDStateService.class);

    private final SettingsProvider settingsProvider;
    private final FileStoreFactory fileStoreFactory;
    private final PathFactory pathFactory;
    private final FileWriteUtils fileWriteUtils;

    @Autowired
    public LFDStateService(SettingsProvider settingsProvider, FileStoreFactory fileStoreFactory,
                           PathFactory pathFactory, FileWriteUtils fileWriteUtils) {
        this.settingsProvider = settingsProvider;
        this.fileStoreFactory = fileStoreFactory;
        this.pathFactory = pathFactory;
        this.fileWriteUtils = fileWriteUtils;
    }

    /**
     * Removes stale entries: any entry whose started timestamp is over seven days old is dropped,
     * and its temporary file is deleted when its sync root can still be resolved.
     */
    public synchronized void init() {
        settingsProvider.update((settings) -> {
            LFDStateSettings lfdStateSettings = settings.getLFDStateSettings2();
            boolean noLFDStateSettings = lfdStateSettings == null;
            if (noLFDStateSettings) {
                return;
            }
            Map<String, LFDDownloadState> lfdDownloadStates = lfdStateSettings.getLFDDownloadStates();
            boolean noLFDDownloadStates = lfdDownloadStates == null;
            if (noLFDDownloadStates) {
                return;
            }
            // The loop iterates over a copy of the entry set, so entries can be removed from the
            // live map inside forEach without disturbing the iteration.
            Set<Map.Entry<String, LFDDownloadState>> entries = new HashSet<>(lfdDownloadStates.entrySet());
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is one week and still fits in an
            // int. An entry whose started value is 0 (never set) is always older than this cutoff.
            long removeEntriesOlderThanOneWeek = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000);
            entries.stream()
                    .filter((entry) -> entry.getValue().getStarted() < removeEntriesOlderThanOneWeek)
                    .forEach((expiredEntry) -> {
                        String lfdDownloadStateKey = expiredEntry.getKey();
                        // The root is recovered from the text before the first "|" in the key that
                        // createLFDDownloadStateKey built.
                        AbsoluteSyncPath root = parseRootFromLFDDownloadStateKey(lfdDownloadStateKey);
                        FileStore fileStore;
                        try {
                            fileStore = fileStoreFactory.get(root);
                        } catch (SyncDirectoryNotFoundException e) {
                            LOG.warn("Directory is not synced anymore, root: {}", root);
                            lfdDownloadStates.remove(expiredEntry.getKey());
                            return;
                        }
                        // Temporary files live in the file store's temp directory under the name
                        // recorded when the download started.
                        AbsoluteSyncPath absoluteSyncPathForTemporaryFile = fileStore.getTempDirectoryAbsolutePath().resolveAsFile(expiredEntry.getValue().temporaryFileName);
                        Path filePath = absoluteSyncPathForTemporaryFile.asJavaPath();
                        try {
                            fileWriteUtils.delete(filePath);
                        } catch (IOException e) {
                            LOG.warn("Failed to remove temporary file", e);
                        }
                        lfdDownloadStates.remove(expiredEntry.getKey());
                    });
        });
    }

    /**
     * Read-only lookup: it uses settingsProvider.get rather than update, so nothing is changed or
     * persisted here.
     */
    public synchronized Optional<LFDDownloadState> get(RemoteFileEvent remoteFileEvent) {
        Settings settings = settingsProvider.get();
        LFDStateSettings lfdStateSettings = settings.getLFDStateSettings2();
        if (lfdStateSettings == null) {
            return Optional.empty();
        }
        Map<String, LFDDownloadState> lfdDownloadStates = lfdStateSettings.getLFDDownloadStates();
        if (lfdDownloadStates == null) {
            return Optional.empty();
        }
        FileStore fileStore = remoteFileEvent.getFileStore();
        AbsoluteSyncPath root = fileStore.getRootDirectory();
        // The key is rebuilt from the event's store root and its relative path converted to remote
        // form, matching how add built it.
        String remotePath = SyncPathConverter.toRemotePath(remoteFileEvent.getRelativePath());
        String lfdDownloadStateKey = createLFDDownloadStateKey(root, remotePath);
        LFDDownloadState lfdDownloadState = lfdDownloadStates.get(lfdDownloadStateKey);

        if (lfdDownloadState == null) {
            return Optional.empty();
        }
        // A stored state is discarded for this event if the remote file's size or modification
        // time changed since the download began.
        boolean isSameFile = isSameFile(remoteFileEvent, lfdDownloadState);
        if (!isSameFile) {
            return Optional.empty();
        }
        return Optional.of(lfdDownloadState);
    }

    /**
     * Starts tracking a new download, replacing any previous entry with the same key. The started
     * timestamp is set to now by the constructor.
     */
    public synchronized void add(String temporaryFileName, FileMetaInfo remoteFileMetaInfo) {
        settingsProvider.update((settings) -> {
            LFDStateSettings lfdStateSettings = settings.getLFDStateSettings2();
            // The settings block is created on first use and then re-read, so the map below comes
            // from the object actually stored in the settings.
            if (lfdStateSettings == null) {
                settings.setLFDStateSettings2(new LFDStateSettings());
            }
            lfdStateSettings = settings.getLFDStateSettings2();
            Map<String, LFDDownloadState> lfdDownloadStates = lfdStateSettings.getLFDDownloadStates();
            FileStore fileStore = remoteFileMetaInfo.fileStore;
            AbsoluteSyncPath root = fileStore.getRootDirectory();
            String remotePath = SyncPathConverter.toRemotePath(remoteFileMetaInfo.relativePath);
            long size = remoteFileMetaInfo.size;
            long modificationDateTime = remoteFileMetaInfo.modificationDateTime;

            // -1 marks "no segment finished", so the first range requested starts at byte 0.
            final int lastCompletedSegmentIndex = -1;
            LFDDownloadState ldfDownloadState = new LFDDownloadState(root, temporaryFileName, remotePath, size, modificationDateTime,
                    lastCompletedSegmentIndex);
            String lfdDownloadStateKey = createLFDDownloadStateKey(root, remotePath);
            lfdDownloadStates.put(lfdDownloadStateKey, ldfDownloadState);
        });
    }

    /**
     * Persists a changed state, typically after segmentCompleted. Because add stored the remote
     * path in relativePath, the key computed here matches the original entry and overwrites it.
     */
    public synchronized void update(LFDDownloadState ldfDownloadState) {
        settingsProvider.update((settings) -> {
            LFDStateSettings lfdStateSettings = settings.getLFDStateSettings2();
            if (lfdStateSettings == null) {
                settings.setLFDStateSettings2(new LFDStateSettings());
            }
            lfdStateSettings = settings.getLFDStateSettings2();
            Map<String, LFDDownloadState> lfdDownloadStates = lfdStateSettings.getLFDDownloadStates();
            String lfdDownloadStateKey = createLFDDownloadStateKey(ldfDownloadState.root, ldfDownloadState.relativePath);
            lfdDownloadStates.put(lfdDownloadStateKey, ldfDownloadState);
        });
    }

    /**
     * Clears every tracked download but leaves the temporary files on disk.
     */
    public synchronized void removeAll() {
        settingsProvider.update((settings) -> {
            LFDStateSettings lfdStateSettings = settings.getLFDStateSettings2();
            if (lfdStateSettings == null) {
                return;
            }
            Map<String, LFDDownloadState> lfdDownloadStates = lfdStateSettings.getLFDDownloadStates();
            if (lfdDownloadStates == null) {
                return;
            }
            lfdDownloadStates.clear();
        });
    }

    /**
     * Compares size first and then modification time. The first mismatch is logged and makes the
     * state unusable for resuming.
     */
    private boolean isSameFile(RemoteFileEvent remoteFileEvent, LFDDownloadState lfdDownloadState) {
        boolean sizeMismatch = lfdDownloadState.getSize() != remoteFileEvent.getFileMetaInfo().size;
        if (sizeMismatch) {
            LOG.warn("Size attribute mismatch. File was changed during download? RemoteFileEvent: {}, LFDDownloadState: {}", remoteFileEvent,
                    lfdDownloadState);
            return false;
        }
        boolean modificationDateTimeMismatch =
                lfdDownloadState.getModificationDateTime() != remoteFileEvent.getFileMetaInfo().modificationDateTime;
        if (modificationDateTimeMismatch) {
            LOG.warn("ModificationDateTime attribute mismatch. File was changed during download? RemoteFileEvent: {}, LFDDownloadState: {}",
                    remoteFileEvent, lfdDownloadState);
            return false;
        }
        return true;
    }

    /**
     * For example, root /home/u/Sync and remote path docs/a.bin give the key
     * "/home/u/Sync|docs/a.bin".
     */
    protected String createLFDDownloadStateKey(AbsoluteSyncPath root, String remotePath) {
        return root.asJavaPath().toString() + "|" + remotePath;
    }

    private AbsoluteSyncPath parseRootFromLFDDownloadStateKey(String lfdDownloadStateKey) {
        // split uses a regex, so the pipe is escaped. Only the first piece is used as the root.
        String[] split = lfdDownloadStateKey.split("\\|");
        String rootAsString =  split[0];
        return pathFactory.createDirectoryFromFileSystemPath(Paths.get(rootAsString));
    }

    /**
     * Container stored in Settings under getLFDStateSettings2. The map starts empty, so a freshly
     * created block can be written to at once.
     */
    public static class LFDStateSettings {
        private Map<String, LFDDownloadState> lfdDownloadStates = new HashMap<>();

        public Map<String, LFDDownloadState> getLFDDownloadStates() {
            return lfdDownloadStates;
        }

        public void setLFDDownloadStates(Map<String, LFDDownloadState> lfdDownloadStates) {
            this.lfdDownloadStates = lfdDownloadStates;
        }
    }

    public static class LFDDownloadState {
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes per segment.
         */
        private static final long LARGE_FILE_DOWNLOAD_SEGMENT_SIZE = 8 * 1024 * 1024;

        public AbsoluteSyncPath root;
        private String temporaryFileName;
        private String relativePath;
        private long size;
        private long modificationDateTime;
        /**
         * Equal to (-1) if nothing has been downloaded yet
         */
        private int lastCompletedSegmentIndex;
        /**
         * Epoch milliseconds at creation, used by init to expire entries after a week.
         */
        private long started;

        // needed for deserialization
        public LFDDownloadState() {
        }

        /**
         * The constructor stamps started with the current time. The no-argument constructor leaves
         * it at 0 until a setter fills it in.
         */
        public LFDDownloadState(AbsoluteSyncPath root, String temporaryFileName, String relativePath, long size, long modificationDateTime,
                                int lastCompletedSegmentIndex) {
            this.root = root;
            this.temporaryFileName = temporaryFileName;
            this.relativePath = relativePath;
            this.size = size;
            this.modificationDateTime = modificationDateTime;
            this.lastCompletedSegmentIndex = lastCompletedSegmentIndex;
            this.started = System.currentTimeMillis();
        }

        @JsonIgnore
        public boolean hasUnprocessedSegment() {
            return (lastCompletedSegmentIndex + 1) * LARGE_FILE_DOWNLOAD_SEGMENT_SIZE < size;
        }

        @JsonIgnore
        public long getNextRangeStart() {
            // Index -1 gives 0, and index 0 gives 8,388,608. The multiplication is done in long
            // because the constant is a long.
            return LARGE_FILE_DOWNLOAD_SEGMENT_SIZE * (lastCompletedSegmentIndex + 1);
        }

        @JsonIgnore
        public long getNextRangeEnd() {
            // Returns an inclusive end offset clipped to the file. With size 20,000,000 and index
            // 1, this is min(25,165,824, 20,000,000) - 1 = 19,999,999.
            return Math.min(getNextRangeStart() + LARGE_FILE_DOWNLOAD_SEGMENT_SIZE, size) - 1;
        }

        @JsonIgnore
        public void segmentCompleted() {
            // Only changes this object. Callers must pass it to LFDStateService.update for the
            // progress to be persisted.
            lastCompletedSegmentIndex++;
        }

        /**
         * Download progress
         */
        @JsonIgnore
        public long getAlreadyTransferredByteCount() {
            // Returns whole finished segments until none remain, then the exact size. With index 0
            // and size 20,000,000 it gives 8,388,608; after the last segment it gives 20,000,000.
            return hasUnprocessedSegment() ? (lastCompletedSegmentIndex + 1) * LARGE_FILE_DOWNLOAD_SEGMENT_SIZE : size;
        }

        public AbsoluteSyncPath getRoot() {
            return root;
        }

        public void setRoot(AbsoluteSyncPath root) {
            this.root = root;
        }

        public String getTemporaryFileName() {
            return temporaryFileName;
        }

        public void setTemporaryFileName(String temporaryFileName) {
            this.temporaryFileName = temporaryFileName;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public void setRelativePath(String relativePath) {
            this.relativePath = relativePath;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getModificationDateTime() {
            return modificationDateTime;
        }

        public void setModificationDateTime(long modificationDateTime) {
            this.modificationDateTime = modificationDateTime;
        }

        public int getLastCompletedSegmentIndex() {
            return lastCompletedSegmentIndex;
        }

        public void setLastCompletedSegmentIndex(int lastCompletedSegmentIndex) {
            this.lastCompletedSegmentIndex = lastCompletedSegmentIndex;
        }

        public long getStarted() {
            return started;
        }

        public void setStarted(long started) {
            this.started = started;
        }
    }

}
