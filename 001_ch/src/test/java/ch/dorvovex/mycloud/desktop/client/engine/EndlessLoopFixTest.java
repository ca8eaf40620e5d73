package ch.dorvovex.mycloud.desktop.client.engine;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationListener;

/**
 * Background maintenance: the endless-loop fix. RemoteRestQueryService calls the fixer when
 * a page of events (the e2e profile's paged reading) does not move the cursor on; the stand-in's
 * paging always moves on, so the test makes that call itself. Then the rule: at most once a day.
 */
class EndlessLoopFixTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @Test
    void fixHasCloudCompactTheEventsThenStartsSyncStateAfresh(@TempDir Path home) throws Exception {
        // The listener given to startWithHost records the name of each maintenance task event.
        MaintenanceTasks tasks = new MaintenanceTasks();
        try (Syncing syncing = Syncing.start(ClientAndCloud.startWithHost(home, "fee", tasks), "fee")) {
            syncing.putRemote("twice.txt", "one".getBytes());
            // Two versions of one path give the cloud more than one event for that path.
            syncing.putRemote("twice.txt", "two".getBytes());
            await().atMost(WAIT).until(() -> Files.exists(syncing.local("twice.txt"))
                && Files.readString(syncing.local("twice.txt")).equals("two"));

            syncing.app.bean(EndlessLoopFixer.class).fixActiveAndAllItemsEndlessLoop();

            await().atMost(WAIT).until(() -> tasks.names.contains("fixEndlessLoop"));
            // The time of the last call is stored after the cloud answered, so a value above 0
            // shows it did.
            assertTrue(syncing.app.bean(SettingsProvider.class).get().getLastFixEndlessLoopMaintenanceCall() > 0,
                "the stand-in answered the maintenance call");
            // The working threads were restarted on a reset sync state; the file stays in sync.
            syncing.awaitIdle();
            assertEquals("two", Files.readString(syncing.local("twice.txt")));
            assertEquals("two", new String(syncing.remoteContent("twice.txt")));
        }
    }

    /** Rule: after a successful fix the next one is skipped for a day, then made again. */
    @Test
    void fixIsMadeAtMostOncePerDay(@TempDir Path home) throws Exception {
        MaintenanceTasks tasks = new MaintenanceTasks();
        try (Syncing syncing = Syncing.start(ClientAndCloud.startWithHost(home, "fay", tasks), "fay")) {
            SettingsProvider settingsProvider = syncing.app.bean(SettingsProvider.class);
            EndlessLoopFixer fixer = syncing.app.bean(EndlessLoopFixer.class);
            // Taken once, so both offsets below count from the same instant.
            long now = System.currentTimeMillis();

            // 23 hours ago is inside the one-day window. The 1.5 s sleep gives a call time to show
            // up, so an empty list then means it was skipped.
            settingsProvider.update(settings -> settings.setLastFixEndlessLoopMaintenanceCall(now - Duration.ofHours(23).toMillis()));
            fixer.fixActiveAndAllItemsEndlessLoop();
            Thread.sleep(1500);
            assertEquals(List.of(), tasks.names);

            // 25 hours ago is past the window, so exactly one task is expected.
            settingsProvider.update(settings -> settings.setLastFixEndlessLoopMaintenanceCall(now - Duration.ofHours(25).toMillis()));
            fixer.fixActiveAndAllItemsEndlessLoop();
            await().atMost(WAIT).until(() -> tasks.names.equals(List.of("fixEndlessLoop")));
        }
    }

    static final class MaintenanceTasks implements ApplicationListener<MaintenanceTaskEvent> {
        final List<String> names = new CopyOnWriteArrayList<>();

        @Override
        public void onApplicationEvent(MaintenanceTaskEvent event) {
            names.add(event.getName());
        }
    }
}
