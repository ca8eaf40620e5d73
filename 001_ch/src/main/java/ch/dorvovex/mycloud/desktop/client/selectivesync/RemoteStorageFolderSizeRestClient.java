/*
 * Fetches per-folder size and file count data from the storage server over HTTP and wraps it in a
 * RemoteFolderSizeDTO. getRemoteFolderSize runs a retry loop around getRemoteTree, which performs
 * one GET and reports failure as an empty Optional instead of throwing, except for an unauthorized
 * response. All collaborators are injected through the constructor and held in final fields.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

import ch.dorvovex.mycloud.desktop.client.api.RemoteStorageFolderSizeItem;
import ch.dorvovex.mycloud.desktop.client.exception.UnauthorizedUserException;
import ch.dorvovex.mycloud.desktop.client.httpclient.BackgroundHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerException;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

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

@Component
public class RemoteStorageFolderSizeRestClient {
    private static final Logger LOG = LoggerFactory.getLogger(RemoteStorageFolderSizeRestClient.class);

    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final SerializerUtils serializerUtils;
    private final ClientHttpUtils clientHttpUtils;
    private final AwaitUtils awaitUtils;
    private final RuntimeClientSettings runtimeClientSettings;

    @Autowired
    public RemoteStorageFolderSizeRestClient(BackgroundHttpClientProvider backgroundHttpClientProvider, SerializerUtils serializerUtils,
                                 ClientHttpUtils clientHttpUtils, AwaitUtils awaitUtils,
                                 RuntimeClientSettings runtimeClientSettings) {
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.serializerUtils = serializerUtils;
        this.clientHttpUtils = clientHttpUtils;
        this.awaitUtils = awaitUtils;
        this.runtimeClientSettings = runtimeClientSettings;
    }
    /**
     * Makes up to five attempts, and awaitUtils.sleep(1000) follows every empty result, including
     * the fifth. So a complete failure makes five requests and five waits before the exception is
     * thrown.
     */
    public RemoteFolderSizeDTO getRemoteFolderSize() throws RemoteFolderSizeReadException {
        LOG.debug("Reading remote folder size");
        int webRequestTriesMax = 5;
        for (int i = 0; i < webRequestTriesMax; i++) {
            Optional<RemoteStorageFolderSizeItem[]> remoteTree = getRemoteTree();
            if (remoteTree.isPresent()) {
                return new RemoteFolderSizeDTO(remoteTree.get());
            }
            awaitUtils.sleep(1000);
        }
        throw new RemoteFolderSizeReadException("Transfer failed. Failed to get remote tree state");
    }

    private Optional<RemoteStorageFolderSizeItem[]> getRemoteTree() {
        // The target is the configured storage server URI with the size path and a fixed query
        // string appended.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getStorageServerURI() + "/size?depth=1&includeArchive=false ");
        final HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForVeryLongRequest(httpGet);
        try {
            final CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
            // Try-with-resources closes the response whether parsing succeeds, returns early or
            // throws.
            try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
                final HttpEntity responseEntity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                final String reason = statusLine.getReasonPhrase();
                // A 401 throws UnauthorizedUserException, which is not one of the types listed in
                // the catch below, unlike the non-OK case that follows.
                if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                    throw new UnauthorizedUserException("Transfer failed. Failed to get remote folder size , statusCode: " + statusCode + ", reason: " + reason);
                }
                // Any status other than 200 throws the read exception, which is caught below and
                // turned into an empty result, so the caller retries.
                if (HttpStatus.SC_OK != statusCode) {
                    throw new RemoteFolderSizeReadException("Transfer failed. Failed to get remote folder size , statusCode: " + statusCode + ", reason: " + reason);
                }

                // The content stream is wrapped in a decorator that is labelled for logging and
                // tied to this request, and it is closed before the response.
                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-RemoteTreeStructure", responseEntity.getContent(), httpGet)) {

                    final RemoteStorageFolderSizeItem[] remoteTreeStructureResponse = serializerUtils.toListOfObjects(responseContent, RemoteStorageFolderSizeItem[].class);
                    // A null or zero-length array counts as a failure, so a server that lists no
                    // folders leads to retries and finally to the read exception.
                    if ( remoteTreeStructureResponse != null && remoteTreeStructureResponse.length > 0) {
                        return Optional.of(remoteTreeStructureResponse);
                    }
                    return Optional.empty();
                }
            } // try-with-resource response

        } catch (IOException | RemoteFolderSizeReadException | SerializerException | IllegalStateException e) {
            // I/O, status, deserialisation and IllegalStateException failures are logged at info
            // level with only their message and become an empty Optional.
            LOG.info("Failed to read Remote Folder Size: {}", e.getMessage());
            return  Optional.empty();
        }
    }
}
