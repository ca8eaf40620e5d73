/*
 * Creates a sharing link on the storage server for one synced path. createShare builds a JSON
 * request naming the path in the server's "/Drive/" form from getMonoCompatiblePath, then posts it
 * with short-request timeouts through the storage HTTP client. It maps the reply to a
 * CreateShareResult: status 401, any other non-200 status, or a parsed identifier on 200.
 * Exceptions are handed to RestUtils together with a factory for an UNKNOWN_PROBLEM result.
 */
package ch.dorvovex.mycloud.desktop.client.remote.writer;

import ch.dorvovex.mycloud.desktop.client.api.CreateShareResult;
import ch.dorvovex.mycloud.desktop.client.api.CreateShareStorageRequest;
import ch.dorvovex.mycloud.desktop.client.api.CreateShareStorageResponse;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.StorageHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.SyncPathConverter;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.file.InputStreamThroughputLoggerDecorator;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class RemoteSharingCommandService {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteSharingCommandService.class);

    private final StorageHttpClientProvider storageHttpClientProvider;
    private final SerializerUtils serializerUtils;
    private final ClientHttpUtils clientHttpUtils;
    private final RestUtils restUtils;
    private final RuntimeClientSettings runtimeClientSettings;

    @Autowired
    public RemoteSharingCommandService(StorageHttpClientProvider storageHttpClientProvider,
                                       SerializerUtils serializerUtils,
                                       ClientHttpUtils clientHttpUtils,
                                       RestUtils restUtils,
                                       RuntimeClientSettings runtimeClientSettings) {

        this.storageHttpClientProvider = storageHttpClientProvider;
        this.serializerUtils = serializerUtils;
        this.clientHttpUtils = clientHttpUtils;
        this.restUtils = restUtils;
        this.runtimeClientSettings = runtimeClientSettings;
    }

    public CreateShareResult createShare(RelativeSyncPath relativePath) {
        LOG.debug("Create share: {}", relativePath);
        // The endpoint is the configured storage server URI with "/sharing/links" appended; the
        // URI is fetched from the settings on every call.
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getStorageServerURI() + "/sharing/links");

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        // The request lists exactly one path.
        CreateShareStorageRequest request = new CreateShareStorageRequest(Collections.singletonList(getMonoCompatiblePath(relativePath)));
        final String requestBody = serializerUtils.toJSON(request);
        final byte[] requestBytes = requestBody.getBytes(StandardCharsets.UTF_8);

        httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());

        try (InputStream requestContent = new InputStreamThroughputLoggerDecorator("Write-CreateShareStorageRequest-" + SyncPathConverter.toRemotePath(relativePath),
                new ByteArrayInputStream(requestBytes), httpPost)) {
            // The declared length is the UTF-8 byte count, not the string length, so a path with
            // non-ASCII characters still declares the right Content-Length.
            httpPost.setEntity(new InputStreamEntity(requestContent, requestBytes.length));

            CloseableHttpClient httpClient = storageHttpClientProvider.get();
            // The response and the request stream are both closed by their try blocks, including
            // on the early returns below.
            try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {
                HttpEntity responseEntity = response.getEntity();
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // 401 gets its own AUTHORIZATION_FAILED status; every other non-200 code, e.g.
                // 500, becomes UNKNOWN_PROBLEM with the code in the message.
                if (HttpStatus.SC_UNAUTHORIZED == statusCode) {
                    LOG.error("Cannot create share, statusCode: {}, response: {}", statusCode, response);
                    return new CreateShareResult(CreateShareResult.Status.AUTHORIZATION_FAILED, "Authorization failed.", null);
                } else if (HttpStatus.SC_OK != statusCode) {
                    LOG.warn("Cannot create share, statusCode: {}, response: {}", statusCode, response);
                    return new CreateShareResult(CreateShareResult.Status.UNKNOWN_PROBLEM, "Unknown problem, statusCode: " + statusCode, null);
                }

                // Only a 200 reaches here; the body is read as a CreateShareStorageResponse and
                // its Identifier becomes the result, with no error message.
                try (InputStream responseContent = new InputStreamThroughputLoggerDecorator("Read-CreateShareStorageResponse-" + SyncPathConverter.toRemotePath(relativePath),
                        responseEntity.getContent(), httpPost)) {
                    CreateShareStorageResponse storageResponse = serializerUtils.toObject(responseContent, CreateShareStorageResponse.class);
                    LOG.debug("CreateShare: {}", storageResponse);
                    return new CreateShareResult(CreateShareResult.Status.OK, null, storageResponse.Identifier);
                }
            }

        } catch (Exception e) {
            // Any exception from building the entity, executing the request or reading the body
            // goes to RestUtils, along with a lambda that builds an UNKNOWN_PROBLEM result from
            // the message it passes; whether that result is returned or the exception rethrown is
            // decided there.
            return restUtils.getResponseMessageOrRethrow(e,
                    (type, message) -> new CreateShareResult(CreateShareResult.Status.UNKNOWN_PROBLEM, message, null));
        }
    }

    /**
     * Converts a relative path to the server form. For example, a remote path "docs\a.txt."
     * becomes "docs\a.txt", then "docs/a.txt", giving "/Drive/docs/a.txt"; a root path "/" gives
     * "/Drive/".
     */
    private static String getMonoCompatiblePath(RelativeSyncPath relativePath) {
        String actualRemotePath = SyncPathConverter.toRemotePath(relativePath);
        // Only a single trailing dot is stripped, so "a.." becomes "a.".
        if (actualRemotePath.endsWith(".")) {
            actualRemotePath = actualRemotePath.substring(0, actualRemotePath.length() - 1);
        }
        String monoCompatibleRemotePath = actualRemotePath.replace('\\', '/');
        // The root check runs after the slash conversion, so a root written as a single backslash
        // also maps to empty.
        if (monoCompatibleRemotePath.equals("/")) {
            monoCompatibleRemotePath = "";
        }
        return "/Drive/" + monoCompatibleRemotePath;
    }
}
