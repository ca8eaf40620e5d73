/*
 * Stands in for the cloud service (bootstrap: the endpoint map). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** GET BASE/bootstrap/public (no auth) and BASE/bootstrap/private (Bearer): the 11 endpoint keys. */
@RestController
public class BootstrapController {

    private final BearerAuth auth;

    public BootstrapController(BearerAuth auth) {
        this.auth = auth;
    }

    @GetMapping("/bootstrap/public")
    public Map<String, String> publicMap(HttpServletRequest request) {
        return endpoints(request.getLocalPort());
    }

    @GetMapping("/bootstrap/private")
    public Map<String, String> privateMap(HttpServletRequest request) {
        auth.require(request);
        return endpoints(request.getLocalPort());
    }

    /** The endpoint map for a stand-in listening on this port. */
    public static Map<String, String> endpoints(int port) {
        String base = "http://127.0.0.1:" + port;
        Map<String, String> m = new LinkedHashMap<>();
        m.put("identity", base + "/identity");
        m.put("webclient", base + "/web");
        m.put("desktop_backend", base + "/db");
        m.put("sync_storage", base + "/sync");
        m.put("backup_storage", base + "/backup");
        m.put("library", base + "/library");
        m.put("quotaManager", base + "/quota");
        m.put("serverSideTracking", base + "/track");
        m.put("desktop_logcollector", base + "/logs");
        m.put("desktop_maintenance", base + "/maint");
        m.put("desktop_notification", "127.0.0.1:" + port);
        return m;
    }
}
