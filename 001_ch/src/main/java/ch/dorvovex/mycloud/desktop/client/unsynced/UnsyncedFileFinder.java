/*
 * Keeps an in-memory map from absolute path to the reason that path is not synced, and offers it
 * to callers such as the REST controller. Conflict, filter-result and file-status events fill the
 * map. Finished transfers and deletes remove entries, and so do reads that find the file gone from
 * disk. A full scan of the sync folder runs on the first idle engine state, but only queries the
 * file status controller per file and never writes to the map itself. A flag remembers the last
 * empty or non-empty notice sent, so the notes-tab toggle fires only on transitions.
 */
package ch.dorvovex.mycloud.desktop.client.unsynced;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangedEventState;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.EngineStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFileStatusEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UnsyncedFilterResultEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.ConflictUIEvent;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.os.overlay.FileStatus;
import ch.dorvovex.mycloud.desktop.client.os.overlay.FileStatusController;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class UnsyncedFileFinder {

    private final static Logger LOG = LoggerFactory.getLogger(UnsyncedFileFinder.class);
    /**
     * Keys are absolute path strings. A concurrent map lets event listeners, scans and REST reads
     * share it without a lock, and its weakly consistent key-set iteration never throws
     * ConcurrentModificationException.
     */
    private final Map<String, FilterResultTimestamp> fileStatusMap = new ConcurrentHashMap<>();
    private final SettingsProvider settingsProvider;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * checkPath compares each suffix lower-cased against the end of the lower-cased path.
     */
    private final String[] ENDS_WITH_TO_IGNORE = {".DS_Store", "Desktop.ini", "Thumbs.db", ".temp", "Icon\r"};
    /**
     * The path is lower-cased but these strings are not; "~$" has no letters, so matching is
     * unaffected.
     */
    private final String[] CONTAINS_TO_IGNORE = {"~$"};
    private final RuntimeClientSettings runtimeClientSettings;
    public final FileStatusController fileStatusController;
    /**
     * True once the empty notice is the last one sent. It starts false, so the constructor's
     * publishListEmpty always fires once.
     */
    public boolean listEmptyPublished;
    /**
     * Set only after a scan finishes without UncheckedIOException, and cleared only by
     * clearList(true). While it is set, idle events trigger no scan.
     */
    private boolean fullSearchAlreadyDone;

    public UnsyncedFileFinder(SettingsProvider settingsProvider, ApplicationEventPublisher applicationEventPublisher, FileStatusController fileStatusController,
                              RuntimeClientSettings runtimeClientSettings) {
        this.settingsProvider = settingsProvider;
        this.applicationEventPublisher = applicationEventPublisher;
        this.fileStatusController = fileStatusController;
        this.runtimeClientSettings = runtimeClientSettings;
        publishListEmpty();
    }

    /**
     * Needs a bearer token and a sync directory; without either, it logs and returns with the map
     * untouched. It also runs after upload or download completions and on the REST search call.
     */
    public void search() {
        LOG.info("UnsyncedFileFinder started");
        Settings settings = settingsProvider.get();
        if (null == settings.getBearerToken()) {
            LOG.warn("UnsyncedFileFinder check skipped: user is not logged in");
            return;
        }
        if (null == settings.getSyncDirectory()) {
            LOG.warn("UnsyncedFileFinder check skipped: sync directory is not set");
            return;
        }
        // Passing false empties the map and publishes the empty notice, but keeps
        // fullSearchAlreadyDone as it was.
        clearList(false);
        try {
            // RegexFileFilter uses matches(), and "^(.*?)" matches any whole name, so every file
            // is accepted. DirectoryFileFilter.DIRECTORY recurses into every subfolder, and the
            // returned collection holds files only.
            Collection<File> files = FileUtils.listFiles(new File(settings.getSyncDirectory()), new RegexFileFilter("^(.*?)"), DirectoryFileFilter.DIRECTORY);
            // The returned statuses are discarded; only the controller's side effects count here.
            files.forEach(f -> fileStatusController.getFileStatus(f.toString()));
//      if there are no exceptions, we suppose the search was completed, otherwise search will be re-done next time received idle event
            fullSearchAlreadyDone = true;
            LOG.info("UnsyncedFileFinder done");
            printIt();
        } catch (UncheckedIOException e) {
            LOG.error("Couldn't list unsynced files: ", e);
        }
    }

    /**
     * Prunes entries whose files no longer exist, then returns the live map rather than a copy, so
     * callers see later changes.
     */
    public Map<String, FilterResultTimestamp> getUnsyncedFiles() {
        checkIfUnsyncedFilesStillExist();
        return fileStatusMap;
    }

    /**
     * Returns true at the first key that still exists on disk. An exception while checking one
     * path is logged, and that path is skipped.
     */
    public boolean doUnsyncedFilesStillExist() {
        if (fileStatusMap == null || fileStatusMap.isEmpty()) {
            return false;
        }
        for (String item : fileStatusMap.keySet()) {
            try {
                if (new File(item).exists()) {
                    return true;
                }
            } catch (Exception e) {
                LOG.warn("doUnsyncedFilesStillExist item: {}  ", item);
            }
        }
        return false;
    }


    public void printIt() {
        if (!fileStatusMap.isEmpty()) {
            // At most 20 entries are logged, however large the map is.
            LOG.info("unsynced File List size: {} print some of them {}", fileStatusMap.size(), fileStatusMap.entrySet().stream().limit(20).collect(Collectors.toList()));
        }
    }

    /**
     * Pass true to also allow the next idle event to run a new full scan.
     */
    public void clearList(boolean external) {
        LOG.info("Clear list of unsyncedFileFinder");
        fileStatusMap.clear();
        publishListEmpty();
        if (external)
            fullSearchAlreadyDone = false;
    }


    /**
     * synchronized serializes overlapping state events on this instance, so two idle events cannot
     * both pass the flag check before the first scan sets it.
     */
    @EventListener(EngineStateChangedEvent.class)
    public synchronized void onEngineStateChangedEvent(EngineStateChangedEvent engineStateChangedEvent) {
        String environment = runtimeClientSettings.getEnvironment();
        // In the "local" and "e2e" environments, state events never start a scan.
        if ("local".equals(environment) || "e2e".equals(environment))
            return;

        if (fullSearchAlreadyDone) {
            return;
        }
        boolean isEngineIdle = engineStateChangedEvent.getState() == ChangedEventState.IDLE;
        if (isEngineIdle) {
            search();
        }
    }


    @EventListener(ConflictUIEvent.class)
    public void onConflictUI(ConflictUIEvent conflictUIEvent) {
        // A null root cause is ignored before the switch, since switching on a null enum would
        // throw NullPointerException.
        FileFilterResult rootCause = conflictUIEvent.getRootCause();
        if (null == rootCause)
            return;
        switch (rootCause) {
            case IGNORED_NAME:
            case IGNORED_NAME_SPACES:
            case IGNORED_FILE_ATTRIBUTES:
            case IGNORED_PATH_FILE_LENGTH:
            case IGNORED_FILE_SIZE:
            case OUT_OF_LOCAL_DISK:
            case OUT_OF_REMOTE_QUOTA: {
                // The event's relative path is resolved against its file store root, so keys match
                // those built from transfer events.
                final AbsoluteSyncPath absoluteSyncPath = SyncPathConverter.absolutePath(conflictUIEvent.getFileStore().getRootDirectory(), conflictUIEvent.getPath());
                putToList(absoluteSyncPath.asJavaPath().toString(), rootCause, conflictUIEvent.getPath().isDirectory(), conflictUIEvent.getTimestamp());
                break;
            }
            default: //nothing
        }
    }

    @EventListener(UnsyncedFileStatusEvent.class)
    public void onUnsyncedFileStatusEvent(UnsyncedFileStatusEvent event) {
        // Only the IGNORED status produces an entry; see the two-argument putToList.
        putToList(event.getAbsolutePath(), event.getFileStatus());
    }

    @EventListener(UnsyncedFilterResultEvent.class)
    public void onUnsyncedFileFilterResultEvent(UnsyncedFilterResultEvent event) {
        putToList(event.getAbsolutePath(), event.getFileFilterResult(), event.isDir(), event.getTimestamp());
    }


    @SuppressWarnings("DefaultAnnotationParam")
    @EventListener(TransferUIEvent.class)
    public void onTransferUIEventAbstract(TransferUIEvent transferUIEvent) {
        TransferUIEvent.EventType eventType = transferUIEvent.getEventType();
        // After an upload or download finishes, the path is removed. If other entries remain, a
        // full rescan follows, and that rescan first clears the whole map.
        if (TransferUIEvent.EventType.UPLOAD_FINISHED == eventType || TransferUIEvent.EventType.DOWNLOAD_FINISHED == eventType) {
            final RelativeSyncPath relativePath = transferUIEvent.getRelativePath();
            final FileStore fileStore = transferUIEvent.getFileStore();
            final String absolutePath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath).asJavaPath().toString();
            removeFromList(absolutePath);
            if (fileStatusMap != null && !fileStatusMap.isEmpty()) {
                search();
            }
        }
        // A finished delete only removes its path and never triggers a rescan.
        if (TransferUIEvent.EventType.DELETE_FINISHED == eventType && fileStatusMap != null && !fileStatusMap.isEmpty()) {
            final RelativeSyncPath relativePath = transferUIEvent.getRelativePath();
            final FileStore fileStore = transferUIEvent.getFileStore();
            final String absolutePath = SyncPathConverter.absolutePath(fileStore.getRootDirectory(), relativePath).asJavaPath().toString();
            removeFromList(absolutePath);
        }
    }

    /**
     * Skips excluded paths and never records OK or SELECTIVE_SYNC_IGNORE. A null result throws
     * NullPointerException at the switch.
     */
    private void putToList(String absolutePath, FileFilterResult result, boolean isDir, Long timestamp) {
        if (!checkPath(absolutePath))
            return;
        switch (result) {
            case OK:
            case SELECTIVE_SYNC_IGNORE:
                return;
            default: {
                // put returns the previous entry for this path, or null if it is new.
                FilterResultTimestamp put = fileStatusMap.put(absolutePath, new FilterResultTimestamp(result, isDir, timestamp));
                if (put != null && put.getFileFilterResult() != result)
                    fileStatusMap.replace(absolutePath, new FilterResultTimestamp(result, isDir, timestamp));

                // Sends the non-empty notice only when the empty notice was the last one sent.
                publishListNotEmpty();
            }
        }
    }

    private void putToList(String absolutePath, FileStatus fileStatus) {
        if (!checkPath(absolutePath))
            return;
        switch (fileStatus) {
            case IGNORED: {
                // An IGNORED status is stored as IGNORED_NAME with timestamp 0, formatted as the
                // epoch in local time, and the folder flag set to false.
                fileStatusMap.put(absolutePath, new FilterResultTimestamp(FileFilterResult.IGNORED_NAME, false, 0L));
                publishListNotEmpty();
                break;
            }
            default:/* nothing to do*/
        }
    }

    /**
     * The empty notice goes out only when this removal actually took the map to empty; an unknown
     * path changes nothing.
     */
    private void removeFromList(String absolutePath) {
        final FilterResultTimestamp remove = fileStatusMap.remove(absolutePath);
        if (null != remove) {
            LOG.debug("removed {} from unsynced File List", absolutePath);
            if (fileStatusMap.isEmpty()) {
                publishListEmpty();
            }
        }
    }

    private void publishListNotEmpty() {
        if (listEmptyPublished) {
            applicationEventPublisher.publishUnsynedFilesNotesTab(true);
            listEmptyPublished = false;
        }
    }

    private void publishListEmpty() {
        if (!listEmptyPublished) {
            applicationEventPublisher.publishUnsynedFilesNotesTab(false);
            listEmptyPublished = true;
        }
    }

    /**
     * Requires a sync directory setting, since it is dereferenced directly. For example,
     * "/sync/a/Thumbs.db" lower-cases to end in "thumbs.db" and is rejected, and
     * "/sync/~$doc.docx" contains "~$" and is rejected. The sync root itself is rejected only on
     * exact string equality.
     */
    private boolean checkPath(String absolutePath) {
        if (settingsProvider.get().getSyncDirectory().equals(absolutePath))
            return false;
        for (String str : ENDS_WITH_TO_IGNORE)
            if (absolutePath.toLowerCase().endsWith(str.toLowerCase()))
                return false;

        for (String str : CONTAINS_TO_IGNORE)
            if (absolutePath.toLowerCase().contains(str))
                return false;
        return true;
    }


    public void checkIfUnsyncedFilesStillExist() {
        if (fileStatusMap == null || fileStatusMap.isEmpty())
            return;
        // Missing paths are gathered first and removed in a second pass, so the map is not changed
        // while its key set is being walked.
        List<String> fileToBeRemovedFromList = new ArrayList<>();
        for (String item : fileStatusMap.keySet()) {
            try {
                if (!new File(item).exists()) {
                    fileToBeRemovedFromList.add(item);
                }
            } catch (Exception e) {
                LOG.warn("checkIfUnsyncedFilesStillExist item: {}  ", item);
            }
        }


        if (!fileToBeRemovedFromList.isEmpty()) {
            for (String item : fileToBeRemovedFromList) {
                FilterResultTimestamp remove = fileStatusMap.remove(item);
                LOG.debug("removed {} from unsynced File List", item, remove);
            }

            // The empty notice is sent only if pruning left the map empty.
            if (fileStatusMap.isEmpty()) {
                LOG.debug("fileStatusMap is empty - publishListEmpty() ");
                publishListEmpty();
            }
        }

    }


}
