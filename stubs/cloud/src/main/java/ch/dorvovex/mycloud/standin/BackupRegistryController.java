/*
 * Stands in for the cloud service (desktop backend: /api/backup/v1 backup registry calls). Not
 * the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * BASE/db/api/backup/v1 (the marker header comes from CloudStandinApp's filter). Every answer is
 * HTTP 200 with {"status","message",...,"data": the user's registry}; a bad token gives
 * AUTHORIZATION_FAILED, an unknown computer or folder UNKNOWN_PROBLEM. Query parameters are read
 * like the file calls do ('+' stays '+').
 */
@RestController
@RequestMapping("/db/api/backup/v1")
public class BackupRegistryController {

    private final BearerAuth auth;
    private final BackupRegistry registry;
    private final SerializerUtils json;

    public BackupRegistryController(BearerAuth auth, BackupRegistry registry, SerializerUtils json) {
        this.auth = auth;
        this.registry = registry;
        this.json = json;
    }

    @GetMapping("/folders")
    public Map<String, Object> folders(HttpServletRequest request) {
        return answer(request, a -> null, null);
    }

    @PostMapping("/register-client")
    public Map<String, Object> registerClient(HttpServletRequest request) throws IOException {
        DesktopBackendController.drain(request);
        Map<String, String> q = DesktopBackendController.query(request);
        return answer(request, a -> registry.register(a.identifier, q.get("clientUid"), q.get("computerName"),
                q.get("serialNumber"), q.get("macAddress"), q.get("osUsername")), "clientUid");
    }

    @PostMapping("/add-folder")
    public Map<String, Object> addFolder(HttpServletRequest request) throws IOException {
        return change(request, (a, q) -> registry.addFolder(a.identifier, q.get("clientUid"), q.get("displayName"),
                q.get("localClientPath"), q.get("path")));
    }

    @PostMapping("/remove-folder")
    public Map<String, Object> removeFolder(HttpServletRequest request) throws IOException {
        return change(request, (a, q) -> registry.removeFolder(a.identifier, q.get("clientUid"), q.get("path")));
    }

    @PostMapping("/update-status")
    public Map<String, Object> updateStatus(HttpServletRequest request) throws IOException {
        return change(request, (a, q) -> registry.updateStatus(a.identifier, q.get("clientUid"), q.get("path"),
                bool(q.get("active"))));
    }

    @PostMapping("/relocate-directory")
    public Map<String, Object> relocate(HttpServletRequest request) throws IOException {
        return change(request, (a, q) -> registry.relocate(a.identifier, q.get("clientUid"), q.get("path"),
                q.get("newLocalPath"), q.get("newDisplayName"), bool(q.get("active"))));
    }

    /** Body {"clientUid","pathStatusDTOList":[{"path","active"}],"pathStatusEmpty"}. */
    @PostMapping("/update-multiple-status")
    public Map<String, Object> updateMultipleStatus(HttpServletRequest request) throws IOException {
        JsonNode body = body(request);
        return answer(request, a -> {
            Map<String, Boolean> statusByPath = new LinkedHashMap<>();
            for (JsonNode item : body.path("pathStatusDTOList")) {
                statusByPath.put(item.path("path").asText(null), item.path("active").asBoolean(false));
            }
            registry.updateMultipleStatus(a.identifier, body.path("clientUid").asText(null), statusByPath);
            return null;
        }, null);
    }

    /**
     * Body {"takeoverUid","computerName","serialNumber","macAddress","osUsername",
     * "relocateBackupDirectoryStoreList":[{"path","oldLocalPath","newLocalPath","newDisplayName","active"}],
     * "continueBackupDirectoryStoreList":[{"path","active"}]}.
     */
    @PostMapping("/partly-takeover-backup")
    public Map<String, Object> partlyTakeover(HttpServletRequest request) throws IOException {
        JsonNode body = body(request);
        return answer(request, a -> {
            List<BackupRegistry.TakeoverFolder> folders = new ArrayList<>();
            for (JsonNode item : body.path("continueBackupDirectoryStoreList")) {
                folders.add(new BackupRegistry.TakeoverFolder(item.path("path").asText(null), null, null,
                        item.path("active").asBoolean(false)));
            }
            for (JsonNode item : body.path("relocateBackupDirectoryStoreList")) {
                folders.add(new BackupRegistry.TakeoverFolder(item.path("path").asText(null),
                        item.path("newLocalPath").asText(null), item.path("newDisplayName").asText(null),
                        item.path("active").asBoolean(false)));
            }
            return registry.takeover(a.identifier, body.path("takeoverUid").asText(null),
                    body.path("computerName").asText(null), body.path("serialNumber").asText(null),
                    body.path("macAddress").asText(null), body.path("osUsername").asText(null), folders);
        }, "takeoverUid");
    }

    // ---- helpers ---------------------------------------------------------------------------

    private interface Action {
        /** Carries out the change; returns the uid to answer with (or null). */
        String run(Accounts.Account account);
    }

    /** A change named by the query parameters alone. */
    private interface QueryChange {
        void run(Accounts.Account account, Map<String, String> query);
    }

    /** Runs a change named by the query parameters (the body is read and dropped) and answers as answer() does. */
    private Map<String, Object> change(HttpServletRequest request, QueryChange change) throws IOException {
        DesktopBackendController.drain(request);
        Map<String, String> q = DesktopBackendController.query(request);
        return answer(request, a -> {
            change.run(a, q);
            return null;
        }, null);
    }

    /**
     * Runs the action for the signed-in user and answers {"status","message",[uidField,]
     * [lastUpdated,] "data"}; register-client also carries the client's "lastUpdated".
     */
    private Map<String, Object> answer(HttpServletRequest request, Action action, String uidField) {
        Map<String, Object> r = new LinkedHashMap<>();
        Accounts.Account a = auth.user(request);
        if (a == null) {
            r.put("status", "AUTHORIZATION_FAILED");
            r.put("message", "Unknown or expired token");
            r.put("data", null);
            return r;
        }
        String uid;
        try {
            uid = action.run(a);
        } catch (BackupRegistry.Refused | IllegalArgumentException e) {
            r.put("status", "UNKNOWN_PROBLEM");
            r.put("message", e.getMessage());
            r.put("data", null);
            return r;
        }
        Map<String, Object> data = registry.data(a.identifier);
        r.put("status", "OK");
        r.put("message", null);
        if (uidField != null) {
            r.put(uidField, uid);
        }
        if ("clientUid".equals(uidField)) {
            r.put("lastUpdated", clientLastUpdated(data, uid));
        }
        r.put("data", data);
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Object clientLastUpdated(Map<String, Object> data, String uid) {
        for (Map<String, Object> c : (List<Map<String, Object>>) data.get("clients")) {
            if (c.get("uid").equals(uid)) {
                return c.get("lastUpdated");
            }
        }
        return data.get("lastUpdated");
    }

    private static boolean bool(String s) {
        return s != null && "true".equalsIgnoreCase(s.trim());
    }

    private JsonNode body(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            String s = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return json.toObject(s.isBlank() ? "{}" : s, JsonNode.class);
        } catch (RuntimeException e) { // not JSON: every field reads as missing
            return json.toObject("{}", JsonNode.class);
        }
    }
}
