package ch.dorvovex.mycloud.desktop.client.suspended;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.MaintenanceTaskEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.SystemWasSuspendedEvent;
import ch.dorvovex.mycloud.desktop.client.remote.reader.RemoteReaderService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Background maintenance: a resume from suspend marks the remote reader dirty, so it asks
 * the cloud again at once; and the rule it rests on, that the suspend watch survives the quick
 * stop and start of the working threads.
 */
class SuspendResumeTest {

    /**
     * Threads are matched by this exact name.
     */
    private static final String WATCH = "SystemSuspendedServiceThread";

    @Test
    @SuppressWarnings("removal")
    void resumeFromSuspendMakesTheRemoteReaderAskAgain(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "sol").startClient()) {
            AtomicLong queries = (AtomicLong) ReflectionTestUtils.getField(
                app.bean(RemoteReaderService.class), "numberOfSuccessfullyCompletedQueries");
            // The count is taken only after the first query and with one watch running, so the
            // later increase comes from the resume.
            await().atMost(Duration.ofSeconds(20)).until(() -> queries.get() >= 1 && watches().size() == 1);
            List<Object> suspended = new CopyOnWriteArrayList<>();
            app.client.addApplicationListener(event -> {
                if (event instanceof SystemWasSuspendedEvent) {
                    suspended.add(event);
                }
            });
            // The watch sees a suspend as one of its 500 ms sleeps ending more than 10 s late, as
            // when the computer sleeps; here only its own thread is held that long.
            Thread watch = watches().get(0);
            long before = queries.get();
            watch.suspend();
            try {
                // A 500 ms sleep that takes at least 10 600 ms ends at least 10 100 ms late, which
                // is past the 10 s threshold.
                Thread.sleep(10_600);
            } finally {
                // Resumed in finally, so an interrupted sleep does not leave the watch suspended.
                watch.resume();
            }

            await().atMost(Duration.ofSeconds(5)).until(() -> !suspended.isEmpty());
            await().atMost(Duration.ofSeconds(10)).until(() -> queries.get() > before);
        }
    }

    /** Rule: a stop and an immediate start of the working threads (as after a selective-sync change) leave one watch running. */
    @Test
    void quickRestartOfTheWorkingThreadsKeepsTheSuspendWatch(@TempDir Path home) throws Exception {
        try (ClientAndCloud app = ClientAndCloud.start(home, "sid").startClient()) {
            await().atMost(Duration.ofSeconds(20)).until(() -> watches().size() == 1);

            // A SELECTIVE_SYNC task with an empty body stops and starts the working threads.
            app.bean(ApplicationEventPublisher.class).publishMaintenanceTaskEvent("test", () -> { },
                MaintenanceTaskEvent.MaintenanceType.SELECTIVE_SYNC);

            // The stopped watch ends within one 500 ms sleep.
            await().pollDelay(Duration.ofMillis(1500)).atMost(Duration.ofSeconds(5))
                .until(() -> watches().size() == 1);
            // Still one a second later, so no second watch started late.
            Thread.sleep(1000);
            assertEquals(1, watches().size());
        }
    }

    /** Watches left running by clients of earlier tests in this JVM are not counted. */
    private final Set<Thread> earlier = Set.copyOf(Thread.getAllStackTraces().keySet());

    private List<Thread> watches() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(thread -> thread.isAlive() && thread.getName().equals(WATCH) && !earlier.contains(thread)).toList();
    }
}
