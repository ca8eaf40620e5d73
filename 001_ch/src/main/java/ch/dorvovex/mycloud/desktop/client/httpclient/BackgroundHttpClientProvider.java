/*
 * Holds one shared HttpClient for background requests. It carries a User-Agent header, a
 * Connection: Close header, an optional bearer token, and the fail-on-error interceptor placed
 * first. The constructor builds it without a token, so get returns a client from the start;
 * init(token) later closes the current client and swaps in a new one. init and get share the
 * object's lock, so readers never see the field while it is being replaced.
 */
package ch.dorvovex.mycloud.desktop.client.httpclient;

import ch.dorvovex.mycloud.desktop.client.security.BearerTokenUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackgroundHttpClientProvider {
	private static final Logger LOG = LoggerFactory.getLogger(BackgroundHttpClientProvider.class);

	private final ClientHttpUtils clientHttpUtils;
	private final FailOnErrorResponseInterceptor failOnErrorResponseInterceptor;
	private final RuntimeClientSettings runtimeClientSettings;

	private CloseableHttpClient backgroundHttpClient;

	@Autowired
	public BackgroundHttpClientProvider(ClientHttpUtils clientHttpUtils, FailOnErrorResponseInterceptor failOnErrorResponseInterceptor, RuntimeClientSettings runtimeClientSettings) {
		this.clientHttpUtils = clientHttpUtils;
		this.failOnErrorResponseInterceptor = failOnErrorResponseInterceptor;
		this.runtimeClientSettings = runtimeClientSettings;
		// Building at construction time lets callers use the client before any token is supplied.
		init(null);
	}

	public synchronized void init(String bearerToken) {
		LOG.info("Initializing BackgroundHttpClient, bearerToken: {}", BearerTokenUtils.maskBearerToken(bearerToken));

		// The old client, which has its own connection pool from createBuilder, is closed before
		// it is replaced so its connections are released.
		close();
		HttpClientBuilder httpClientBuilder = clientHttpUtils.createBuilder("BackgroundHttpClient");

		List<BasicHeader> defaultHttpHeaders = new ArrayList<>();
		defaultHttpHeaders.add(new BasicHeader("User-Agent", runtimeClientSettings.getHttpClientUserAgent()));
		defaultHttpHeaders.add(new BasicHeader("Connection","Close"));
		// A null token leaves out the Authorization header entirely.
		if (bearerToken != null) {
			defaultHttpHeaders.add(new BasicHeader("Authorization", "Bearer " + bearerToken));
		}
		backgroundHttpClient = httpClientBuilder.setDefaultHeaders(defaultHttpHeaders)
				.addInterceptorFirst(failOnErrorResponseInterceptor)
				.build();
	}

	public synchronized CloseableHttpClient get() {
		return backgroundHttpClient;
	}

	/**
	 * Called only from the synchronized init, so it runs under the lock. An IOException while
	 * closing becomes an unchecked IllegalStateException and aborts init.
	 */
	private void close() {
		LOG.debug("Close BackgroundHttpClient: {}", backgroundHttpClient);
		if (backgroundHttpClient != null) {
			try {
				backgroundHttpClient.close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		backgroundHttpClient = null;
	}
}
