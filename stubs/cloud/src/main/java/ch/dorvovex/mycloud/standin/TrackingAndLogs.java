/*
 * Stands in for the cloud service (server-side usage tracking and the desktop log collector).
 * Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import com.fasterxml.jackson.databind.JsonNode;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Keeps what the client reports, one JSON object a line, where a test or a person can read it:
 * <ul>
 * <li>POST BASE/track {"ts","event","details","view"} → &lt;cloud.data&gt;/tracking.jsonl as
 * {"received","userId","event":{...as sent...}}; accepted with or without a valid token (userId
 * null then: the client tracks its start before sign-in).</li>
 * <li>POST BASE/logs/log and BASE/logs/unauthenticated/log {"metadata":{...},"logStatements":[...]}
 * → &lt;cloud.data&gt;/logs.jsonl, one line per statement as {"received","kind":"log","userId",
 * "clientId","entry":{...}}; POST BASE/logs/error and BASE/logs/unauthenticated/error
 * {"error","stackTrace","threadName","loggerName"} → one line with "kind":"error".</li>
 * </ul>
 * The authenticated paths need a valid Bearer token (401 otherwise); success is 204.
 */
@RestController
public class TrackingAndLogs {

    private final BearerAuth auth;
    private final SerializerUtils json;
    private final Path trackingFile;
    private final Path logsFile;

    public TrackingAndLogs(@Value("${cloud.data:${java.io.tmpdir}/cloud-standin}") String dataDir, BearerAuth auth,
                           SerializerUtils json) {
        this.auth = auth;
        this.json = json;
        this.trackingFile = Path.of(dataDir).resolve("tracking.jsonl");
        this.logsFile = Path.of(dataDir).resolve("logs.jsonl");
    }

    @PostMapping("/track")
    public ResponseEntity<Void> track(HttpServletRequest request) throws IOException {
        JsonNode body = body(request);
        if (body == null || !body.path("event").isTextual()) {
            return ResponseEntity.badRequest().build();
        }
        Accounts.Account a = auth.user(request);
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("received", System.currentTimeMillis());
        line.put("userId", a == null ? null : a.identifier);
        line.put("event", body);
        append(trackingFile, List.of(line));
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/logs/log")
    public ResponseEntity<Void> log(HttpServletRequest request) throws IOException {
        return logs(request, auth.require(request));
    }

    @PostMapping("/logs/unauthenticated/log")
    public ResponseEntity<Void> unauthenticatedLog(HttpServletRequest request) throws IOException {
        return logs(request, null);
    }

    @PostMapping("/logs/error")
    public ResponseEntity<Void> error(HttpServletRequest request) throws IOException {
        return error(request, auth.require(request));
    }

    @PostMapping("/logs/unauthenticated/error")
    public ResponseEntity<Void> unauthenticatedError(HttpServletRequest request) throws IOException {
        return error(request, null);
    }

    private ResponseEntity<Void> logs(HttpServletRequest request, Accounts.Account a) throws IOException {
        JsonNode body = body(request);
        if (body == null || !body.path("logStatements").isArray()) {
            return ResponseEntity.badRequest().build();
        }
        JsonNode clientId = body.path("metadata").path("allStatements").path("clientId");
        List<Map<String, Object>> lines = new java.util.ArrayList<>();
        for (JsonNode entry : body.path("logStatements")) {
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("received", System.currentTimeMillis());
            line.put("kind", "log");
            line.put("userId", a == null ? null : a.identifier);
            line.put("clientId", clientId.isTextual() ? clientId.asText() : null);
            line.put("entry", entry);
            lines.add(line);
        }
        append(logsFile, lines);
        return ResponseEntity.noContent().build();
    }

    private ResponseEntity<Void> error(HttpServletRequest request, Accounts.Account a) throws IOException {
        JsonNode body = body(request);
        if (body == null || !body.isObject()) {
            return ResponseEntity.badRequest().build();
        }
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("received", System.currentTimeMillis());
        line.put("kind", "error");
        line.put("userId", a == null ? null : a.identifier);
        line.put("entry", body);
        append(logsFile, List.of(line));
        return ResponseEntity.status(HttpStatus.NO_CONTENT).build();
    }

    /** The JSON body, or null if it is not JSON. */
    private JsonNode body(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            return json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonNode.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized void append(Path file, List<Map<String, Object>> lines) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> line : lines) {
            b.append(json.toJSON(line)).append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, b, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
