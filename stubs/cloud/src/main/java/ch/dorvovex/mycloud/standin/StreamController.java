/*
 * Stands in for the cloud service (sync and backup storage: the /v3/sync/stream event stream).
 * Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import ch.dorvovex.mycloud.desktop.commons.utils.SerializerUtils;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * GET BASE/sync/v3/sync/stream?p=&lt;b64("/Drive/")&gt;&amp;since=&lt;ms&gt; and the same on BASE/backup for
 * "/Backup/": one "data:{Item}" line per changed path (its newest state) with
 * SystemModificationTime &gt;= since, oldest first; since 0 lists the active items. 401 for a bad
 * token, 400 for a p outside the storage's area.
 */
@RestController
public class StreamController {

    private final BearerAuth auth;
    private final EventLog eventLog;
    private final SerializerUtils json;

    public StreamController(BearerAuth auth, EventLog eventLog, SerializerUtils json) {
        this.auth = auth;
        this.eventLog = eventLog;
        this.json = json;
    }

    @GetMapping("/sync/v3/sync/stream")
    public void syncStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
        stream(request, response, RemotePaths.DRIVE);
    }

    @GetMapping("/backup/v3/sync/stream")
    public void backupStream(HttpServletRequest request, HttpServletResponse response) throws IOException {
        stream(request, response, RemotePaths.BACKUP);
    }

    private void stream(HttpServletRequest request, HttpServletResponse response, String area) throws IOException {
        Accounts.Account a = auth.require(request);
        String userid = request.getParameter("userid");
        if (userid != null && !userid.isEmpty() && !userid.equals(a.identifier)) {
            throw new BearerAuth.Unauthorized();
        }
        String prefix;
        long since;
        try {
            prefix = new String(RemotePaths.decodeBase64(request.getParameter("p")), StandardCharsets.UTF_8);
            since = request.getParameter("since") == null ? 0 : Long.parseLong(request.getParameter("since").trim());
        } catch (RuntimeException e) {
            response.sendError(400, "Bad p or since");
            return;
        }
        if (!prefix.startsWith(area) || prefix.contains("/../") || prefix.contains("/./")) {
            response.sendError(400, "p must lie below " + area);
            return;
        }
        response.setContentType("text/event-stream;charset=UTF-8");
        PrintWriter out = response.getWriter();
        for (Item item : eventLog.since(a.identifier, prefix, since)) {
            out.print("data:");
            out.print(json.toJSON(item));
            out.print("\n\n");
        }
        out.flush();
    }
}
