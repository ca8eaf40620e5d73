/*
 * Sends error events and batches of collected log entries to the log collector server as JSON POST
 * requests. Each request runs as a task on a two-thread pool, so the calling method returns before
 * the network call. sendErrorLog queues one request per error. sendLogEntries first asks
 * canSendLogToServer, then drains the collector, splits the entries into batches of
 * PARTITIONED_LIST_SIZE and queues one request per batch. It then records the send time and core
 * version in the settings, which the next canSendLogToServer call reads to limit sends per day.
 * Requests go to the unauthenticated paths when no bearer token is stored, and replies outside 2xx
 * are logged with request and response details.
 */
package ch.dorvovex.mycloud.desktop.client.logging.logcollector;

import ch.dorvovex.mycloud.desktop.client.core.DateTimeService;
import ch.dorvovex.mycloud.desktop.client.core.ExecutorServiceProvider;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.LogCollectorHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.logging.LogFileType;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.AllStatementsMetadata;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.ErrorLogRequest;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.LogDataRequest;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.LogEntry;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.Metadata;
import ch.dorvovex.mycloud.desktop.client.logging.logcollector.api.SingleStatementMetadata;
import ch.dorvovex.mycloud.desktop.client.setting.LogSenderSettings;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.http.HttpRequestUtil;
import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class HttpLogSenderService implements LogSenderService {

    private static final Logger LOG = LoggerFactory.getLogger(HttpLogSenderService.class);

    private static final String THREAD_PREFIX = "HttpLogSenderServiceThread";
    /**
     * Maximum entries per request; e.g. 600 collected entries go out as three requests of 250, 250
     * and 100.
     */
    public static final int PARTITIONED_LIST_SIZE = 250;

    /**
     * Read once in the constructor, so this instance keeps the collector address it saw when it
     * was created.
     */
    private final String logCollectorURI;

    private final ExecutorService executorService;
    private final SettingsProvider settingsProvider;
    private final ClientHttpUtils clientHttpUtils;
    private final SerializerUtils serializerUtils;
    private final RuntimeClientSettings runtimeClientSettings;
    private final LogCollectorHttpClientProvider logCollectorHttpClientProvider;
    private final LogCollectorService logCollectorService;
    private final DateTimeService dateTimeService;

    public HttpLogSenderService(ExecutorServiceProvider executorServiceProvider,
                                SettingsProvider settingsProvider,
                                ClientHttpUtils clientHttpUtils,
                                SerializerUtils serializerUtils,
                                RuntimeClientSettings runtimeClientSettings,
                                LogCollectorService logCollectorService,
                                LogCollectorHttpClientProvider logCollectorHttpClientProvider,
                                DateTimeService dateTimeService) {

        // A fixed pool of two threads runs every send, so at most two requests from this service
        // run at once and the rest wait in the pool's queue.
        this.executorService = executorServiceProvider.getNewFixedThreadPoolWithSize(2, THREAD_PREFIX);
        this.settingsProvider = settingsProvider;
        this.clientHttpUtils = clientHttpUtils;
        this.serializerUtils = serializerUtils;
        this.runtimeClientSettings = runtimeClientSettings;
        this.logCollectorService = logCollectorService;
        this.dateTimeService = dateTimeService;
        this.logCollectorHttpClientProvider = logCollectorHttpClientProvider;
        this.logCollectorURI = this.runtimeClientSettings.getLogCollectorServerURI();
    }

    @Override
    public void sendErrorLog(String error, String stackTrace, String threadName, String loggerName) {

        logQueueStats();

        // The request is built on the worker thread, so the bearer token is read when the task
        // runs, not when sendErrorLog is called; all exceptions are caught inside, so none escapes
        // to the pool thread.
        Runnable runnable = () -> {
            ErrorLogRequest dto = new ErrorLogRequest(error, stackTrace, threadName, loggerName);
            CloseableHttpClient httpClient = logCollectorHttpClientProvider.get();
            HttpPost httpPost = prepareErrorLogRequest(dto);

            // try-with-resources closes the response after the status check and any read of its
            // body for the error log.
            try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {

                if (!httpResponseStatusCodeIs2xx(response)) {
                    String httpRequestFormatted = getHttpPostRequestFormatted(httpPost);
                    String httpResponseFormatted = getHttpResponseFormatted(response);
                    LOG.error("Send log event failed, see content below for details:\n{}{}", httpRequestFormatted, httpResponseFormatted);

                } else {
                    LOG.debug("Sent log event: {}", dto);
                }

            } catch (UnknownHostException uhe) {
                // An unresolved host is logged as one line without a stack trace; other failures,
                // including an IOException while formatting the details, log the full exception.
                LOG.warn("Unknown host exception occurred in sendErrorLog: {} ", uhe.toString());
            } catch (Exception e) {
                LOG.warn("Unexpected exception", e);
            }
        };

        executorService.execute(runnable);
    }

    @Override
    public void sendLogEntries() {

        if (canSendLogToServer()) {
            logQueueStats();

            // Entries leave the collector before any request runs, and nothing here puts them back
            // if a send fails.
            List<LogEntry> logEntries = logCollectorService.getAllAndClear();

            List<List<LogEntry>> partitionedLists = Lists.partition(logEntries, PARTITIONED_LIST_SIZE);
            List<HttpPost> httpPostRequests = prepareHttpPostRequestsFor(partitionedLists);

            // prepareRunnablesFor pairs requests and batches by index, so both lists must be the
            // same size. With no entries both lists are empty: nothing is queued, but the send
            // time is still recorded.
            if (partitionedLists.size() == httpPostRequests.size()) {
                List<Runnable> runnables = prepareRunnablesFor(httpPostRequests, partitionedLists);
                for (Runnable runnable : runnables) {
                    executorService.execute(runnable);
                }
                // The time is recorded once the tasks are queued, before any response arrives, so
                // a send that later fails still counts toward the daily limit in
                // canSendLogToServer.
                updateLastLogSentTimestampInSettings();

            } else {
                LOG.error("A list size mismatch was detected. Log sending aborted. partitionedLists: {}, httpPostRequests: {}", partitionedLists.size(), httpPostRequests.size());
            }
        }
    }

    @Override
    public void stop() {
        // shutdownNow drops queued tasks and interrupts running ones, so sends that were queued
        // but not started are lost.
        executorService.shutdownNow();
    }

    private void updateLastLogSentTimestampInSettings() {
        // Builds a fresh map from the old one so the times of other log types are kept. It then
        // sets only DESKTOP_CLIENT_LOG and stores the current core version, which
        // canSendLogToServer later compares.
        settingsProvider.update(settings -> {
            LogSenderSettings oldLogSenderSettings = settings.getLogSenderSettings();
            Map<LogFileType, Long> newLogSendTimesForTypes = new EnumMap<>(LogFileType.class);
            if (oldLogSenderSettings != null && oldLogSenderSettings.getLastLogSendDateTimeForType() != null) {
                newLogSendTimesForTypes.putAll(oldLogSenderSettings.getLastLogSendDateTimeForType());
            }
            Date logSendTime = new Date(dateTimeService.now());
            newLogSendTimesForTypes.put(LogFileType.DESKTOP_CLIENT_LOG, logSendTime.getTime());
            settings.setLogSenderSettings(new LogSenderSettings(newLogSendTimesForTypes, runtimeClientSettings.getCoreVersion()));
        });
    }

    private void logQueueStats() {
        if (LOG.isDebugEnabled()) {
            // The cast requires the provider's pool to be a ThreadPoolExecutor; it is evaluated
            // only when debug logging is on.
            int queueSize = ((ThreadPoolExecutor) executorService).getQueue().size();
            LOG.debug("{} queue size is {}", THREAD_PREFIX, queueSize);
        }
    }

    private HttpPost prepareErrorLogRequest(ErrorLogRequest dto) {

        String bodyContent = serializerUtils.toJSON(dto);
        String bearerToken = settingsProvider.get().getBearerToken();

        UriComponentsBuilder uriComponentsBuilder;

        // Without a stored token the request goes to the base URI plus /unauthenticated/error and
        // carries no Authorization header; with one it goes to the base URI plus /error and
        // carries a Bearer header.
        if (bearerToken == null) {
            uriComponentsBuilder = UriComponentsBuilder.fromUriString(logCollectorURI + "/unauthenticated/error");
        } else {
            uriComponentsBuilder = UriComponentsBuilder.fromUriString(logCollectorURI + "/error");
        }

        HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());

        StringEntity body = new StringEntity(bodyContent, ContentType.APPLICATION_JSON);

        httpPost.setEntity(body);
        httpPost.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());

        if (bearerToken != null) {
            httpPost.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
        }

        httpPost.addHeader(HttpHeaders.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

        clientHttpUtils.setTimeoutsForShortRequest(httpPost);

        return httpPost;
    }

    private List<HttpPost> prepareHttpPostRequestsFor(List<List<LogEntry>> partitionedLists) {

        List<HttpPost> httpPostRequests = new ArrayList<>();
        // One timestamp and client id serve every batch of this call, while the bearer token is
        // read again for each batch.
        long timestampMillis = Instant.now().toEpochMilli();
        String clientId = settingsProvider.get().getClientid();

        for (List<LogEntry> partitionedList : partitionedLists) {

            SingleStatementMetadata singleStatement = new SingleStatementMetadata(timestampMillis, "");
            AllStatementsMetadata allStatements = new AllStatementsMetadata(clientId);
            Metadata metaData = new Metadata(singleStatement, allStatements);
            LogDataRequest logDataRequest = new LogDataRequest(metaData, partitionedList);
            String bodyContent = serializerUtils.toJSON(logDataRequest);
            String bearerToken = settingsProvider.get().getBearerToken();

            UriComponentsBuilder uriComponentsBuilder;

            if (bearerToken == null) {
                uriComponentsBuilder = UriComponentsBuilder.fromUriString(logCollectorURI + "/unauthenticated/log");
            } else {
                uriComponentsBuilder = UriComponentsBuilder.fromUriString(logCollectorURI + "/log");
            }

            HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());

            StringEntity body = new StringEntity(bodyContent, ContentType.APPLICATION_JSON);

            httpPost.setEntity(body);
            httpPost.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());

            if (bearerToken != null) {
                httpPost.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + bearerToken);
            }

            httpPost.addHeader(HttpHeaders.USER_AGENT, runtimeClientSettings.getHttpClientUserAgent());

            clientHttpUtils.setTimeoutsForShortRequest(httpPost);

            httpPostRequests.add(httpPost);
        }

        return httpPostRequests;
    }

    /**
     * Copies the i-th request and its batch size into locals, so each task captures its own
     * effectively final values.
     */
    private List<Runnable> prepareRunnablesFor(List<HttpPost> httpPostRequests, List<List<LogEntry>> partitionedLists) {
        List<Runnable> runnables = new ArrayList<>();

        for (int i = 0; i < httpPostRequests.size(); i++) {

            HttpPost httpPostRequest = httpPostRequests.get(i);
            int partitionedListSize = partitionedLists.get(i).size();

            Runnable runnable = () -> {

                CloseableHttpClient httpClient = logCollectorHttpClientProvider.get();

                try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPostRequest)) {

                    if (!httpResponseStatusCodeIs2xx(response)) {
                        String httpRequestFormatted = getHttpPostRequestFormatted(httpPostRequest);
                        String httpResponseFormatted = getHttpResponseFormatted(response);
                        LOG.error("Send log entries failed, see content below for details:\n{}{}", httpRequestFormatted, httpResponseFormatted);

                    } else {
                        LOG.info("Sent {} log entries", partitionedListSize);
                    }

                } catch (UnknownHostException uhe) {
                    LOG.warn("Unknown host exception occurred in prepareRunnablesFor: {} ", uhe.toString());
                } catch (Exception e) {
                    LOG.warn("Unexpected exception", e);
                }
            };

            runnables.add(runnable);
        }

        return runnables;
    }

    private boolean httpResponseStatusCodeIs2xx(CloseableHttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        // Accepts 200 through 299: 204 passes, while 301 and 404 fail.
        return (statusCode >= 200) && (statusCode < 300);
    }

    /**
     * Reads the request body again after it was sent, which works because a StringEntity is
     * repeatable; an IOException goes to the catch in the calling task.
     */
    private String getHttpPostRequestFormatted(HttpPost request) throws IOException {
        String httpMethod = request.getMethod();
        String httpHeadersFormatted = getHttpHeadersFormatted(request.getAllHeaders());
        String uri = request.getURI().toString();

        return "-----\n" +
                "HTTP Request Details:\n" +
                "Method / URI: " + httpMethod + " " + uri + "\n" +
                "Headers:\n" + httpHeadersFormatted +
                "Body:\n" + EntityUtils.toString(request.getEntity(), "UTF-8") + "\n" +
                "-----\n";
    }

    /**
     * Authorization values pass through HttpRequestUtil.maskBearerToken before logging; other
     * headers are logged as they were sent or received.
     */
    private String getHttpHeadersFormatted(Header[] httpHeaders) {
        StringBuilder httpHeadersFormatted = new StringBuilder();

        for (Header httpHeader : httpHeaders) {
            String headerValue =  isAuthHeader(httpHeader) ?
                    HttpRequestUtil.maskBearerToken(httpHeader.getValue(), 11) :
                    httpHeader.getValue();

            httpHeadersFormatted.append(httpHeader.getName()).append(" = ").append(headerValue).append('\n');
        }

        return httpHeadersFormatted.toString();
    }

    private boolean isAuthHeader(Header header) {
        // The name match is exact and case-sensitive.
        return header.getName().equals(HttpHeaders.AUTHORIZATION);
    }

    /**
     * Reads and consumes the response body; the enclosing try-with-resources closes the response
     * afterwards.
     */
    private String getHttpResponseFormatted(CloseableHttpResponse response) throws IOException {
        int httpStatusCode = response.getStatusLine().getStatusCode();
        String httpHeadersFormatted = getHttpHeadersFormatted(response.getAllHeaders());

        return "-----\n" +
                "HTTP Response Details:\n" +
                "Status Code: " + httpStatusCode + "\n" +
                "Headers:\n" + httpHeadersFormatted +
                "Body:\n" + EntityUtils.toString(response.getEntity(), "UTF-8") + "\n" +
                "-----\n";
    }

    /**
     * Returns false on local or e2e. It also returns false when isSendOncePerDayMax holds for the
     * type, the last send was today and that send used the current core version. E.g. a send today
     * under 1.2 followed by a run under 1.3 returns true. With no sender settings stored, sending
     * is allowed.
     */
    private boolean canSendLogToServer() {
        LogFileType logFileType = LogFileType.DESKTOP_CLIENT_LOG;
        String environment = runtimeClientSettings.getEnvironment();

        // Do not send logs on local or e2e environment
        if ("local".equals(environment) || "e2e".equals(environment)) {
            LOG.info("Log file is not sent from local/e2e running app");
            return false;
        }

        Settings settings = settingsProvider.get();
        LogSenderSettings logSenderSettings = settings.getLogSenderSettings();
        if (logSenderSettings != null) {
            Map<LogFileType, Long> lastLogSendDateTimes = logSenderSettings.getLastLogSendDateTimeForType();
            String lastLogSendAppVersion = logSenderSettings.getLastLogSendAppVersion();
            String coreVersion = runtimeClientSettings.getCoreVersion();
            // A null stored version simply fails equals, so a send goes ahead when no version was
            // recorded.
            boolean logAlreadySentWithThisVersion = coreVersion.equals(lastLogSendAppVersion);

            if (logFileType.isSendOncePerDayMax() && isLogAlreadySentToday(lastLogSendDateTimes, logFileType) && logAlreadySentWithThisVersion) {
                LOG.debug("Logs will not be sent, as logs have already been sent today. Type: {}", logFileType);
                return false;
            }
        }

        return true;
    }

    /**
     * Compares calendar days in the default time zone through DateUtils.isSameDay, not a 24-hour
     * window: a send at 23:50 and a check at 00:10 the next day gives false. A missing map or a
     * missing entry for the type also gives false.
     */
    private boolean isLogAlreadySentToday(Map<LogFileType, Long> lastLogSendDateTimes, LogFileType logFileType) {
        if (lastLogSendDateTimes == null) {
            return false;
        }

        Long lastLogSendDateTime = lastLogSendDateTimes.get(logFileType);
        if (lastLogSendDateTime != null) {
            Date now = new Date(dateTimeService.now());
            return DateUtils.isSameDay(new Date(lastLogSendDateTime), now);
        }

        return false;
    }

}
