/*
 * Holds the HTTP client for maintenance calls and replaces it whenever init receives a bearer
 * token; before the first init, get returns null. A rebuild closes the old client first, then
 * installs the token, User-Agent and Connection: Close as default headers, with the shared 426
 * interceptor at the front. Because init and get use the same lock, get never returns a client
 * that is still being built, though a reference fetched earlier becomes closed after the next
 * init.
 */
package ch.dorvovex.mycloud.desktop.client.httpclient;

import ch.dorvovex.mycloud.desktop.client.security.BearerTokenUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceHttpClientProvider {
	private static final Logger LOG = LoggerFactory.getLogger(MaintenanceHttpClientProvider.class);

	private final ClientHttpUtils clientHttpUtils;
	private final FailOnErrorResponseInterceptor failOnErrorResponseInterceptor;
	private final RuntimeClientSettings runtimeClientSettings;

	private CloseableHttpClient maintenanceHttpClient;

	@Autowired
	public MaintenanceHttpClientProvider(ClientHttpUtils clientHttpUtils, FailOnErrorResponseInterceptor failOnErrorResponseInterceptor, RuntimeClientSettings runtimeClientSettings) {
		this.clientHttpUtils = clientHttpUtils;
		this.failOnErrorResponseInterceptor = failOnErrorResponseInterceptor;
		this.runtimeClientSettings = runtimeClientSettings;
	}

	/**
	 * Call this again on every token change; requests still made through the old client fail once
	 * it is closed here.
	 */
	public synchronized void init(String bearerToken) {
		LOG.info("Initializing MaintenanceHttpClient, bearerToken: {}", BearerTokenUtils.maskBearerToken(bearerToken));

		close();
		HttpClientBuilder httpClientBuilder = clientHttpUtils.createBuilder("MaintenanceHttpClient");
		// Sending Connection: Close means no connection is kept open for reuse between requests.
		this.maintenanceHttpClient = httpClientBuilder.setDefaultHeaders(Arrays.asList(new BasicHeader("Authorization", "Bearer " + bearerToken),
				new BasicHeader("User-Agent", runtimeClientSettings.getHttpClientUserAgent()),
				new BasicHeader("Connection", "Close")))
				.addInterceptorFirst(failOnErrorResponseInterceptor)
				.build();
	}

	public synchronized CloseableHttpClient get() {
		return maintenanceHttpClient;
	}

	private void close() {
		if (maintenanceHttpClient != null) {
			try {
				maintenanceHttpClient.close();
			} catch (IOException e) {
				// If closing fails, init stops with an unchecked exception and no new client is
				// built; the field still points to the old client because the assignment below is
				// never reached.
				throw new IllegalStateException(e);
			}
		}
		maintenanceHttpClient = null;
	}
}
