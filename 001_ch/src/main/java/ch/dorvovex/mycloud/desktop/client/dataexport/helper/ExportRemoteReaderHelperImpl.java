/*
 * Downloads export data from the backend over HTTP. It lists backup folders and the file metadata
 * inside them, reads the photo timeline, and fetches single files, either whole into a new temp
 * file or one byte range at a time into a named temporary file. getRemoteFile checks the
 * RemoteFileInfo kind and picks a backup, photo or metadata download. Each of those sends a GET
 * through the export HTTP client, turns a non-200 status into a notFound or transferFailed
 * response, and streams a 200 body through createTempFile into the data export file store's temp
 * directory. Listing calls deserialize JSON bodies with SerializerUtils and wrap them in response
 * objects. Every method passes caught exceptions to RestUtils, which either builds a failure
 * response from the message or rethrows.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.api.GetFileResponseHeaderFileStatus;
import ch.dorvovex.mycloud.desktop.client.api.GetPartialFileResponse;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.FileStoreDataExportImpl;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.BackupFolderListsResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.BackupFolderMetadataListResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.BackupFoldersListData;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportLFDDownloadState;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.FolderMetadataListData;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.PhotoTimelineData;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.PhotoTimelineResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileDownloadResponse;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.exception.TempDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.RandomUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.client.util.file.TempFileUtils;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring bean whose collaborators all come in through the constructor below and are kept in final
 * fields, except the data export file store, which is static.
 */
@Component
public class ExportRemoteReaderHelperImpl implements ExportRemoteReaderHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ExportRemoteReaderHelperImpl.class);
    public static final String  USERID = "userid";

    private final RuntimeClientSettings runtimeClientSettings;
    private final ClientHttpUtils clientHttpUtils;
    private final RestUtils restUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final ExportBackendHttpClientProvider exportBackendHttpClientProvider;
    private final TempFileUtils tempFileUtils;
    private final PathFactory pathFactory;
    private final SettingsProvider settingsProvider;
    /**
     * Static, so it is shared by every instance of this class. getRemoteFileBackup,
     * getRemoteFilePhoto and getRemoteFileMetadata each overwrite it from fileStoreFactory on
     * entry and then hand it to createTempFile, so its value is whatever the most recent download
     * fetched.
     */
    private static FileStoreDataExportImpl dataExportFileStore= null;
    private final RandomUtils randomUtils;
    private final SerializerUtils serializerUtils;
    private final ExportDiskWriterService exportDiskWriterService;

    private final FileStoreFactory fileStoreFactory;
    private final FileWriteUtils fileWriteUtils;
    private final ExportLocalWriterHelperImpl exportLocalWriterHelperImpl;

    @Autowired
    public ExportRemoteReaderHelperImpl(RuntimeClientSettings runtimeClientSettings, ClientHttpUtils clientHttpUtils, ExportBackendHttpClientProvider exportBackendHttpClientProvider,
                                        ApplicationEventPublisher applicationEventPublisher, RestUtils restUtils,
                                        TempFileUtils tempFileUtils,
                                        PathFactory pathFactory,
                                        SettingsProvider settingsProvider,
                                        RandomUtils randomUtils,
                                        SerializerUtils serializerUtils,
                                        ExportDiskWriterService exportDiskWriterService,
                                        FileStoreFactory fileStoreFactory,
                                        FileWriteUtils fileWriteUtils,
                                        ExportLocalWriterHelperImpl exportLocalWriterHelperImpl) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.clientHttpUtils = clientHttpUtils;
        this.exportBackendHttpClientProvider = exportBackendHttpClientProvider;
        this.applicationEventPublisher = applicationEventPublisher;
        this.restUtils = restUtils;
        this.tempFileUtils = tempFileUtils;
        this.pathFactory = pathFactory;
        this.settingsProvider = settingsProvider;
        this.randomUtils = randomUtils;
        this.serializerUtils = serializerUtils;
        this.exportDiskWriterService = exportDiskWriterService;
        this.fileStoreFactory = fileStoreFactory;
        this.fileWriteUtils = fileWriteUtils;
        this.exportLocalWriterHelperImpl = exportLocalWriterHelperImpl;
    }

    public void init() {

    }

    /**
     * Gets the folder list from getBackupFoldersList and returns only the entries deep enough to
     * pass the separator test below, in their original order.
     */
    public List<String> getRemotFoldersList() {
        BackupFolderListsResponse listResponse = getBackupFoldersList();
        List<String> backupFoldersList = listResponse.getBackupFoldersList();
        List<String> cleanedBackupFoldersList = new ArrayList<>();
        // keep only paths containing at least five '/' separators
        for (String folder: backupFoldersList){
            // ordinalIndexOf gives the index of the fifth "/" or -1 when there are fewer than
            // five. For example "/a/b/c/d/e" has slashes at 0, 2, 4, 6 and 8, so it returns 8 and
            // the folder is kept, while "/a/b/c/d" has only four, returns -1 and is dropped.
            if (StringUtils.ordinalIndexOf(folder, "/", 5) > -1) {
                cleanedBackupFoldersList.add(folder);
            }
        }
        return cleanedBackupFoldersList;
    }

    @Override
    public List<RemoteFileInfo> getRemoteFileInfoList() {
        List<RemoteFileInfo> list = new ArrayList<>();
        BackupFolderListsResponse listResponse = getBackupFoldersList();
        List<String> backupFoldersList = listResponse.getBackupFoldersList();
        for (String folderPath : backupFoldersList) {
            LOG.info(" folderPath: {} ", folderPath);
            BackupFolderMetadataListResponse resp = getFolderMetadataList(folderPath);
            List<RemoteFileInfo> remoteFileList = resp.getRemoteFileInfoList();
            list.addAll(remoteFileList);
        }
        return list;
    }

    @Override
    public RemoteFileDownloadResponse getRemoteFile(RemoteFileInfo remoteFileMetaInfo) {
        if (remoteFileMetaInfo.isBackupFile()) {
            return getRemoteFileBackup(remoteFileMetaInfo);
        } else if (remoteFileMetaInfo.isPhotoFile()){
            return getRemoteFilePhoto(remoteFileMetaInfo);
        } else if (remoteFileMetaInfo.isMetadataFile()){
            return getRemoteFileMetadata(remoteFileMetaInfo);
        }
        return null;
    }

    /**
     * Works in two stages. The first try builds the request and gets the client, and any exception
     * there becomes a RestUtils result before a request is sent. The second try executes the
     * request and copies the body.
     */
    private RemoteFileDownloadResponse getRemoteFileBackup(RemoteFileInfo remoteFileMetaInfo) {
        dataExportFileStore = fileStoreFactory.getDataExportFileStore();
        HttpGet httpGet = null;
        UriComponentsBuilder uriBuilder = null;
        CloseableHttpClient httpClient = null;
        String remoteFileUrl = "";
        try {
            remoteFileUrl = remoteFileMetaInfo.getRemoteCompleteFilePath();
            // The remote path is Base64-encoded with the project's encoder and sent as the "p"
            // query parameter of the /object endpoint. getPartialFile addresses backup files the
            // same way.
            String encodedFilePath = Base64Encoder.encodePathToMonoCompatibleBase64(remoteFileUrl);
            if (runtimeClientSettings == null) {
                LOG.info("runtimeClientSettings null: {}");
            }

            uriBuilder = UriComponentsBuilder.
                    fromUriString(runtimeClientSettings.getBackupServerURI() + "/object").
                    queryParam("p", encodedFilePath);
            // Whole-file downloads use the short-request timeouts. Ranged downloads in
            // getPartialFile use the very-long ones instead.
            httpGet = new HttpGet(uriBuilder.toUriString());
            clientHttpUtils.setTimeoutsForShortRequest(httpGet);
            // This call takes the client straight from the provider without
            // checkExportBackendHttpClientProvider, so the provider must already have been
            // initialised, for example by an earlier listing call.
            httpClient = exportBackendHttpClientProvider.get();

        } catch (Exception e) {
            LOG.debug(" Exception new HttpGet {}", e.getMessage());
            // The lambda turns the exception message into a transferFailed response. Whether that
            // response is returned or the exception is rethrown is decided inside RestUtils.
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, message));
        }

        // try-with-resources closes the response after the body has been copied or an early return
        // has been reached.
        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpGet)) {
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // Only an exact 200 counts as success. 404 gives notFound, and every other status
            // gives transferFailed, with the code included in the message.
            if (200 != statusCode) {
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    LOG.debug("Transfer failed. Not found, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileUrl);
                    return RemoteFileDownloadResponse.notFound(remoteFileMetaInfo);
                }
                // A 407 only adds a debug log line and then falls through to the same
                // transferFailed result as any other non-200 status.
                if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                    LOG.debug("Transfer failed. UnauthorizedUserException, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileUrl);
                }
                LOG.warn("Transfer failed. Failed to get file, statusCode: {} remoteFileUrl:{}", statusCode,remoteFileUrl);
                return RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get file, statusCode: " + statusCode);
            }

            // The status is set to OK here rather than read from the response, so a 200 response
            // goes into the branch that writes the body to disk.
            GetFileResponseHeaderFileStatus fileStatus = GetFileResponseHeaderFileStatus.OK;

            if (GetFileResponseHeaderFileStatus.OK == fileStatus) {
                LOG.debug("GET file: {}", remoteFileMetaInfo);

                HttpEntity responseEntity = httpResponse.getEntity();
                try (InputStream responseContent = responseEntity.getContent()) {
                    // Copies the body into a new, randomly named file in the data export store's
                    // temp directory. The returned path is what the ok response carries back to
                    // the caller.
                    AbsoluteSyncPath tempFile = createTempFile(dataExportFileStore, responseContent, 0);
                    return RemoteFileDownloadResponse.ok(remoteFileMetaInfo, tempFile);
                }
            }
            if (GetFileResponseHeaderFileStatus.AUTHORIZATION_FAILED == fileStatus) {
                throw new UnauthorizedUserException("Transfer failed: " + remoteFileMetaInfo + ", " + fileStatus);
            }
            throw new IllegalStateException("Unexpected response from the server. FileMetaInfo: "
                    + remoteFileMetaInfo + ", status: " + fileStatus);
        } catch (Exception e) {
            // Catches failures from executing the request, copying the body and the exceptions
            // thrown above, including TempDirectoryNotFoundException, and passes them all to
            // RestUtils.
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, message));
        }
    }

    /**
     * Writes the stream to disk through createTempFileWithContent and wraps the resulting file
     * system path as an AbsoluteSyncPath for the download response.
     */
    public AbsoluteSyncPath createTempFile(FileStoreDataExportImpl fileStore, InputStream inputStream, long modificationDateTime) throws IOException {
        Path path = createTempFileWithContent(fileStore, inputStream);
        SyncPathConverter.createSegmentsFromPath(path);
        return AbsoluteSyncPath.createFileFromFileSystemPath(path);
    }

    /**
     * Returns the path of a new file holding the full stream contents. The stream is read to its
     * end but not closed here; the callers close it with their own try-with-resources.
     */
    public Path createTempFileWithContent(FileStoreDataExportImpl fileStore, InputStream inputStream) throws IOException {
        AbsoluteSyncPath tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
        // A null temp directory means the store has not been initialised yet. It is initialised
        // with the path factory and its own root, and the temp directory is read again before a
        // file name is resolved against it.
        if (tempDirectoryAbsolutePath == null){
            fileStore.init(pathFactory, fileStore.getRoot());
            tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
        }
        // The file name is a random string from randomUtils, so concurrent downloads into the same
        // temp directory get separate files.
        Path tempFilePath = tempDirectoryAbsolutePath.resolveAsFile(randomUtils.getRandomString()).asJavaPath();


        // CREATE_NEW makes the open fail with an IOException if a file of that name already
        // exists, instead of writing over it.
        try (OutputStream outputStream = Files.newOutputStream(
                tempFilePath,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING
        )) {
            // IOUtils.copy reads until the end of the stream, so the whole remaining body ends up
            // in the file before the output stream is closed.
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            // Detect if the temp directory is removed and throw another exception
            Path tempDirectoryPath = tempDirectoryAbsolutePath.asJavaPath();
            File tempDirectory = tempDirectoryPath.toFile();
            // This check runs only after a write has failed. A vanished temp directory is reported
            // as its own exception type wrapping the cause, and any other IOException goes on to
            // the cleanup below.
            if (!tempDirectory.exists()) {
                throw new TempDirectoryNotFoundException(e);
            }

            // Delete newly created file if exists
            tempFilePath.toFile().delete();

            // Rethrows the original IOException, so the caller's catch sees the real cause after
            // the partial file has been removed.
            throw e;
        }
        return tempFilePath;
    }

    /**
     * Lazily sets up the export HTTP client. If the provider has none yet, it is initialised with
     * the bearer token from the current settings and asked again. The listing methods and the
     * timeline call go through this; the download methods do not.
     */
    private CloseableHttpClient checkExportBackendHttpClientProvider(CloseableHttpClient httpClient) {
        if(httpClient == null){
            String bearer = settingsProvider.get().getBearerToken();
            exportBackendHttpClientProvider.init(bearer);
            httpClient = exportBackendHttpClientProvider.get();
        }
        return httpClient;
    }

    // to get all the directories
    @Override
    public BackupFolderListsResponse getBackupFoldersList() {
        // Directory listing request against /sync/list. It uses a fixed encoded value for "p" and
        // type=directory, so the listed root never changes between calls.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.
                fromUriString(runtimeClientSettings.getBackupServerURI() + "/sync/list").
                queryParam("p", "L0JhY2t1cC8").
                queryParam("type", "directory");
        HttpGet httpGet = new HttpGet(uriBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = exportBackendHttpClientProvider.get();
        httpClient = checkExportBackendHttpClientProvider(httpClient);

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpGet)) {
            final HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
        // For any non-200 status the body is not read. The response's string form goes into an
        // unknownProblem message, and the status code is logged.
        if (HttpStatus.SC_OK != statusCode) {
            LOG.warn("getFolders failed. {}", statusCode);
            return BackupFolderListsResponse.unknownProblem("getFolders failed. : " + httpResponse);
        } else {
            // The entity stream is wrapped in a throughput-logging decorator, labelled and tied to
            // the request. The try closes the decorator once deserialization finishes.
            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-BackupFoldersListResponse", responseEntity.getContent(), httpGet)) {
                // The body is parsed as a JSON array of BackupFoldersListData and stored in a
                // fresh response. Callers read the folder paths back from it with
                // getBackupFoldersList.
                BackupFoldersListData[] data = serializerUtils.toListOfObjects(responseContent, BackupFoldersListData[].class);
                BackupFolderListsResponse resp = new BackupFolderListsResponse();
                resp.setBackupFoldersList(data);
                return resp;
            }
        }
    } catch (Exception e) {
        // Exceptions from execution or from JSON parsing both end up here and become an
        // unknownProblem response, unless RestUtils rethrows them.
        return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> BackupFolderListsResponse.unknownProblem(message));
    }
}

    // to get the folder metadata list
    @Override
    public BackupFolderMetadataListResponse getFolderMetadataList(String folderPath) {
        // The folder path is encoded the same way as the object downloads and sent as "p" to the
        // /metadata endpoint.
        String encodedFilePath = Base64Encoder.encodePathToMonoCompatibleBase64(folderPath);
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.
                fromUriString(runtimeClientSettings.getBackupServerURI() + "/metadata").
                queryParam("p", encodedFilePath);
        HttpGet httpGet = new HttpGet(uriBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = exportBackendHttpClientProvider.get();
        httpClient = checkExportBackendHttpClientProvider(httpClient);

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpGet)) {
            final HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Same status handling as the folder listing: any non-200 gives an unknownProblem
            // response without reading the body.
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("getFolders failed. {}", statusCode);
                return BackupFolderMetadataListResponse.unknownProblem("getFolders failed. : " + httpResponse);
            } else {
                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-BackupFoldersListResponse", responseEntity.getContent(), httpGet)) {
                    // Unlike the folder listing, this body is parsed as a single
                    // FolderMetadataListData object rather than an array. Callers get the
                    // RemoteFileInfo entries from it through getRemoteFileInfoList.
                    FolderMetadataListData data = serializerUtils.toObject(responseContent, FolderMetadataListData.class);
                    BackupFolderMetadataListResponse resp = new BackupFolderMetadataListResponse();
                    resp.setData(data);
                    return resp;
                }
            }
        } catch (Exception e) {
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> BackupFolderMetadataListResponse.unknownProblem(message));
        }
    }

    /**
     * Reads the user id from a fresh settings object on each call, so a change made through
     * SettingsProvider is picked up on the next call.
     */
    private String getUserid() {
        Settings settings =  settingsProvider.get();
        return settings.getUserid();
    }

    /**
     * Downloads one byte range of a backup or photo file and writes it into the temporary file
     * named by lfdDownloadState, inside the event's file store. On success it calls
     * segmentCompleted on the state. The range bounds are read from the state before the request,
     * so the caller moves through a file by calling this repeatedly.
     */
    public GetPartialFileResponse getPartialFile(RemoteFileEvent remoteFileEvent, DataExportLFDDownloadState lfdDownloadState, RemoteFileInfo remoteFileInfo) {
        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();
        long nextRangeStart = lfdDownloadState.getNextRangeStart();
        long nextRangeEnd = lfdDownloadState.getNextRangeEnd();

        // HTTP byte ranges include both ends. For example, start 0 and end 1048575 give
        // "bytes=0-1048575", which asks for 1,048,576 bytes.
        String rangeHeader = "bytes=" + nextRangeStart + "-" + nextRangeEnd;
        HttpGet httpGet;
        if(runtimeClientSettings == null){
            LOG.info("runtimeClientSettings null: {}");
        }
        UriComponentsBuilder uriBuilder = null;
        String remoteFileUrl = null;
        // Backup files are addressed by the event's remote path, not by remoteFileInfo's. An empty
        // path returns notFound before any request is made.
        if (remoteFileInfo.isBackupFile()) {
            remoteFileUrl = remoteFileEvent.getRemoteCompleteFilePath();
            if (StringUtils.isEmpty(remoteFileUrl)){
                LOG.error("remoteFileUrl file url is empty:  {}", remoteFileEvent);
                return GetPartialFileResponse.notFound(remoteFileMetaInfo);
            }
            String encodedFilePath = Base64Encoder.encodePathToMonoCompatibleBase64(remoteFileUrl);

            uriBuilder = UriComponentsBuilder.
                    fromUriString(runtimeClientSettings.getBackupServerURI() + "/object").
                    queryParam("p", encodedFilePath);
        }
        // Photo files come from the library backend. This block runs after the backup block, so if
        // both flags were true, this URI would replace the backup one.
        if (remoteFileInfo.isPhotoFile()) {
            String libraryBackendServerURI = runtimeClientSettings.getLibraryBackendServerURI();
            // Removes the literal placeholder tokens in both their percent-encoded and underscore
            // forms. getPhotoTimelineList and getRemoteFilePhoto clean the library URI the same
            // way.
            libraryBackendServerURI = libraryBackendServerURI.replace("%25INSTANCE%25", "");
            libraryBackendServerURI = libraryBackendServerURI.replace("_INSTANCE_", "");

            String downloadUrl ="/download/";
            // Composite assets are fetched from the zip download route; all other photos use the
            // plain /download/ route, with the photo identifier appended in both cases.
            if (remoteFileInfo.isCompositeAsset()){
                downloadUrl ="/v3/download/zip/";
            }
                uriBuilder = UriComponentsBuilder.
                        fromUriString(libraryBackendServerURI + downloadUrl + remoteFileInfo.getPhotoIdentifier());

        }

        // remoteFileInfo must be a backup or a photo file, because only those two branches set
        // uriBuilder. This request is built before the try that maps exceptions to responses.
        httpGet = new HttpGet(uriBuilder.toUriString());
        httpGet.addHeader("Range", rangeHeader);
        // Ranged requests use the very-long timeout settings, unlike the whole-file downloads,
        // which use short ones.
        clientHttpUtils.setTimeoutsForVeryLongRequest(httpGet);

        // The client is taken from the provider as is, so it must already be initialised, for
        // example by an earlier listing call.
        CloseableHttpClient httpClient = exportBackendHttpClientProvider.get();
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // 404 gives notFound, and any other status apart from 200 gives transferFailed with
            // the code in the message. Nothing is written in either case, and the download state
            // does not move forward.
            if (HttpStatus.SC_OK != statusCode) {
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    LOG.debug("Transfer failed. Not found, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileUrl);
                    return GetPartialFileResponse.notFound(remoteFileMetaInfo);
                }
                if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                    LOG.debug("Transfer failed. UnauthorizedUserException, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileUrl);
                }
                LOG.warn("Transfer failed. Failed to get partial file, statusCode: {}", statusCode);
                return GetPartialFileResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get partial file, statusCode: " + statusCode);
            }

            // no status header is evaluated, a successful response is treated as OK
            GetFileResponseHeaderFileStatus fileStatus = GetFileResponseHeaderFileStatus.OK;


            if (GetFileResponseHeaderFileStatus.OK == fileStatus) {
                LOG.debug("GET partial file: {}", remoteFileMetaInfo);

                HttpEntity responseEntity = response.getEntity();
                try (InputStream responseContent = responseEntity.getContent()) {
                    // The target is the temporary file named in the download state, resolved
                    // inside the temp directory of the event's file store, not the data export
                    // store used by the whole-file downloads.
                    String temporaryFileName = lfdDownloadState.getTemporaryFileName();
                    FileStore fileStore = remoteFileEvent.getFileStore();
                    AbsoluteSyncPath tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
                    AbsoluteSyncPath temporaryFileAbsolutePath = tempDirectoryAbsolutePath.resolveAsFile(temporaryFileName);
                    java.nio.file.Path temporaryFilePath = temporaryFileAbsolutePath.asJavaPath();

                    // The body is handed to writeFile together with nextRangeStart, the segment's
                    // byte position in the target file. For example, the second 1,048,576-byte
                    // segment starts at 1048576.
                    fileWriteUtils.writeFile(temporaryFilePath, responseContent, nextRangeStart);

                }
                // Runs only after the body has been written and its stream closed. If writing
                // throws, this is skipped, so the state for this segment is left unchanged.
                lfdDownloadState.segmentCompleted();
                return GetPartialFileResponse.ok(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.NOT_FOUND == fileStatus) {
                return GetPartialFileResponse.notFound(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.OUTDATED == fileStatus) {
                return GetPartialFileResponse.outdated(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.TRANSFER_FAILED == fileStatus) {
                return GetPartialFileResponse.transferFailed(remoteFileMetaInfo, "Server side");
            } else if (GetFileResponseHeaderFileStatus.AUTHORIZATION_FAILED == fileStatus) {
                throw new UnauthorizedUserException("Transfer failed: " + remoteFileMetaInfo + ", " + fileStatus);
            } else {
                throw new IllegalStateException("Unexpected response from the server. FileMetaInfo: "
                        + remoteFileMetaInfo + ", status: " + fileStatus);
            }

        } catch (Exception e) {
            // Catches write failures, connection errors and the exceptions thrown above, and
            // passes them to RestUtils, which returns transferFailed or rethrows.
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> GetPartialFileResponse.transferFailed(remoteFileMetaInfo, message));
        }
    }

    @Override
    public PhotoTimelineResponse getPhotoTimelineList() {
        // The library URI has its placeholder tokens removed before the path is appended, in the
        // same way as the photo downloads.
        String libraryBackendServerURI = runtimeClientSettings.getLibraryBackendServerURI();

        libraryBackendServerURI = libraryBackendServerURI.replace("%25INSTANCE%25", "");
        libraryBackendServerURI = libraryBackendServerURI.replace("_INSTANCE_", "");

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.
                fromUriString(libraryBackendServerURI + "/v2/photos/assets/timeline").
                queryParam("showTLHidden", "true").
                queryParam("fields", "ALL_FOR_EXPORT");

        HttpGet httpGet = new HttpGet(uriBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = exportBackendHttpClientProvider.get();
        httpClient = checkExportBackendHttpClientProvider(httpClient);

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpGet)) {
            final HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any non-200 status gives an unknownProblem response built from the response's string
            // form, and the body is not read.
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("getFolders failed. {}", statusCode);
                return PhotoTimelineResponse.unknownProblem("getFolders failed. : " + httpResponse);
            } else {
                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-PhotoTimelineResponse", responseEntity.getContent(), httpGet)) {
                    PhotoTimelineData[] data = serializerUtils.toListOfObjects(responseContent, PhotoTimelineData[].class);
                    PhotoTimelineResponse resp = new PhotoTimelineResponse();
                    resp.setData(data);
                    return resp;
                }
            }
        } catch (Exception e) {
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> PhotoTimelineResponse.unknownProblem(message));
        }

    }

    /**
     * Checks free space in the data export store against the asset's declared size before any
     * request, and returns outOfSpace without touching the network if there is too little. After
     * that it follows the same two-stage flow as getRemoteFileBackup, against the library backend.
     */
    private RemoteFileDownloadResponse getRemoteFilePhoto(RemoteFileInfo remoteFileMetaInfo) {
        dataExportFileStore = fileStoreFactory.getDataExportFileStore();
        if (!exportLocalWriterHelperImpl.isSpaceAvailable(dataExportFileStore, remoteFileMetaInfo.size)) {
            return RemoteFileDownloadResponse.outOfSpace(remoteFileMetaInfo, "out of local disk space");
        }
        String libraryBackendServerURI = runtimeClientSettings.getLibraryBackendServerURI();

        libraryBackendServerURI = libraryBackendServerURI.replace("%25INSTANCE%25", "");
        libraryBackendServerURI = libraryBackendServerURI.replace("_INSTANCE_", "");
        HttpGet httpGet = null;
        UriComponentsBuilder uriBuilder = null;
        CloseableHttpClient httpClient = null;
        String remoteFileUrl = null;
        try {
            // Here the remote path is used only in log messages; the request URL is built from the
            // photo identifier instead.
            remoteFileUrl = remoteFileMetaInfo.getRemoteCompleteFilePath();
            
            if(runtimeClientSettings == null){
                LOG.info("runtimeClientSettings null: {}");
            }
            uriBuilder = UriComponentsBuilder.
                    fromUriString(libraryBackendServerURI + "/download/" + remoteFileMetaInfo.getPhotoIdentifier());

            // For composite assets this builder replaces the plain download one, so the zip route
            // is used.
            if (remoteFileMetaInfo.isCompositeAsset()){
                uriBuilder = UriComponentsBuilder.
                        fromUriString(libraryBackendServerURI + "/v3/download/zip/" + remoteFileMetaInfo.getPhotoIdentifier());
            }

            httpGet = new HttpGet(uriBuilder.toUriString());
            clientHttpUtils.setTimeoutsForShortRequest(httpGet);
            httpClient = exportBackendHttpClientProvider.get();

        } catch (Exception e) {
            LOG.debug(" Exception new HttpGet {}", e.getMessage());
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, message));
        }

        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // As in the backup download, 404 gives notFound and every other non-200 status gives
            // transferFailed; this method logs no warning line for them.
            if (HttpStatus.SC_OK != statusCode) {
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    LOG.debug("Transfer failed. Not found, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileUrl);
                    return RemoteFileDownloadResponse.notFound(remoteFileMetaInfo);
                }
                if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                    LOG.debug("Transfer failed. UnauthorizedUserException, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileUrl);
                }
                return RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get file, statusCode: " + statusCode);
            }

             GetFileResponseHeaderFileStatus fileStatus = GetFileResponseHeaderFileStatus.OK;

            if (GetFileResponseHeaderFileStatus.OK == fileStatus) {
                LOG.debug("GET file: {}", remoteFileMetaInfo);


                HttpEntity responseEntity = response.getEntity();
                try (InputStream responseContent = responseEntity.getContent()) {

                    // The photo body, or the zip for a composite asset, is copied into a new
                    // random file in the data export temp directory, and its path goes into the ok
                    // response.
                    AbsoluteSyncPath tempFile = createTempFile(dataExportFileStore, responseContent, 0);

                    return RemoteFileDownloadResponse.ok(remoteFileMetaInfo,tempFile);
                }
            } else if (GetFileResponseHeaderFileStatus.NOT_FOUND == fileStatus) {
                return RemoteFileDownloadResponse.notFound(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.OUTDATED == fileStatus) {
                return RemoteFileDownloadResponse.outdated(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.TRANSFER_FAILED == fileStatus) {
                return RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, "Server side");
            } else if (GetFileResponseHeaderFileStatus.AUTHORIZATION_FAILED == fileStatus) {
                throw new UnauthorizedUserException("Transfer failed: " + remoteFileMetaInfo + ", " + fileStatus);
            } else {
                throw new IllegalStateException("Unexpected response from the server. FileMetaInfo: "
                        + remoteFileMetaInfo + ", status: " + fileStatus);
            }

        } catch (Exception e) {
            // Write failures, including TempDirectoryNotFoundException, and connection errors are
            // passed to RestUtils like everywhere else in this class.
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, message));
        }
    }

    /**
     * The remote path is used as the complete request URL, with no base URI and no Base64
     * encoding. Unlike the photo download, there is no free-space check before the body is
     * written.
     */
    private RemoteFileDownloadResponse getRemoteFileMetadata(RemoteFileInfo remoteFileMetaInfo) {
        dataExportFileStore = fileStoreFactory.getDataExportFileStore();
        // The request is built before the try, so an invalid URI string throws out of this method
        // instead of becoming a transferFailed response.
        HttpGet httpGet = new HttpGet(remoteFileMetaInfo.getRemoteCompleteFilePath());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        CloseableHttpClient httpClient = exportBackendHttpClientProvider.get();

        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // The status mapping matches the other downloads: 404 gives notFound, and every other
            // non-200 status, 407 included, gives transferFailed.
            if (HttpStatus.SC_OK != statusCode) {
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    LOG.debug("Transfer failed. Not found, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileMetaInfo.getRemoteCompleteFilePath());
                    return RemoteFileDownloadResponse.notFound(remoteFileMetaInfo);
                }
                if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                    LOG.debug("Transfer failed. Authentication required, statusCode: {}   remoteFileUrl:{}", statusCode, remoteFileMetaInfo.getRemoteCompleteFilePath());
                }
                return RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get file, statusCode: " + statusCode);
            }

            GetFileResponseHeaderFileStatus fileStatus = GetFileResponseHeaderFileStatus.OK;

            if (GetFileResponseHeaderFileStatus.OK == fileStatus) {
                LOG.debug("GET file: {}", remoteFileMetaInfo);
                HttpEntity responseEntity = response.getEntity();
                try (InputStream responseContent = responseEntity.getContent()) {

                    // The body goes into a new random temp file in the data export store, found
                    // through the static field refreshed at the top of this method.
                    AbsoluteSyncPath tempFile = createTempFile(dataExportFileStore, responseContent, 0);

                    return RemoteFileDownloadResponse.ok(remoteFileMetaInfo,tempFile);
                }
            } else if (GetFileResponseHeaderFileStatus.NOT_FOUND == fileStatus) {
                return RemoteFileDownloadResponse.notFound(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.OUTDATED == fileStatus) {
                return RemoteFileDownloadResponse.outdated(remoteFileMetaInfo);
            } else if (GetFileResponseHeaderFileStatus.TRANSFER_FAILED == fileStatus) {
                return RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, "Server side");
            } else if (GetFileResponseHeaderFileStatus.AUTHORIZATION_FAILED == fileStatus) {
                throw new UnauthorizedUserException("Transfer failed: " + remoteFileMetaInfo + ", " + fileStatus);
            } else {
                throw new IllegalStateException("Unexpected response from the server. FileMetaInfo: "
                        + remoteFileMetaInfo + ", status: " + fileStatus);
            }

        } catch (Exception e) {
            // Exceptions from execution or from writing the temp file are passed to RestUtils,
            // which returns transferFailed or rethrows.
            return restUtils.getResponseMessageOrRethrowForDataExport(e, (type, message) -> RemoteFileDownloadResponse.transferFailed(remoteFileMetaInfo, message));
        }
    }
}
