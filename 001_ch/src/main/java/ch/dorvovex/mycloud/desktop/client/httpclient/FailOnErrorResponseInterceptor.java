package ch.dorvovex.mycloud.desktop.client.httpclient;

import ch.dorvovex.mycloud.desktop.client.api.RestConstants;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Shared by all HTTP clients, so it holds no state. Only 426 (upgrade required) fails the request:
 * no caller handles it, the client is too old for the backend, and the outdated-client event leads
 * to a restart like the same answer on the web socket does. Every other status, such as 401, 404,
 * 413 or 507, reaches the caller, which branches on it itself.
 */
@Component
public class FailOnErrorResponseInterceptor implements HttpResponseInterceptor {
	private static final Logger LOG = LoggerFactory.getLogger(FailOnErrorResponseInterceptor.class);

	private final ApplicationEventPublisher applicationEventPublisher;

	@Autowired
	public FailOnErrorResponseInterceptor(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws IOException {
		// Read for every response, including successes; any code other than 426 passes through
		// untouched.
		int statusCode = response.getStatusLine().getStatusCode();
		// The check runs after the response arrives, so the request has already reached the
		// server.
		if (statusCode == RestConstants.HTTP_UPGRADE_REQUIRED) {
			LOG.warn("Outdated client version detected, status code: {}", statusCode);
			// Published before the throw, so the outdated-client event goes out even though the
			// caller sees only an IOException.
			applicationEventPublisher.publishOutdatedClientVersion();
			// HttpClient closes the response when an interceptor throws.
			throw new IOException("Request failed, client version is outdated, status code: " + statusCode);
		}
	}
}
