/*
 * Keeps, in memory, the download state of remote files, keyed by the export root directory joined
 * with the file's remote path. add records a fresh state for a file, update replaces a stored
 * state, and get hands a state back only while the remote file's size and modification time still
 * match the stored ones. All the synchronized methods share one map, which removeAll empties and
 * the accessors expose or replace directly.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportLFDDownloadState;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("dataExportLFDSStateService")
public class DataExportLFDSStateService {
	private static final Logger LOG = LoggerFactory.getLogger(DataExportLFDSStateService.class);

	private final FileStoreFactory fileStoreFactory;
	private final PathFactory pathFactory;
	private final FileWriteUtils fileWriteUtils;

	private Map<String, DataExportLFDDownloadState> lfdDownloadStates = new HashMap<>();

	/**
	 * Returns the live map, not a copy, so callers that read or change it do so outside this
	 * class's lock.
	 */
	public Map<String, DataExportLFDDownloadState> getLFDDownloadStates() {
		return lfdDownloadStates;
	}

	/**
	 * Replaces the map outright; a null map makes get return empty.
	 */
	public void setLFDDownloadStates(Map<String, DataExportLFDDownloadState> lfdDownloadStates) {
		this.lfdDownloadStates = lfdDownloadStates;
	}

	@Autowired
	public DataExportLFDSStateService(FileStoreFactory fileStoreFactory, PathFactory pathFactory, FileWriteUtils fileWriteUtils) {
		this.fileStoreFactory = fileStoreFactory;
		this.pathFactory = pathFactory;
		this.fileWriteUtils = fileWriteUtils;
	}

	public synchronized void init() {
	}

	/**
	 * Returns empty when the map is null, when no entry exists under this file's root and remote
	 * path, or when isSameFile rejects the stored entry.
	 */
	public synchronized Optional<DataExportLFDDownloadState> get(RemoteFileInfo remoteFileEvent) {
		if (this.lfdDownloadStates == null) {
			return Optional.empty();
		}

		FileStore fileStore = remoteFileEvent.getFileStore();
		AbsoluteSyncPath root = fileStore.getRootDirectory();
		String remotePath = SyncPathConverter.toRemotePath(remoteFileEvent.getRelativePath());
		String lfdDownloadStateKey = createLFDDownloadStateKey(root, remotePath);
		DataExportLFDDownloadState lfdDownloadState = this.lfdDownloadStates.get(lfdDownloadStateKey);
		if (lfdDownloadState == null) {
			return Optional.empty();
		}

		boolean isSameFile = isSameFile(remoteFileEvent, lfdDownloadState);
		if (!isSameFile) {
			return Optional.empty();
		}

		return Optional.of(lfdDownloadState);
	}

	/**
	 * Size is compared first, then modification time. Any difference in either makes the entry
	 * count as a different file, and each mismatch is logged as a warning.
	 */
	private boolean isSameFile(RemoteFileInfo remoteFileEvent, DataExportLFDDownloadState lfdDownloadState) {
		boolean sizeMismatch = lfdDownloadState.getSize() != remoteFileEvent.getFileMetaInfo().size;
		if (sizeMismatch) {
			LOG.warn("Size attribute mismatch. File was changed during download? RemoteFileEvent: {}, LFDDownloadState: {}", remoteFileEvent, lfdDownloadState);
			return false;
		}

		boolean modificationDateTimeMismatch = lfdDownloadState.getModificationDateTime() != remoteFileEvent.getFileMetaInfo().modificationDateTime;
		if (modificationDateTimeMismatch) {
			LOG.warn("ModificationDateTime attribute mismatch. File was changed during download? RemoteFileEvent: {}, LFDDownloadState: {}", remoteFileEvent, lfdDownloadState);
			return false;
		}

		return true;
	}

	/**
	 * For a root whose Java path prints as /data/export and a remote path /photos/a.jpg, the key
	 * is /data/export|/photos/a.jpg.
	 */
	public String createLFDDownloadStateKey(AbsoluteSyncPath root, String remotePath) {
		return root.asJavaPath().toString() + "|" + remotePath;
	}

	/**
	 * Overwrites any earlier state for the same root and remote path. The segment index starts at
	 * -1, one below the first index 0, so no segment counts as completed.
	 */
	public synchronized void add(String temporaryFileName, RemoteFileInfo remoteFileMetaInfo, SettingsProvider settingsProvider) {
		FileStore fileStore = remoteFileMetaInfo.getFileStore();
		AbsoluteSyncPath root = fileStore.getRootDirectory();
		String remotePath = SyncPathConverter.toRemotePath(remoteFileMetaInfo.getRelativePath());
		long size = remoteFileMetaInfo.size;
		long modificationDateTime = remoteFileMetaInfo.modificationDateTime;
		int lastCompletedSegmentIndex = -1;
		DataExportLFDDownloadState ldfDownloadState = new DataExportLFDDownloadState(root, temporaryFileName, remotePath, size, modificationDateTime, lastCompletedSegmentIndex);
		String lfdDownloadStateKey = createLFDDownloadStateKey(root, remotePath);
		this.lfdDownloadStates.put(lfdDownloadStateKey, ldfDownloadState);
	}

	public synchronized void update(DataExportLFDDownloadState ldfDownloadState) {
		// The key is rebuilt from the state's own root and relativePath fields, so this replaces
		// the entry that add made only when those fields hold the same values that add used.
		String lfdDownloadStateKey = createLFDDownloadStateKey(ldfDownloadState.root, ldfDownloadState.relativePath);
		this.lfdDownloadStates.put(lfdDownloadStateKey, ldfDownloadState);
	}

	public synchronized void removeAll() {
		this.lfdDownloadStates.clear();
	}
}
