/*
 * Starts the client twice on one home directory and signs "rita" in only on the first start. After
 * each start it checks that the account has exactly one client entry. That entry must carry this
 * computer's serial number and the uid stored in the registration settings. The second start must
 * keep the first start's uid, so the client finds its registration instead of making a new one.
 * Log lines from the registrator and the backup-settings checker go into a list appender, which is
 * polled to learn when the background work is done and is detached after each start.
 */
package ch.dorvovex.mycloud.desktop.client.api.clientRegistration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.backup.BackupSettingsChecker;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.standin.BackupRegistry;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Job: client registration after a start that is not paused, and its finding on the next start. */
class ClientRegistrationJobTest {

    /**
     * Feature key granted to the account on each pass, before the client is started.
     */
    private static final String BACKUP = "Dorvovex::myCloud::Feature::BackupClient";

    @Test
    void thisComputerRegistersOnceAndTheBackupCheckFindsItAgainOnTheNextStart(@TempDir Path home) throws Exception {
        // Uid stored by the previous pass; it is null on the first pass, so the comparison at the
        // end is skipped once.
        String uid = null;
        for (int start = 1; start <= 2; start++) {
            // The second start passes no user and relies on the sign-in stored by the first start
            // in the same home; the userid assertion below checks that it held.
            ClientAndCloud app = ClientAndCloud.start(home, start == 1 ? "rita" : null);
            // After the context is up, as its logging set-up resets the loggers.
            ListAppender<ILoggingEvent> log = listen(ClientRegistrator.class, BackupSettingsChecker.class);
            app.accounts().grantFeature("rita", BACKUP);
            // Closed without pausing (a pause is stored, and a paused start does not register).
            try (app) {
                app.startClient();
                // Registration, then the backup-settings check, run in the background after start.
                Syncing.await("registered and checked", () -> logged(log, "found client") || logged(log, "Logging out"));
                SettingsProvider settings = app.bean(SettingsProvider.class);
                assertNotNull(settings.get().getUserid(), "not signed out");
                String serial = app.bean(SerialNumberService.class).getSerialNumber();
                // Entries are read from BackupRegistry by the account's identifier, not by the
                // user name.
                List<Map<String, Object>> clients = clients(app, app.accounts().account("rita").identifier);
                // A second start that registered again would leave two entries here.
                assertEquals(1, clients.size(), clients::toString);
                assertEquals(serial, clients.get(0).get("serialNumber"));
                String storedUid = settings.get().getClientRegistrationSettings2().getUid();
                assertEquals(clients.get(0).get("uid"), storedUid);
                // Only from the second pass on, when the first pass's uid is known.
                if (uid != null) {
                    assertEquals(uid, storedUid);
                }
                uid = storedUid;
            } finally {
                ((Logger) LoggerFactory.getLogger(ClientRegistrator.class)).detachAppender(log);
                ((Logger) LoggerFactory.getLogger(BackupSettingsChecker.class)).detachAppender(log);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> clients(ClientAndCloud app, String userId) {
        return (List<Map<String, Object>>) app.cloud.getBean(BackupRegistry.class).data(userId).get("clients");
    }

    /**
     * The appender is started before it is attached, so it records from the first event; the casts
     * assume logback is the SLF4J binding.
     */
    private static ListAppender<ILoggingEvent> listen(Class<?>... sources) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        for (Class<?> source : sources) {
            ((Logger) LoggerFactory.getLogger(source)).addAppender(appender);
        }
        return appender;
    }

    private static boolean logged(ListAppender<ILoggingEvent> log, String text) {
        // Logback's appender base class appends under the appender's own lock, so holding that
        // lock keeps background threads from adding to the list while this thread scans it.
        synchronized (log) {
            return log.list.stream().anyMatch(e -> e.getFormattedMessage().contains(text));
        }
    }
}
