/*
 * Asks a maintenance server endpoint to run a repair, and retries on one background thread until
 * the call succeeds. callRepeatedly checks an in-progress flag and a one-day cooldown read from
 * settings. It then hands the executor a loop that calls callFix every ten minutes. A successful
 * call stores its time in settings and publishes a maintenance event whose action resets the sync
 * status and the oplog store. stop interrupts the worker, which ends the loop while it sleeps.
 */
package ch.dorvovex.mycloud.desktop.client.engine;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.httpclient.ClientHttpUtils;
import ch.dorvovex.mycloud.desktop.client.httpclient.MaintenanceHttpClientProvider;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileStore;
import ch.dorvovex.mycloud.desktop.client.remote.RestUtils;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class EndlessLoopFixer {

    private static final Logger LOG = LoggerFactory.getLogger(EndlessLoopFixer.class);

    private final MaintenanceHttpClientProvider maintenanceHttpClientProvider;
    private final RestUtils restUtils;
    private final SettingsProvider settingsProvider;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final OplogFileStore oplogFileStore;
    private final RuntimeClientSettings runtimeClientSettings;
    private final ClientHttpUtils clientHttpUtils;

    /**
     * A single worker thread means at most one retry loop runs at a time; stop shuts it down with
     * shutdownNow.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Set from the moment a loop is accepted until its worker exits, so any request made during
     * that time is turned away.
     */
    private final AtomicBoolean fixingInProgress = new AtomicBoolean(false);

    @Autowired
    public EndlessLoopFixer(MaintenanceHttpClientProvider maintenanceHttpClientProvider,
                            RestUtils restUtils, SettingsProvider settingsProvider,
                            ApplicationEventPublisher applicationEventPublisher,
                            OplogFileStore oplogFileStore,
                            RuntimeClientSettings runtimeClientSettings,
                            ClientHttpUtils clientHttpUtils) {
        this.maintenanceHttpClientProvider = maintenanceHttpClientProvider;
        this.restUtils = restUtils;
        this.settingsProvider = settingsProvider;
        this.applicationEventPublisher = applicationEventPublisher;
        this.oplogFileStore = oplogFileStore;
        this.runtimeClientSettings = runtimeClientSettings;
        this.clientHttpUtils = clientHttpUtils;
    }

    public void stop() {
        executorService.shutdownNow();
    }

    public void fixActiveAndAllItemsEndlessLoop() {
        LOG.info("fixActiveAndAllItemsEndlessLoop()");
        callRepeatedly("/maintenance/timestamp/pagination/bearer");
    }

    @Deprecated
    public void fixCreatedEndlessLoop() {
        LOG.info("fixCreatedEndlessLoop()");
        // Runs the same retry flow as above against a different maintenance endpoint.
        callRepeatedly("/maintenance/timestamp/overwritten/bearer");
    }

    private void callRepeatedly(final String endpoint) {
        // compareAndSet checks and claims the flag in one atomic step, so two concurrent callers
        // cannot both start a loop.
        boolean wasNotStartedYet = fixingInProgress.compareAndSet(false, true);
        if (!wasNotStartedYet) {
            LOG.warn("Fixing endless loop is already in progress...");
            return;
        }
        final long lastFixEndlessLoopMaintenanceCall = settingsProvider.get().getLastFixEndlessLoopMaintenanceCall();
        // Zero means no successful call has been recorded, so the cooldown check is skipped.
        if (lastFixEndlessLoopMaintenanceCall > 0) {
            Instant lastExecution = Instant.ofEpochMilli(lastFixEndlessLoopMaintenanceCall);
            Instant oneDayWindowStart = Instant.now().minus(1, ChronoUnit.DAYS);
            // A success 23 hours ago lies after the window start (now minus 24 hours) and is
            // skipped; one 25 hours ago lies before it and runs. The flag must be cleared here,
            // because no worker will clear it.
            if (oneDayWindowStart.isBefore(lastExecution)) {
                fixingInProgress.set(false);
                LOG.info("callRepeatedly skipped, because it was already called not a long time ago.");
                return;
            }
        }
        executorService.execute(() -> {
            try {
                while (true) {
                    boolean success = callFix(endpoint);
                    if (success) {
                        LOG.info("callFix() success.");
                        // Recording the success time feeds the one-day cooldown checked at the
                        // start of callRepeatedly.
                        settingsProvider.update(settings -> settings.setLastFixEndlessLoopMaintenanceCall(Instant.now().toEpochMilli()));
                        // The reset of sync status and oplog store is not run here; it is passed
                        // as the published task's action.
                        applicationEventPublisher.publishMaintenanceTaskEvent("fixEndlessLoop", this::resetSettingsAndOplogFileStore, MaintenanceTaskEvent.MaintenanceType.SELECTIVE_SYNC);
                        return;
                    } else {
                        LOG.info("callFix() failed. Waiting 10 min to repeat...");
                    }
                    try {
                        // Waits ten minutes between attempts; an interrupt from stop lands in the
                        // catch and ends the loop.
                        Thread.sleep(10 * 60 * 1000);
                    } catch (InterruptedException e) {
                        // shutting down
                        return;
                    }
                }
            } finally {
                // Runs on every exit of the worker, whether by success, interrupt or a thrown
                // exception, so later requests can start again.
                fixingInProgress.set(false);
            }
        });
    }

    private boolean callFix(String endpoint) {
        LOG.info("callFix() started.");
        // Appends the endpoint path to the maintenance server URI from runtime settings and adds
        // pageSize=4000 as a query parameter.
        final UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(runtimeClientSettings.getMaintenanceServerURI() + endpoint)
                .queryParam("pageSize", "4000");
        final HttpPost httpPost = new HttpPost(uriComponentsBuilder.toUriString());
        final int TEN_MINUTES_IN_MILLIS = 10 * 60 * 1000;
        // The ten-minute socket timeout allows long silence from a slow server-side run, while
        // connecting and leasing a connection fail fast at one second and half a second.
        final RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(TEN_MINUTES_IN_MILLIS)
                .setConnectTimeout(1000)
                .setConnectionRequestTimeout(500)
                .build();
        httpPost.setConfig(requestConfig);
        final CloseableHttpClient httpClient = maintenanceHttpClientProvider.get();
        // try-with-resources closes the response; only 200 and 204 count as success, and any other
        // status is logged and leads to a retry.
        try (CloseableHttpResponse response = clientHttpUtils.execute(httpClient, httpPost)) {
            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            if (200 == statusCode || 204 == statusCode) {
                return true;
            } else {
                LOG.warn("callFix failed, statusCode: {}, response: {}", statusCode, response);
                return false;
            }
        } catch (Exception e) {
            // Failures such as timeouts go to restUtils with a handler that logs their type and
            // message; if that call returns, the attempt counts as failed and the loop retries.
            restUtils.getResponseMessageOrRethrow(e, (type, message) -> {
                LOG.warn("callFix failed type: {}, message: {}", type, message);
                return null;
            });
            return false;
        } finally {
            LOG.info("callFix() finished.");
        }
    }

    /**
     * Runs as the maintenance event's action: clears the stored sync status, then resets the oplog
     * store.
     */
    private void resetSettingsAndOplogFileStore() {
        settingsProvider.resetSyncStatus();
        oplogFileStore.reset();
    }
}
