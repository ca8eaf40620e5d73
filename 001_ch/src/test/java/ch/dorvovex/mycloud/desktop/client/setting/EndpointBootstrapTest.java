/*
 * Replaces both endpoint-info system properties before each test and clears them after.
 * ServiceEndpointsProvider thus starts from values that do not match the in-process cloud, so an
 * identity endpoint equal to the cloud's base URL plus "/identity" shows the map was fetched. The
 * private maps are read through ReflectionTestUtils by field name, so the tests depend on the
 * fields currentServiceEndpoints and privateEndpoints keeping those names.
 */
package ch.dorvovex.mycloud.desktop.client.setting;

import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.awaitShown;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.fx;
import static ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen.openLoginForm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.util.credentialmanager.CredentialManager;
import ch.dorvovex.mycloud.standin.CloudStandinApp;
import javafx.scene.web.WebView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Background maintenance: the endpoint map comes from the stand-in's bootstrap at start,
 * over built-in defaults that point nowhere, and the hourly run takes it again; signed in, from
 * the private bootstrap with the token the host's credential store keeps.
 */
class EndpointBootstrapTest {

    /**
     * A one-entry map with single-quoted keys, whose identity address is not the cloud's.
     */
    private static final String NOWHERE = "{identity:'http://127.0.0.1:9/nowhere'}";

    @BeforeEach
    void defaultsPointNowhere() {
        System.setProperty("service-info.public", NOWHERE);
        System.setProperty("service-info.private", NOWHERE);
    }

    @AfterEach
    void cleanUp() {
        // Cleared so later tests in the same JVM do not inherit the overrides.
        System.clearProperty("service-info.public");
        System.clearProperty("service-info.private");
    }

    @Test
    @SuppressWarnings("unchecked")
    void endpointMapFromBootstrapAtStartAndAgainHourly(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            ServiceEndpointsProvider endpoints = app.bean(ServiceEndpointsProvider.class);
            String identity = CloudStandinApp.baseUrl(app.cloud) + "/identity";
            assertEquals(identity, endpoints.getEndpoint("identity"));

            // An entry gone stale since; the hourly run (as the scheduler calls it) fetches the map again.
            ((Map<String, String>) ReflectionTestUtils.getField(endpoints, "currentServiceEndpoints"))
                .put("identity", "http://127.0.0.1:9/stale");
            // Called directly, as the scheduler would call it, after the map entry was
            // overwritten; it must restore the fetched value.
            endpoints.updateEndpointsFromRemote();
            assertEquals(identity, endpoints.getEndpoint("identity"));
        }
    }

    @Test
    void signedInTakesPrivateMapWithStoredTokenAcrossRestartUntilSignOut(@TempDir Path home) throws Exception {
        String token;
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            // Signs in through the login web view by filling the username and clicking submit. The
            // test then waits for the sync-folder screen.
            WebView webView = openLoginForm();
            fx(() -> webView.getEngine().executeScript(
                "document.getElementById('username').value='lea'; document.getElementById('submit').click()"));
            awaitShown("#syncDirectoryLocationText");
            token = app.bean(SettingsProvider.class).get().getBearerToken();
            assertEquals(CloudStandinApp.baseUrl(app.cloud) + "/identity", privateIdentity(app),
                "only /bootstrap/private, which refuses a request without lea's token, fills the private map");
            // The token kept by the credential store equals the one the settings hand out.
            assertEquals(app.bean(CredentialManager.class).getBearerToken(), token);
        }

        // A new stand-in (another port) on the same data: the start fetches the private map with the stored token.
        try (ClientAndCloud app = ClientAndCloud.start(home).startClient()) {
            assertEquals(token, app.bean(SettingsProvider.class).get().getBearerToken());
            // settings.json does not contain the token, yet the settings return it after restart.
            assertFalse(Files.readString(ClientAndCloud.appFolder(home).resolve("settings").resolve("settings.json")).contains(token));
            assertEquals(CloudStandinApp.baseUrl(app.cloud) + "/identity", privateIdentity(app));

            // Signing out also removes the token from the credential store.
            app.bean(ApplicationEventPublisher.class).publishLogoutUserRequest();
            awaitShown("#loginNowButton");
            assertNull(app.bean(CredentialManager.class).getBearerToken());
        }
    }

    @SuppressWarnings("unchecked")
    private static String privateIdentity(ClientAndCloud app) {
        return ((Map<String, String>) ReflectionTestUtils.getField(app.bean(ServiceEndpointsProvider.class), "privateEndpoints"))
            .get("identity");
    }
}
