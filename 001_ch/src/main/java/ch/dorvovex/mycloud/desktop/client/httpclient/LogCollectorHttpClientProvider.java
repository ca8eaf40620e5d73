/*
 * Creates a log-collection HTTP client in the constructor, and get hands out that same instance;
 * nothing in this class closes or replaces it. Its default headers are only User-Agent and
 * Connection: Close. The shared interceptor runs first, so a 426 answer fails the request.
 */
package ch.dorvovex.mycloud.desktop.client.httpclient;

import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.util.Arrays;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One client for the whole run, built at construction. It carries no Authorization header: the
 * callers add the bearer token to each request.
 */
@Component
public class LogCollectorHttpClientProvider {
	private static final Logger LOG = LoggerFactory.getLogger(LogCollectorHttpClientProvider.class);

	private final CloseableHttpClient logCollectorHttpClient;

	@Autowired
	public LogCollectorHttpClientProvider(ClientHttpUtils clientHttpUtils, FailOnErrorResponseInterceptor failOnErrorResponseInterceptor, RuntimeClientSettings runtimeClientSettings) {
		LOG.info("Initializing LogCollectorHttpClient");
		// addInterceptorFirst places the 426 check ahead of any response interceptors that the
		// builder from createBuilder may already hold.
		this.logCollectorHttpClient = clientHttpUtils.createBuilder("LogCollectorHttpClient")
				.setDefaultHeaders(Arrays.asList(new BasicHeader("User-Agent", runtimeClientSettings.getHttpClientUserAgent()),
						new BasicHeader("Connection", "Close")))
				.addInterceptorFirst(failOnErrorResponseInterceptor)
				.build();
	}

	public CloseableHttpClient get() {
		return logCollectorHttpClient;
	}
}
