/*
 * Sends the desktop client's file and backup commands to the desktop backend over HTTP and turns
 * each reply into a typed response object. File operations (small-file create, modify, delete,
 * rename, and the three-step large-file upload of init, per-segment upload and finalize) use the
 * client from desktopBackendHttpClientProvider. They also publish upload or LFU progress events
 * through applicationEventPublisher. Backup-folder and client-registration calls use the client
 * from backgroundHttpClientProvider and publish no events. Every request carries the clientid
 * header from the current settings, and every reply must pass an HTTP 200 check and then a
 * desktop-backend origin check before its body is parsed from JSON. The large-file methods share
 * one LFUStateService.LFUUploadState per transfer: uploads record each segment's returned MD5 in
 * it, and finalize later reads those values and the whole-file digest back out.
 */
package ch.dorvovex.mycloud.desktop.client.remote.writer;

import ch.dorvovex.mycloud.desktop.client.api.AddFolderResponse;
import ch.dorvovex.mycloud.desktop.client.api.CreateFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.DeleteFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.FinalizeCreateLFURequest;
import ch.dorvovex.mycloud.desktop.client.api.FinalizeCreateLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.FinalizeModifyLFURequest;
import ch.dorvovex.mycloud.desktop.client.api.FinalizeModifyLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponse;
import ch.dorvovex.mycloud.desktop.client.api.InitLFURequest;
import ch.dorvovex.mycloud.desktop.client.api.InitLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.ModifyFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.PartlyTakeoverBackupResponse;
import ch.dorvovex.mycloud.desktop.client.api.RegisterClientResponse;
import ch.dorvovex.mycloud.desktop.client.api.RelocateDirectoryResponse;
import ch.dorvovex.mycloud.desktop.client.api.RemoveFolderResponse;
import ch.dorvovex.mycloud.desktop.client.api.RenameFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.UpdateBackupStatusResponse;
import ch.dorvovex.mycloud.desktop.client.api.UpdateMultipleBackupStatusResponse;
import ch.dorvovex.mycloud.desktop.client.api.UploadLFUResponse;
import ch.dorvovex.mycloud.desktop.client.api.VideoFacet;
import ch.dorvovex.mycloud.desktop.client.backup.AddFolderDTO;
import ch.dorvovex.mycloud.desktop.client.backup.PartlyTakeoverBackupDTO;
import ch.dorvovex.mycloud.desktop.client.backup.RegisterClientDTO;
import ch.dorvovex.mycloud.desktop.client.backup.RelocateDirectoryDTO;
import ch.dorvovex.mycloud.desktop.client.backup.RemoveFolderDTO;
import ch.dorvovex.mycloud.desktop.client.backup.UpdateBackupStatusDTO;
import ch.dorvovex.mycloud.desktop.client.backup.UpdateMultipleBackupStatusDTO;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.exception.SegmentChangedDuringUploadException;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.MessageDigestMD5;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.ForegroundInputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.client.util.http.HttpParameterUtil;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds no mutable state of its own; each call reads the base URI, clientid and userid fresh from
 * the injected settings objects. registerClient, partlyTakeoverClient and getBackupFolders are the
 * overrides shown for ClientRegistrationRestService; the other public methods are reached through
 * this concrete type.
 */
@Component
public class RemoteRestCommandService implements ClientRegistrationRestService {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteRestCommandService.class);
    /**
     * Matches exactly 32 hexadecimal characters in either case, the text length of a 128-bit MD5
     * digest, with no quotes or whitespace allowed around it.
     */
    private static final Pattern MD5_HEX_PATTERN = Pattern.compile("^[a-fA-F0-9]{32}$");
    private final PathFactory pathFactory;
    /**
     * Read on every request for the clientid header and, through getUserid, for the userid query
     * parameter, so a settings change applies to the next call without rebuilding this service.
     */
    private final SettingsProvider settingsProvider;
    /**
     * Supplies the backend base URI that each method prefixes to its endpoint path; it is read at
     * request time, not cached here.
     */
    private final RuntimeClientSettings runtimeClientSettings;
    /**
     * HTTP client for the file-transfer calls (create, modify, delete, rename and the large-file
     * steps).
     */
    private final DesktopBackendHttpClientProvider desktopBackendHttpClientProvider;
    private final SerializerUtils serializerUtils;
    private final ClientHttpUtils clientHttpUtils;
    private final RestUtils restUtils;
    private final FileUtils fileUtils;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * HTTP client for the backup and registration calls, kept apart from the file-transfer client
     * used by the file methods.
     */
    private final BackgroundHttpClientProvider backgroundHttpClientProvider;

    /**
     * Spring constructor injection; the constructor only stores the collaborators and makes no
     * request.
     */
    @Autowired
    public RemoteRestCommandService(PathFactory pathFactory,
                                    SettingsProvider settingsProvider,
                                    RuntimeClientSettings runtimeClientSettings,
                                    DesktopBackendHttpClientProvider desktopBackendHttpClientProvider,
                                    BackgroundHttpClientProvider backgroundHttpClientProvider,
                                    SerializerUtils serializerUtils,
                                    ClientHttpUtils clientHttpUtils,
                                    RestUtils restUtils,
                                    FileUtils fileUtils,
                                    ApplicationEventPublisher applicationEventPublisher) {

        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.pathFactory = pathFactory;
        this.settingsProvider = settingsProvider;
        this.runtimeClientSettings = runtimeClientSettings;
        this.desktopBackendHttpClientProvider = desktopBackendHttpClientProvider;
        this.serializerUtils = serializerUtils;
        this.clientHttpUtils = clientHttpUtils;
        this.restUtils = restUtils;
        this.fileUtils = fileUtils;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Uploads a small file in a single POST: it reads the whole file into memory, streams it as
     * the body and returns the server's parsed CreateFileResponse. Failures before sending,
     * non-200 replies, replies from another origin and exceptions all come back as transferFailed
     * responses instead of being thrown, unless restUtils decides to rethrow.
     */
    public CreateFileResponse createFile(FileMetaInfo fileMetaInfo, AbsoluteSyncPath syncPath) {

        LOG.debug("Create: {}", fileMetaInfo);
        // The whole file is loaded as a byte array, so this path is only for files small enough to
        // hold in memory; an unreadable file returns early, before any upload event is published.
        Optional<byte[]> optionalContent = fileUtils.readSmallFileBytes(syncPath);
        if (!optionalContent.isPresent()) {
            return CreateFileResponse.transferFailed("Cannot read file: " + syncPath);
        }
        byte[] content = optionalContent.get();

        // @formatter:off
        UriComponentsBuilder uriBuilder = UriComponentsBuilder
            .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/create")
            .queryParam("userid", getUserid())
            .queryParam("rootEncoded", HttpParameterUtil.encodeFileName(fileMetaInfo.fileStore.getRoot()))
            .queryParam("relativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(fileMetaInfo.relativePath)))
            .queryParam("size", fileMetaInfo.size)
            .queryParam("modificationDateTime", fileMetaInfo.modificationDateTime);
        // @formatter:on

        HttpPost httpPost = new HttpPost(uriBuilder.toUriString());
        // The clientid header identifies this installation, while the userid travels in the query
        // string built above.
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // Timeouts are scaled from the declared file size, so a larger file is given longer to
        // transfer than the short fixed timeouts used for metadata calls.
        clientHttpUtils.setTimeouts(httpPost, fileMetaInfo.size);
        // Published before the try block; from here every exit path publishes either
        // publishUploadFailed or publishUploadFinished, so listeners see a matching end event for
        // this start.
        applicationEventPublisher.publishUploadStarted(fileMetaInfo);
        Activity activity = new Activity(Activity.Type.UPLOAD, fileMetaInfo.relativePath, fileMetaInfo.fileStore,
                fileMetaInfo.size);
        // The foreground decorator wraps the request body and reports UPLOAD progress for the
        // Activity as the HTTP client reads bytes from it; both streams are closed by
        // try-with-resources.
        try (InputStream requestContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                activity, "Write-FileCreateRequest-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                new ByteArrayInputStream(content), httpPost)) {
            // Passing the known byte count gives the entity a fixed Content-Length rather than an
            // unknown length.
            httpPost.setEntity(new InputStreamEntity(requestContent, content.length));
            CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
            try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
                HttpEntity responseEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // The status is checked before the origin check, so a non-200 reply is reported by
                // its code even if it also came from somewhere other than the backend.
                if (HttpStatus.SC_OK != statusCode) {
                    applicationEventPublisher.publishUploadFailed(fileMetaInfo);
                    LOG.warn("Transfer failed. Failed to create file, statusCode: {}", statusCode);
                    return CreateFileResponse
                            .transferFailed("Transfer failed. Failed to create file, statusCode: " + statusCode);
                }

                // A 200 alone is not trusted: the response must also pass
                // clientHttpUtils.isResponseFromDesktopBackend before its body is parsed as a
                // CreateFileResponse.
                boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
                if (!isResponseFromDesktopBackend) {
                    applicationEventPublisher.publishUploadFailed(fileMetaInfo);
                    LOG.warn("Transfer failed. Failed to create file, response is not from DesktopBackend: {}",
                            httpResponse);
                    return CreateFileResponse.transferFailed(
                            "Transfer failed. Failed to create file, response is not from DesktopBackend: "
                                    + httpResponse);
                }

                // The response is read through the plain decorator, which takes a label and the
                // request but no Activity, so no progress is published while reading the reply.
                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                        "Read-CreateFileResponse-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                        responseEntity.getContent(), httpPost)) {
                    CreateFileResponse createFileResponse = serializerUtils.toObject(responseContent, CreateFileResponse.class);
                    // Only a parsed status of OK counts as success; any other status in a 200 body
                    // still publishes upload failed, and the parsed response is returned either
                    // way.
                    if(CreateFileResponse.Status.OK == createFileResponse.status) {
                        // The finished event combines the local fileStore with the metadata the
                        // server returned, so listeners see the server's view of size and time
                        // instead of the values sent.
                        applicationEventPublisher.publishUploadFinished(new FileMetaInfo(fileMetaInfo.fileStore, createFileResponse.fileMetaInfo));
                    } else {
                        applicationEventPublisher.publishUploadFailed(fileMetaInfo);
                    }
                    LOG.debug("Created: {}", createFileResponse);
                    return createFileResponse;
                }
            }
        } catch (Exception e) {
            // Covers I/O, HTTP and parse errors from inside the try; the failed event is published
            // first, then restUtils either maps the message to a transferFailed response or
            // rethrows.
            applicationEventPublisher.publishUploadFailed(fileMetaInfo);
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> CreateFileResponse.transferFailed(message));
        }
    }

    /**
     * Uploads new content for a file that already exists remotely. It follows the same read,
     * stream, check and parse sequence as createFile, but the URL identifies the target by the old
     * remote root and path and sends the old and new size and modification time together.
     */
    public ModifyFileResponse modifyFile(FileMetaInfo oldRemoteFileMetaInfo, FileMetaInfo newLocalFileMetaInfo,
            AbsoluteSyncPath syncPath) {

        LOG.debug("Modify, old: {}, new: {}", oldRemoteFileMetaInfo, newLocalFileMetaInfo);
        // As in createFile, the content is loaded fully into memory and an unreadable file returns
        // before any event is published.
        Optional<byte[]> optionalContent = fileUtils.readSmallFileBytes(syncPath);
        if (!optionalContent.isPresent()) {
            return ModifyFileResponse.transferFailed("Cannot read file: " + syncPath);
        }
        byte[] content = optionalContent.get();

        // @formatter:off
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
            .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/modify")
            .queryParam("userid", getUserid())
            .queryParam("rootEncoded", HttpParameterUtil.encodeFileName(oldRemoteFileMetaInfo.fileStore.getRoot()))
            .queryParam("relativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(oldRemoteFileMetaInfo.relativePath)))
            .queryParam("oldSize", oldRemoteFileMetaInfo.size)
            .queryParam("newSize", newLocalFileMetaInfo.size)
            .queryParam("oldModificationDateTime", oldRemoteFileMetaInfo.modificationDateTime)
            .queryParam("newModificationDateTime", newLocalFileMetaInfo.modificationDateTime);
        // @formatter:on

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        // The root and relative path in the URL come from oldRemoteFileMetaInfo, while the size
        // and time pairs mix old remote and new local values, so both objects must describe the
        // same file.
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // Timeouts are sized from the new local size, because that is the number of bytes being
        // sent.
        clientHttpUtils.setTimeouts(httpPost, newLocalFileMetaInfo.size);
        // Start, finish and failure events all use the new local metadata, so listeners key this
        // upload the same way throughout.
        applicationEventPublisher.publishUploadStarted(newLocalFileMetaInfo);
        Activity activity = new Activity(Activity.Type.UPLOAD, newLocalFileMetaInfo.relativePath,
                newLocalFileMetaInfo.fileStore, newLocalFileMetaInfo.size);
        try (InputStream requestContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                activity, "Write-FileModifyRequest-" + SyncPathConverter.toRemotePath(newLocalFileMetaInfo.relativePath),
                new ByteArrayInputStream(content), httpPost)) {
            httpPost.setEntity(new InputStreamEntity(requestContent, content.length));
            CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
            try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
                HttpEntity responseEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // Each failure branch publishes upload failed before returning, so the started
                // event never stays open.
                if (HttpStatus.SC_OK != statusCode) {
                    applicationEventPublisher.publishUploadFailed(newLocalFileMetaInfo);
                    LOG.warn("Transfer failed. Cannot modify file, statusCode: {}", statusCode);
                    return ModifyFileResponse.transferFailed("Transfer failed. Cannot modify file, statusCode: " + statusCode);
                }

                boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
                if (!isResponseFromDesktopBackend) {
                    applicationEventPublisher.publishUploadFailed(newLocalFileMetaInfo);
                    LOG.warn("Transfer failed. Failed to modify file, response is not from DesktopBackend: {}",
                            httpResponse);
                    return ModifyFileResponse.transferFailed(
                            "Transfer failed. Failed to modify file, response is not from DesktopBackend: "
                                    + httpResponse);
                }

                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                        "Read-ModifyFileResponse-" + SyncPathConverter.toRemotePath(newLocalFileMetaInfo.relativePath),
                        responseEntity.getContent(), httpPost)) {
                    ModifyFileResponse modifyFileResponse = serializerUtils.toObject(responseContent, ModifyFileResponse.class);
                    if(ModifyFileResponse.Status.OK == modifyFileResponse.status) {
                        // On OK the finished event is built from the server-returned metadata and
                        // the local fileStore, as in createFile.
                        applicationEventPublisher.publishUploadFinished(new FileMetaInfo(newLocalFileMetaInfo.fileStore, modifyFileResponse.fileMetaInfo));
                    } else {
                        applicationEventPublisher.publishUploadFailed(newLocalFileMetaInfo);
                    }
                    LOG.debug("Modified: {}", modifyFileResponse);
                    return modifyFileResponse;
                }
            }
        } catch (Exception e) {
            // The exception path mirrors createFile: a failed event, then restUtils maps the
            // message to a transferFailed response or rethrows.
            applicationEventPublisher.publishUploadFailed(newLocalFileMetaInfo);
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> ModifyFileResponse.transferFailed(message));
        }
    }

    /**
     * Asks the backend to delete a remote file that is identified by root, path, size and
     * modification time. It sends no body and publishes no upload events; only a DELETE Activity
     * is reported while the reply is read.
     */
    public DeleteFileResponse deleteFile(FileMetaInfo fileMetaInfo) {

        LOG.debug("Delete: {}", fileMetaInfo);
        // @formatter:off
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
            .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/delete")
            .queryParam("userid", getUserid())
            .queryParam("rootEncoded", HttpParameterUtil.encodeFileName(fileMetaInfo.fileStore.getRoot()))
            .queryParam("relativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(fileMetaInfo.relativePath)))
            .queryParam("size", fileMetaInfo.size)
            .queryParam("modificationDateTime", fileMetaInfo.modificationDateTime);
        // @formatter:on

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // Short-request timeouts are used because no file content is sent.
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        // The client is fetched outside the try, so a failure in the provider itself is not caught
        // by the handler below.
        CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("Transfer failed. Cannot delete file, statusCode: {}", statusCode);
                return DeleteFileResponse.transferFailed("Transfer failed. Cannot delete file, statusCode: " + statusCode);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("Transfer failed. Failed to delete file, response is not from DesktopBackend: {}", httpResponse);
                return DeleteFileResponse
                        .transferFailed("Transfer failed. Failed to delete file, response is not from DesktopBackend: "
                                + httpResponse);
            }

            // The Activity is created only after both checks pass, with size 0 because there is no
            // content to measure; it is attached to the response stream, so the delete shows as
            // foreground activity while its reply is read.
            Activity activity = new Activity(Activity.Type.DELETE, fileMetaInfo.relativePath, fileMetaInfo.fileStore, 0L);
            try (InputStream responseContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                    activity, "Read-DeleteFileResponse-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                    responseEntity.getContent(), httpPost)) {
                DeleteFileResponse deleteFileResponse = serializerUtils.toObject(responseContent, DeleteFileResponse.class);
                LOG.debug("Deleted: {}", deleteFileResponse);
                return deleteFileResponse;
            }
        } catch (Exception e) {
            // Any exception from executing or parsing is mapped to a transferFailed
            // DeleteFileResponse, or rethrown, by restUtils; no event is published on this path.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> DeleteFileResponse.transferFailed(message));
        }
    }

    /**
     * First step of a large-file upload: posts the user, size and modification time as JSON and
     * returns the server's InitLFUResponse, whose identifier names the transfer for the later
     * segment and finalize calls. The relative path is not sent here; it only reaches the server
     * at finalize.
     */
    public InitLFUResponse initLargeFile(FileMetaInfo fileMetaInfo) {
        LOG.debug("Init LFU: {}", fileMetaInfo);

        // This endpoint takes no query parameters; everything is in the JSON body.
        HttpPost httpPost = new HttpPost(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/large-init");
        // Short timeouts suffice because the body is only the small JSON request.
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        // The userid comes from fileMetaInfo, not from getUserid(), unlike the small-file methods
        // that put the settings' userid in the URL.
        InitLFURequest initLFURequest = new InitLFURequest(fileMetaInfo.userid, fileMetaInfo.size,
                fileMetaInfo.modificationDateTime);
        String body = serializerUtils.toJSON(initLFURequest);

        // Set explicitly because InputStreamEntity carries no content type of its own, and the
        // body is JSON.
        httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // Every exit after this publishes either publishLFUInitFinished or publishLFUInitFailed.
        applicationEventPublisher.publishLFUInitStarted(fileMetaInfo);
        try (InputStream requestContent = new InputStreamThroughputLoggerDecorator(
                "Write-InitLFURequest-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), httpPost)) {
            // The length is the UTF-8 byte count, not the String length: a body containing "é"
            // counts one char but two bytes, and a mismatch would truncate or overrun the declared
            // Content-Length.
            httpPost.setEntity(new InputStreamEntity(requestContent, body.getBytes(StandardCharsets.UTF_8).length));
            CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
            try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
                HttpEntity responseEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (HttpStatus.SC_OK != statusCode) {
                    LOG.warn("Transfer failed. Cannot init large file upload, statusCode: {}", statusCode);
                    applicationEventPublisher.publishLFUInitFailed(fileMetaInfo);
                    return InitLFUResponse
                            .transferFailed("Transfer failed. Cannot init large file upload, statusCode: " + statusCode);
                }

                boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
                if (!isResponseFromDesktopBackend) {
                    LOG.warn("Transfer failed. Cannot init large file upload, response is not from DesktopBackend: {}",
                            httpResponse);
                    applicationEventPublisher.publishLFUInitFailed(fileMetaInfo);
                    return InitLFUResponse.transferFailed(
                            "Transfer failed. Cannot init large file upload, response is not from DesktopBackend: "
                                    + httpResponse);
                }

                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                        "Read-InitLFUResponse-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                        responseEntity.getContent(), httpPost)) {
                    InitLFUResponse initLFUResponse = serializerUtils.toObject(responseContent, InitLFUResponse.class);
                    LOG.debug("Initialized LFU: {}", initLFUResponse);
                    // A 200 reply whose parsed status is not OK is still returned to the caller,
                    // but it is reported as a failed init.
                    boolean ok = initLFUResponse.getStatus() == InitLFUResponse.Status.OK;
                    if (ok) {
                        // The server-issued identifier is published with the finished event; the
                        // later upload and finalize calls address the transfer by
                        // lfuUploadState.getTransferIdentifier().
                        applicationEventPublisher.publishLFUInitFinished(fileMetaInfo, initLFUResponse.getIdentifier());
                    } else {
                        LOG.warn("Transfer failed. Cannot finalize large file init, response status is not OK: {}", initLFUResponse);
                        applicationEventPublisher.publishLFUInitFailed(fileMetaInfo);
                    }
                    return initLFUResponse;
                }
            }
        } catch (Exception e) {
            // Init failures publish publishLFUInitFailed before restUtils maps or rethrows the
            // exception.
            applicationEventPublisher.publishLFUInitFailed(fileMetaInfo);
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> InitLFUResponse.transferFailed(message));
        }
    }

    /**
     * Uploads one segment of a large file. It reads the segment's byte range from disk, posts it
     * under the transfer identifier and index, and on an OK reply records the bytes and the
     * server-returned MD5 in lfuUploadState. Finalize later relies on that MD5 for each segment,
     * so every segment must complete here first.
     */
    public UploadLFUResponse uploadLargeFile(FileMetaInfo fileMetaInfo, LFUStateService.LFUUploadState lfuUploadState,
            LFUStateService.LFUUploadState.LFUSegmentState lfuSegmentState) {
        LOG.debug("Upload LFU: {} {}", lfuUploadState.getRelativePath(), lfuSegmentState.getIndex());

        // The file is located from the relative path stored in the upload state, converted from
        // remote form and resolved against the fileStore's root directory, not from
        // fileMetaInfo.relativePath.
        RelativeSyncPath fileRelativePath = pathFactory.fromRemotePath(lfuUploadState.getRelativePath());
        AbsoluteSyncPath fileAbsolutePath = SyncPathConverter.absolutePath(fileMetaInfo.fileStore.getRootDirectory(),
                fileRelativePath);
        // Reads only this segment's range: for example start 10485760 and size 5242880 reads the
        // bytes from offset 10485760 up to 15728639 inclusive.
        Optional<byte[]> optionalContentToUpload = fileUtils.readFileBytes(fileAbsolutePath, lfuSegmentState.getStart(),
                lfuSegmentState.getSize());
        // A read failure returns before any LFU upload event is published, so no start or end
        // event appears for this segment.
        if (!optionalContentToUpload.isPresent()) {
            return UploadLFUResponse.transferFailed("failed to read file segment from disk, path: " + fileAbsolutePath
                    + ", start: " + lfuSegmentState.getStart() + ", size: " + lfuSegmentState.getSize());
        }
        byte[] contentToUpload = optionalContentToUpload.get();

        // @formatter:off
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
            .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/large-upload")
            .queryParam("userid", getUserid())
            .queryParam("transferIdentifier", lfuUploadState.getTransferIdentifier())
            .queryParam("index", lfuSegmentState.getIndex())
            .queryParam("size", lfuSegmentState.getSize());
        // @formatter:on

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // Long-request timeouts are used regardless of the segment size, unlike the size-scaled
        // timeouts of the small-file upload.
        clientHttpUtils.setTimeoutsForLongRequest(httpPost);
        // The Activity takes the whole file size plus this segment's start offset, so reported
        // progress reflects the entire file rather than restarting at zero for each segment.
        Activity activity = new Activity(Activity.Type.UPLOAD, fileMetaInfo.relativePath, fileMetaInfo.fileStore,
                fileMetaInfo.size, lfuSegmentState.getStart());
        try (InputStream requestContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                activity, "Write-UploadLFURequest-" + lfuUploadState.getTransferIdentifier(),
                new ByteArrayInputStream(contentToUpload), httpPost)) {
            httpPost.setEntity(new InputStreamEntity(requestContent, contentToUpload.length));
            // Published only after the entity is built, inside the try; it carries the count of
            // bytes already transferred by earlier segments, read from the upload state.
            applicationEventPublisher.publishLFUUploadStarted(fileMetaInfo, lfuUploadState.getTransferIdentifier(),
                    lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
            CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
            try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {

                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (HttpStatus.SC_OK != statusCode) {
                    applicationEventPublisher.publishLFUUploadFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier(),
                            lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                    LOG.warn("Transfer failed. Cannot do large file upload, statusCode: {}", statusCode);
                    return UploadLFUResponse
                            .transferFailed("Transfer failed. Cannot do large file upload, statusCode: " + statusCode);
                }

                boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(response);
                if (!isResponseFromDesktopBackend) {
                    applicationEventPublisher.publishLFUUploadFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier(),
                            lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                    LOG.warn("Transfer failed. Cannot do large file upload, response is not from DesktopBackend: {}",
                            response);
                    return UploadLFUResponse.transferFailed(
                            "Transfer failed. Cannot do large file upload, response is not from DesktopBackend: "
                                    + response);
                }

                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                        "Read-UploadLFUResponse-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                        responseEntity.getContent(), httpPost)) {
                    UploadLFUResponse uploadLFUResponse = serializerUtils.toObject(responseContent, UploadLFUResponse.class);
                    LOG.debug("Uploaded LFU: {}", uploadLFUResponse);
                    // Only an OK status records the segment; a 200 reply with another status
                    // leaves the upload state unchanged but is still returned.
                    boolean ok = uploadLFUResponse.getStatus() == UploadLFUResponse.Status.OK;
                    if (ok) {
                        try {
                            // Hands uploaded the exact bytes that were sent together with the MD5
                            // the server reports; uploaded may throw
                            // SegmentChangedDuringUploadException, which is turned into a distinct
                            // response below.
                            lfuUploadState.uploaded(lfuSegmentState, contentToUpload, uploadLFUResponse.getMd5());
                        } catch (SegmentChangedDuringUploadException segmentChangedDuringUploadException) {
                            // This return publishes neither finished nor failed for the segment,
                            // and its status lets the caller tell a changed file apart from a
                            // network failure.
                            return UploadLFUResponse.segmentChangedDuringTransfer(segmentChangedDuringUploadException.getMessage());
                        }
                    }
                    // Published for any parsed reply, including a non-OK status, so finished here
                    // means the exchange completed, not that the segment was accepted.
                    applicationEventPublisher.publishLFUUploadFinished(fileMetaInfo, lfuUploadState.getTransferIdentifier(),
                            lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                    return uploadLFUResponse;
                }

            }//response
        } catch (Exception e) {
            // Network and parse errors publish the segment failed event with the same identifier,
            // index and byte count as the started event.
            applicationEventPublisher.publishLFUUploadFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier(),
                    lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> UploadLFUResponse.transferFailed(message));
        }
    }

    /**
     * Completes a large-file create: sends the whole-file MD5, the list of segment index, size and
     * normalized ETag, and the file's root, remote path, size, time and optional video facet.
     * Every segment must already hold a valid MD5 from uploadLargeFile.
     */
    public FinalizeCreateLFUResponse finalizeLargeFileCreate(FileMetaInfo fileMetaInfo,
            LFUStateService.LFUUploadState lfuUploadState, VideoFacet videoFacet) {
        LOG.debug("Finalize LFU-create: {}", lfuUploadState.getRelativePath());

        HttpPost httpPost = new HttpPost(
                runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/large-finalize-create");
        // The body is only JSON metadata, so short timeouts are used even for a very large file.
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        // The whole-file MD5 is taken from the digest held in the upload state, not recomputed
        // from disk here.
        MessageDigestMD5 md5Digest = lfuUploadState.getMd5Digest();
        String md5Local = md5Digest.getHashString();
        // The parts list is built before the try and before the started event; if normalizeMd5Etag
        // rejects a segment's ETag, its IllegalArgumentException leaves this method directly, with
        // no finalize event published and no request sent.
        List<FinalizeCreateLFURequest.FinalizeLFUPart> parts = lfuUploadState.getSegments().stream()
                .map(segment -> new FinalizeCreateLFURequest.FinalizeLFUPart(segment.getIndex(),
                        segment.getSize(),
                        normalizeMd5Etag(segment.getMd5(),
                                segment.getIndex(),
                                SyncPathConverter.toRemotePath(fileMetaInfo.relativePath))))
                .collect(Collectors.toList());
        // The server receives the relative path only at this step; init and the segment uploads
        // identify the transfer by userid and transfer identifier alone.
        FinalizeCreateLFURequest finalizeCreateLFURequest = new FinalizeCreateLFURequest(fileMetaInfo.userid,
                lfuUploadState.getTransferIdentifier(), fileMetaInfo.fileStore.getRoot(),
                SyncPathConverter.toRemotePath(fileMetaInfo.relativePath), fileMetaInfo.size, fileMetaInfo.modificationDateTime,
                md5Local, parts, videoFacet);
        String body = serializerUtils.toJSON(finalizeCreateLFURequest);

        httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // From here every exit publishes finalize finished or finalize failed for this transfer
        // identifier.
        applicationEventPublisher.publishLFUFinalizeStarted(fileMetaInfo, lfuUploadState.getTransferIdentifier());
        try (InputStream requestContent = new InputStreamThroughputLoggerDecorator(
                "Write-FinalizeCreateLFURequest-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), httpPost)) {
            // The declared length is the UTF-8 byte count of the JSON, as in initLargeFile.
            httpPost.setEntity(new InputStreamEntity(requestContent, body.getBytes(StandardCharsets.UTF_8).length));
            CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
            try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {

                HttpEntity responseEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (HttpStatus.SC_OK != statusCode) {
                    LOG.warn("Transfer failed. Cannot finalize large file create, statusCode: {}", statusCode);
                    applicationEventPublisher.publishLFUFinalizeFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier());
                    return FinalizeCreateLFUResponse.transferFailed(
                            "Transfer failed. Cannot finalize large file upload, statusCode: " + statusCode);
                }

                boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
                if (!isResponseFromDesktopBackend) {
                    LOG.warn("Transfer failed. Cannot finalize large file create, response is not from DesktopBackend: {}",
                            httpResponse);
                    applicationEventPublisher.publishLFUFinalizeFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier());
                    return FinalizeCreateLFUResponse.transferFailed(
                            "Transfer failed. Cannot finalize large file upload, response is not from DesktopBackend: "
                                    + httpResponse);
                }

                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                        "Read-FinalizeCreateLFUResponse-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                        responseEntity.getContent(), httpPost)) {
                    FinalizeCreateLFUResponse finalizeCreateLFUCResponse = serializerUtils.toObject(responseContent,
                            FinalizeCreateLFUResponse.class);
                    LOG.debug("Finalized LFU-create: {}", finalizeCreateLFUCResponse);
                    // Only status OK publishes finalize finished; any other parsed status is
                    // logged, published as failed and still returned.
                    boolean ok = finalizeCreateLFUCResponse.getStatus() == FinalizeCreateLFUResponse.Status.OK;
                    if (ok) {
                        applicationEventPublisher.publishLFUFinalizeFinished(fileMetaInfo, lfuUploadState.getTransferIdentifier());
                    } else {
                        LOG.warn("Transfer failed. Cannot finalize large file create, response status is not OK: {}",
                                finalizeCreateLFUCResponse);
                        applicationEventPublisher.publishLFUFinalizeFailed(fileMetaInfo,
                                lfuUploadState.getTransferIdentifier());
                    }
                    return finalizeCreateLFUCResponse;
                }

            }//response
        } catch (Exception e) {
            // Exceptions from sending or parsing publish finalize failed before restUtils maps or
            // rethrows.
            applicationEventPublisher.publishLFUFinalizeFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier());
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> FinalizeCreateLFUResponse.transferFailed(message));
        }
    }

    /**
     * Completes a large-file modify. It works like finalizeLargeFileCreate, but the request
     * carries the old size and time from oldFileMetaInfo next to the new ones, and root, path,
     * userid and events all come from newFileMetaInfo.
     */
    public FinalizeModifyLFUResponse finalizeLargeFileModify(FileMetaInfo oldFileMetaInfo, FileMetaInfo newFileMetaInfo,
            LFUStateService.LFUUploadState lfuUploadState, VideoFacet videoFacet) {
        LOG.debug("Finalize LFU-modify: {}", lfuUploadState.getRelativePath());

        HttpPost httpPost = new HttpPost(
                runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/large-finalize-modify");
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        MessageDigestMD5 md5Digest = lfuUploadState.getMd5Digest();
        String md5Local = md5Digest.getHashString();
        // As in the create finalize, an invalid or missing segment ETag throws here, before any
        // event or request.
        List<FinalizeModifyLFURequest.FinalizeLFUPart> parts = lfuUploadState.getSegments().stream()
                .map(segment -> new FinalizeModifyLFURequest.FinalizeLFUPart(segment.getIndex(),
                        segment.getSize(),
                        normalizeMd5Etag(segment.getMd5(),
                                segment.getIndex(),
                                SyncPathConverter.toRemotePath(newFileMetaInfo.relativePath))))
                .collect(Collectors.toList());
        // The argument order is userid, transfer identifier, root, path, old size, old time, new
        // size, new time, MD5, parts and video facet; swapping the old and new pairs would still
        // compile because they share types.
        FinalizeModifyLFURequest finalizeModifyLFURequest = new FinalizeModifyLFURequest(newFileMetaInfo.userid,
                lfuUploadState.getTransferIdentifier(), newFileMetaInfo.fileStore.getRoot(),
                SyncPathConverter.toRemotePath(newFileMetaInfo.relativePath), oldFileMetaInfo.size,
                oldFileMetaInfo.modificationDateTime, newFileMetaInfo.size, newFileMetaInfo.modificationDateTime, md5Local,
                parts, videoFacet);
        String body = serializerUtils.toJSON(finalizeModifyLFURequest);

        httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // Started, finished and failed events are all keyed by the new metadata and the transfer
        // identifier.
        applicationEventPublisher.publishLFUFinalizeStarted(newFileMetaInfo, lfuUploadState.getTransferIdentifier());
        try (InputStream requestContent = new InputStreamThroughputLoggerDecorator(
                "Write-FinalizeModifyLFURequest-" + SyncPathConverter.toRemotePath(newFileMetaInfo.relativePath),
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), httpPost)) {
            httpPost.setEntity(new InputStreamEntity(requestContent, body.getBytes(StandardCharsets.UTF_8).length));
            CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
            try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {

                HttpEntity responseEntity = httpResponse.getEntity();
                StatusLine statusLine = httpResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                // On a rejected HTTP status, this publishes publishUploadFailed for the new
                // metadata as well as a finalize failed event.
                if (HttpStatus.SC_OK != statusCode) {
                    LOG.warn("Transfer failed. Cannot finalize large file modify, statusCode: {}", statusCode);
                    applicationEventPublisher.publishUploadFailed(newFileMetaInfo);
                    applicationEventPublisher.publishLFUFinalizeFailed(newFileMetaInfo, lfuUploadState.getTransferIdentifier());
                    return FinalizeModifyLFUResponse.transferFailed(
                            "Transfer failed. Cannot finalize large file modify, statusCode: " + statusCode);
                }

                boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
                if (!isResponseFromDesktopBackend) {
                    LOG.warn("Transfer failed. Cannot finalize large file modify, response is not from DesktopBackend: {}",
                            httpResponse);
                    // The origin-check failure publishes the same pair of events as the status
                    // failure above.
                    applicationEventPublisher.publishUploadFailed(newFileMetaInfo);
                    applicationEventPublisher.publishLFUFinalizeFailed(newFileMetaInfo, lfuUploadState.getTransferIdentifier());
                    return FinalizeModifyLFUResponse.transferFailed(
                            "Transfer failed. Cannot finalize large file modify, response is not from DesktopBackend: "
                                    + httpResponse);
                }

                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                        "Read-FinalizeModifyLFUCResponse-" + SyncPathConverter.toRemotePath(newFileMetaInfo.relativePath),
                        responseEntity.getContent(), httpPost)) {
                    FinalizeModifyLFUResponse finalizeModifyLFUResponse = serializerUtils.toObject(responseContent,
                            FinalizeModifyLFUResponse.class);
                    LOG.debug("Finalized LFU-modify: {}", finalizeModifyLFUResponse);
                    // A parsed non-OK status publishes only the finalize failed event, without the
                    // extra upload failed event of the two rejection branches.
                    boolean ok = finalizeModifyLFUResponse.getStatus() == FinalizeModifyLFUResponse.Status.OK;
                    if (ok) {
                        applicationEventPublisher.publishLFUFinalizeFinished(newFileMetaInfo, lfuUploadState.getTransferIdentifier());
                    } else {
                        LOG.warn("Transfer failed. Cannot finalize large file modify, response status is not OK: {}",
                                finalizeModifyLFUResponse);
                        applicationEventPublisher.publishLFUFinalizeFailed(newFileMetaInfo,
                                lfuUploadState.getTransferIdentifier());
                    }
                    return finalizeModifyLFUResponse;
                }

            }//response
        } catch (Exception e) {
            // The exception path also publishes only finalize failed, not upload failed.
            applicationEventPublisher.publishLFUFinalizeFailed(newFileMetaInfo, lfuUploadState.getTransferIdentifier());
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> FinalizeModifyLFUResponse.transferFailed(message));
        }
    }

    /**
     * Moves or renames a remote file on the move-file endpoint, sending the source's root and old
     * path, the new path and the source's size and time. It reports a RENAME Activity while
     * reading the reply and publishes no upload events.
     */
    public RenameFileResponse renameFile(FileMetaInfo sourceAsActive, RelativeSyncPath targetRelativePath) {

        LOG.debug("Rename: {} -> {}", sourceAsActive, targetRelativePath);
        // @formatter:off
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
            .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/move-file")
            .queryParam("userid", getUserid())
            .queryParam("rootEncoded", HttpParameterUtil.encodeFileName(sourceAsActive.fileStore.getRoot()))
            .queryParam("oldRelativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(sourceAsActive.relativePath)))
            .queryParam("newRelativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(targetRelativePath)))
            .queryParam("size", sourceAsActive.size)
            .queryParam("modificationDateTime", sourceAsActive.modificationDateTime);
        // @formatter:on

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        // No content is sent, so short timeouts apply.
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("Transfer failed. Cannot rename file, statusCode: {}", statusCode);
                return RenameFileResponse.transferFailed("Transfer failed. Cannot rename file, statusCode: " + statusCode);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("Transfer failed. Failed to rename file, response is not from DesktopBackend: {}", httpResponse);
                return RenameFileResponse
                        .transferFailed("Transfer failed. Failed to rename file, response is not from DesktopBackend: "
                                + httpResponse);
            }

            // Size 0 because a rename transfers no file bytes; the Activity is attached to the
            // response stream, as in deleteFile.
            Activity activity = new Activity(Activity.Type.RENAME, sourceAsActive.relativePath, sourceAsActive.fileStore, 0L);
            try (InputStream responseContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                    activity, "Read-RenameFileResponse-" + SyncPathConverter.toRemotePath(sourceAsActive.relativePath),
                    responseEntity.getContent(), httpPost)) {
                RenameFileResponse renameFileResponse = serializerUtils.toObject(responseContent, RenameFileResponse.class);
                LOG.debug("Renamed: {}", renameFileResponse);
                return renameFileResponse;
            }
        } catch (Exception e) {
            // Exceptions become a transferFailed RenameFileResponse via restUtils, or are rethrown
            // there.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> RenameFileResponse.transferFailed(message));
        }
    }

    /**
     * Registers this machine with the backup backend. Its identity (client uid, computer name,
     * serial number, MAC address and OS user name) goes in query parameters and the body is empty;
     * failures map to unknownProblem responses.
     */
    @Override
    public RegisterClientResponse registerClient(RegisterClientDTO registerClientDTO) {

        // Unlike the file endpoints, no userid is added here; the server sees only these identity
        // values and the clientid header.
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/register-client")
                .queryParam("clientUid", registerClientDTO.getClientUid())
                .queryParam("computerName", registerClientDTO.getComputerName())
                .queryParam("serialNumber", registerClientDTO.getSerialNumber())
                .queryParam("macAddress", registerClientDTO.getMacAddress())
                .queryParam("osUsername", registerClientDTO.getOsUsername());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        // Backup and registration calls use the background client, so they do not share the
        // file-transfer client.
        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            // The failure message embeds the whole response's string form, not just the status
            // code.
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("can't register the client {}", statusCode);
                return RegisterClientResponse.unknownProblem("can't register the client : " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("RegisterClient Response is not from DesktopBackend: {}", httpResponse);
                return RegisterClientResponse
                        .unknownProblem("RegisterClient Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-RegisterClientResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, RegisterClientResponse.class);
            }
        } catch (Exception e) {
            // Only the exception message is logged at error level, before restUtils maps the
            // exception to unknownProblem or rethrows it.
            LOG.error("registerClient {} ", e.getMessage());
            RegisterClientResponse r = restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> RegisterClientResponse.unknownProblem(message));
            return r;
        }
    }

    /**
     * Posts the takeover request as a JSON body, unlike the query-parameter style of
     * registerClient, and returns the parsed PartlyTakeoverBackupResponse or an unknownProblem
     * response.
     */
    @Override
    public PartlyTakeoverBackupResponse partlyTakeoverClient(PartlyTakeoverBackupDTO partlyTakeoverBackupDTO) {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/partly-takeover-backup");
        // The URL has no query parameters, so the log line shows only the endpoint address.
        LOG.info("takeoverBackup query {}", uriComponentsBuilder.toUriString());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        String body = serializerUtils.toJSON(partlyTakeoverBackupDTO);
        // StringEntity with APPLICATION_JSON sets the content type from the entity, so no separate
        // Content-Type header is added here.
        httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                // A non-200 status becomes unknownProblem; there is no transferFailed variant on
                // these backup responses.
                LOG.warn("can't takeover the backup {}", statusCode);
                return PartlyTakeoverBackupResponse.unknownProblem("can't takeover the backup : " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("RegisterClient Response is not from DesktopBackend: {}", httpResponse);
                return PartlyTakeoverBackupResponse
                        .unknownProblem("RegisterClient Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-RegisterClientResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, PartlyTakeoverBackupResponse.class);
            }
        } catch (Exception e) {
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> PartlyTakeoverBackupResponse.unknownProblem(message));
        }
    }

    /**
     * Fetches the backup folder list with a GET that has no parameters; the server tells clients
     * apart by the clientid header alone.
     */
    @Override
    public GetBackupFoldersResponse getBackupFolders() {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/folders");

        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        httpGet.addHeader("clientid", settingsProvider.get().getClientid());
        // setTimeoutsForShortRequest accepts the HttpGet as well as the HttpPost used elsewhere.
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpGet)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("getFolders failed. {}", statusCode);
                return GetBackupFoldersResponse.unknownProblem("getFolders failed. : " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("getFolders failed. Response is not from DesktopBackend: {}", httpResponse);
                return GetBackupFoldersResponse
                        .unknownProblem("RegisterClient Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-GetBackupFoldersResponse", responseEntity.getContent(), httpGet)) {
                return serializerUtils.toObject(responseContent, GetBackupFoldersResponse.class);
            }
        } catch (Exception e) {
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> GetBackupFoldersResponse.unknownProblem(message));
        }
    }

    /**
     * Registers a new backup folder, sending the client uid, display name, local client path and
     * server path as query parameters with an empty POST body.
     */
    public AddFolderResponse addFolder(AddFolderDTO addFolderDTO) {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/add-folder")
                .queryParam("clientUid", addFolderDTO.getClientUid())
                .queryParam("displayName", addFolderDTO.getDisplayName())
                .queryParam("localClientPath", addFolderDTO.getLocalClientPath())
                .queryParam("path", addFolderDTO.getPath());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("addFolder failed {}", statusCode);
                return AddFolderResponse.unknownProblem("addFolder failed: " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("addFolder Response is not from DesktopBackend: {}", httpResponse);
                return AddFolderResponse
                        .unknownProblem("addFolder Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-AddFolderResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, AddFolderResponse.class);
            }
        } catch (Exception e) {
            // Exceptions here map to networkIssue, while non-200 and wrong-origin replies above
            // map to unknownProblem, so callers can tell a transport failure from a server-side
            // rejection.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> AddFolderResponse.networkIssue(message));
        }
    }

    /**
     * Removes a backup folder, identified by the client uid and its server path; the error mapping
     * matches addFolder.
     */
    public RemoveFolderResponse removeFolder(RemoveFolderDTO removeFolderDTO) {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/remove-folder")
                .queryParam("clientUid", removeFolderDTO.getClientUid())
                .queryParam("path", removeFolderDTO.getPath());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("removeFolder failed {}", statusCode);
                return RemoveFolderResponse.unknownProblem("removeFolder failed: " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("removeFolder Response is not from DesktopBackend: {}", httpResponse);
                return RemoveFolderResponse
                        .unknownProblem("removeFolder Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-RemoveFolderResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, RemoveFolderResponse.class);
            }
        } catch (Exception e) {
            // Transport exceptions map to networkIssue, as in addFolder.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> RemoveFolderResponse.networkIssue(message));
        }
    }


    /**
     * Switches one backup folder's active flag; the boolean is rendered into the query string as
     * true or false.
     */
    public UpdateBackupStatusResponse updateStatus(UpdateBackupStatusDTO updateBackupStatusDTO) {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/update-status")
                .queryParam("clientUid", updateBackupStatusDTO.getClientUid())
                .queryParam("path", updateBackupStatusDTO.getPath())
                .queryParam("active", updateBackupStatusDTO.isActive());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("updateStatus failed {}", statusCode);
                return UpdateBackupStatusResponse.unknownProblem("updateStatus failed: " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("updateStatus Response is not from DesktopBackend: {}", httpResponse);
                return UpdateBackupStatusResponse
                        .unknownProblem("updateStatus Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-UpdateBackupStatusResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, UpdateBackupStatusResponse.class);
            }
        } catch (Exception e) {
            // Exceptions map to networkIssue, like the other single-folder calls.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> UpdateBackupStatusResponse.networkIssue(message));
        }
    }

    /**
     * Points a backup folder at a new local path and display name and sends its active flag, all
     * as query parameters, identified by the client uid and server path.
     */
    public RelocateDirectoryResponse relocateDirectory(RelocateDirectoryDTO relocateDirectoryDTO) {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI()
                        + "/api/backup/v1/relocate-directory")
                .queryParam("clientUid", relocateDirectoryDTO.getClientUid())
                .queryParam("path", relocateDirectoryDTO.getPath())
                .queryParam("newLocalPath", relocateDirectoryDTO.getNewLocalPath())
                .queryParam("newDisplayName", relocateDirectoryDTO.getNewDisplayName())
                .queryParam("active", relocateDirectoryDTO.isActive());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("relocateDirectory failed {}", statusCode);
                return RelocateDirectoryResponse.unknownProblem("updateStatus failed: " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("relocateDirectory Response is not from DesktopBackend: {}", httpResponse);
                return RelocateDirectoryResponse
                        .unknownProblem("relocateDirectory Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-UpdateBackupStatusResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, RelocateDirectoryResponse.class);
            }
        } catch (Exception e) {
            // Exceptions map to networkIssue, while HTTP and origin failures map to
            // unknownProblem.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> RelocateDirectoryResponse.networkIssue(message));
        }

    }

    /**
     * Reads the userid from the settings provider on each call; it is used only in the query
     * strings of the small-file, segment-upload and rename requests.
     */
    private String getUserid() {
        Settings settings = settingsProvider.get();
        return settings.getUserid();
    }

    /**
     * Turns a segment's stored ETag into a bare 32-character hex MD5 for the finalize request, or
     * throws IllegalArgumentException that names the segment index and remote path. Callers do not
     * catch it, so one bad segment aborts building the whole finalize request.
     */
    private String normalizeMd5Etag(String rawEtag, int segmentIndex, String remotePath) {
        // A null ETag means the segment never received an MD5, for example when it was not
        // recorded as uploaded.
        if (rawEtag == null) {
            throw new IllegalArgumentException("Missing LFU segment ETag for segment index " + segmentIndex + " path:" + remotePath);
        }
        // Whitespace is trimmed before the checks, but error messages quote the raw value so the
        // original is visible in logs.
        String etag = rawEtag.trim();
        if (etag.isEmpty()) {
            throw new IllegalArgumentException("Empty LFU segment ETag for segment index " + segmentIndex + " path:" + remotePath);
        }

        String unquotedEtag = etag;
        // The weak form W/"…" drops three leading and one trailing character, and the plain form
        // drops one quote at each end. The length guards stop a lone quote or a bare W/" from
        // producing an invalid substring range, while W/"" (length 4) keeps its text and then
        // fails the pattern.
        if (etag.startsWith("W/\"") && etag.endsWith("\"") && etag.length() > 4) {
            // For example W/"0123456789abcdef0123456789abcdef" has length 36, and substring(3, 35)
            // keeps the 32 hex characters.
            unquotedEtag = etag.substring(3, etag.length() - 1);
        } else if (etag.startsWith("\"") && etag.endsWith("\"") && etag.length() > 2) {
            // A quoted value of length 34 becomes substring(1, 33), which is 32 characters; an
            // unquoted value passes through unchanged.
            unquotedEtag = etag.substring(1, etag.length() - 1);
        }

        // Anything that is not exactly 32 hex characters after unquoting is rejected, such as a
        // multipart-style ETag with a dash suffix or an uppercase value with a space inside.
        if (!MD5_HEX_PATTERN.matcher(unquotedEtag).matches()) {
            throw new IllegalArgumentException(
                    "Invalid LFU segment ETag format for segment index " + segmentIndex + ": " + rawEtag + " path:" + remotePath);
        }
        return unquotedEtag;
    }

    /**
     * Changes the status of several backups in one JSON-body POST, built and checked like
     * partlyTakeoverClient, and returns the parsed response or unknownProblem.
     */
    public UpdateMultipleBackupStatusResponse updateManyStatus(UpdateMultipleBackupStatusDTO updateMultipleBackupStatusDTO) {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder
                .fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/backup/v1/update-multiple-status");
        // Logs only the endpoint address at info level, since the body holds the parameters.
        LOG.info("updateManyStatus query {}", uriComponentsBuilder.toUriString());

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        String body = serializerUtils.toJSON(updateMultipleBackupStatusDTO);
        // The JSON body is set before the headers and timeouts; their order does not matter
        // because nothing is sent until execute.
        httpPost.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        httpPost.addHeader("clientid", settingsProvider.get().getClientid());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

        try (CloseableHttpResponse httpResponse = clientHttpUtils.execute(httpClient, httpPost)) {
            HttpEntity responseEntity = httpResponse.getEntity();
            StatusLine statusLine = httpResponse.getStatusLine();
            int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("can't stop multiple backups {}", statusCode);
                return UpdateMultipleBackupStatusResponse
                        .unknownProblem("can't stop multiple backups : " + httpResponse);
            }

            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(httpResponse);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("RegisterClient Response is not from DesktopBackend: {}", httpResponse);
                return UpdateMultipleBackupStatusResponse
                        .unknownProblem("RegisterClient Response is not from DesktopBackend: "
                                + httpResponse);
            }

            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator(
                    "Read-RegisterClientResponse", responseEntity.getContent(), httpPost)) {
                return serializerUtils.toObject(responseContent, UpdateMultipleBackupStatusResponse.class);
            }
        } catch (Exception e) {
            // Exceptions map to unknownProblem here, as in the other JSON-body backup calls, not
            // to networkIssue.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> UpdateMultipleBackupStatusResponse.unknownProblem(message));
        }
    }

    /**
     * Writes one info-level log entry describing a segment upload exchange: method, URL, headers,
     * body length, a Base64 preview of the body, and the response status and body, in a form that
     * can be pasted into an HTTP tool.
     */
    private void logUploadLfuExchangeForPostman(HttpPost request, byte[] requestBody, StatusLine responseStatus, Object responseBody) {
        // Returns before any string building when info logging is off, so the header join and
        // Base64 encoding cost nothing in that case.
        if (!LOG.isInfoEnabled()) {
            return;
        }
        StringBuilder headersBuilder = new StringBuilder();
        // Headers are written one per line as name: value, with a newline before each header
        // except the first.
        for (Header header : request.getAllHeaders()) {
            if (headersBuilder.length() > 0) {
                headersBuilder.append('\n');
            }
            headersBuilder.append(header.getName()).append(": ").append(header.getValue());
        }
        // Only a capped preview of the request body is logged.
        int maxPreviewBytes = 3 * 1024;
        // For a 10000-byte body only the first 3072 bytes are copied, truncated is true and the
        // suffix is appended; a 2000-byte body is copied whole with no suffix.
        boolean truncated = requestBody.length > maxPreviewBytes;
        byte[] requestBodyPreviewBytes = new byte[Math.min(requestBody.length, maxPreviewBytes)];
        System.arraycopy(requestBody, 0, requestBodyPreviewBytes, 0, requestBodyPreviewBytes.length);
        // Base64 keeps binary segment data printable; 3072 bytes encode to 4096 characters, which
        // bounds the preview size.
        String requestBodyPreview = Base64Encoder.toStandardBase64(requestBodyPreviewBytes) + (truncated ? "...[truncated]" : "");

        // The response body is passed as an Object, so its toString form is what appears in the
        // log.
        LOG.info(
                "Upload LFU HTTP exchange (copy to Postman):\nREQUEST\nmethod: {}\nurl: {}\nheaders:\n{}\nbody-bytes: {}\nbody-base64-preview: {}\nRESPONSE\nstatus: {}\nbody: {}",
                request.getMethod(),
                request.getURI(),
                headersBuilder.toString(),
                requestBody.length,
                requestBodyPreview,
                responseStatus,
                responseBody);
    }
}
