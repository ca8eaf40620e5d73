/*
 * Describes one remote item to export, whether a backup file, a photo or a metadata file, and
 * derives the local names and paths for it. It is filled either from a sync event or field by
 * field, as PhotoTimelineResponse does for photos. From an event, the backslash-separated root and
 * relative path are split into a backup folder name and folder segments. getRelativePath and
 * getFileMetaInfo build the local relative path from the type, the file store's root directory and
 * the file name. A retry counter and a postpone delay track downloads that are added again.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.api;

import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsResponse;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class RemoteFileInfo {
    private static final String REMOTE_SEPARATOR = "\\";
    /**
     * The two-character suffix backslash-dot that ends a remote folder path; the event constructor
     * strips it before taking the last segment.
     */
    private static final String REMOTE_DIR_POSTFIX = "\\.";
    /**
     * 60 * 60 * 1000 * 60 ms is 216,000,000 ms, which is 60 hours, and the product still fits in
     * an int.
     */
    private static final long MAX_POSTPONE_TIME = 60 * 60 * 1000 * 60;

    public RemoteFileType.FileType type;

    private int numberReAdds = 0;
    /**
     * With a limit of 1, alreadyRetry turns true after the first call to retry.
     */
    private static final int MAX_RETRY = 1;

    public String photoIdentifier;
    public String fileName;
    public String photoTimestamp;

    public String remoteCompleteFilePath;

    public String remoteFolderPath;
    private String relativeFilePath;
    private String backupFolderName;
    private String backupComputerName;
    public long size;

    private FileStore fileStore;
    private List<String> temporaryPathSeg;

    public void setType(RemoteFileType.FileType type) {
        this.type = type;
    }

    public RemoteFileType.FileType getType() {
        return type;
    }

    /**
     * Requires type to be set, because it calls equals on it; any type outside the three shown
     * gives an empty string.
     */
    public String getTypeSubfolder() {
        if (type.equals(RemoteFileType.FileType.BACKUP)) {
            return "backups";
        } else if (type.equals(RemoteFileType.FileType.PHOTO)) {
            return "photos_videos";
        } else if (type.equals(RemoteFileType.FileType.FILE)) {
            return "metadata";
        }

        return "";
    }

    public boolean isBackupFile() {
        if (this.type == null) {
            return false;
        }

        return this.type.equals(RemoteFileType.FileType.BACKUP);
    }

    public boolean isPhotoFile() {
        if (this.type == null) {
            return false;
        }

        return this.type.equals(RemoteFileType.FileType.PHOTO);
    }

    public boolean isMetadataFile() {
        if (this.type == null) {
            return false;
        }

        return this.type.equals(RemoteFileType.FileType.FILE);
    }

    private int folderLevels = 0;
    /**
     * Epoch form of modificationTime, 0 until set; getFileMetaInfo passes it into the FileMetaInfo
     * it builds.
     */
    public long modificationDateTime = 0;
    public String modificationTime;
    private String[] folders;

    private boolean compositeAsset;
    private FileMetaInfo fileMetaInfo = new FileMetaInfo();

    // save the failure reason for failed download file
    private ExportFileFailureType.Reason fileFailureReason;

    public FileStore getFileStore() {
        return fileStore;
    }

    public void setFileStore(FileStore fileStore) {
        this.fileStore = fileStore;
    }

    public List<String> getTemporaryPathSeg() {
        return temporaryPathSeg;
    }

    public void setTemporaryPathSeg(List<String> temporaryPathSeg) {
        this.temporaryPathSeg = temporaryPathSeg;
    }

    /**
     * Builds a FileMetaInfo on first use when none is set or it has no relative path, then stores
     * it so later calls return the same object.
     */
    public FileMetaInfo getFileMetaInfo() {
        // if we didn't set the info, try to generate something
        if (this.fileMetaInfo == null || this.fileMetaInfo.relativePath == null) {
            final FileStore convertedFileStore = null;
            RelativeSyncPath convertedRelativePath = null;

            if (this.type == RemoteFileType.FileType.BACKUP) {
                convertedRelativePath = getRelativePath();
            }
            // The relative path passed in comes from getRelativePath for backups and is null
            // otherwise.
            this.fileMetaInfo = new FileMetaInfo(fileStore, null, convertedRelativePath, size, modificationDateTime, 0, true,
                    false, "");
        }

        return this.fileMetaInfo;
    }

    public void setFileMetaInfo(FileMetaInfo fileMetaInfo) {
        this.fileMetaInfo = fileMetaInfo;
    }

    public RemoteFileInfo() {
    }

    /**
     * Requires the event's root to be non-null, because endsWith is called on it.
     */
    public RemoteFileInfo(GetAllEventsResponse.RemoteFileEvent re, FileMetaInfo fileMetaInfo) {
        remoteFolderPath = re.getFileMetaInfo().root;
        relativeFilePath = re.getFileMetaInfo().relativePath;
        size = re.getFileMetaInfo().size;
        this.fileMetaInfo = fileMetaInfo;

        // For a root such as C:\Backups\Laptop\. the suffix is removed and the text after the last
        // backslash, Laptop, becomes backupFolderName. Any other root leaves backupFolderName
        // null.
        if (remoteFolderPath.endsWith(REMOTE_DIR_POSTFIX)) {
            String relativePathWithoutSuffix = remoteFolderPath.substring(0, remoteFolderPath.length() - REMOTE_DIR_POSTFIX.length());
            backupFolderName = StringUtils.substringAfterLast(relativePathWithoutSuffix, REMOTE_SEPARATOR);
        }

        // Splits on backslashes, so a\b\c.txt gives folders [a, b, c.txt] and folderLevels 3. A
        // path with no backslash leaves folders null and folderLevels 0.
        if (StringUtils.contains(relativeFilePath, REMOTE_SEPARATOR)) {
            folders = StringUtils.split(relativeFilePath, REMOTE_SEPARATOR);
            if (folders != null || folders.length > 0) {
                folderLevels = folders.length;
            }
        }
    }

    public String getRemoteFolderPath() {
        return remoteFolderPath;
    }

    public void setRemoteFolderPath(String remoteFolderPath) {
        this.remoteFolderPath = remoteFolderPath;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    /**
     * Requires relativeFilePath to be non-null for Paths.get, and returns null when there is no
     * file store or it has no root directory. The segment list is changed in place with add and
     * remove.
     */
    public RelativeSyncPath getRelativePath() {
        Path p = Paths.get(relativeFilePath);
        final List<String> segmentsFromPath = SyncPathConverter.createSegmentsFromPath(p);
        if (this.fileStore != null && this.fileStore.getRootDirectory() != null) {
            int pathSegmentsCount = this.fileStore.getRootDirectory().getPathSegments().size();
            // generate relative path for photos
            if (this.isPhotoFile()) {
                segmentsFromPath.add(this.getFileNameWithModTime());
                return new RelativeSyncPath(segmentsFromPath);
            } else if (this.isMetadataFile()) {
                // generate relative path for metadata files
                segmentsFromPath.add(this.getFileName());
                return new RelativeSyncPath(segmentsFromPath);
            } else {
                // generate relative path for backup files
                for (int i = 0; i < pathSegmentsCount; i++) {
                    if (segmentsFromPath.get(0).equals(this.fileStore.getRootDirectory().getPathSegments().get(i))) {
                        segmentsFromPath.remove(0);
                    } else {
                        break;
                    }
                }
                return new RelativeSyncPath(segmentsFromPath);
            }
        }
        return null;
    }

    public void setRelativeFilePath(String relativeFilePath) {
        this.relativeFilePath = relativeFilePath;
    }

    public long getSize() {
        return size;
    }

    public long getWhen() {
        return 0;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getBackupFolderName() {
        return backupFolderName;
    }

    public void setBackupFolderName(String backupFolderName) {
        this.backupFolderName = backupFolderName;
    }

    public int getFolderLevels() {
        return folderLevels;
    }

    public void setFolderLevels(int folderLevels) {
        this.folderLevels = folderLevels;
    }

    public String[] getFolders() {
        return folders;
    }

    public void setFolders(String[] folders) {
        this.folders = folders;
    }

    public FileEventType getFileEventType() {
        return null;
    }

    // wait time grows with the number of re-adds, capped at MAX_POSTPONE_TIME
    protected long getNewWaitUntil(int numberReAdds) {
        // For example, 3 re-adds wait 3,000 ms, 7 wait 35,000 ms and 12 wait 720,000 ms from now.
        // At 60,000 ms per re-add the 60-hour cap is reached only at 3,600 re-adds.
        if (numberReAdds < 5) {
            return System.currentTimeMillis() + Math.min((numberReAdds * 1000L), MAX_POSTPONE_TIME);
        } else if (numberReAdds < 10) {
            return System.currentTimeMillis() + Math.min((numberReAdds * 5000L), MAX_POSTPONE_TIME);
        } else {
            return System.currentTimeMillis() + Math.min((numberReAdds * 60000L), MAX_POSTPONE_TIME);
        }
    }

    /**
     * Uses the fileMetaInfo field directly rather than getFileMetaInfo, so nothing is generated if
     * it was never set; the event also receives remoteCompleteFilePath.
     */
    public RemoteFileEvent getFakeRemoteFileEventForPartialDownload() {
        RemoteFileEvent re = RemoteFileEvent.remoteFileCreatedEvent(fileMetaInfo);
        re.setRemoteCompleteFilePath(this.remoteCompleteFilePath);

        return re;
    }

    public String getRemoteCompleteFilePath() {
        return remoteCompleteFilePath;
    }

    public void setRemoteCompleteFilePath(String remoteCompleteFilePath) {
        this.remoteCompleteFilePath = remoteCompleteFilePath;
    }

    public long getModificationDateTime() {
        return modificationDateTime;
    }

    public String getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(String modificationTime) {
        this.modificationTime = modificationTime;
    }

    public void setModificationDateTime(long modificationDateTime) {
        this.modificationDateTime = modificationDateTime;
    }

    public String getPhotoIdentifier() {
        return photoIdentifier;
    }

    public void setPhotoIdentifier(String photoIdentifier) {
        this.photoIdentifier = photoIdentifier;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    // inserts "_" + photoTimestamp before the file extension
    public String getFileNameWithModTime() {
        int lastDotIndex = fileName.lastIndexOf('.');
        // A dot at index 0, or no dot at all, leaves the name unchanged, so .hidden stays as is.
        // IMG.jpg with photoTimestamp 1600 becomes IMG_1600.jpg.
        if (lastDotIndex > 0) {
            return fileName.substring(0, lastDotIndex) + "_" + photoTimestamp + fileName.substring(lastDotIndex);
        } else {
            return fileName;
        }
    }

    public String getPhotoTimestamp() {
        return photoTimestamp;
    }

    public void setPhotoTimestamp(String photoTimestamp) {
        this.photoTimestamp = photoTimestamp;
    }

    @Override
    public String toString() {
        return "RemoteFileInfo {" + "type=" + type + ", photoIdentifier='" + photoIdentifier + '\'' + ", fileName='" + fileName + '\''
                + ", remoteCompleteFilePath='" + remoteCompleteFilePath + '\'' + ", remoteFolderPath='" + remoteFolderPath + '\'' + ", relativeFilePath='"
                + relativeFilePath + '\'' + ", backupFolderName='" + backupFolderName + '\'' + ", photoTimestamp='" + photoTimestamp + '\'' + ", size=" + size
                + ", folderLevels=" + folderLevels + ", modificationDateTime=" + modificationDateTime + ", modificationTime='" + modificationTime + '\''
                + ", folders=" + Arrays.toString(folders) + '}';
    }

    public boolean fileNameContainsIllegalChar() {
        // Only a colon counts as illegal, and only on Windows, where fileName must be non-null; on
        // other systems the method returns false.
        if (SystemUtils.IS_OS_WINDOWS && fileName.contains(":")) {
            return true;
        }

        return false;
    }

    public void retry() {
        this.numberReAdds++;
    }

    public boolean alreadyRetry() {
        return this.numberReAdds >= MAX_RETRY;
    }

    public boolean isCompositeAsset() {
        return compositeAsset;
    }

    public void setCompositeAsset(boolean compositeAsset) {
        this.compositeAsset = compositeAsset;
    }

    public ExportFileFailureType.Reason getFileFailureReason() {
        return fileFailureReason;
    }

    public void setFileFailureReason(ExportFileFailureType.Reason fileFailureReason) {
        this.fileFailureReason = fileFailureReason;
    }

    public String getBackupComputerName() {
        return backupComputerName;
    }

    public void setBackupComputerName(String backupComputerName) {
        this.backupComputerName = backupComputerName;
    }
}
