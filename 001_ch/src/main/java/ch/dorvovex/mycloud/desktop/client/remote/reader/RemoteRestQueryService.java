/*
 * Talks to the desktop backend, storage and backup servers over HTTP to download whole files or
 * byte ranges and to list remote file events. getFile streams a whole file into a temp file, and
 * getPartialFile writes one range of a file into a temp file at the range's offset, then advances
 * the download state. getAllEvents pages through JSON event lists, using the newest
 * lastUploadDateTime of each page as the cursor for the next one. getAllEventsStream reads
 * line-based "data:" records from the drive stream, pings track, then appends backup events. Every
 * request takes its URI from RuntimeClientSettings and runs through ClientHttpUtils, and RestUtils
 * decides which caught exceptions become failure responses and which are rethrown.
 */
package ch.dorvovex.mycloud.desktop.client.remote.reader;

import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsStreamData;
import ch.dorvovex.mycloud.desktop.client.api.GetAllEventsStreamResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetFileResponseHeaderFileStatus;
import ch.dorvovex.mycloud.desktop.client.api.GetPartialFileResponse;
import ch.dorvovex.mycloud.desktop.client.api.GetTrackResponse;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.engine.EndlessLoopFixer;
import ch.dorvovex.mycloud.desktop.client.event.sync.RemoteFileEvent;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.DesktopBackendHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.local.reader.LocalReaderService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.RemoteFileEventUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.ForegroundInputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.client.util.http.HttpParameterUtil;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds no mutable state of its own; every field is a final, injected collaborator, so one
 * instance can serve concurrent callers as far as those collaborators allow.
 */
@Component
public class RemoteRestQueryService {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteRestQueryService.class);
    /**
     * Sent as the Base64-encoded "p" parameter of the stream endpoint; an exact match on this
     * value selects the storage server URI.
     */
    public static final String MONO_DRIVE_PREFIX = "/Drive/";
    /**
     * Root of the backup event stream; internalGetAllEventsStream sends any root other than
     * MONO_DRIVE_PREFIX, this one included, to the backup server URI.
     */
    public static final String MONO_BACKUP_PREFIX = "/Backup/";
    /**
     * Query parameter name for the user id from the current settings, sent on backend requests and
     * on stream requests only in the "e2e" environment.
     */
    public static final String USERID = "userid";
    public static final String TRANSFER_FAILED_FAILED_TO_GET_RECENT_REMOTE_FILE_EVENTS_STATUS_CODE = "Transfer failed. Failed to get recent remoteFileEvents, statusCode: ";

    private final RuntimeClientSettings runtimeClientSettings;
    private final SettingsProvider settingsProvider;
    /**
     * Client for file and range downloads, the requests whose progress is published to the user.
     */
    private final DesktopBackendHttpClientProvider desktopBackendHttpClientProvider;
    /**
     * Client for event listing, event streams and track, the requests that run without published
     * progress.
     */
    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final FileUtils fileUtils;
    private final FileWriteUtils fileWriteUtils;
    private final ClientHttpUtils clientHttpUtils;
    private final RestUtils restUtils;
    private final SerializerUtils serializerUtils;
    private final LocalReaderService localReaderService;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Called by getAllEvents when a page of events fails to move the lastUploadDateTime cursor
     * forward.
     */
    private final EndlessLoopFixer endlessLoopFixer;

    @Autowired
    public RemoteRestQueryService(RuntimeClientSettings runtimeClientSettings,
                                  SettingsProvider settingsProvider,
                                  DesktopBackendHttpClientProvider desktopBackendHttpClientProvider,
                                  BackgroundHttpClientProvider backgroundHttpClientProvider,
                                  FileUtils fileUtils,
                                  FileWriteUtils fileWriteUtils,
                                  ClientHttpUtils clientHttpUtils,
                                  RestUtils restUtils,
                                  SerializerUtils serializerUtils,
                                  LocalReaderService localReaderService,
                                  ApplicationEventPublisher applicationEventPublisher,
                                  EndlessLoopFixer endlessLoopFixer) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.settingsProvider = settingsProvider;
        this.desktopBackendHttpClientProvider = desktopBackendHttpClientProvider;
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.fileUtils = fileUtils;
        this.fileWriteUtils = fileWriteUtils;
        this.clientHttpUtils = clientHttpUtils;
        this.restUtils = restUtils;
        this.serializerUtils = serializerUtils;
        this.localReaderService = localReaderService;
        this.applicationEventPublisher = applicationEventPublisher;
        this.endlessLoopFixer = endlessLoopFixer;
    }

    /**
     * Downloads one whole remote file into a temp file of its file store and returns the temp
     * path, or NOT_FOUND, OUTDATED or a transfer failure. The result is read from the File-Status
     * header, and the HTTP status code only has to be 200. The method throws only when RestUtils
     * rethrows, as it may for the authorization failure.
     */
    public GetFileResponse getFile(FileMetaInfo remoteFileMetaInfo) {
        // Checked against the declared remote size before any request is made; on shortage the
        // user is asked to pause and the file is reported as ignored, with no network call.
        if (!localReaderService.isSpaceAvailable(remoteFileMetaInfo.fileStore, remoteFileMetaInfo.size)) {
            applicationEventPublisher.publishIgnoredFile(remoteFileMetaInfo.relativePath, remoteFileMetaInfo.fileStore, FileFilterResult.OUT_OF_LOCAL_DISK);
            applicationEventPublisher.publishUserPauseRequest();
            return GetFileResponse.transferFailed(remoteFileMetaInfo, "out of local disk space");
        }

        // Root and remote-style relative path are encoded by HttpParameterUtil, while size and
        // modification time name the expected version of the file; a mismatch is reported back
        // through the OUTDATED File-Status handled below.
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1")
                .queryParam(USERID, getUserid())
                .queryParam("rootEncoded", HttpParameterUtil.encodeFileName(remoteFileMetaInfo.fileStore.getRoot()))
                .queryParam("relativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(remoteFileMetaInfo.relativePath)))
                .queryParam("size", Long.toString(remoteFileMetaInfo.size))
                .queryParam("modificationDateTime", Long.toString(remoteFileMetaInfo.modificationDateTime));

        HttpGet httpGet = new HttpGet(uriBuilder.toUriString());
        // Short-request timeouts are used here, as for partial ranges and track, while page
        // listing uses long timeouts and the event stream very long ones.
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        // Published before the request, so every exit below, including the catch, publishes at
        // least one download-failed or download-finished event to close it.
        applicationEventPublisher.publishDownloadStarted(remoteFileMetaInfo);

        CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
        // The catch below also receives the UnauthorizedUserException and IllegalStateException
        // thrown inside this block, so they too pass through RestUtils.
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                // A 407 only changes the log text; the caller gets the same transfer failure as
                // for any other non-200 code.
                if (statusCode == 407) {
                    LOG.warn("Transfer failed. Failed to get file, statusCode: {} Authentication required ", statusCode);
                } else {
                    LOG.warn("Transfer failed. Failed to get file, statusCode: {}", statusCode);
                }
                return GetFileResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get file, statusCode: " + statusCode);
            }
            // A 200 is still rejected unless ClientHttpUtils recognises the response as coming
            // from the desktop backend.
            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(response);
            if (!isResponseFromDesktopBackend) {
                applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                LOG.warn("Transfer failed. Failed to get file, response is not from DesktopBackend: {}", response);
                return GetFileResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get file, response is not from DesktopBackend: " + response);
            }

            // The outcome is carried in this header rather than in the status code, so a missing
            // header counts as a transfer failure even on a 200.
            Header fileStatusHeader = response.getFirstHeader("File-Status");
            boolean isFileStatusHeaderNotFound = fileStatusHeader == null;
            if (isFileStatusHeaderNotFound) {
                applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                return GetFileResponse.transferFailed(remoteFileMetaInfo, "Network error, File-Status header is missing");
            }
            String fileStatusValue = fileStatusHeader.getValue();
            // valueOf throws IllegalArgumentException for an unknown header value; the catch below
            // then publishes the failure and passes the exception to RestUtils.
            GetFileResponseHeaderFileStatus fileStatus = GetFileResponseHeaderFileStatus.valueOf(fileStatusValue);
            boolean ok = GetFileResponseHeaderFileStatus.OK == fileStatus;
            if (ok) {
                LOG.debug("GET file: {}", remoteFileMetaInfo);
                HttpEntity responseEntity = response.getEntity();
                Activity activity = new Activity(Activity.Type.DOWNLOAD, remoteFileMetaInfo.relativePath, remoteFileMetaInfo.fileStore, remoteFileMetaInfo.size);
                // Reads of the body are reported against the Activity through the publisher; the
                // inner try closes this stream before the outer one closes the response.
                try (InputStream responseContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher, activity, "Read-GetFileResponse-" + SyncPathConverter.toRemotePath(remoteFileMetaInfo.relativePath), responseEntity.getContent(), httpGet)) {
                    // The whole body is consumed into a new temp file in the file store, with the
                    // remote modification time passed along; the caller receives the temp path,
                    // not the final location.
                    AbsoluteSyncPath tempFile = fileUtils.createTempFile(remoteFileMetaInfo.fileStore, responseContent, remoteFileMetaInfo.modificationDateTime);
                    // Published only after the temp file has been written, so an exception while
                    // writing leads to download-failed instead.
                    applicationEventPublisher.publishDownloadFinished(remoteFileMetaInfo);
                    return GetFileResponse.ok(remoteFileMetaInfo, tempFile);
                }
            }

            // The remaining statuses each map to a distinct result: NOT_FOUND, OUTDATED and
            // TRANSFER_FAILED are returned as responses, and AUTHORIZATION_FAILED is thrown.
            boolean notFound = GetFileResponseHeaderFileStatus.NOT_FOUND == fileStatus;
            if (notFound) {
                applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                return GetFileResponse.notFound(remoteFileMetaInfo);
            }

            boolean outdated = GetFileResponseHeaderFileStatus.OUTDATED == fileStatus;
            if (outdated) {
                applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                return GetFileResponse.outdated(remoteFileMetaInfo);
            }

            boolean transferFailed = GetFileResponseHeaderFileStatus.TRANSFER_FAILED == fileStatus;
            if (transferFailed) {
                applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
                return GetFileResponse.transferFailed(remoteFileMetaInfo, "Server side");
            }

            boolean authorizationFailed = GetFileResponseHeaderFileStatus.AUTHORIZATION_FAILED == fileStatus;
            if (authorizationFailed) {
                // Thrown inside the try, so the catch publishes download-failed and RestUtils
                // decides whether the exception leaves this method.
                throw new UnauthorizedUserException("Transfer failed: " + remoteFileMetaInfo + ", " + fileStatus);
            }

            // Reached for any enum value not handled above.
            throw new IllegalStateException("Unexpected response from the server. FileMetaInfo: " + remoteFileMetaInfo + ", status: " + fileStatus);
        } catch (Exception e) {
            applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
            // RestUtils either rethrows the exception or calls the lambda with a type and a
            // message, and the message becomes the transfer-failed text.
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> GetFileResponse.transferFailed(remoteFileMetaInfo, message));
        }
    }

    /**
     * Downloads the byte range named by lfdDownloadState and writes it into the state's temp file,
     * starting at the range's first byte. The state is advanced with segmentCompleted only after a
     * successful write, so every failure path leaves it as it was. Status handling matches
     * getFile, except that the LFD start, failed and finished events carry the download state.
     */
    public GetPartialFileResponse getPartialFile(RemoteFileEvent remoteFileEvent, LFDStateService.LFDDownloadState lfdDownloadState) {

        FileMetaInfo remoteFileMetaInfo = remoteFileEvent.getFileMetaInfo();
        // Both bounds are read once, before the request, and the same start value serves as the
        // query parameter, the Activity offset and the write offset.
        long nextRangeStart = lfdDownloadState.getNextRangeStart();
        long nextRangeEnd = lfdDownloadState.getNextRangeEnd();

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/partial")
                .queryParam(USERID, getUserid())
                .queryParam("rootEncoded", HttpParameterUtil.encodeFileName(remoteFileMetaInfo.fileStore.getRoot()))
                .queryParam("relativePathEncoded", HttpParameterUtil.encodeFileName(SyncPathConverter.toRemotePath(remoteFileMetaInfo.relativePath)))
                .queryParam("size", Long.toString(remoteFileMetaInfo.size))
                .queryParam("modificationDateTime", Long.toString(remoteFileMetaInfo.modificationDateTime))
                .queryParam("rangeStart", Long.toString(nextRangeStart))
                .queryParam("rangeEnd", Long.toString(nextRangeEnd));

        HttpGet httpGet = new HttpGet(uriBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);
        // Announced with the download state so listeners can tell which segment of the file this
        // is.
        applicationEventPublisher.publishLFDDownloadStarted(remoteFileEvent, lfdDownloadState);

        CloseableHttpClient httpClient = desktopBackendHttpClientProvider.get();
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                applicationEventPublisher.publishLFDDownloadFailed(remoteFileEvent, lfdDownloadState);
                LOG.warn("Transfer failed. Failed to get partial file, statusCode: {}", statusCode);
                return GetPartialFileResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get partial file, statusCode: " + statusCode);
            }
            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(response);
            if (!isResponseFromDesktopBackend) {
                applicationEventPublisher.publishLFDDownloadFailed(remoteFileEvent, lfdDownloadState);
                LOG.warn("Transfer failed. Failed to get partial file, response is not from DesktopBackend: {}", response);
                return GetPartialFileResponse.transferFailed(remoteFileMetaInfo, "Transfer failed. Failed get partial file, response is not from DesktopBackend: " + response);
            }

            Header fileStatusHeader = response.getFirstHeader("File-Status");
            boolean isFileStatusHeaderNotFound = fileStatusHeader == null;
            if (isFileStatusHeaderNotFound) {
                applicationEventPublisher.publishLFDDownloadFailed(remoteFileEvent, lfdDownloadState);
                return GetPartialFileResponse.transferFailed(remoteFileMetaInfo, "Network error, File-Status header is missing");
            }
            String fileStatusValue = fileStatusHeader.getValue();
            GetFileResponseHeaderFileStatus fileStatus = GetFileResponseHeaderFileStatus.valueOf(fileStatusValue);
            boolean ok = GetFileResponseHeaderFileStatus.OK == fileStatus;
            if (ok) {
                LOG.debug("GET partial file: {}", remoteFileMetaInfo);
                HttpEntity responseEntity = response.getEntity();
                // The extra nextRangeStart argument gives the offset at which this range begins
                // within the whole file, unlike getFile, whose Activity starts at the beginning.
                Activity activity = new Activity(Activity.Type.DOWNLOAD, remoteFileMetaInfo.relativePath, remoteFileEvent.getFileStore(), remoteFileMetaInfo.size, nextRangeStart);
                try (InputStream responseContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher, activity, "Read-GetPartialFileResponse-" + SyncPathConverter.toRemotePath(remoteFileMetaInfo.relativePath), responseEntity.getContent(), httpGet)) {
                    String temporaryFileName = lfdDownloadState.getTemporaryFileName();
                    FileStore fileStore = remoteFileEvent.getFileStore();
                    AbsoluteSyncPath tempDirectoryAbsolutePath = fileStore.getTempDirectoryAbsolutePath();
                    // The temp file lives in the file store's temp directory under the name kept
                    // in the download state, not in a new file per request.
                    AbsoluteSyncPath temporaryFileAbsolutePath = tempDirectoryAbsolutePath.resolveAsFile(temporaryFileName);
                    Path temporaryFilePath = temporaryFileAbsolutePath.asJavaPath();
                    // Content goes to the file at byte nextRangeStart; for example, a range
                    // starting at 1048576 is written from offset 1048576, leaving earlier bytes in
                    // place.
                    fileWriteUtils.writeFile(temporaryFilePath, responseContent, nextRangeStart);
                }

                // Runs after the content stream is closed, so the state moves to the next segment
                // only once this segment's bytes are fully written.
                lfdDownloadState.segmentCompleted();
                applicationEventPublisher.publishLFDDownloadFinished(remoteFileEvent, lfdDownloadState);
                return GetPartialFileResponse.ok(remoteFileMetaInfo);
            }

            boolean notFound = GetFileResponseHeaderFileStatus.NOT_FOUND == fileStatus;
            if (notFound) {
                applicationEventPublisher.publishLFDDownloadFailed(remoteFileEvent, lfdDownloadState);
                return GetPartialFileResponse.notFound(remoteFileMetaInfo);
            }

            boolean outdated = GetFileResponseHeaderFileStatus.OUTDATED == fileStatus;
            if (outdated) {
                applicationEventPublisher.publishLFDDownloadFailed(remoteFileEvent, lfdDownloadState);
                return GetPartialFileResponse.outdated(remoteFileMetaInfo);
            }

            boolean transferFailed = GetFileResponseHeaderFileStatus.TRANSFER_FAILED == fileStatus;
            if (transferFailed) {
                applicationEventPublisher.publishLFDDownloadFailed(remoteFileEvent, lfdDownloadState);
                return GetPartialFileResponse.transferFailed(remoteFileMetaInfo, "Server side");
            }

            boolean authorizationFailed = GetFileResponseHeaderFileStatus.AUTHORIZATION_FAILED == fileStatus;
            if (authorizationFailed) {
                throw new UnauthorizedUserException("Transfer failed: " + remoteFileMetaInfo + ", " + fileStatus);
            }

            throw new IllegalStateException("Unexpected response from the server. FileMetaInfo: " + remoteFileMetaInfo + ", status: " + fileStatus);
        } catch (Exception e) {
            applicationEventPublisher.publishDownloadFailed(remoteFileMetaInfo);
            // As in getFile, RestUtils rethrows or turns the message into a transfer-failed result
            // for this file.
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> GetPartialFileResponse.transferFailed(remoteFileMetaInfo, message));
        }
    }

    /**
     * Collects every event uploaded after the given time by requesting pages until one reports
     * hasNext false, and merges them into one OK response. For example, with after=1000, a first
     * page with events at 1200 and 1500 and hasNext true makes the next request use after=1500. A
     * non-OK page that still fails after one retry is returned as it is, and the events gathered
     * so far are dropped.
     */
    public GetAllEventsResponse getAllEvents(long after) {

        LOG.debug("Get all events: {}", after);
        List<GetAllEventsResponse.RemoteFileEvent> remoteFileEvents = new ArrayList<>();

        // The loop always runs at least once because hasNext starts true, so lastResponse is set
        // by the time the final return reads it.
        GetAllEventsResponse lastResponse = null;

        boolean hasNext = true;
        long nextAfter = after;
        while (hasNext) {
            lastResponse = internalGetAllEvents(nextAfter);

            // Only TRANSFER_FAILED gets a single repeat; if the repeat fails too, the check below
            // returns that second response.
            boolean transferFailed = lastResponse.status == GetAllEventsResponse.Status.TRANSFER_FAILED;
            if (transferFailed) {
                LOG.warn("Repeat internalGetAllEvents once more, after: {}", nextAfter);
                lastResponse = internalGetAllEvents(nextAfter);
            }

            boolean ok = lastResponse.status == GetAllEventsResponse.Status.OK;
            // Any other non-OK status, such as a failure the repeat did not clear, ends the whole
            // listing at once.
            if (!ok) {
                return lastResponse;
            }

            remoteFileEvents.addAll(lastResponse.remoteFileEvents);
            hasNext = lastResponse.hasNext;
            if (hasNext) {
                long previousNextAfter = nextAfter;
                LOG.debug("nextAfter before: {}/{}", Instant.ofEpochMilli(nextAfter), nextAfter);
                // The next cursor is the largest lastUploadDateTime on this page. A page that is
                // empty while hasNext is true throws here, outside any try, so the exception
                // leaves getAllEvents.
                nextAfter = lastResponse.remoteFileEvents.parallelStream()
                                                         .map(GetAllEventsResponse.RemoteFileEvent::getFileMetaInfo)
                                                         .mapToLong(fmi -> fmi.lastUploadDateTime)
                                                         .max()
                                                         .orElseThrow(() -> new IllegalStateException("Must not happen"));
                LOG.debug("nextAfter after: {}/{}", Instant.ofEpochMilli(nextAfter), nextAfter);

                // If all events on a page share the current cursor value, for example every one at
                // 1500 with nextAfter already 1500, the cursor cannot move. The fixer is called,
                // and the loop goes on with the value just computed.
                if (previousNextAfter >= nextAfter) {
                    LOG.error("Client is in an endless all-items loop: {}/{}, last size: {}", Instant.ofEpochMilli(nextAfter), nextAfter, lastResponse.remoteFileEvents.size());
                    endlessLoopFixer.fixActiveAndAllItemsEndlessLoop();
                }
            }
        }

        long numberOfEvents = remoteFileEvents.size();
        // Min and max are computed only for the log line; an empty result logs "-" for both.
        OptionalLong optionalMin = remoteFileEvents.stream().mapToLong(rfe -> rfe.getFileMetaInfo().lastUploadDateTime).min();
        OptionalLong optionalMax = remoteFileEvents.stream().mapToLong(rfe -> rfe.getFileMetaInfo().lastUploadDateTime).max();
        LOG.info("Number of events after {}/{} is {}, min/max: {}/{}", Instant.ofEpochMilli(after), after, numberOfEvents, optionalMin.isPresent() ? optionalMin.getAsLong() : "-", optionalMax.isPresent() ? optionalMax.getAsLong() : "-");
        // hasNext is false because every page has been merged, and the server time comes from the
        // last page fetched.
        return GetAllEventsResponse.ok(remoteFileEvents, lastResponse.systemDateTime, false);
    }

    /**
     * Returns drive stream events, with backup stream events appended when the drive call
     * succeeded and backup is enabled in the current settings. A failed drive call is returned at
     * once without querying backup. If either list is null after the backup call, the drive
     * response is returned alone, so a backup failure does not surface to the caller.
     */
    public GetAllEventsStreamResponse getAllEventsStream(long after) {
        /*  Drive and Backup are allowed */
        GetAllEventsStreamResponse getAllEventsStreamResponseDrive = internalGetAllEventsStream(MONO_DRIVE_PREFIX, after);
        /* Call track and ignore any errors */
        getTrack();

        if (getAllEventsStreamResponseDrive.status == GetAllEventsStreamResponse.Status.OK &&
                settingsProvider.get().getBackupSettings().isEnabled()) {
            GetAllEventsStreamResponse getAllEventsStreamResponseBackup = internalGetAllEventsStream(MONO_BACKUP_PREFIX, after);
            // Append backup events to the drive events
            List<GetAllEventsResponse.RemoteFileEvent> remoteFileEvents = getAllEventsStreamResponseDrive.remoteFileEvents;
            if (remoteFileEvents != null && getAllEventsStreamResponseBackup.remoteFileEvents != null) {
                // Adds the backup events to the list held by the drive response itself, then wraps
                // that same list in a new OK response.
                remoteFileEvents.addAll(getAllEventsStreamResponseBackup.remoteFileEvents);
                return GetAllEventsStreamResponse.ok(remoteFileEvents);
            }
        }

        return getAllEventsStreamResponseDrive;
    }

    /**
     * Public entry for the track ping; only exceptions reach the caller, never the response.
     */
    public void getTrack() {
        /* Ignore any result. */
        internalGetTrack();
    }

    /**
     * Fetches one page of events after the given time from the desktop backend on the background
     * client with long timeouts. The whole JSON body is deserialized into GetAllEventsResponse and
     * returned as it is when its own status is OK. Other statuses are turned into new failure
     * responses or exceptions, so getAllEvents only ever sees OK or TRANSFER_FAILED.
     */
    private GetAllEventsResponse internalGetAllEvents(long after) {

        LOG.debug("InternalGetAllEvents | Get all events: {}", after);
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/events")
                                                                        .queryParam(USERID, getUserid())
                                                                        .queryParam("after", after);

        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForLongRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            HttpEntity responseEntity = response.getEntity();

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("Transfer failed. Failed to get recent remoteFileEvents, statusCode: {}", statusCode);
                return GetAllEventsResponse.transferFailed("Transfer failed. Failed to get recent remoteFileEvents, statusCode: " + statusCode);
            }
            boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(response);
            if (!isResponseFromDesktopBackend) {
                LOG.warn("Transfer failed. Failed to get recent remoteFileEvents, response is not from DesktopBackend: {}", response);
                return GetAllEventsResponse.transferFailed("Transfer failed. Failed get recent remoteFileEvents, response is not from DesktopBackend: " + response);
            }

            // The decorator name includes the cursor, so throughput log lines can be matched to
            // the page request.
            try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-GetRemoteFileEventsResponse-" + after, responseEntity.getContent(), httpGet)) {
                GetAllEventsResponse getAllEventsResponse = serializerUtils.toObject(responseContent, GetAllEventsResponse.class);

                GetAllEventsResponse.Status status = getAllEventsResponse.status;
                boolean ok = GetAllEventsResponse.Status.OK == status;
                if (ok) {
                    LOG.debug("InternalGetAllEvents | Number of events after {} is {}", after, getAllEventsResponse.remoteFileEvents.size());
                    return getAllEventsResponse;
                }

                boolean transferFailed = GetAllEventsResponse.Status.TRANSFER_FAILED == status;
                if (transferFailed) {
                    LOG.warn("Transfer failed. Cannot get recent remoteFileEvents after: {}", after);
                    // The server's own message is kept and appended to a local description
                    // carrying the cursor.
                    return GetAllEventsResponse.transferFailed("Transfer failed. Cannot get recent remoteFileEvents after: " + after + ", message: " + getAllEventsResponse.message);
                }

                boolean authorizationFailed = GetAllEventsResponse.Status.AUTHORIZATION_FAILED == status;
                if (authorizationFailed) {
                    // Thrown inside the try, so the catch hands it to RestUtils, which decides
                    // whether getAllEvents sees an exception or a transfer failure.
                    throw new UnauthorizedUserException("Transfer failed. Cannot get recent remoteFileEvents after: " + after);
                }

                throw new IllegalStateException("Unhandled state. Cannot get recent remoteFileEvents after: " + after + ", response: " + getAllEventsResponse);
            }
        } catch (Exception e) {
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> GetAllEventsResponse.transferFailed(message));
        }
    }

    /**
     * Builds the stream request for one root: the drive root goes to the storage server and any
     * other root to the backup server, both at /v3/sync/stream with the Base64-encoded root as "p"
     * and the cursor as "since". Very long timeouts are set because the body is read line by line
     * until the server closes it.
     */
    private GetAllEventsStreamResponse internalGetAllEventsStream(String root, long after) {

        LOG.debug("InternalGetAllEvents | Get all events after: {}", after);
        String environment = runtimeClientSettings.getEnvironment();
        UriComponentsBuilder uriComponentsBuilder;
        if (root.equals(MONO_DRIVE_PREFIX)) {
            uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getStorageServerURI() + "/v3/sync/stream")
                                                       .queryParam("p", Base64Encoder.encodePathToMonoCompatibleBase64(root))
                                                       .queryParam("since", after);
        } else {
            //backup
            uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getBackupServerURI() + "/v3/sync/stream")
                                                       .queryParam("p", Base64Encoder.encodePathToMonoCompatibleBase64(root))
                                                       .queryParam("since", after);
        }

        // The user id is added only when the runtime environment string equals "e2e"; other
        // environments send no user id on this request.
        if ("e2e".equals(environment)) {
            uriComponentsBuilder.queryParam(USERID, getUserid());
        }


        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForVeryLongRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        return getGetAllEventsStreamResponse(root, after, httpGet, httpClient);
    }

    /**
     * Runs the stream request and hands a 200 response to the body parser while the response is
     * still open, so the response is closed only after parsing ends. Exceptions from executing the
     * request are logged in short or full form by logRemoteQueryWarning, then passed to RestUtils.
     */
    private GetAllEventsStreamResponse getGetAllEventsStreamResponse(String root, long after, HttpGet httpGet, CloseableHttpClient httpClient) {
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            HttpEntity responseEntity = response.getEntity();

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("Transfer failed. Failed to get recent remoteFileEvents, statusCode: {}", statusCode);
                return GetAllEventsStreamResponse.transferFailed("Transfer failed, statusCode: " + statusCode);
            }

            // Starts empty for each request and is filled by the parser with every "data:" record
            // received.
            List<GetAllEventsStreamData> getAllEventsStreamResponseList = new ArrayList<>();

            return getGetAllEventsStreamResponse(root, after, httpGet, responseEntity, getAllEventsStreamResponseList);
        } catch (Exception e) {
            logRemoteQueryWarning("An error occurred while requesting/processing the all events stream", e);
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> GetAllEventsStreamResponse.transferFailed(message));
        }
    }

    @NotNull
    private GetAllEventsStreamResponse getGetAllEventsStreamResponse(String root, long after, HttpGet httpGet, HttpEntity responseEntity, List<GetAllEventsStreamData> getAllEventsStreamResponseList) {
        try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-GetAllRemoteEventsStreamResponse" + after, responseEntity.getContent(), httpGet)) {
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(responseContent, StandardCharsets.UTF_8));
            String inputStr;
            LOG.debug("Start reading stream records");
            while ((inputStr = streamReader.readLine()) != null) {
                // Blank lines separate records in this format and carry no data.
                if ("".equals(inputStr))
                    continue;

                if (inputStr.startsWith("data:")) {
                    // Only the five prefix characters are removed; for "data: {...}" the leading
                    // space stays and is passed to the deserializer with the JSON.
                    String inputStrTmp = inputStr.substring("data:".length());
                    GetAllEventsStreamData getAllEventsStreamData = serializerUtils.toObject(inputStrTmp, GetAllEventsStreamData.class);
                    getAllEventsStreamResponseList.add(getAllEventsStreamData);
                } else {
                    /* Log a warning and ignore unexpected records */
                    LOG.warn("Unexpected event record received. Ignored. Event details: {}", inputStr);
                }
            }
            LOG.debug("Finished reading stream records");
            // Records without a Path are dropped before conversion, and each remaining one is
            // turned into an event using the user id read from the current settings.
            List<GetAllEventsResponse.RemoteFileEvent> events = getAllEventsStreamResponseList.stream()
                                                                                              .filter(state -> state.Path != null)
                                                                                              .map(state -> RemoteFileEventUtils.createFileMetaInfoFromGetAllEventsStreamResponse(settingsProvider.get().getUserid(), state))
                                                                                              .collect(Collectors.toList());
            if (!getAllEventsStreamResponseList.isEmpty()) {
                // The logged count covers every record read, including those later dropped for a
                // null Path.
                LOG.info("GetAllEventsStreamAPI for path: {}, since: {}, count: {}", root, after, getAllEventsStreamResponseList.size());
            }

            return GetAllEventsStreamResponse.ok(events);
        } catch (IOException e) {
            // Socket timeouts and socket errors are logged without a stack trace; any other
            // IOException is logged with it.
            if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                /* Socket problems are logged without the stack trace */
                LOG.error("An IOException occurred while processing the all events stream response. Socket Exception occurred.  since: {}", after);
            } else {
                LOG.error("An IOException occurred while processing the all events stream response", e);
            }
            return GetAllEventsStreamResponse.transferFailed(e.getMessage());
        } catch (Exception e) {
            LOG.error("An error occurred while processing the all events stream response", e);
            return GetAllEventsStreamResponse.transferFailed(e.getMessage());
        }
    }

    /**
     * Sends a parameterless GET to the backend track endpoint and checks only the status code; the
     * body is never read. Exceptions go through RestUtils like the other requests.
     */
    private GetTrackResponse internalGetTrack() {

        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/track");
        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                LOG.warn("Transfer failed. Failed to push track event, statusCode: {}", statusCode);
                return GetTrackResponse.transferFailed("Transfer failed. Failed to get recent remoteFileEvents, statusCode: " + statusCode);
            }

            return GetTrackResponse.ok();
        } catch (Exception e) {
            return restUtils.getResponseMessageOrRethrow(e, (type, message) -> GetTrackResponse.transferFailed(message));
        }
    }

    /**
     * Settings are read again on every call, so a changed user id applies from the next request
     * on.
     */
    private String getUserid() {
        Settings settings = settingsProvider.get();
        return settings.getUserid();
    }

    /**
     * Fetches all backup events.
     *
     * @return all backup events, or null if the backup events could not be fetched.
     */
    public GetAllEventsStreamResponse getAllBackupEventsStream() {
        // A cursor of 0 asks for the backup stream from its start rather than from a stored
        // position.
        GetAllEventsStreamResponse getAllEventsStreamResponseBackup = internalGetAllEventsStream(MONO_BACKUP_PREFIX, 0L);
        List<GetAllEventsResponse.RemoteFileEvent> remoteFileEvents = new ArrayList<>();
        // The freshly created list is non-null, so only the backup response's list decides between
        // returning a copy and returning null.
        if (remoteFileEvents != null && getAllEventsStreamResponseBackup.remoteFileEvents != null) {
            remoteFileEvents.addAll(getAllEventsStreamResponseBackup.remoteFileEvents);
            return GetAllEventsStreamResponse.ok(remoteFileEvents);
        }
        return null;
    }

    /**
     * Logs a warning for a failed stream request. A null cause logs just the message. When the
     * exception or its innermost cause is an UnknownHostException, only the exception text and its
     * direct cause are logged, without a stack trace. Otherwise the full stack trace is logged.
     */
    private void logRemoteQueryWarning(String message, Throwable cause) {
        if (cause == null) {
            LOG.warn(message);
            return;
        }

        Throwable root = cause;
        // Walks the cause chain down to the innermost throwable, which is then checked for
        // UnknownHostException.
        while (root.getCause() != null) {
            root = root.getCause();
        }

        if (cause instanceof UnknownHostException || root instanceof UnknownHostException) {
            StringBuilder sb = new StringBuilder();
            sb.append(cause.toString());
            // The short form has at most two parts: for example an IOException wrapping an
            // UnknownHostException logs as "IOException text - UnknownHostException text".
            if (cause.getCause() != null) {
                sb.append(" - ").append(cause.getCause().toString());
            }

            LOG.warn("{}: {}", message, sb.toString());
        } else {
            LOG.warn(message, cause);
        }
    }

}
