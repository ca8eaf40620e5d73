/*
 * Sends client usage events to a tracking server as JSON POST requests, away from the caller's
 * thread. Spring event listeners and direct callers reach callTrackingApi. It checks the
 * arguments, skips everything in an e2e environment, builds a timestamped DTO and hands it to the
 * executor. The worker builds a POST with bearer token, user agent and short timeouts, then
 * executes it. If the status is not 2xx, it logs a dump of the request and the response with the
 * Authorization header masked. stop() shuts the executor down immediately.
 */
package ch.dorvovex.mycloud.desktop.client.tracking;

import ch.dorvovex.mycloud.desktop.client.core.ExecutorServiceProvider;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.ChangeScreenUserRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.StartupDone;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserClickEvent;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.TrackingHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.util.http.HttpRequestUtil;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class SimpleTrackingService implements ClientSideTrackingService {

	private static final Logger LOG = LoggerFactory.getLogger(SimpleTrackingService.class);
	private final ExecutorService executorService;
	private final SettingsProvider settingsProvider;
	private final TrackingHttpClientProvider trackingHttpClientProvider;
	private final ClientHttpUtils clientHttpUtils;
	private final SerializerUtils serializerUtils;
	private final RuntimeClientSettings runtimeClientSettings;

	private final String trackingUri;

	@Autowired
	public SimpleTrackingService(SettingsProvider settingsProvider, TrackingHttpClientProvider trackingHttpClientProvider,
			ClientHttpUtils clientHttpUtils, SerializerUtils serializerUtils, RuntimeClientSettings runtimeClientSettings,
			ExecutorServiceProvider executorServiceProvider) {
		this.settingsProvider = settingsProvider;
		this.trackingHttpClientProvider = trackingHttpClientProvider;
		this.clientHttpUtils = clientHttpUtils;
		this.serializerUtils = serializerUtils;
		this.runtimeClientSettings = runtimeClientSettings;
		// The pool is asked for with size 1 and is owned by this instance; stop() is the only
		// place it is shut down.
		this.executorService = executorServiceProvider.getNewFixedThreadPoolWithSize(1, "SimpleTrackingServiceThread");
		// The URL is read once here, so a later change to the runtime setting does not reach this
		// instance.
		this.trackingUri = this.runtimeClientSettings.getTrackingServerUrl();
	}

	@Override
	public void callTrackingApi(String eventName) {
		callTrackingApi(eventName, "", "");
	}

	@Override
	public void callTrackingApi(String eventName, String eventDetails, String view) {
		// These checks run on the caller's thread, so a null argument fails at once with
		// NullPointerException instead of inside the worker.
		Objects.requireNonNull(eventName, "eventName must not be null");
		Objects.requireNonNull(eventDetails, "eventDetails must not be null");
		Objects.requireNonNull(view, "view must not be null");

		// Any environment name containing "e2e" turns tracking off entirely: no DTO is built and
		// nothing is queued.
		if (isEndToEndEnvironment()) {
			return;
		}

		// Building the DTO here stamps the time of the call, not of the later send, so a wait in
		// the queue does not shift ts.
		SimpleTrackingDTO dto = new SimpleTrackingDTO(eventName, eventDetails, view);

		// execute can throw, for example once stop() has shut the executor down. The event is then
		// logged and dropped instead of reaching the caller.
		try {
			executorService.execute(() -> callApi(dto));
		} catch (Exception e) {
			LOG.error("Unable to send tracking event: {}", dto, e);
		}
	}

	private boolean isEndToEndEnvironment() {
		return runtimeClientSettings.getEnvironment().contains("e2e");
	}

	@Override
	public void stop() {
		// shutdownNow drops events still waiting in the queue and interrupts the one being sent.
		// The executor cannot be restarted, so events submitted later end in the catch in
		// callTrackingApi.
		executorService.shutdownNow();
	}

	private void callApi(SimpleTrackingDTO dto) {
		sendTrackingRequest(dto);
	}

	private HttpPost prepareTrackingRequest(SimpleTrackingDTO dto) {
		String bodyContent = serializerUtils.toJSON(dto);
		UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(trackingUri);

		// The token is read for every request, so a token changed in the settings is used from the
		// next event on.
		String bearerToken = settingsProvider.get().getBearerToken();
		HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
		StringEntity body = new StringEntity(bodyContent, ContentType.APPLICATION_JSON);
		httpPost.setEntity(body);
		httpPost.addHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		httpPost.addHeader("Authorization", "Bearer " + bearerToken);
		httpPost.addHeader("User-Agent", runtimeClientSettings.getHttpClientUserAgent());
		clientHttpUtils.setTimeoutsForShortRequest(httpPost);

		return httpPost;
	}

	private void sendTrackingRequest(SimpleTrackingDTO dto) {
		CloseableHttpClient httpClient = trackingHttpClientProvider.get();
		HttpPost httpPost = prepareTrackingRequest(dto);

		// try-with-resources closes the response after each attempt. Any exception, including one
		// while formatting the failure dump, is only logged, so the worker stays free for later
		// events.
		try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {
			// Only statuses 200 through 299 count as success; a 302 or a 401, for example, both
			// lead to the full dump.
			if (!httpResponseStatusCodeIs2xx(response)) {
				String httpRequestFormatted = getHttpPostRequestFormatted(httpPost);
				String httpResponseFormatted = getHttpResponseFormatted(response);
				LOG.error("Tracking failed, see content below for details:\n{}{}", httpRequestFormatted, httpResponseFormatted);
			} else {
				LOG.debug("Sent tracking event: {}", dto);
			}
		} catch (Exception e) {
			LOG.warn("Unexpected exception", e);
		}
	}

	private boolean httpResponseStatusCodeIs2xx(CloseableHttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		return statusCode >= 200 && statusCode < 300;
	}

	private String getHttpPostRequestFormatted(HttpPost request) throws IOException {
		String httpMethod = request.getMethod();
		String httpHeadersFormatted = getHttpHeadersFormatted(request.getAllHeaders());
		String uri = request.getURI().toString();

		// The request body is read again for the log; StringEntity is repeatable, so the logged
		// body is the JSON that was sent.
		return "-----\n" +
				"HTTP Request Details:\n" +
				"Method / URI: " + httpMethod + ' ' + uri + '\n' +
				"Headers:\n" + httpHeadersFormatted +
				"Body:\n" + EntityUtils.toString(request.getEntity(), "UTF-8") + '\n' +
				"-----\n";
	}

	/**
	 * The name comparison is case-sensitive, so only a header spelled exactly "Authorization" is
	 * masked.
	 */
	private boolean isAuthHeader(Header header) {
		return header.getName().equals("Authorization");
	}

	private String getHttpHeadersFormatted(Header[] httpHeaders) {
		StringBuilder httpHeadersFormatted = new StringBuilder();

		for (Header httpHeader : httpHeaders) {
			// The Authorization value goes through HttpRequestUtil.maskBearerToken with 11 before
			// it is logged; every other header is printed as is.
			String headerValue = isAuthHeader(httpHeader) ? HttpRequestUtil.maskBearerToken(httpHeader.getValue(), 11) : httpHeader.getValue();
			httpHeadersFormatted.append(httpHeader.getName()).append(" = ").append(headerValue).append('\n');
		}

		return httpHeadersFormatted.toString();
	}

	private String getHttpResponseFormatted(CloseableHttpResponse response) throws IOException {
		int httpStatusCode = response.getStatusLine().getStatusCode();
		String httpHeadersFormatted = getHttpHeadersFormatted(response.getAllHeaders());

		// This reads and consumes the response body, so it must run before try-with-resources
		// closes the response.
		return "-----\n" +
				"HTTP Response Details:\n" +
				"Status Code: " + httpStatusCode + '\n' +
				"Headers:\n" + httpHeadersFormatted +
				"Body:\n" + EntityUtils.toString(response.getEntity(), "UTF-8") + '\n' +
				"-----\n";
	}

	@EventListener(StartupDone.class)
	public void trackApplicationStartUp() {
		callTrackingApi("mc_client_launched");
	}

	@EventListener(UserClickEvent.class)
	public void onUserClickEvent(UserClickEvent userClickEvent) {
		// Details and view come from the event unchanged; if either is null, requireNonNull throws
		// into the event dispatch.
		callTrackingApi("mc_clicked", userClickEvent.getDetails(), userClickEvent.getView());
	}

	@EventListener(ChangeScreenUserRequestEvent.class)
	public void onChangeScreenUserRequestEvent(ChangeScreenUserRequestEvent changeScreenUserRequestEvent) {
		// Screens are matched against known Screen constants by FXML path. A screen that is being
		// hidden (isShow false) is never tracked.
		Screen<? extends ScreenController> screen = changeScreenUserRequestEvent.getScreen();
		// Showing the main background counts as the client being opened.
		if (screen.isShow() && screen.getFxmlPath().equals(Screen.MAIN_BACKGROUND.getFxmlPath())) {
			callTrackingApi("mc_client_opened");
		}
		if (screen.isShow() && screen.getFxmlPath().equals(Screen.UNSYNCEDFILESOVERVIEW.getFxmlPath())) {
			callTrackingApi("mc_clicked", "unsynched_files_overview_opened", "general/status");
		}
		if (screen.isShow() && screen.getFxmlPath().equals(Screen.PHOTO_UPLOADER.getFxmlPath())) {
			// The photo uploader is tracked only when its data marks a USB-device-added system
			// notification; opened any other way, it records nothing.
			Map<String, Object> data = changeScreenUserRequestEvent.getData();
			String notificationType = "system_notification_type";
			// Off Windows a plugged-in USB device opens this screen (SystemNotificationController).
			if (data != null && "USB_DEVICE_ADDED".equals(data.get(notificationType))) {
				callTrackingApi("mc_clicked", "photo_uploader_opened", "general/systemnotification");
			}
		}
		// The USB detector sends the same event as the photo uploader, so both routes count as
		// one. The cast below throws ClassCastException if the stored value is not a String,
		// whereas the branch above compares with equals and accepts any type.
		if (screen.isShow() && screen.getFxmlPath().equals(Screen.USB_DETECTOR.getFxmlPath())) {
			Map<String, Object> data = changeScreenUserRequestEvent.getData();
			String notificationType = "system_notification_type";
			if (data != null) {
				String systemNotificationType = (String) data.get(notificationType);
				if ("USB_DEVICE_ADDED".equals(systemNotificationType)) {
					callTrackingApi("mc_clicked", "photo_uploader_opened", "general/systemnotification");
				}
			}
		}
	}
}
