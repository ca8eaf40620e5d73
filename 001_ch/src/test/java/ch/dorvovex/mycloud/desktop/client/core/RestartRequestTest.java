package ch.dorvovex.mycloud.desktop.client.core;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.engine.Engine;
import ch.dorvovex.mycloud.desktop.client.engine.Syncing;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.RestartClientRequestEvent;
import ch.dorvovex.mycloud.desktop.client.event.lifecycle.RestartClientRequestEvent.Type;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;

/**
 * The forced upgrade (the stand-in refuses the WebSocket handshake of a client below
 * cloud.client.min-version with 426, judged by the version in the client's User-Agent) asks for a
 * restart, which on this host takes the macOS branch and finds no installed restarter. Then the
 * rule: the other restart triggers (unreadable settings or oplog, missing temp folder) ask too.
 */
class RestartRequestTest {

    private static final Duration WAIT = Duration.ofSeconds(20);

    @AfterEach
    void cleanUp() {
        // System properties are JVM-wide. Clearing this one keeps later tests in the same JVM from
        // meeting the minimum version.
        System.clearProperty("cloud.client.min-version");
    }

    @Test
    void outdatedClientRefusedAtWebSocketAsksForUpdateRestartOnThisHostsPath(@TempDir Path home) throws Exception {
        System.setProperty("cloud.client.min-version", "1.0.1");
        RestartRequests requests = new RestartRequests();
        try (ClientAndCloud app = ClientAndCloud.startWithHost(home, "rex", requests)) {
            // The appender is attached before startClient, so the restart service's log line
            // cannot come before anyone listens.
            ListAppender<ILoggingEvent> restartLog = new ListAppender<>();
            restartLog.start();
            ((Logger) LoggerFactory.getLogger(ClientRestartService.class)).addAppender(restartLog);
            app.startClient();

            await().atMost(WAIT).until(() -> requests.types.contains(Type.UPDATE_CLIENT));
            await().atMost(WAIT).until(() -> restartLog.list.stream().anyMatch(event -> event.getFormattedMessage()
                .equals("Script file was not found: /Applications/myCloud Desktop/app/restarter.sh")));
            // Finding no restarter only logs. The client stays active and the engine stays
            // running.
            assertTrue(app.client.isActive());
            assertTrue(app.bean(Engine.class).getStatus() != Engine.Status.STOPPED, "the client keeps running");
        }
    }

    /**
     * The read failure's own event is published while the context is still being built, before
     * the lifecycle manager listens; the restart is asked for when the file next fails to be
     * saved (in a run, the log sender's save right after start).
     */
    @Test
    void unreadableSettingsAskForRestartWhenSavedNext(@TempDir Path home) throws Exception {
        // A directory where the settings file belongs makes the file unreadable, and saving it
        // fails too.
        Files.createDirectories(settingsFolder(home).resolve("settings.json"));
        RestartRequests requests = new RestartRequests();
        try (ClientAndCloud app = ClientAndCloud.startWithHost(home, null, requests)) {
            // This save is the one that fails and brings the restart request.
            app.bean(SettingsProvider.class).update(settings -> settings.setStatusPaused(false));
            awaitUnhandledStateRestart(requests);
        }
    }

    @Test
    void unreadableOplogAsksForRestart(@TempDir Path home) throws Exception {
        RestartRequests requests = new RestartRequests();
        try (ClientAndCloud app = ClientAndCloud.startWithHost(home, "ole", requests)) {
            // The oplog path is made a directory after the host is up but before the client
            // starts, so the client's first read fails.
            Files.createDirectories(settingsFolder(home).resolve("v34.oplog").resolve("not-a-line"));
            startAsUiBootstrapDoes(app);
            awaitUnhandledStateRestart(requests);
        }
    }

    @Test
    void missingTempFolderAsksForRestartAtNextDownload(@TempDir Path home) throws Exception {
        RestartRequests requests = new RestartRequests();
        try (Syncing syncing = Syncing.start(ClientAndCloud.startWithHost(home, "tia", requests), "tia")) {
            // The temp folder is deleted once syncing has started, so only the next download meets
            // its absence.
            Files.delete(syncing.folder.resolve(".temp"));
            syncing.putRemote("late.txt", "late".getBytes());
            awaitUnhandledStateRestart(requests);
        }
    }

    /** On its own daemon thread, as UIBootstrap runs it: a failure there is the program's uncaught throwable. */
    private static void startAsUiBootstrapDoes(ClientAndCloud app) {
        Thread thread = new Thread(() -> {
            try {
                app.startClient();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }, "UIBootstrapThread");
        // The thread is a daemon, as UIBootstrap's is, so it cannot keep the JVM alive after the
        // test.
        thread.setDaemon(true);
        thread.start();
    }

    /** The failing thread's exception is the program's to handle, not the wait's. */
    private static void awaitUnhandledStateRestart(RestartRequests requests) {
        await().dontCatchUncaughtExceptions().atMost(WAIT).until(() -> requests.types.contains(Type.UNHANDLED_STATE));
    }

    private static Path settingsFolder(Path home) {
        return ClientAndCloud.appFolder(home).resolve("settings");
    }

    /** Registered in the client's context before it starts, so it hears requests made while it starts. */
    static final class RestartRequests implements ApplicationListener<RestartClientRequestEvent> {
        /**
         * Events arrive on client threads while the test thread polls, hence a copy-on-write list.
         */
        final List<Type> types = new CopyOnWriteArrayList<>();

        @Override
        public void onApplicationEvent(RestartClientRequestEvent event) {
            types.add(event.getType());
        }
    }
}
