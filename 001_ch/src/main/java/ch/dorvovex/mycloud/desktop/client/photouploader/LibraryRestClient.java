/*
 * Talks to a media library backend over HTTP to create and list albums, upload photos in one
 * request, check which photos the server already has, add existing photos to albums, fetch
 * thumbnails, and run a large-file upload in three steps: open a session, send each segment, then
 * finalize. Each call builds its URL from the backend URI in runtime settings, sets the user agent
 * and a timeout class, runs the request through the shared HTTP helper on the background client,
 * and wraps the status code and parsed body in a RestResponse. Two pieces of state are shared
 * across calls. One is the list of single-photo PUTs in flight, which cancelCurrentUploads aborts.
 * The other is a connected flag, set from websocket reader state events, that gates segment
 * uploads. Segment and finalize requests are addressed by a transfer identifier supplied by the
 * caller.
 */
package ch.dorvovex.mycloud.desktop.client.photouploader;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.WebSocketReaderStateChangedEvent;
import ch.dorvovex.mycloud.desktop.client.exception.ConnectionException;
import ch.dorvovex.mycloud.desktop.client.exception.SegmentChangedDuringUploadException;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAddPhotoToAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestCreateAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestCreateLFUIdentifierDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUFinalizeUploadDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUFinalizeUploadResponseDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUIdentifierDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestLFUUploadChunkResponseDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.dto.RequestPhotosInAlbumDTO;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.AvailableAlbumsResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.CreateAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUInitiateResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUUploadChunkResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.LFUUploadFinalizeResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.PhotosInAlbumResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.RestResponse;
import ch.dorvovex.mycloud.desktop.client.photouploader.responses.VerifyPhotosResponse;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.Base64Encoder;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;
import ch.dorvovex.mycloud.desktop.client.util.file.Activity;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.ForegroundInputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Wrapper Class for Media Backend Client API
 */
@Component
public class LibraryRestClient implements LibraryClientService {

    private static final Logger LOG = LoggerFactory.getLogger(LibraryRestClient.class);

    /**
     * Pattern for the Content-Disposition modification date: abbreviated weekday, day, abbreviated
     * month name, four-digit year, 24-hour time and a numeric zone offset. It is always formatted
     * with the English locale, so day and month names do not follow the machine's locale.
     */
    private final static String CONTENT_DISPOSITION_DATETIME_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
    /**
     * The trailing 'Z' is a quoted literal, not a zone field, so the text is only true UTC because
     * createISO8601DateString sets the formatter's zone to UTC.
     */
    private final static String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final ApplicationEventPublisher applicationEventPublisher;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ClientHttpUtils clientHttpUtils;
    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final SerializerUtils serializerUtils;
    private final FileUtils fileUtils;

    /**
     * Single-photo PUT requests currently streaming. uploadPictureToAlbum adds each one before it
     * executes and removes it once a response arrives. cancelCurrentUploads aborts every entry and
     * empties the list.
     */
    private final ArrayList<HttpPut> activeUploads;
    /**
     * Written only by onWebSocketReaderStateChangedEvent. As a boolean field it starts false, so
     * uploadLFUChunk returns status -1 until a CONNECTED event has been received.
     */
    private boolean isConnected;

    /**
     * GET request that can carry a body. Apache's plain HttpGet cannot hold an entity, so this
     * extends the entity-enclosing base and reports its method as GET. verifyUploadedPhotos uses
     * it to send its identifier list as JSON.
     */
    public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
        public final static String METHOD_NAME = "GET";

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }

    /**
     * Injects the collaborators and starts with no tracked uploads. isConnected keeps its default
     * of false.
     */
    @Autowired
    public LibraryRestClient(RuntimeClientSettings runtimeClientSettings,
                             ClientHttpUtils clientHttpUtils,
                             BackgroundHttpClientProvider backgroundHttpClientProvider,
                             SerializerUtils serializerUtils,
                             ApplicationEventPublisher applicationEventPublisher,
                             FileUtils fileUtils) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.clientHttpUtils = clientHttpUtils;
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.serializerUtils = serializerUtils;
        this.applicationEventPublisher = applicationEventPublisher;
        this.activeUploads = new ArrayList<>();
        this.fileUtils = fileUtils;
    }

    /**
     * Sends a PUT with the album name as JSON. A 409 returns the status with a message and no
     * payload instead of throwing, so callers can treat an existing album apart from other
     * failures. Any status other than 201 returns the status and the server's reason phrase. A 201
     * parses the body into the album DTO.
     */
    @Override
    public RestResponse<CreateAlbumResponse> createAlbum(String albumName) {
        // Passing -1 to getLibraryUrl removes the instance placeholder from the base URL.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getLibraryUrl(-1) + "/v2/photos/projects");
        final RequestCreateAlbumDTO requestCreateAlbumDTO = new RequestCreateAlbumDTO(albumName);

        final String body = serializerUtils.toJSON(requestCreateAlbumDTO);
        final StringEntity params = new StringEntity(body, ContentType.APPLICATION_JSON);

        HttpPut httpPut = new HttpPut(uriComponentsBuilder.toUriString());
        httpPut.setEntity(params);
        httpPut.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpPut);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        // try-with-resources closes the response on the early returns as well as after the body is
        // parsed.
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPut)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            // The conflict check comes before the generic non-201 check; without this order a 409
            // would be logged as a warning and lose its distinct message.
            if (HttpStatus.SC_CONFLICT == statusCode) {
                LOG.debug("Album already exists, albumName {}", albumName);
                return new RestResponse<>(statusCode, "Album already exists", null);

            } else if (HttpStatus.SC_CREATED != statusCode) {
                LOG.warn("Create Album failed, statusCode: {}, albumName: {} ", statusCode, albumName);
                return new RestResponse<>(statusCode, statusLine.getReasonPhrase(), null);
            }

            // The body is only read on 201, when it is expected to hold the new album.
            final InputStream responseBody = response.getEntity().getContent();
            CreateAlbumResponse createAlbumResponse = new CreateAlbumResponse(serializerUtils.toObject(responseBody, RequestAlbumDTO.class));
            return new RestResponse<>(statusCode, null, createAlbumResponse);

        } catch (Exception e) {
            LOG.error("createAlbum Exception: ", e);
            throw new ConnectionException("Couldn't create new Album");
        }
    }

    /**
     * Streams one photo in a single PUT. The album identifier and photo name go into query
     * parameters as Base64 without trailing '=' padding, and the URL-encoded name goes into the
     * header filename. The caller's fileSize becomes the declared request length. Every failure
     * path ends in a null return plus an upload-failed event, so callers get null rather than an
     * exception.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public RestResponse uploadPictureToAlbum(final FileMetaInfo fileMetaInfo, final String albumIdentifier,
                                             String photoName, final long modificationDate, final long fileSize,
                                             final InputStream content) {
        // getBytes() with no argument uses the platform default charset, so non-ASCII names encode
        // according to the machine's settings.
        String projectEncoded = Base64Encoder.toBase64WithoutEqualsAtTheEnd(albumIdentifier.getBytes());
        String photoNameEncoded = Base64Encoder.toBase64WithoutEqualsAtTheEnd(photoName.getBytes());

        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getLibraryUrl(-1) + "/v2/photos/assets/")
                .queryParam("project", projectEncoded).queryParam("p", photoNameEncoded);

        HttpPut httpPut = new HttpPut(uriComponentsBuilder.toUriString());
        // The one-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into '+'. The reassignment also means the later warning logs the encoded name.
        photoName = URLEncoder.encode(photoName);
        // The modification date is formatted with createDispositionHeaderCompatibleDate and
        // quoted, next to the quoted encoded filename.
        httpPut.addHeader("Content-Disposition",
                "attachement; modification-date=\"" + createDispositionHeaderCompatibleDate(modificationDate) + "\"; filename=\"" + photoName + "\"");
        // Content-Type is always declared as JPEG, whatever the actual file is.
        httpPut.addHeader(HTTP.CONTENT_TYPE, ContentType.IMAGE_JPEG.toString());
        httpPut.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());
        // Registered before execution so cancelCurrentUploads can abort it while the body is still
        // streaming.
        activeUploads.add(httpPut);

        // The whole file travels in one request, so it gets the very-long timeout class.
        clientHttpUtils.setTimeoutsForVeryLongRequest(httpPut);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        // The activity carries the full file size as the progress total for the throughput
        // decorator.
        Activity activity = new Activity(Activity.Type.MEDIA_UPLOAD, fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size);
        // The decorator wraps the caller's stream and is tied to this request. It is closed when
        // this try block exits on any path.
        try (final InputStream requestContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                activity,
                "Write-FileCreateRequest-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                content,
                httpPut)) {

            // The stream is only read while execute runs. fileSize is sent as the Content-Length,
            // so it must match the number of bytes the stream delivers.
            httpPut.setEntity(new InputStreamEntity(requestContent, fileSize));

            try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPut)) {
                final StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();

                // A status other than 200 is only logged; the status is still returned to the
                // caller.
                if (HttpStatus.SC_OK != statusCode) {
                    LOG.warn("Upload Photo failed. statusCode: {}, photoName: {}, albumIdentifier: {} ", statusCode, photoName, albumIdentifier);
                }
                // Removal happens once any response arrives, before the status is returned.
                activeUploads.remove(httpPut);
                return new RestResponse<>(statusCode, "", null);

            } catch (Exception e) {
                // Converted to ConnectionException, which the outer catch below catches in turn.
                LOG.error("Upload Photo Exception: ", e);
                throw new ConnectionException("Couldn't upload Picture to Album");
            }
        } catch (Exception e) {
            // Reached for any failure, including the ConnectionException thrown just above. The
            // failure is published as an event and null is returned instead of a RestResponse.
            applicationEventPublisher.publishUploadFailed(fileMetaInfo);
            return null;
        }
    }

    /**
     * Sends a GET for the project list. A status other than 200 returns only the status. A 200
     * parses a JSON array of album DTOs.
     */
    @Override
    public RestResponse<AvailableAlbumsResponse> getExistingAlbums() {
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getLibraryUrl(-1) + "/v2/photos/projects");

        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        httpGet.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("could not receive existing albums, statusCode: {}", statusCode);
                return new RestResponse<>(statusCode, null, null);
            }

            InputStream responseBody = response.getEntity().getContent();

            // Arrays.asList gives a fixed-size list backed by the deserialized array; adding to it
            // or removing from it throws.
            List<RequestAlbumDTO> requestAlbumDTOList =
                    Arrays.asList(serializerUtils.toListOfObjects(responseBody, RequestAlbumDTO[].class));
            AvailableAlbumsResponse availableAlbumsResponse = new AvailableAlbumsResponse(requestAlbumDTOList);
            return new RestResponse<>(statusCode, null, availableAlbumsResponse);

        } catch (Exception e) {
            // Any exception, including a parse failure, becomes a ConnectionException.
            LOG.error("getAlbumList Exception: ", e);
            throw new ConnectionException("Couldn't request available Albums");
        }
    }

    /**
     * Sends the identifiers as a JSON body on a GET to the verify endpoint with activeOnly=true.
     * On 200 it parses the returned JSON string array, which it stores as the photos already
     * uploaded.
     */
    @Override
    public RestResponse<VerifyPhotosResponse> verifyUploadedPhotos(final List<String> identifierList) {
        try {
            HttpGetWithEntity httpGet = new HttpGetWithEntity();
            final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.
                    fromUriString(getLibraryUrl(-1) + "/photos/assets/verify").queryParam("activeOnly", "true");

            // new URI is the only call here that throws URISyntaxException. That is the one case
            // that returns null.
            httpGet.setURI(new URI(uriComponentsBuilder.toUriString()));
            httpGet.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

            String body = serializerUtils.toJSON(identifierList);
            // The identifier list is serialized as-is into the request body; an empty list still
            // sends a JSON array.
            httpGet.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));

            CloseableHttpClient httpClient = backgroundHttpClientProvider.get();

            // Uses the long timeout class rather than the short one used by the album lookups.
            clientHttpUtils.setTimeoutsForLongRequest(httpGet);

            // Failures during execution or parsing go to the inner catch and become
            // ConnectionException. Failures earlier in the method, other than URISyntaxException,
            // propagate unchanged.
            try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
                final StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();

                if (statusCode != HttpStatus.SC_OK) {
                    LOG.warn("could not receive existing albums, statusCode: {}", statusCode);
                    return new RestResponse<>(statusCode, null, null);
                }

                InputStream responseBody = response.getEntity().getContent();

                List<String> alreadyUploadedPhotos = Arrays.asList(serializerUtils.toListOfObjects(responseBody, String[].class));
                VerifyPhotosResponse verifyPhotosResponse = new VerifyPhotosResponse(alreadyUploadedPhotos);
                return new RestResponse<>(statusCode, null, verifyPhotosResponse);

            } catch (Exception e) {
                LOG.error("verifyUploadedPhotos Exception: ", e);
                throw new ConnectionException("Couldn't verify uploaded photos");
            }
        } catch (URISyntaxException e) {
            LOG.warn("URI Exception: ", e);
            return null;
        }
    }

    /**
     * Sends a GET for one album by identifier. On 200 it parses a single photos-in-album DTO. Any
     * other status returns only the status, and exceptions become ConnectionException.
     */
    @Override
    public RestResponse<PhotosInAlbumResponse> getPhotosInAlbum(String albumIdentifier) {
        // albumIdentifier is concatenated into the path as given.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getLibraryUrl(-1) + "/v2/album//" +
                albumIdentifier);

        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        httpGet.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("could not receive existing albums, statusCode: {}", statusCode);
                return new RestResponse<>(statusCode, null, null);
            }

            InputStream responseBody = response.getEntity().getContent();

            RequestPhotosInAlbumDTO requestPhotosInAlbumDTO = serializerUtils.toObject(responseBody, RequestPhotosInAlbumDTO.class);
            PhotosInAlbumResponse requestAvailableAlbumsResponse = new PhotosInAlbumResponse(requestPhotosInAlbumDTO);
            return new RestResponse<>(statusCode, null, requestAvailableAlbumsResponse);

        } catch (Exception e) {
            LOG.error("getAlbumList Exception: ", e);
            throw new ConnectionException("Couldn't request available Albums");
        }
    }

    /**
     * Sends a PUT with the photo identifiers wrapped in a JSON DTO. 204 means success. Every other
     * status is returned with a failure message rather than thrown, so callers must check the
     * code.
     */
    @Override
    public RestResponse addExistingPhotoToAlbum(final String albumIdentifier, final List<String> photoIdentifier) {
        // albumIdentifier is appended to the path as given, with no Base64 step like the one in
        // uploadPictureToAlbum.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.
                fromUriString(getLibraryUrl(-1) + "/v2/album/assets//" + albumIdentifier);
        final RequestAddPhotoToAlbumDTO requestAddPhotoToAlbumDTO = new RequestAddPhotoToAlbumDTO(photoIdentifier);

        HttpPut httpPut = new HttpPut(uriComponentsBuilder.toUriString());
        String bodyContent = serializerUtils.toJSON(requestAddPhotoToAlbumDTO);
        LOG.info("test: {}", bodyContent);
        StringEntity body = new StringEntity(bodyContent, ContentType.APPLICATION_JSON);

        httpPut.setEntity(body);

        httpPut.addHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
        httpPut.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpPut);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPut)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (HttpStatus.SC_NO_CONTENT == statusCode) {
                return new RestResponse<>(statusCode, "Added photos to album", null);
            }
            return new RestResponse<>(statusCode, "Couldn't add photos to Album", null);

        } catch (Exception e) {
            LOG.error("add photos to album Exception: ", e);
            throw new ConnectionException("Couldn't add photos to Album");
        }
    }

    /**
     * Fetches a thumbnail of the requested size. This is the only call that passes a real instance
     * number, so getLibraryUrl replaces the placeholder. For example, instance 3 turns
     * "_INSTANCE_" into "3".
     */
    @Override
    public RestResponse<BufferedImage> requestThumbnail(final String photoIdentifier, final int width, final int height,
                                                        final int libraryInstance) {
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.
                fromUriString(getLibraryUrl(libraryInstance) + "/thumbnail/" + photoIdentifier).
                queryParam("width", String.valueOf(width)).queryParam("height", String.valueOf(height));

        HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        httpGet.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpGet);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        // Preset to 400 so that if execute throws before a response exists, the returned
        // RestResponse still carries a status.
        int statusCode = HttpStatus.SC_BAD_REQUEST;
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
            final StatusLine statusLine = response.getStatusLine();
            statusCode = statusLine.getStatusCode();
            final HttpEntity entity = response.getEntity();
            final InputStream content = entity.getContent();
            // The status is not checked before decoding. ImageIO.read returns null when no
            // registered reader recognizes the bytes, so a non-image error body gives the real
            // status with a null image.
            BufferedImage image = ImageIO.read(new BufferedInputStream(content));

            return new RestResponse<>(statusCode, "", image);
        } catch (IOException e) {
            LOG.error("Request to retrieve thumbnail failed", e);
            return new RestResponse<>(statusCode, "couldn't fetch picture", null);
        }
    }

    /**
     * Opens a large-file upload session. Both date fields get the same current time, formatted in
     * the fixed ISO pattern with a literal 'Z' in the UTC time zone.
     */
    @Override
    public RestResponse<LFUInitiateResponse> initiateLargeFileUpload(final FileMetaInfo fileMetaInfo) {
        final Date date = new Date();
        long timestamp = date.getTime();

        // The DTO carries the file name, the size and two formatted copies of the same timestamp.
        final RequestCreateLFUIdentifierDTO requestCreateLFUIdentifierDTO = new RequestCreateLFUIdentifierDTO(fileMetaInfo.getFileName(),
                fileMetaInfo.getSize(),
                createISO8601DateString(timestamp),
                createISO8601DateString(timestamp));

        // The session is opened with a POST to the lfu endpoint, outside the v2 path.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(getLibraryUrl(-1) + "/photos/assets/lfu");

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        String bodyContent = serializerUtils.toJSON(requestCreateLFUIdentifierDTO);
        StringEntity body = new StringEntity(bodyContent, ContentType.APPLICATION_JSON);

        httpPost.setEntity(body);

        httpPost.addHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
        httpPost.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            // Only 200 counts as an opened session; any other status returns without a payload.
            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("could not initiate media uploader LFU: {}", statusCode);
                return new RestResponse<>(statusCode, null, null);
            }

            InputStream responseBody = response.getEntity().getContent();

            // The parsed identifier DTO is wrapped for the caller.
            RequestLFUIdentifierDTO requestLFUIdentifierDTO = serializerUtils.toObject(responseBody, RequestLFUIdentifierDTO.class);
            LFUInitiateResponse lfuInitiateResponse = new LFUInitiateResponse(requestLFUIdentifierDTO);
            return new RestResponse<>(statusCode, null, lfuInitiateResponse);

        } catch (Exception e) {
            LOG.error("initialize media uploader LFU Exception: ", e);
            throw new ConnectionException("Couldn't add photos to Album");
        }
    }

    /**
     * Uploads one segment of a large file. If disconnected it returns status -1 without touching
     * the network. If the segment bytes cannot be read, or the segment changed during upload, it
     * returns null. A non-200 status publishes a failed event and returns that status. On success
     * it records the segment's ETag on the upload state, publishes a finished event and returns
     * the parsed chunk response. Any other exception returns null while connected and -1 once
     * disconnected, so callers can tell a dropped connection from other failures.
     */
    @Override
    public RestResponse<LFUUploadChunkResponse> uploadLFUChunk(MediaFile mediaFile, LFUStateService.LFUUploadState lfuUploadState,
                                                               LFUStateService.LFUUploadState.LFUSegmentState lfuSegmentState) {
        if (!this.isConnected) {
            return new RestResponse<>(-1, null, null);
        }

        FileMetaInfo fileMetaInfo = mediaFile.getFileMetaInfo();
        // path() appends to the base URL. For example, transfer "abc" and segment index 2 give
        // ".../photos/assets/lfu/abc/2".
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.
                fromUriString(getLibraryUrl(-1))
                .path("/photos/assets/lfu/" + lfuUploadState.getTransferIdentifier() + "/" + Integer.toString(lfuSegmentState.getIndex()));

        // The absolute file path is rebuilt from the file store's root directory and the relative
        // path.
        AbsoluteSyncPath fileAbsolutePath = SyncPathConverter.absolutePath(fileMetaInfo.fileStore.getRootDirectory(), fileMetaInfo.relativePath);
        // Reads getSize() bytes starting at getStart() into memory. The same array is later passed
        // to lfuUploadState.uploaded.
        Optional<byte[]> optionalContentToUpload = fileUtils.readFileBytes(fileAbsolutePath, lfuSegmentState.getStart(), lfuSegmentState.getSize());
        if (optionalContentToUpload.isEmpty()) {
            return null;
        }

        byte[] contentToUpload = optionalContentToUpload.get();
        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        httpPost.addHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_OCTET_STREAM.toString());
        httpPost.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        // Very-long timeouts apply to each segment request.
        clientHttpUtils.setTimeoutsForVeryLongRequest(httpPost);

        // The start offset is given to the activity so progress for this segment begins at its
        // place in the file rather than at zero.
        Activity activity = new Activity(Activity.Type.MEDIA_UPLOAD, fileMetaInfo.relativePath, fileMetaInfo.fileStore, fileMetaInfo.size, lfuSegmentState.getStart());
        try (final InputStream requestContent = new ForegroundInputStreamThroughputLoggerDecorator(applicationEventPublisher,
                activity,
                "Write-UploadLFURequest-" + lfuUploadState.getTransferIdentifier(),
                new ByteArrayInputStream(contentToUpload),
                httpPost)) {

            // The declared length is the array's length, so Content-Length equals the bytes
            // actually read.
            httpPost.setEntity(new InputStreamEntity(requestContent, contentToUpload.length));
            // The started event is published before execution, with the transferred byte count as
            // it stands before this segment.
            applicationEventPublisher.publishLFUUploadStarted(fileMetaInfo, lfuUploadState.getTransferIdentifier(), lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());

            CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
            try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {

                final HttpEntity responseEntity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();

                final int statusCode = statusLine.getStatusCode();
                // A failed event is published before returning. The upload state is not updated,
                // so the segment counts as not sent.
                if (HttpStatus.SC_OK != statusCode) {
                    applicationEventPublisher.publishLFUUploadFailed(fileMetaInfo, lfuUploadState.getTransferIdentifier(), lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                    LOG.warn("Transfer failed. Cannot do large file upload, statusCode: {}", statusCode);
                    return new RestResponse<>(statusCode, "Transfer failed. Cannot do large file upload", null);
                }

                // The response body is read through a throughput-logging decorator tied to the
                // same request.
                try (final InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-UploadLFUResponse-" + SyncPathConverter.toRemotePath(fileMetaInfo.relativePath),
                        responseEntity.getContent(),
                        httpPost)) {

                    final RequestLFUUploadChunkResponseDTO requestLFUUploadChunkResponseDTO = serializerUtils.toObject(responseContent, RequestLFUUploadChunkResponseDTO.class);
                    LOG.debug("Uploaded LFU: {}", requestLFUUploadChunkResponseDTO);

                    try {
                        // Records the segment as uploaded with the bytes sent and the ETag
                        // returned by the server. If the segment changed meanwhile, the method
                        // returns null and no finished event is published.
                        lfuUploadState.uploaded(lfuSegmentState, contentToUpload, requestLFUUploadChunkResponseDTO.getETag());
                    } catch (SegmentChangedDuringUploadException segmentChangedDuringUploadException) {
                        LOG.error("{}", segmentChangedDuringUploadException.getMessage());
                        return null;
                    }

                    // The byte count is read after uploaded() has run.
                    applicationEventPublisher.publishLFUUploadFinished(fileMetaInfo, lfuUploadState.getTransferIdentifier(), lfuSegmentState.getIndex(), lfuUploadState.getAlreadyTransferredByteCount());
                    return new RestResponse<>(statusCode, null, new LFUUploadChunkResponse(requestLFUUploadChunkResponseDTO));
                }

            }
        } catch (Exception e) {
            // isConnected is read at catch time, so a disconnect event that arrived while the
            // request was in flight turns the failure into status -1.
            if (this.isConnected) {
                return null;
            } else {
                return new RestResponse<>(-1, null, null);
            }
        }
    }

    /**
     * Closes a large-file upload session by POSTing the caller's finalize DTO as JSON to the
     * transfer's URL. On 200 it parses the finalize response. Any other status returns only the
     * status, and exceptions become ConnectionException.
     */
    @Override
    public RestResponse<LFUUploadFinalizeResponse> finalizeLFUUpload(final String transferIdentifier, final RequestLFUFinalizeUploadDTO requestLFUFinalizeUploadDTO) {
        // path() appends "/photos/assets/lfu/" plus the transfer identifier to the base URL.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.
                fromUriString(getLibraryUrl(-1)).path("/photos/assets/lfu/" + transferIdentifier);

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        String bodyContent = serializerUtils.toJSON(requestLFUFinalizeUploadDTO);
        StringEntity body = new StringEntity(bodyContent, ContentType.APPLICATION_JSON);

        httpPost.setEntity(body);

        httpPost.addHeader(HTTP.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
        httpPost.addHeader(HTTP.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
        try (final CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("could not initiate media uploader LFU: {}", statusCode);
                return new RestResponse<>(statusCode, null, null);
            }

            InputStream responseBody = response.getEntity().getContent();

            RequestLFUFinalizeUploadResponseDTO requestLFUFinalizeUploadResponseDTO =
                    serializerUtils.toObject(responseBody, RequestLFUFinalizeUploadResponseDTO.class);
            return new RestResponse<>(statusCode, null, new LFUUploadFinalizeResponse(requestLFUFinalizeUploadResponseDTO));

        } catch (Exception e) {
            LOG.error("initialize media uploader LFU Exception: ", e);
            throw new ConnectionException("Couldn't add photos to Album");
        }
    }

    /**
     * A new SimpleDateFormat is created on each call because that class is not thread-safe. No
     * time zone is set, so the numeric offset is the JVM's default zone.
     */
    private static String createDispositionHeaderCompatibleDate(long timestamp) {
        Date date = new Date(timestamp);
        return new SimpleDateFormat(CONTENT_DISPOSITION_DATETIME_FORMAT, Locale.ENGLISH).format(date);
    }

    /**
     * A fresh formatter is set to UTC so the literal 'Z' in the pattern is accurate. For example,
     * a timestamp of 0 formats as midnight UTC with ".000Z" milliseconds.
     */
    private static String createISO8601DateString(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(ISO8601_DATE_FORMAT, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Both the URL-encoded "%25INSTANCE%25" form and the "_INSTANCE_" form of the placeholder are
     * replaced. A non-negative instance inserts its number: "lib_INSTANCE_" with 2 becomes "lib2".
     * A negative instance removes the placeholder, giving "lib".
     */
    private String getLibraryUrl(int libraryInstance) {
        String url = runtimeClientSettings.getLibraryBackendServerURI();
        if (libraryInstance >= 0) {
            url = url.replace("%25INSTANCE%25", Integer.toString(libraryInstance)).replace("_INSTANCE_", Integer.toString(libraryInstance));
        } else {
            url = url.replace("%25INSTANCE%25", "").replace("_INSTANCE_", "");
        }
        return url;
    }

    /**
     * Aborting a tracked PUT makes its pending execute or body stream fail, which
     * uploadPictureToAlbum's outer catch turns into an upload-failed event and a null return. The
     * list is then cleared so later calls do not abort finished requests again.
     */
    public void cancelCurrentUploads() {
        this.activeUploads.forEach(upload -> upload.abort());
        this.activeUploads.clear();
    }

    @EventListener(WebSocketReaderStateChangedEvent.class)
    public synchronized void onWebSocketReaderStateChangedEvent(WebSocketReaderStateChangedEvent webSocketReaderStateChangedEvent) {
        // Any state other than CONNECTED, whatever it is, clears the flag.
        this.isConnected = webSocketReaderStateChangedEvent.getState() == WebSocketReaderStateChangedEvent.State.CONNECTED;
    }
}
