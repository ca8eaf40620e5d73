/*
 * Builds and holds the one Apache HttpClient used for export backend requests. init closes any
 * current client, then builds a new one from the shared builder. The new client sends an
 * Authorization bearer header, the configured User-Agent and Connection: Close on every request.
 * get returns whatever client init last built, and null before the first init. Both methods
 * synchronize on this instance, so get never sees the client while init is swapping it.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.FailOnErrorResponseInterceptor;
import ch.dorvovex.mycloud.desktop.client.security.BearerTokenUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpHeaders;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportBackendHttpClientProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ExportBackendHttpClientProvider.class);

    private final ClientHttpUtils clientHttpUtils;
    private final FailOnErrorResponseInterceptor failOnErrorResponseInterceptor;
    private final RuntimeClientSettings runtimeClientSettings;
    private CloseableHttpClient exportBackendHttpClient;

    @Autowired
    public ExportBackendHttpClientProvider(ClientHttpUtils clientHttpUtils, FailOnErrorResponseInterceptor failOnErrorResponseInterceptor, RuntimeClientSettings runtimeClientSettings) {
        this.clientHttpUtils = clientHttpUtils;
        this.failOnErrorResponseInterceptor = failOnErrorResponseInterceptor;
        this.runtimeClientSettings = runtimeClientSettings;
    }

    /**
     * Call again whenever the token changes. The token is masked before it is logged.
     */
    public synchronized void init(String bearerToken) {
        LOG.info("Initializing ExportBackendHttpClient, bearerToken: {}", BearerTokenUtils.maskBearerToken(bearerToken));

        // The old client is released before its field is overwritten. If closing throws, the
        // IllegalStateException leaves init before a new client is built.
        close();

        HttpClientBuilder httpClientBuilder = clientHttpUtils.createBuilderWithInterceptor("ExportBackendHttpClient");

        exportBackendHttpClient = httpClientBuilder
                .setDefaultHeaders(Arrays.asList(
                        new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken),
                        new BasicHeader(HttpHeaders.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent()),
                        new BasicHeader(HttpHeaders.CONNECTION, "Close")))
                .addInterceptorFirst(failOnErrorResponseInterceptor)
                .build();
    }

    public synchronized CloseableHttpClient get() {
        return exportBackendHttpClient;
    }

    /**
     * The field is nulled only when close succeeds or there was no client. A failed close throws
     * first and leaves the old reference in place.
     */
    private void close() {
        if (exportBackendHttpClient != null) {
            try {
                exportBackendHttpClient.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        exportBackendHttpClient = null;
    }

}
