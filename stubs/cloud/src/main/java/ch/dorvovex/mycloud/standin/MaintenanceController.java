/*
 * Stands in for the cloud service (desktop maintenance: the fix for event paging that does not
 * advance). Not the real service.
 */
package ch.dorvovex.mycloud.standin;

import jakarta.servlet.http.HttpServletRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST BASE/maint/maintenance/timestamp/pagination/bearer?pageSize=N (Bearer, empty body; the
 * older .../overwritten/bearer is the same): compacts the user's change log to the newest record
 * per path (EventLog.compact), so reading the events again from the start pages through each path
 * once; answers 204, after which the client drops its own cursor and reads everything again.
 */
@RestController
public class MaintenanceController {

    private static final Logger LOG = LoggerFactory.getLogger(MaintenanceController.class);

    private final BearerAuth auth;
    private final EventLog eventLog;

    public MaintenanceController(BearerAuth auth, EventLog eventLog) {
        this.auth = auth;
        this.eventLog = eventLog;
    }

    @PostMapping({"/maint/maintenance/timestamp/pagination/bearer", "/maint/maintenance/timestamp/overwritten/bearer"})
    public ResponseEntity<Void> fixPaging(HttpServletRequest request) {
        Accounts.Account a = auth.require(request);
        int dropped = eventLog.compact(a.identifier);
        LOG.info("Event log of {} compacted, {} superseded records dropped", a.identifier, dropped);
        return ResponseEntity.noContent().build();
    }
}
