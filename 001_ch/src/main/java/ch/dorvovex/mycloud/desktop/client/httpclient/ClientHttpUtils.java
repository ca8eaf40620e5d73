/*
 * Builds and drives Apache HttpClient instances for the client providers. Each builder gets its
 * own pooling connection manager, capped at network.connections.max both per route and in total,
 * with plain http and https sockets from the custom SSL context and automatic retries turned off.
 * execute takes one token from the shared rate limiter before every request, so all clients using
 * this bean are throttled together. The timeout helpers size the socket timeout from the expected
 * content size, and the header checks tell which server sent a response.
 */
package ch.dorvovex.mycloud.desktop.client.httpclient;

import ch.dorvovex.mycloud.desktop.client.config.ProxyConfig;
import ch.dorvovex.mycloud.desktop.client.security.x509.SSLContextUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ClientHttpUtils {
	private static final Logger LOG = LoggerFactory.getLogger(ClientHttpUtils.class);

	private static final String SERVER_DESKTOP_BACKEND_HTTP_HEADER_NAME = "X-MyCloud-Server-Version";
	private static final String SERVER_DESKTOP_BACKEND_HTTP_HEADER_VALUE = "DesktopBackend";

	private static final String SERVER_IDENTITY_HTTP_HEADER_NAME = "X-Mycloud-Server";
	private static final String SERVER_IDENTITY_HTTP_HEADER_VALUE = "Identity";

	/**
	 * Number of tokens taken from the rate limiter for each request.
	 */
	public static final long NUM_TOKENS = 1;

	private final int connectionsMax;
	private final ProxyConfig proxyConfig;
	private final TokenBucketRateLimiter tokenBucketRateLimiter;

	@Autowired
	public ClientHttpUtils(@Value("${network.connections.max}") int connectionsMax, ProxyConfig proxyConfig, TokenBucketRateLimiter tokenBucketRateLimiter) {
		this.connectionsMax = connectionsMax;
		this.proxyConfig = proxyConfig;
		this.tokenBucketRateLimiter = tokenBucketRateLimiter;
	}

	public HttpClientBuilder createBuilder(String httpClientName) {
		LOG.debug("Create HttpClientBuilder: {}", httpClientName);

		// Runs the proxy setup each time a builder is created; the builder then reads JVM system
		// properties through useSystemProperties.
		proxyConfig.init();
		// A fresh pool for each builder, so clients built from separate calls share no
		// connections.
		PoolingHttpClientConnectionManager connectionManager = createHttpClientConnectionManager();
		return HttpClientBuilder.create()
				.disableAutomaticRetries()
				.setConnectionManager(connectionManager)
				.setMaxConnPerRoute(connectionsMax)
				.setMaxConnTotal(connectionsMax)
				.useSystemProperties();
	}

	public HttpClientBuilder createBuilderWithInterceptor(String httpClientName) {
		LOG.debug("Create HttpClientBuilder WithInterceptor: {}", httpClientName);

		proxyConfig.init();
		PoolingHttpClientConnectionManager connectionManager = createHttpClientConnectionManager();
		return HttpClientBuilder.create()
				.disableAutomaticRetries()
				.setConnectionManager(connectionManager)
				.setMaxConnPerRoute(connectionsMax)
				.setMaxConnTotal(connectionsMax)
				.addInterceptorFirst(new HttpResponseInterceptor() {
					@Override
					public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
						int status = response.getStatusLine().getStatusCode();
						if (status == HttpStatus.SC_PARTIAL_CONTENT) {
							response.setStatusCode(HttpStatus.SC_OK);
						}
					}
				})
				.useSystemProperties();
	}

	public CloseableHttpResponse execute(CloseableHttpClient httpClient, HttpUriRequest httpUriRequest) throws IOException {
		// A null client is reported as an IOException, so callers handle it like any network
		// failure.
		if (httpClient == null) {
			throw new IOException("Failed to execute http request, http client is null");
		}

		try {
			// The token is taken before the request is sent, so throttling applies even to
			// requests that then fail.
			tokenBucketRateLimiter.consume(NUM_TOKENS);
			return httpClient.execute(httpUriRequest);
		} catch (NullPointerException e) {
			throw new IOException("Failed to execute http request, http client threw internal NPE", e);
		}
	}

	public void setTimeouts(HttpRequestBase httpRequestBase, long contentSize) {
		// Seconds are the content size in MiB divided by 2, with a minimum of 10: 0 bytes gives 10
		// s, 60 MiB gives 30 s, and 600 MiB gives 300 s.
		int socketTimeoutSeconds = (int) Math.max(10, contentSize / 1024 / 1024 / 2);

		// Only the socket timeout scales with size. The connect timeout is always 3 s, and the
		// wait for a pooled connection is always 1.5 s.
		RequestConfig requestConfig = RequestConfig.custom()
				.setSocketTimeout(1000 * (socketTimeoutSeconds))
				.setConnectTimeout(1000 * 3)
				.setConnectionRequestTimeout(1500)
				.build();
		httpRequestBase.setConfig(requestConfig);
	}

	public void setTimeoutsForShortRequest(HttpRequestBase httpRequestBase) {
		setTimeouts(httpRequestBase, 0);
	}

	public void setTimeoutsForLongRequest(HttpRequestBase httpRequestBase) {
		setTimeouts(httpRequestBase, 60 * 1024 * 1024);
	}

	public void setTimeoutsForVeryLongRequest(HttpRequestBase httpRequestBase) {
		// 10 * 60 MiB is 629,145,600 bytes, which gives a 300 s socket timeout.
		setTimeouts(httpRequestBase, 10 * 60 * 1024 * 1024);
	}

	public boolean isResponseFromDesktopBackend(HttpResponse response) {
		return isServerHeaderPresent(response, SERVER_DESKTOP_BACKEND_HTTP_HEADER_NAME, SERVER_DESKTOP_BACKEND_HTTP_HEADER_VALUE);
	}

	public boolean isResponseFromIdentity(HttpResponse response) {
		return isServerHeaderPresent(response, SERVER_IDENTITY_HTTP_HEADER_NAME, SERVER_IDENTITY_HTTP_HEADER_VALUE);
	}

	/**
	 * True only when the first header with that name exists and equals the expected value exactly,
	 * with case counted; a missing header gives false.
	 */
	private boolean isServerHeaderPresent(HttpResponse response, String authResponseHeaderKey, String authResponseHeaderValue) {
		Header actualServerHeader = response.getFirstHeader(authResponseHeaderKey);
		boolean headerIsMissing = actualServerHeader == null;
		if (headerIsMissing) {
			return false;
		}
		String actualHeaderValue = actualServerHeader.getValue();
		return authResponseHeaderValue.equals(actualHeaderValue);
	}

	private PoolingHttpClientConnectionManager createHttpClientConnectionManager() {
		// http and https are the only registered schemes, and https uses the custom SSL context
		// from SSLContextUtils.
		Registry<ConnectionSocketFactory> schemeRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new SSLConnectionSocketFactory(SSLContextUtils.getCustomSSLContext()))
				.build();

		PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);
		// Pool limits match the builder limits, so one client holds at most connectionsMax
		// connections in total.
		connectionManager.setMaxTotal(connectionsMax);
		connectionManager.setDefaultMaxPerRoute(connectionsMax);
		return connectionManager;
	}
}
