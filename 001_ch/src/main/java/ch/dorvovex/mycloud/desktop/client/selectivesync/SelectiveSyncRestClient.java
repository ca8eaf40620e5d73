/*
 * Reads the remote tree structure from the desktop backend's tree endpoint. getRemoteTreeStructure
 * retries getRemoteTree, which performs one GET and checks three things: the HTTP status, that the
 * response came from the desktop backend, and the status field inside the deserialised body. Most
 * failures become an empty Optional that triggers another attempt, while unauthorized cases throw
 * UnauthorizedUserException instead.
 */
package ch.dorvovex.mycloud.desktop.client.selectivesync;

import ch.dorvovex.mycloud.desktop.client.api.RemoteTreeStructureResponse;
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
public class SelectiveSyncRestClient {
    private static final Logger LOG = LoggerFactory.getLogger(SelectiveSyncRestClient.class);

    private final BackgroundHttpClientProvider backgroundHttpClientProvider;
    private final SerializerUtils serializerUtils;
    private final ClientHttpUtils clientHttpUtils;
    private final AwaitUtils awaitUtils;
    private final RuntimeClientSettings runtimeClientSettings;

    @Autowired
    public SelectiveSyncRestClient(BackgroundHttpClientProvider backgroundHttpClientProvider, SerializerUtils serializerUtils,
                                 ClientHttpUtils clientHttpUtils, AwaitUtils awaitUtils,
                                 RuntimeClientSettings runtimeClientSettings) {
        this.backgroundHttpClientProvider = backgroundHttpClientProvider;
        this.serializerUtils = serializerUtils;
        this.clientHttpUtils = clientHttpUtils;
        this.awaitUtils = awaitUtils;
        this.runtimeClientSettings = runtimeClientSettings;
    }

    /**
     * Tries up to five times with awaitUtils.sleep(2000) after each empty result, double the wait
     * of the folder size client. After five failures and five waits it throws
     * RemoteTreeReadException.
     */
    public RemoteTreeStructureResponse getRemoteTreeStructure() throws RemoteTreeReadException {
        LOG.debug("Reading remote tree structure");
        int webRequestTriesMax = 5;
        for (int i = 0; i < webRequestTriesMax; i++) {
            Optional<RemoteTreeStructureResponse> remoteTree = getRemoteTree();
            if (remoteTree.isPresent()) {
                return remoteTree.get();
            }
            awaitUtils.sleep(2000);
        }
        throw new RemoteTreeReadException("Transfer failed. Failed to get remote tree state");
    }

    private Optional<RemoteTreeStructureResponse> getRemoteTree() {
        // Unlike the folder size client, this targets the desktop backend URI rather than the
        // storage server URI.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getDesktopBackendServerURI() + "/api/files/v1/tree");
        final HttpGet httpGet = new HttpGet(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForVeryLongRequest(httpGet);
        try {
            final CloseableHttpClient httpClient = backgroundHttpClientProvider.get();
            try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpGet)) {
                final HttpEntity responseEntity = response.getEntity();
                final StatusLine statusLine = response.getStatusLine();
                final int statusCode = statusLine.getStatusCode();
                final String reason = statusLine.getReasonPhrase();
                // A 401 throws UnauthorizedUserException, a type absent from the catch list below,
                // rather than the read exception that is turned into a retry.
                if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                    throw new UnauthorizedUserException("Transfer failed. Failed to get remote tree state, statusCode: " + statusCode + ", reason: " + reason);
                }
                // Every status other than 200 throws RemoteTreeReadException, which the outer
                // catch converts to an empty result.
                if (HttpStatus.SC_OK != statusCode) {
                    throw new RemoteTreeReadException("Transfer failed. Failed to get remote tree state, statusCode: " + statusCode + ", reason: " + reason);
                }
                // Even a 200 is rejected when the helper does not recognise the response as coming
                // from the desktop backend. The whole response object goes into the log and the
                // message, and the thrown exception likewise leads to a retry.
                final boolean isResponseFromDesktopBackend = clientHttpUtils.isResponseFromDesktopBackend(response);
                if (!isResponseFromDesktopBackend) {
                    LOG.warn("Transfer failed. Failed to get remote tree state, response is not from DesktopBackend: {}", response);
                    throw new RemoteTreeReadException("Transfer failed. Failed to get remote tree state, response is not from DesktopBackend: " + response);
                }

                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-RemoteTreeStructure", responseEntity.getContent(), httpGet)) {

                    // The body carries its own status, so a 200 response can still describe a
                    // failed transfer or a failed authorization.
                    final RemoteTreeStructureResponse remoteTreeStructureResponse = serializerUtils.toObject(responseContent, RemoteTreeStructureResponse.class);
                    final RemoteTreeStructureResponse.Status status = remoteTreeStructureResponse.status;
                    final boolean ok = RemoteTreeStructureResponse.Status.OK == status;
                    if (ok) {
                        return Optional.of(remoteTreeStructureResponse);
                    }
                    // TRANSFER_FAILED is logged as a warning and returned as empty, so the caller
                    // waits and retries.
                    final boolean transferFailed = RemoteTreeStructureResponse.Status.TRANSFER_FAILED == status;
                    if (transferFailed) {
                        LOG.warn("Transfer failed. Failed to get remote tree state");
                        return Optional.empty();
                    }
                    // AUTHORIZATION_FAILED is handled like an HTTP 401, by throwing
                    // UnauthorizedUserException.
                    final boolean authorizationFailed = RemoteTreeStructureResponse.Status.AUTHORIZATION_FAILED == status;
                    if (authorizationFailed) {
                        throw new UnauthorizedUserException("Transfer failed. Failed to get remote tree state");
                    }
                }
                // Reached for any other status value. The outer catch catches the
                // IllegalStateException thrown here, so an unknown status is also retried rather
                // than surfacing.
                LOG.error("Unhandled state. Failed to get remote tree state");
                throw new IllegalStateException("Unhandled state. Failed to get remote tree state");
            } // try-with-resource response

        } catch (IOException | RemoteTreeReadException | SerializerException | IllegalStateException e) {
            // Every caught failure type is reduced to its message at info level and an empty
            // Optional, leaving the retries and the final exception to getRemoteTreeStructure.
            LOG.info("Failed to read Remote Tree: {}", e.getMessage());
            return  Optional.empty();
        }
    }
}
