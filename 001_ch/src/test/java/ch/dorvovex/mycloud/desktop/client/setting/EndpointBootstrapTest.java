package ch.dorvovex.mycloud.desktop.client.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.standin.CloudStandinApp;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Job 6 (background maintenance): the endpoint map comes from the stand-in's bootstrap at start,
 * over built-in defaults that point nowhere, and the hourly run takes it again.
 */
class EndpointBootstrapTest {

    private static final String NOWHERE = "{identity:'http://127.0.0.1:9/nowhere'}";

    @AfterEach
    void cleanUp() {
        System.clearProperty("service-info.public");
        System.clearProperty("service-info.private");
    }

    @Test
    @SuppressWarnings("unchecked")
    void endpointMapFromBootstrapAtStartAndAgainHourly(@TempDir Path home) throws Exception {
        System.setProperty("service-info.public", NOWHERE);
        System.setProperty("service-info.private", NOWHERE);
        try (ClientAndCloud app = ClientAndCloud.start(home)) {
            ServiceEndpointsProvider endpoints = app.bean(ServiceEndpointsProvider.class);
            String identity = CloudStandinApp.baseUrl(app.cloud) + "/identity";
            assertEquals(identity, endpoints.getEndpoint("identity"));

            // An entry gone stale since; the hourly run (as the scheduler calls it) fetches the map again.
            ((Map<String, String>) ReflectionTestUtils.getField(endpoints, "currentServiceEndpoints"))
                .put("identity", "http://127.0.0.1:9/stale");
            endpoints.updateEndpointsFromRemote();
            assertEquals(identity, endpoints.getEndpoint("identity"));
        }
    }
}
