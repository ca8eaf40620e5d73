/*
 * Keeps resumable large-file upload progress inside two settings stores, a regular one and a media
 * one, each holding a map keyed by sync root path plus remote path. Each record splits a file into
 * fixed-size segments, and a segment counts as uploaded once it holds a verified remote MD5.
 * Callers create a record with add or addMediaSettings, mark segments through
 * LFUUploadState.uploaded, write the record back with update or updateMediaSettings, and drop it
 * with remove or removeMediaSettings. init prunes records started more than a week ago. The add,
 * update and remove wrappers apply their changes inside SettingsProvider update callbacks.
 */
package ch.dorvovex.mycloud.desktop.client.local;

import ch.dorvovex.mycloud.desktop.client.exception.SegmentChangedDuringUploadException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.AbstractSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.MessageDigestMD5;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LFUStateService {
    /**
     * The only state the service holds, so every record lives in the settings objects this
     * provider hands out and nothing is cached here.
     */
    private final SettingsProvider settingsProvider;

    @Autowired
    public LFUStateService(SettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    /**
     * Runs the same prune over both stores because each has its own map. A missing
     * LFUStateSettings or a null map means there is nothing to prune.
     */
    public synchronized void init() {
        settingsProvider.update(settings -> {
            final LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
            final boolean noLFUStateSettings = lfuStateSettings == null;
            if (noLFUStateSettings) {
                return;
            }
            final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
            final boolean noLFUUploadStates = lfuUploadStates == null;
            if (noLFUUploadStates) {
                return;
            }

            // The entry set is copied first because removing keys from the map while streaming its
            // live entry view would throw ConcurrentModificationException.
            final Set<Map.Entry<String, LFUUploadState>> entries = new HashSet<>(lfuUploadStates.entrySet());
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week. A record started eight days ago
            // falls below this cutoff and is removed; one started six days ago is kept.
            final long removeEntriesOlderThanOneWeek = System.currentTimeMillis() - 604800000L;
            entries.stream()
                    .filter(entry -> entry.getValue().getStarted() < removeEntriesOlderThanOneWeek)
                    .forEach(expiredEntry -> lfuUploadStates.remove(expiredEntry.getKey()));
        });
        // Same pruning as above, applied to the media settings, whose record map is separate.
        settingsProvider.updateMediaSettings(settings -> {
            final LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
            final boolean noLFUStateSettings = lfuStateSettings == null;
            if (noLFUStateSettings) {
                return;
            }
            final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
            final boolean noLFUUploadStates = lfuUploadStates == null;
            if (noLFUUploadStates) {
                return;
            }

            final Set<Map.Entry<String, LFUUploadState>> entries = new HashSet<>(lfuUploadStates.entrySet());
            final long removeEntriesOlderThanOneWeek = System.currentTimeMillis() - 604800000L;
            entries.stream()
                    .filter(entry -> entry.getValue().getStarted() < removeEntriesOlderThanOneWeek)
                    .forEach(expiredEntry -> lfuUploadStates.remove(expiredEntry.getKey()));
        });
    }

    public synchronized Optional<LFUUploadState> get(LocalFileEvent localFileEvent, Boolean isMedia) {
        return get(localFileEvent.getRelativePath(), localFileEvent.getFileStore(), isMedia);
    }

    /**
     * Chooses the media or regular store from isMedia. isMedia must not be null, because unboxing
     * a null Boolean throws NullPointerException. Empty is returned when the settings, the map or
     * the keyed record is absent.
     */
    public synchronized Optional<LFUUploadState> get(RelativeSyncPath relativePath, FileStore fileStore, Boolean isMedia) {
        AbstractSettings settings;
        if (isMedia) {
            settings = settingsProvider.getMediaSettings();
        } else {
            settings = settingsProvider.get();
        }
        final LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
        final boolean noLFUStateSettings = lfuStateSettings == null;
        if (noLFUStateSettings) {
            return Optional.empty();
        }
        final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
        final boolean noLFUUploadStates = lfuUploadStates == null;
        if (noLFUUploadStates) {
            return Optional.empty();
        }
        final AbsoluteSyncPath root = fileStore.getRootDirectory();
        // The relative path goes through the same remote-path conversion that addSettings uses, so
        // both sides build identical keys.
        final String remotePath = SyncPathConverter.toRemotePath(relativePath);
        final String lfuUploadStateKey = createLFUUploadStateKey(root, remotePath);
        final LFUUploadState lfuUploadState = lfuUploadStates.get(lfuUploadStateKey);
        final boolean noLFUUploadState = lfuUploadState == null;
        return noLFUUploadState ? Optional.empty() : Optional.of(lfuUploadState);
    }

    /**
     * Starts a fresh record. Because the map's put overwrites, any earlier progress stored under
     * the same root and path is discarded.
     */
    public synchronized void add(String transferIdentifier, FileMetaInfo fileMetaInfo) {
        settingsProvider.update(settings -> addSettings(transferIdentifier, fileMetaInfo, settings));
    }

    public synchronized void addMediaSettings(String transferIdentifier, FileMetaInfo fileMetaInfo) {
        settingsProvider.updateMediaSettings(settings -> addSettings(transferIdentifier, fileMetaInfo, settings));
    }

    /**
     * Creates LFUStateSettings on first use; its map starts as an empty HashMap, so the put below
     * has a map to write into.
     */
    private synchronized void addSettings(String transferIdentifier, FileMetaInfo fileMetaInfo, AbstractSettings settings) {
        LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
        final boolean noLFUStateSettings = lfuStateSettings == null;
        if (noLFUStateSettings) {
            settings.setLFUStateSettings2(new LFUStateSettings());
        }

        final FileStore fileStore = fileMetaInfo.fileStore;
        final AbsoluteSyncPath root = fileStore.getRootDirectory();
        final String relativePath = SyncPathConverter.toRemotePath(fileMetaInfo.relativePath);
        final long size = fileMetaInfo.size;
        final long lastModifiedTime = fileMetaInfo.modificationDateTime;

        // A new, empty whole-file digest. uploaded feeds it segment by segment as each one is
        // verified.
        final MessageDigestMD5 md5Digest = new MessageDigestMD5();
        final List<LFUUploadState.LFUSegmentState> segments = createSegments(size);
        final LFUUploadState lfuUploadState = new LFUUploadState(root, relativePath, size, lastModifiedTime, transferIdentifier, md5Digest, segments);
        // Read again because the local variable is still null when the settings object was only
        // just created above.
        lfuStateSettings = settings.getLFUStateSettings2();
        final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
        final String lfuUploadStateKey = createLFUUploadStateKey(root, relativePath);
        lfuUploadStates.put(lfuUploadStateKey, lfuUploadState);
    }

    /**
     * Writes the record back under the key built from its own root and relativePath, replacing
     * what was stored.
     */
    public synchronized void update(LFUUploadState lfuUploadState) {
        settingsProvider.update(settings -> updateSettings(settings, lfuUploadState));
    }

    public synchronized void updateMediaSettings(LFUUploadState lfuUploadState) {
        settingsProvider.updateMediaSettings(settings -> updateSettings(settings, lfuUploadState));
    }

    /**
     * Expects the store to already hold LFUStateSettings and a non-null map, for example from an
     * earlier add. Neither lookup is guarded, so a missing one throws NullPointerException.
     */
    public synchronized void updateSettings(AbstractSettings settings, LFUUploadState lfuUploadState) {
        final LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
        final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
        final String lfuUploadStateKey = createLFUUploadStateKey(lfuUploadState.root, lfuUploadState.relativePath);
        lfuUploadStates.put(lfuUploadStateKey, lfuUploadState);
    }

    /**
     * relativePath is used as given, so it must already be in the converted remote form that add
     * stores; any other form builds a different key and nothing is removed.
     */
    public synchronized void remove(FileStore fileStore, String relativePath) {
        settingsProvider.update(settings -> removeSettings(settings, fileStore, relativePath));
    }

    public synchronized void removeMediaSettings(FileStore fileStore, String relativePath) {
        settingsProvider.updateMediaSettings(settings -> removeSettings(settings, fileStore, relativePath));
    }

    public synchronized void removeSettings(AbstractSettings settings, FileStore fileStore, String relativePath) {
        final LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
        final boolean noLFUStateSettings = lfuStateSettings == null;
        if (noLFUStateSettings) {
            return;
        }
        final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
        final boolean noLFUUploadStates = lfuUploadStates == null;
        if (noLFUUploadStates) {
            return;
        }
        final AbsoluteSyncPath root = fileStore.getRootDirectory();
        final String lfuUploadStateKey = createLFUUploadStateKey(root, relativePath);
        final LFUUploadState lfuUploadState = lfuUploadStates.get(lfuUploadStateKey);
        final boolean noLFUUploadState = lfuUploadState == null;
        // A record that is not stored ends the call without changes.
        if (noLFUUploadState) {
            return;
        }
        lfuUploadStates.remove(lfuUploadStateKey);
    }

    /**
     * Clears only the regular settings store; records in the media settings are left in place.
     */
    public synchronized void removeAll() {
        settingsProvider.update(settings -> {
            final LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();
            if (lfuStateSettings == null) {
                return;
            }
            final Map<String, LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
            if (lfuUploadStates == null) {
                return;
            }
            lfuUploadStates.clear();
        });
    }

    /**
     * Cuts the file into consecutive segments of at most 32 MB. For 73400320 bytes this gives
     * index 0 at 0 (33554432 bytes), index 1 at 33554432 (33554432 bytes) and index 2 at 67108864
     * (6291456 bytes). For size 0 the list is empty, so the record counts as fully uploaded at
     * once.
     */
    private List<LFUUploadState.LFUSegmentState> createSegments(long size) {
        final List<LFUUploadState.LFUSegmentState> newSegments = new ArrayList<>();
        int index = 0;
        for (long cursor = 0; cursor != size; ) {
            final long segmentStart = cursor;
            final boolean hasMoreBytesThanMaxSegmentSize = size - cursor > LFUUploadState.LARGE_FILE_UPLOAD_SEGMENT_SIZE;
            // The cast to int is only reached when the remaining bytes are at most the segment
            // size, so the value fits.
            final int segmentSize = hasMoreBytesThanMaxSegmentSize ? LFUUploadState.LARGE_FILE_UPLOAD_SEGMENT_SIZE : (int) (size - cursor);
            newSegments.add(new LFUUploadState.LFUSegmentState(index++, segmentStart, segmentSize, null));
            // Each step adds exactly min(remaining, segment size), so for a non-negative size the
            // cursor reaches size exactly and the != test ends the loop.
            cursor += segmentSize;
        }
        return newSegments;
    }

    /**
     * Root path text, a pipe and the remote path. For example, root /data/sync with remote path
     * docs/a.bin gives "/data/sync|docs/a.bin".
     */
    private String createLFUUploadStateKey(AbsoluteSyncPath root, String remotePath) {
        return root.asJavaPath().toString() + '|' + remotePath;
    }

    /**
     * Serializable holder for the record map. Its setter accepts any map, including null, so
     * readers check the map for null before use.
     */
    public static class LFUStateSettings {
        private Map<String, LFUUploadState> lfuUploadStates = new HashMap<>();

        public Map<String, LFUUploadState> getLFUUploadStates() {
            return lfuUploadStates;
        }

        public void setLFUUploadStates(Map<String, LFUUploadState> lfuUploadStates) {
            this.lfuUploadStates = lfuUploadStates;
        }
    }

    public static class LFUUploadState {
        /**
         * 33554432 bytes, which also fits in the int size field of a segment.
         */
        private static final int LARGE_FILE_UPLOAD_SEGMENT_SIZE = 32 * 1024 * 1024; /* 32 MB */

        private AbsoluteSyncPath root;
        private String relativePath;
        private long size;
        private long lastModifiedTime;
        private String transferIdentifier;
        private MessageDigestMD5 md5Digest;
        private List<LFUSegmentState> segments;
        /**
         * Epoch milliseconds, set once by the full constructor; init compares it against the
         * one-week cutoff.
         */
        private long started;
        private int uploadAttempts;

        public LFUUploadState() {
        }

        public LFUUploadState(AbsoluteSyncPath root, String relativePath, long size, long lastModifiedTime, String transferIdentifier, MessageDigestMD5 md5Digest, List<LFUSegmentState> segments) {
            this.root = root;
            this.relativePath = relativePath;
            this.size = size;
            this.lastModifiedTime = lastModifiedTime;
            this.transferIdentifier = transferIdentifier;
            this.md5Digest = md5Digest;
            this.segments = segments;
            this.started = System.currentTimeMillis();
        }

        @JsonIgnore
        public boolean isFullyUploaded() {
            // Vacuously true for an empty segment list, since allMatch on an empty stream returns
            // true.
            return this.segments.stream().allMatch(LFUSegmentState::isUploaded);
        }

        @JsonIgnore
        public Optional<LFUSegmentState> getNextUnprocessedSegment() {
            // Returns the first segment without an md5 in list order. createSegments builds that
            // list in ascending index and offset order.
            return this.segments.stream().filter(segment -> !segment.isUploaded()).findFirst();
        }

        @JsonIgnore
        public long getAlreadyTransferredByteCount() {
            // Sums only the verified segments. With the 73400320-byte example and segments 0 and 1
            // done, this is 67108864.
            return this.segments.stream().filter(LFUSegmentState::isUploaded).mapToLong(LFUSegmentState::getSize).sum();
        }

        public AbsoluteSyncPath getRoot() {
            return root;
        }

        public void setRoot(AbsoluteSyncPath root) {
            this.root = root;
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

        public long getLastModifiedTime() {
            return lastModifiedTime;
        }

        public void setLastModifiedTime(long lastModifiedTime) {
            this.lastModifiedTime = lastModifiedTime;
        }

        public String getTransferIdentifier() {
            return transferIdentifier;
        }

        public void setTransferIdentifier(String transferIdentifier) {
            this.transferIdentifier = transferIdentifier;
        }

        public MessageDigestMD5 getMd5Digest() {
            return md5Digest;
        }

        public void setMd5Digest(MessageDigestMD5 md5Digest) {
            this.md5Digest = md5Digest;
        }

        public List<LFUSegmentState> getSegments() {
            return segments;
        }

        public void setSegments(List<LFUSegmentState> segments) {
            this.segments = segments;
        }

        public long getStarted() {
            return started;
        }

        public void setStarted(long started) {
            this.started = started;
        }

        public int getUploadAttempts() {
            return uploadAttempts;
        }

        public void setUploadAttempts(int uploadAttempts) {
            this.uploadAttempts = uploadAttempts;
        }

        /**
         * The running whole-file digest is fed and the segment's md5 is set only after the local
         * and remote hashes agree, so a segment sent again is counted once.
         */
        public void uploaded(LFUSegmentState lfuSegmentState, byte[] uploadedContent, String md5Remote) {
            final MessageDigestMD5 md5Digest = new MessageDigestMD5();
            md5Digest.update(uploadedContent);
            final String md5Local = md5Digest.getHashString();
            final String decoratedMD5Local;
            // The remote hash may arrive wrapped in double quotes. The local hex is wrapped the
            // same way so that both sides are compared in the same form.
            if (md5Remote.startsWith("\"")) {
                decoratedMD5Local = "\"" + md5Local + "\"";
            } else {
                decoratedMD5Local = md5Local;
            }
            // On a mismatch, neither the whole-file digest nor the segment is touched, so the
            // segment stays unprocessed and is offered again by getNextUnprocessedSegment.
            if (!decoratedMD5Local.equals(md5Remote)) {
                throw new SegmentChangedDuringUploadException("Segment changed during upload. Segment: " + this + ", MD5Local: " + md5Local + ", MD5Remote: " + md5Remote);
            }

            // Feeds the shared whole-file digest, not the per-segment one above. The result
            // matches the file only if segments are verified in offset order and each exactly
            // once.
            this.md5Digest.update(uploadedContent);
            // Stores the remote form, quotes included. A non-null value is what marks the segment
            // as uploaded.
            lfuSegmentState.setMd5(md5Remote);
        }

        @Override
        public String toString() {
            // Includes the segment list through each segment's own toString; root and
            // uploadAttempts are not included.
            return new ToStringBuilder("LFUUploadState", ToStringStyle.JSON_STYLE)
                    .append("LFUUploadState", "")
                    .append("relativePath", this.relativePath)
                    .append("size", this.size)
                    .append("lastModifiedTime", this.lastModifiedTime)
                    .append("transferIdentifier", this.transferIdentifier)
                    .append("md5Digest", this.md5Digest)
                    .append("segments", this.segments)
                    .append("started", this.started)
                    .toString();
        }

        /**
         * One byte range of the file: its index, start offset, length and, once verified, the
         * remote MD5.
         */
        public static class LFUSegmentState {
            private int index;
            private long start;
            private int size;
            private String md5;

            public LFUSegmentState() {
            }

            public LFUSegmentState(int index, long start, int size, String md5) {
                this.index = index;
                this.start = start;
                this.size = size;
                this.md5 = md5;
            }

            @JsonIgnore
            public boolean isUploaded() {
                // A null md5, as set by createSegments, means the segment still has to be sent.
                return this.md5 != null;
            }

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            public long getStart() {
                return start;
            }

            public void setStart(long start) {
                this.start = start;
            }

            public int getSize() {
                return size;
            }

            public void setSize(int size) {
                this.size = size;
            }

            public String getMd5() {
                return md5;
            }

            public void setMd5(String md5) {
                this.md5 = md5;
            }

            @Override
            public String toString() {
                return new ToStringBuilder("LFUSegmentState", ToStringStyle.JSON_STYLE)
                        .append("LFUSegmentState", "")
                        .append("index", this.index)
                        .append("start", this.start)
                        .append("size", this.size)
                        .append("md5", this.md5)
                        .toString();
            }
        }
    }
}
