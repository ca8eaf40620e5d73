/*
 * Builds the list of items to download for an export and hands it to the export engine.
 * startDownloadBackups clears the queue and fills it with five metadata descriptors built from the
 * library backend URI, the remote folder list and the photo timeline. It then sets the expected
 * byte total and starts the engine for type ALL. startDownloadPhoto queues photos only and starts
 * nothing when the timeline is empty. Both start methods copy byte totals stored earlier by
 * setTotalExpectedSize, so that call must come first. The remaining methods pass stop, pause,
 * continue and status requests to the lifecycle manager, and stopEngine also resets the task
 * scheduler.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportEngineStatus;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.ExportType;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.PhotoTimelineResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileType;
import ch.dorvovex.mycloud.desktop.client.dataexport.helper.ExportRemoteReaderHelperImpl;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteRestQueryService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
    Queues backup folders, metadata and the photos list for download and starts the export engine
 */

@Component
public class DataExportService {
    private static final Logger LOG = LoggerFactory.getLogger(DataExportService.class);

    /**
     * Output file names for the five metadata downloads; getFileMetadataRequest pairs each name
     * with one backend endpoint.
     */
    private static String FILE_METADATA_ALBUMS = "albums.json";
    private static String FILE_METADATA_COMMENTS = "comments.json";
    private static String FILE_METADATA_ICLOUD = "icloud_mapping.json";
    private static String FILE_METADATA_TIMELINE = "timeline.json";
    private static String FILE_METADATA_TAGS = "tag_mapping.json";

    private final RuntimeClientSettings runtimeClientSettings;
    private final RemoteRestQueryService remoteRestQueryService;
    private final DataExportEngineLifeCycleManager engineLifeCycleManager;
    /**
     * Filled by the start methods; the task scheduler takes items one at a time from the
     * RemoteFileInfoQueue it receives at construction.
     */
    private RemoteFileInfoQueue remoteFileInfoQueue;
    private ExportRemoteReaderHelperImpl exportRemoteReaderHelperImpl;
    private final DataExportTaskScheduler taskScheduler;
    /**
     * Byte totals from setTotalExpectedSize; they stay 0 until that call, and the start methods
     * copy them into the queue.
     */
    private long storagePhotosTotalExpectedSize;
    private long storageBackupFilesExpectedSize;

    @Autowired
    public DataExportService(RuntimeClientSettings runtimeClientSettings, RemoteRestQueryService remoteRestQueryService,
                             DataExportEngineLifeCycleManager engineLifeCycleManager, RemoteFileInfoQueue remoteFileInfoQueue, ExportRemoteReaderHelperImpl exportRemoteReaderHelperImpl,
                             DataExportTaskScheduler taskScheduler) {

        this.runtimeClientSettings = runtimeClientSettings;
        this.remoteRestQueryService = remoteRestQueryService;
        this.engineLifeCycleManager = engineLifeCycleManager;
        this.remoteFileInfoQueue = remoteFileInfoQueue;
        this.exportRemoteReaderHelperImpl = exportRemoteReaderHelperImpl;
        this.taskScheduler = taskScheduler;
    }

    public void startDownloadBackups() {
        List<RemoteFileInfo> metadataFiles = new ArrayList<>();
        List<String> folders = new ArrayList<>();
        List<RemoteFileInfo> photoList = new ArrayList<>();
        // Cleared first so that items left from an earlier or stopped run are not mixed into this
        // run's list.
        remoteFileInfoQueue.clearQueueRemoteFile();

        //Metadata

        metadataFiles = getFileMetadataRequest();
        remoteFileInfoQueue.addItems(metadataFiles);

        //folders

        folders = exportRemoteReaderHelperImpl.getRemotFoldersList();
        remoteFileInfoQueue.addFolders(folders);

        //photos

        PhotoTimelineResponse resp = exportRemoteReaderHelperImpl.getPhotoTimelineList();
        photoList = resp.getRemoteFileInfoList();
        remoteFileInfoQueue.addPhotos(photoList);

        //expected size

        remoteFileInfoQueue.setTotalExpectedSize(storagePhotosTotalExpectedSize + storageBackupFilesExpectedSize);

        //start engine
        LOG.info("DataExportService - CALL ENGINE START Backups - metadataSize: {},   folderSize {} , photos: {} ", metadataFiles.size(), folders.size(), photoList.size());
        // Started last, after all three groups and the expected size are in the queue.
        engineLifeCycleManager.start(ExportType.Type.ALL);
    }

    public void stopEngine() {
        LOG.info("DataExportService - CALL ENGINE STOP");
        // The scheduler's interrupt ends its queue loop, so the engine stops (InterruptSyncException)
        // instead of downloading the rest; init then gives the next start's listing a new client.
        taskScheduler.stop();
        // The lifecycle manager is stopped between the two scheduler calls, so the interrupted
        // flag stays set while it shuts down and is cleared only afterwards by init.
        engineLifeCycleManager.stop();
        taskScheduler.init();
    }

    /**
     * Sums the photo sizes starting from 0, so a null or empty list gives 0; sizes 10, 20 and 5
     * give 35.
     */
    private long getExpectedPhotoExportSize(List<RemoteFileInfo> photoList) {

        if (photoList != null && !photoList.isEmpty()) {
            return photoList.stream().map(x -> x.getSize()).reduce(0L, Long::sum);
        }
        return 0L;
    }

    public void startDownloadPhoto() {

        List<RemoteFileInfo> photoList = new ArrayList<>();
        remoteFileInfoQueue.clearQueueRemoteFile();

        PhotoTimelineResponse resp = exportRemoteReaderHelperImpl.getPhotoTimelineList();
        photoList = resp.getRemoteFileInfoList();

        // When the timeline has no photos, nothing is queued or started, but the queue has already
        // been cleared above.
        if (photoList != null && !photoList.isEmpty()) {

            // Only the photo total counts here; the backup size is left out.
            remoteFileInfoQueue.setTotalExpectedSize(storagePhotosTotalExpectedSize);
            remoteFileInfoQueue.addPhotos(photoList);

            //engine start
            LOG.info("DataExportService - CALL ENGINE START Photos - size: {}", photoList.size());

            engineLifeCycleManager.start(ExportType.Type.PHOTO);
            return;
        }

        LOG.info("photoList is null or empty");
    }

    public DataExportEngineStatus getEngineStatus() {

        return engineLifeCycleManager.getEngineStatus();
    }

    /**
     * A missing status counts as not running, so callers need no null check.
     */
    public boolean isEngineRunning() {
        DataExportEngineStatus st = engineLifeCycleManager.getEngineStatus();

        if (st != null) {
            return st.isRunning();
        } else {
            return false;
        }
    }

    public String getLatestExportDirectory() {
        return engineLifeCycleManager.getLatestExportDirectory();
    }

    /**
     * The descriptor gets the endpoint URL as its remote path, an empty relative path, a fixed
     * size of 100 and the current time as its modification time, so each call gets a new
     * timestamp.
     */
    public static RemoteFileInfo getRemoteFileInfoForMetadata(String url, String fileName) {

        RemoteFileInfo rf = new RemoteFileInfo();
        rf.setRemoteCompleteFilePath(url);
        rf.setFileName(fileName);
        rf.setType(RemoteFileType.FileType.FILE);
        rf.setRelativeFilePath("");
        rf.setSize(100);
        rf.setModificationDateTime(Instant.now().toEpochMilli());

        return rf;
    }

    public List<RemoteFileInfo> getFileMetadataRequest() {

        List<RemoteFileInfo> request = new ArrayList<>();

        //albums,comments,icloud,timeline,tag
        String libraryBackendServerURI = runtimeClientSettings.getLibraryBackendServerURI().replace("%25INSTANCE%25", "").replace("_INSTANCE_", "");
        String socialBackendServerURI = libraryBackendServerURI.replace("library", "social");
        String assetBackendServerURI = libraryBackendServerURI.replace("library", "assets-data");
        String urlAlbum = libraryBackendServerURI + "/v3/photos/projects";
        String urlComments = socialBackendServerURI + "/comments/takeout/for-user";
        String urlICloud = assetBackendServerURI + "/v2/items/ios";
        String urlTimeline = libraryBackendServerURI + "/v2/photos/assets/timeline?showTLHidden=true&$fields=ALL_FOR_EXPORT";
        String urlTags = libraryBackendServerURI + "/tags";

        // The five descriptors are always added in the same order: albums, comments, iCloud
        // mapping, timeline, tags.
        request.add(getRemoteFileInfoForMetadata(urlAlbum, FILE_METADATA_ALBUMS));
        request.add(getRemoteFileInfoForMetadata(urlComments, FILE_METADATA_COMMENTS));
        request.add(getRemoteFileInfoForMetadata(urlICloud, FILE_METADATA_ICLOUD));
        request.add(getRemoteFileInfoForMetadata(urlTimeline, FILE_METADATA_TIMELINE));
        request.add(getRemoteFileInfoForMetadata(urlTags, FILE_METADATA_TAGS));

        return request;
    }

    /**
     * Must be called before a start method, because the start methods read these values only at
     * start.
     */
    public void setTotalExpectedSize(long storagePhotosTotalExpectedSize, long storageBackupFilesExpectedSize) {
        this.storagePhotosTotalExpectedSize = storagePhotosTotalExpectedSize;
        this.storageBackupFilesExpectedSize = storageBackupFilesExpectedSize;
    }

    /**
     * PHOTO returns the photo bytes and ALL returns photo plus backup bytes; any other type falls
     * through the empty default to 0.
     */
    public long getTotalExpectedSize(ExportType.Type exportType) {

        switch (exportType) {
            case PHOTO:
                return storagePhotosTotalExpectedSize;
            case ALL:
                return storagePhotosTotalExpectedSize + storageBackupFilesExpectedSize;
            default:
        }

        return 0;
    }

    public void pauseEngine() {
        LOG.debug("DataExportService - CALL ENGINE PAUSE");
        engineLifeCycleManager.pause(false,true);
    }

    public void continueEngine() {
        LOG.debug("DataExportService - CALL ENGINE CONTINUE");
        engineLifeCycleManager.continueExport();
    }

    public void pauseAndStopEngine() {
        LOG.debug("DataExportService - pauseAndStopEngine");
        engineLifeCycleManager.pauseAndStop();
    }

}
