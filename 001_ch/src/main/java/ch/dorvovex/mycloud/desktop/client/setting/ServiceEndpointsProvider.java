/*
 * Keeps the client's service endpoint URLs, keyed by the ENDPOINT_KEY_ names, in a public map and
 * a private map that both start from configured defaults. One of the two maps is chosen as current
 * by whether the credential manager holds a non-empty bearer token, and getEndpoint reads from
 * that choice. init, an hourly schedule and the login and logout events fetch a JSON object from
 * the matching bootstrap URL and merge it over the chosen map, so keys the remote lacks keep their
 * defaults. The pause flags stop the init, scheduled and login refreshes, but logout fetches
 * regardless.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.AutoResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserLoggedInEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserLogoutRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserPauseRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.UserResumeRequestEvent;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ServiceEndpointsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceEndpointsProvider.class);

    public static final String ENDPOINT_KEY_IDENTITY = "identity";
    public static final String ENDPOINT_KEY_NOTIFICATION = "desktop_notification";
    public static final String ENDPOINT_KEY_QUOTA_MANAGER = "quotaManager";
    public static final String ENDPOINT_KEY_BACKUP_STORAGE = "backup_storage";
    public static final String ENDPOINT_KEY_SERVER_SIDE_TRACKING = "serverSideTracking";
    public static final String ENDPOINT_KEY_LIBRARY = "library";
    public static final String ENDPOINT_KEY_DESKTOP_BACKEND = "desktop_backend";
    public static final String ENDPOINT_KEY_SYNC_STORAGE = "sync_storage";
    public static final String ENDPOINT_KEY_MAINTENANCE = "desktop_maintenance";
    public static final String ENDPOINT_KEY_LOG_COLLECTOR = "desktop_logcollector";
    public static final String ENDPOINT_KEY_WEBCLIENT = "webclient";

    /**
     * Set and cleared by the user and auto pause events, and while either is true
     * updateEndpointsFromRemote returns at once; volatile so the scheduler thread sees writes made
     * on event threads.
     */
    private volatile boolean isInUserPausedState;
    private volatile boolean isInAutoPausedState;

    private final String publicBootstrapUrl;
    private final String privateBootstrapUrl;
    private final CredentialManager credentialManager;

    /**
     * Working maps, filled from the defaults in init and then overwritten key by key by remote
     * results; entries are added or replaced but never removed.
     */
    private Map<String, String> publicEndpoints = new HashMap<>();
    private Map<String, String> privateEndpoints = new HashMap<>();

    // default endpoints
    private final Map<String, String> publicServicePublicEndpointsDefault;
    private final Map<String, String> publicServicePrivateEndpointsDefault;

    /**
     * Static and shared across instances; it refers to publicEndpoints or privateEndpoints itself,
     * not a copy, so a later merge into that map is visible to getEndpoint at once. While it is
     * null, getEndpoint returns null for every key.
     */
    private static Map<String, String> currentServiceEndpoints;

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * The two default maps are bound through Spring expressions, so each of those properties must
     * hold a map literal.
     */
    public ServiceEndpointsProvider(
            @Value("${service.bootstrap.public.url}") String publicBootstrapUrl,
            @Value("${service.bootstrap.private.url}") String privateBootstrapUrl,
            @Value("#{${service-info.public}}") Map<String, String> publicServicePublicEndpointsDefault,
            @Value("#{${service-info.private}}") Map<String, String> publicServicePrivateEndpointsDefault,
            CredentialManager credentialManager) {
        this.publicBootstrapUrl = publicBootstrapUrl;
        this.privateBootstrapUrl = privateBootstrapUrl;

        this.publicServicePublicEndpointsDefault = publicServicePublicEndpointsDefault;
        this.publicServicePrivateEndpointsDefault = publicServicePrivateEndpointsDefault;
        this.credentialManager = credentialManager;
    }

    @PostConstruct
    public void init() {
        LOG.info("ServiceEndpointsProvider initialization: loading endpoints");
        // Defaults are loaded before a map is chosen, so usable endpoints exist even when the
        // remote fetch below fails.
        privateEndpoints.putAll(publicServicePrivateEndpointsDefault);
        publicEndpoints.putAll(publicServicePublicEndpointsDefault);

        if (isUserLoggedIn()) {
            currentServiceEndpoints = privateEndpoints;
            LOG.debug("User logged in, set default private endpoints: {}", privateEndpoints);
        } else {
            currentServiceEndpoints = publicEndpoints;
            LOG.debug("User not logged in, set default public endpoints: {}",publicEndpoints);
        }
        updateEndpointsFromRemote();
    }

    private boolean isUserLoggedIn() {
        String bearerToken = credentialManager.getBearerToken();
        return bearerToken != null && !bearerToken.isEmpty();
    }

    /**
     * First scheduled run after 1,600,000 ms (about 26.7 minutes), then every 3,600,000 ms, which
     * is one hour.
     */
    @Scheduled(initialDelay = 1600000, fixedRate = 60 * 60 * 1000)
    public void updateEndpointsFromRemote() {
        if (isInUserPausedState || isInAutoPausedState) {
            LOG.info("Skipping update of service endpoints, client is paused. isInUserPausedState: {}, isInAutoPausedState: {}", isInUserPausedState, isInAutoPausedState);
            return;
        }

        // Logged out means public URL, no token and the public map; logged in means private URL,
        // the stored token and the private map.
        boolean isUserLoggedIn = isUserLoggedIn();
        if (!isUserLoggedIn) {
            LOG.debug("updating endpoints - public");
            fetchAndUpdateEndpoints(publicBootstrapUrl, null, publicEndpoints, true);
        } else {
            LOG.debug("updating endpoints - private");
            fetchAndUpdateEndpoints(privateBootstrapUrl, credentialManager.getBearerToken(), privateEndpoints, false);
        }
    }

    private void fetchAndUpdateEndpoints(String url, String bearerToken, Map<String, String> targetEndpoints, boolean isPublic) {
        final String jsonResult = getBootstrapResult(url, bearerToken);
        // Null means the request failed, so the current map and its contents are left as they
        // were.
        if (jsonResult == null) {
            LOG.info("Failed to fetch bootstrap {} endpoints from remote, using default values.", isPublic ? "public" : "private");
            return;
        }

        Map<String, String> remoteEndpoints = getJsonAsMap(jsonResult);
        // Remote values replace defaults with the same key, for example defaults {identity: A,
        // library: B} merged with remote {identity: C} give {identity: C, library: B}.
        targetEndpoints.putAll(remoteEndpoints);

        // The target becomes current only when the remote returned at least one entry; an empty or
        // unparsable response leaves the previous choice in place.
        if (!remoteEndpoints.isEmpty() && !targetEndpoints.isEmpty()) {
            currentServiceEndpoints = targetEndpoints;
            LOG.info("User logged {}, fetch updated {} endpoints from remote, result size: {}", !isPublic, isPublic? "public" : "private", targetEndpoints.size());
        } else {
            LOG.info("No {} boostrap endpoints fetched from remote, using default values. private: ", isPublic ? "public" : "private");
        }
    }

    /**
     * Any parse error, such as an empty body or a top-level JSON array, is logged and yields an
     * empty map, which the caller treats as nothing fetched.
     */
    private Map<String, String> getJsonAsMap(String json) {
        final Map<String, String> remoteEndpoints;
        try {
            remoteEndpoints = mapper.readValue(json, Map.class);
        } catch (Exception e) {
            LOG.warn("Failed to get Map form endpoints from JSON: {}  error: {}", json, e.getMessage());
            return Collections.emptyMap();
        }
        return remoteEndpoints;
    }

    public String getEndpoint(String key) {
        if (currentServiceEndpoints != null && currentServiceEndpoints.containsKey(key)) {
            String endpoint = currentServiceEndpoints.get(key);
            if (endpoint != null && endpoint.endsWith("/")) {
                endpoint = endpoint.substring(0, endpoint.length() - 1);
            }
            return endpoint;
        }
        return null;
    }

    /**
     * Sends a GET, adding the bearer Authorization header only for a non-empty token, and returns
     * the whole body as UTF-8 text. Any exception, including the IOException HttpURLConnection
     * throws from getInputStream for an error status, is logged and becomes null, while an empty
     * body gives "".
     */
    public String getBootstrapResult(String url, String bearerToken) {
        LOG.debug("Calling bootstrap Endpoints with url: {}", url);
        try {
            URL endpointUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) endpointUrl.openConnection();
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            conn.setRequestMethod("GET");
            conn.connect();

            try (InputStream is = conn.getInputStream();
                 Scanner scanner = new Scanner(is, StandardCharsets.UTF_8.name())) {
                // The \A delimiter matches only at the start of input, so the single token read is
                // the entire body.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            LOG.info("Failed to fetch bootstrap endpoints from {}: {}: {}", url, e.getClass().getSimpleName(), e.getMessage());
            return null;
        }
    }


    @EventListener(UserLoggedInEvent.class)
    public synchronized void onUserLoggedInEvent(UserLoggedInEvent userLoggedInEvent) {
        LOG.info("User logged in - updating service endpoints to private and fetching from remote");
        // Relies on the token already being stored so that isUserLoggedIn selects the private
        // bootstrap; a paused client skips the fetch and keeps the private map selected.
        currentServiceEndpoints = privateEndpoints;
        updateEndpointsFromRemote();
    }

    @EventListener(UserLogoutRequestEvent.class)
    public synchronized void onUserLogoutRequestEvent() {
        LOG.info("User logout after user request - updating endpoints - public");
        // Fetches public endpoints directly, bypassing the pause checks; if the fetch fails or is
        // empty, the public map stays current with its previous values.
        currentServiceEndpoints = publicEndpoints;
        fetchAndUpdateEndpoints(publicBootstrapUrl, null, publicEndpoints, true);
    }

    @EventListener(UserPauseRequestEvent.class)
    public void onPauseUserRequestEvent() {
        isInUserPausedState = true;
    }

    @EventListener(UserResumeRequestEvent.class)
    public void onResumeUserRequestEvent() {
        isInUserPausedState = false;
    }

    @EventListener(AutoPauseRequestEvent.class)
    public synchronized void onAutoPauseRequestEvent() {
        isInAutoPausedState = true;
    }

    @EventListener(AutoResumeRequestEvent.class)
    public synchronized void onAutoResumeRequestEvent() {
        isInAutoPausedState = false;
    }

}
