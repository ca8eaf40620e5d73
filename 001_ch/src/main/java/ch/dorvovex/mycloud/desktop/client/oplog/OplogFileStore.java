package ch.dorvovex.mycloud.desktop.client.oplog;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.exception.RetryException;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.RetryUtils;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Operation Log File Store where all Operations(= {@link OplogFileMetaInfo})
 * are saved and loaded.
 */
@Component
public class OplogFileStore {

    private static final Logger LOG = LoggerFactory.getLogger(OplogFileStore.class);

    private final SettingsProvider settingsProvider;
    private final SerializerUtils serializerUtils;
    private final RetryUtils retryUtils;

    private final ApplicationEventPublisher applicationEventPublisher;
    private final Path oplogFile;
    private boolean initialized;

    @Autowired
    public OplogFileStore(final SettingsProvider settingsProvider, final SerializerUtils serializerUtils, final RetryUtils retryUtils, final ApplicationEventPublisher applicationEventPublisher, final RuntimeClientSettings runtimeClientSettings) {
        this.settingsProvider = settingsProvider;
        this.serializerUtils = serializerUtils;
        this.retryUtils = retryUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.oplogFile = runtimeClientSettings.getOpLogFilePath();
    }

    /**
     * Allows to stream all oplog entries from the oplog and process them with a consumer.
     *
     * @param oplogFileMetaInfoConsumer read and processed oplog entries
     */
    public synchronized void streamAllEntries(final Consumer<OplogFileMetaInfo> oplogFileMetaInfoConsumer) {
        lazyInit();
        streamAllEntriesInternal(oplogFileMetaInfoConsumer);
    }

    /**
     * Append with retryUtils
     *
     * @param oplogFileMetaInfos list of OplogFileMetaInfo to dump
     */
    public synchronized void persist(final List<OplogFileMetaInfo> oplogFileMetaInfos) {
        lazyInit();
        appendOplogFileMetaInfosToFile(oplogFile, oplogFileMetaInfos);
    }

    public synchronized void persist(final OplogFileMetaInfo oplogFileMetaInfo) {
        lazyInit();
        appendOplogFileMetaInfoToFile(oplogFile, oplogFileMetaInfo);
    }

    /**
     * initialized is cleared after the delete so that lazyInit recreates the file, which also
     * forces a full sync.
     */
    public synchronized void reset() {
        LOG.info("Reset Oplog");
        deleteIfExists();
        initialized = false;
        lazyInit();
    }

    private void lazyInit() {
        if (initialized) {
            return;
        }
        // A missing file means the sync history is gone, so the sync status is reset before the
        // empty file is created. Creation failures are only published, and initialisation
        // continues.
        boolean oplogFileExists = oplogFile.toFile().exists();
        if (!oplogFileExists) {
            // if the file does not exist then force a full sync since the oplog file contains historic information
            settingsProvider.resetSyncStatus();
            try {
                Files.createFile(oplogFile);
                LOG.info("OplogFile created: {}", oplogFile);
            } catch (final IOException e) {
                LOG.error("OplogFile creation failed: {}", oplogFile, e);
                applicationEventPublisher.publishOpLogFileCreationFailedEvent(e);
            }
            // The existence check is repeated so a failure is still published when createFile
            // returned without an exception but no file is there.
            boolean oplogFileCreated = oplogFile.toFile().exists();
            if (!oplogFileCreated) {
                LOG.error("OplogFile not was found: {}", oplogFile);
                applicationEventPublisher.publishOpLogFileCreationFailedEvent(null);
            }
        }
        // Compaction runs once per lazy initialisation, so it runs at first use and after each
        // reset, never on every write.
        compact();
        initialized = true;
    }

    private void appendOplogFileMetaInfosToFile(final Path oplogFile, final List<OplogFileMetaInfo> oplogFileMetaInfos) {
        // parallelStream with joining still keeps the list order. The trailing separator makes the
        // next append start on its own line. An empty list writes nothing.
        if (oplogFileMetaInfos.isEmpty()) {
            return;
        }
        String opEntryLines = oplogFileMetaInfos.parallelStream()
                .map(this::convertToJson)
                .collect(Collectors.joining(System.lineSeparator()))
                + System.lineSeparator(); // add the last line separator at the end
        appendToOplogFile(oplogFile, opEntryLines);
    }

    private void appendOplogFileMetaInfoToFile(final Path oplogFile, final OplogFileMetaInfo oplogFileMetaInfo) {
        String opEntryAsJson = convertToJson(oplogFileMetaInfo);
        String opEntryLine = opEntryAsJson + System.lineSeparator();
        appendToOplogFile(oplogFile, opEntryLine);
    }

    private void appendToOplogFile(final Path oplogFile, final String content) {
        try {
            // DSYNC flushes each append to storage before the call returns. All appends go through
            // retryUtils, and a final failure is published, not thrown.
            retryUtils.run(() -> Files.writeString(oplogFile, content, StandardOpenOption.APPEND, StandardOpenOption.DSYNC));
        } catch (final RetryException e) {
            LOG.error("Could not append to oplog file", e);
            applicationEventPublisher.publishOpLogFileCreationFailedEvent(e);
        }
    }

    private void streamAllEntriesInternal(final Consumer<OplogFileMetaInfo> oplogFileMetaInfoConsumer) {
        // Every line is parsed and validated. A malformed line raises an unchecked exception that
        // is not caught here, so it aborts the whole stream and the caller.
        try (Stream<String> lines = Files.lines(oplogFile)) {
            lines.map(this::parseOplogEntry).
                    map(oplogEntry -> oplogEntry.oplogFileMetaInfo).
                    forEach(oplogFileMetaInfoConsumer);
        } catch (final IOException e) {
            LOG.error("Cannot read oplog file", e);
            applicationEventPublisher.publishOpLogFileCreationFailedEvent(e);
        }
    }

    private OplogEntry parseOplogEntry(final String oplogEntryString) {
        final OplogEntry oplogEntry = serializerUtils.toObject(oplogEntryString, OplogEntry.class);
        oplogEntry.validate();
        return oplogEntry;
    }

    private String convertToJson(final OplogFileMetaInfo oplogFileMetaInfo) {
        OplogEntry oplogEntry = new OplogEntry(oplogFileMetaInfo);
        return serializerUtils.toJSON(oplogEntry);
    }

    private void deleteIfExists() {
        if (oplogFile.toFile().exists()) {
            boolean deleted = oplogFile.toFile().delete();
            if (!deleted) {
                LOG.error("OplogFile cannot be deleted: {}", oplogFile);
                applicationEventPublisher.publishOpLogFileDeletionFailedEvent();
                return;
            }
            LOG.info("OplogFile was deleted: {}", oplogFile);
        }
    }

    /**
     * Rewrites the oplog through a sibling ".tmp" file and then moves it over the original, so
     * readers never see a half-written log. If the move fails, the original file stays as it was
     * and is still used.
     */
    private void compact() {
        final long start = System.currentTimeMillis();
        String beforeFileSize = getOplogFileSize();
        Path tempOplogFile = oplogFile.getParent().resolve(oplogFile.toFile().getName() + ".tmp");
        // 86400000 ms = 24 hours
        long lastFullySyncedUploadDateTimeMinus24Hours = Math.max(settingsProvider.get().getLastFullySyncedUploadDateTime() - 86400000L, 0L);
        try {
            // A leftover temp file from an earlier run is removed first. createNewFile would
            // otherwise return false and the new content would be written over stale data anyway.
            boolean deleted = tempOplogFile.toFile().delete();
            if (deleted) {
                LOG.warn("Obsolete temporary oplog file deleted");
            }
            boolean tempOplogFileCreated = tempOplogFile.toFile().createNewFile();
            if (!tempOplogFileCreated) {
                LOG.error("Failed to create temporary oplog file");
                applicationEventPublisher.publishTemporaryOpLogFileCreationFailedEvent();
            }
        } catch (IOException e) {
            LOG.error("Failed to create temporary oplog file", e);
            applicationEventPublisher.publishTemporaryOpLogFileCreationFailedEvent();
        }

        CollectRelevantOplogFileMetaInfos relevantOplogFileMetaInfos = new CollectRelevantOplogFileMetaInfos(lastFullySyncedUploadDateTimeMinus24Hours);
        streamAllEntriesInternal(relevantOplogFileMetaInfos);

        // FileWriter truncates the temp file. Write failures are reported and the move below is
        // skipped, so the original log stays in use.
        try (FileWriter tempOplogFileWriter = new FileWriter(tempOplogFile.toFile())) {
            relevantOplogFileMetaInfos.relevantEntries.entrySet().stream()
                    .flatMap(entry -> Stream.of(entry.getValue()))
                    .flatMap(Collection::stream)
                    .map(this::convertToJson)
                    .map(opEntryAsJson -> opEntryAsJson + System.lineSeparator())
                    .forEachOrdered(opEntryLine -> {
                        try {
                            tempOplogFileWriter.append(opEntryLine);
                        } catch (final IOException e) {
                            LOG.error("Failed to append to temp oplog file", e);
                            applicationEventPublisher.publishTemporaryOpLogFileWriteFailedEvent(e);
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (final IOException e) {
            LOG.error("Failed to write to temp oplog file", e);
            applicationEventPublisher.publishTemporaryOpLogFileWriteFailedEvent(e);
            return;
        } catch (final UncheckedIOException e) {
            return;
        }

        try {
            // REPLACE_EXISTING is needed because the oplog file already exists. ATOMIC_MOVE throws
            // instead of falling back to a copy when the platform cannot do an atomic rename.
            Files.move(tempOplogFile, oplogFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            LOG.error("Failed to move temp oplog file to oplog file", e);
            return;
        }

        LOG.info("OplogFile: {} compacted from {} to {} in {} ms. Entries were filtered before {}/{}", oplogFile, beforeFileSize, getOplogFileSize(),
                System.currentTimeMillis() - start, lastFullySyncedUploadDateTimeMinus24Hours, Instant.ofEpochMilli(lastFullySyncedUploadDateTimeMinus24Hours));
    }

    private String getOplogFileSize() {
        if (oplogFile.toFile().isFile()) {
            long oplogFileLength = oplogFile.toFile().length();
            return FileUtils.byteCountToDisplaySize(oplogFileLength);
        } else {
            return "File does not exist";
        }
    }


    /**
     * A internal class which used a map to store and compare the <b>relevant</b> operations only (oplog compress)
     */
    private static class CollectRelevantOplogFileMetaInfos implements Consumer<OplogFileMetaInfo> {

        /**
         * Each set is a HashSet, so entries that are equal by OplogFileMetaInfo equality collapse
         * into one.
         */
        private final Map<RelativeSyncPath, Set<OplogFileMetaInfo>> allEntries = new HashMap<>();
        private final Map<RelativeSyncPath, Set<OplogFileMetaInfo>> relevantEntries = new HashMap<>();
        private final long discardDeletedOlderEntries;

        private CollectRelevantOplogFileMetaInfos(long discardDeletedOlderEntries) {
            this.discardDeletedOlderEntries = discardDeletedOlderEntries;
        }

        /**
         * Only the relevant oplog file meta infos which are required to distinct if a file should be the
         * upload, download, skipped or be handled in any other way are stored in the relevant entries.
         * <p>
         * A new oplog file meta info is considered as non relevant if the file should be skipped (e.g. create + delete occured, so delete will not overwrite
         * the create, but the whole create/delete can be and should be skipped) in order to save memory and reduce the files size.
         * </p>
         *
         * @param incomingOplogFileMetaInfo the oplog file meta info read from the oplog
         */
        @Override
        public void accept(final OplogFileMetaInfo incomingOplogFileMetaInfo) {
            // Per path, allEntries remembers everything seen, while relevantEntries holds only
            // what survives compaction. Both maps get their set on a path's first entry, so the
            // two stay in step.
            Set<OplogFileMetaInfo> oplogFileMetaInfos = relevantEntries.get(incomingOplogFileMetaInfo.relativePath);
            Set<OplogFileMetaInfo> oplogFileMetaInfosFromAllEntries = allEntries.get(incomingOplogFileMetaInfo.relativePath);
            if (oplogFileMetaInfos == null) {
                oplogFileMetaInfos = new HashSet<>();
                relevantEntries.put(incomingOplogFileMetaInfo.relativePath, oplogFileMetaInfos);
                oplogFileMetaInfosFromAllEntries = new HashSet<>();
                allEntries.put(incomingOplogFileMetaInfo.relativePath, oplogFileMetaInfosFromAllEntries);
            }
            // let's collect all entries, required to keep only recent files that were deleted
            oplogFileMetaInfosFromAllEntries.add(incomingOplogFileMetaInfo);

            boolean isIncomingActive = incomingOplogFileMetaInfo.active;
            boolean isIncomingDeleted = incomingOplogFileMetaInfo.deleted;
            boolean isIncomingVeryOld = incomingOplogFileMetaInfo.lastUploadDateTime < discardDeletedOlderEntries;

            // A delete drops earlier entries for the path, plus active ones at the same time. The
            // cutoff is the delete time, or the retention cutoff if that is earlier. For example,
            // a delete at 5000 with a cutoff of 3000 removes entries before 3000 and active
            // entries at exactly 3000.
            if (isIncomingDeleted) {
                removeAllEntriesBeforeAndRemoveAllActiveEntriesBeforeOrEquals(oplogFileMetaInfos,
                        Math.min(incomingOplogFileMetaInfo.lastUploadDateTime, discardDeletedOlderEntries));
            }

            // Entries at or after the cutoff are always kept, whatever their state.
            if (isIncomingVeryOld == false) {
                // we always keep recent entries
                oplogFileMetaInfos.add(incomingOplogFileMetaInfo);
                return;
            }

            // we discard entries that represent older file versions we no longer need to track
            boolean hasNewerAndDeletedEntryForThisPath = oplogFileMetaInfosFromAllEntries.stream()
                    .anyMatch(ofmi -> ofmi.deleted && ofmi.lastUploadDateTime > incomingOplogFileMetaInfo.lastUploadDateTime);

            // An old entry survives only if it is active and no newer delete was seen, which
            // records files that still exist. Old deletes and inactive entries are dropped.
            if (isIncomingActive && hasNewerAndDeletedEntryForThisPath == false) {
                // we only track older active entries, required to know which are the files we need to delete
                oplogFileMetaInfos.add(incomingOplogFileMetaInfo);
            }
        }

        private void removeAllEntriesBeforeAndRemoveAllActiveEntriesBeforeOrEquals(final Set<OplogFileMetaInfo> oplogFileMetaInfos,
                                                                                   final long min) {
            oplogFileMetaInfos.removeIf(ofmi -> ofmi.lastUploadDateTime < min
                    || (ofmi.active && ofmi.lastUploadDateTime == min));
        }
    }

    /**
     * True only for a regular file with at least one byte, so a freshly created empty oplog
     * reports false.
     */
    public boolean fileExist() {
        if (oplogFile.toFile().isFile() && oplogFile.toFile().length()> 0)
            return oplogFile.toFile().length() > 0;
        else
            return false;

    }
}
