package ch.dorvovex.mycloud.desktop.client.engine;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OnScreen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NotesList;
import ch.dorvovex.mycloud.standin.FileStore;
import ch.dorvovex.mycloud.standin.Item;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Test support for the sync jobs: a signed-in client started as the program starts it
 * (ClientAndCloud.startClient), its sync folder, the stand-in's files of that user, and waits with
 * a deadline. Closing closes the app (ClientAndCloud.close stops the working threads first).
 */
public final class Syncing implements AutoCloseable {

    /**
     * Every await fails after 30 s, polling every 100 ms.
     */
    private static final long DEADLINE_MS = 30_000;
    /** What a conflict copy's name adds before the extension: "(conflict <host> <dd-MM-yyyy HH-mm-ss>[#n])". */
    private static final String CONFLICT_STAMP = "\\(conflict \\S+ \\d{2}-\\d{2}-\\d{4} \\d{2}-\\d{2}-\\d{2}(#\\d+)?\\)";

    public final ClientAndCloud app;
    public final Path folder;
    public final String userName;
    public final String userId;
    public final FileStore cloudFiles;
    /** The client's transfer events (uploads, downloads, deletes, renames), as the UI gets them. */
    public final List<TransferUIEvent> transfers = new CopyOnWriteArrayList<>();

    private Syncing(ClientAndCloud app, String userName) {
        this.app = app;
        // The sync folder is always <home>/myCloud.
        this.folder = app.home.resolve("myCloud");
        this.userName = userName;
        // Cloud lookups are keyed by the account identifier, not by the user name.
        this.userId = app.accounts().account(userName).identifier;
        this.cloudFiles = app.cloud.getBean(FileStore.class);
        // This is registered before startClient runs, so transfers of the first sync are recorded
        // too.
        app.client.addApplicationListener((ApplicationListener<ApplicationEvent>) event -> {
            if (event instanceof TransferUIEvent transfer) {
                transfers.add(transfer);
            }
        });
    }

    /** Starts the client of an app started signed in as userName and waits for the first idle engine. */
    public static Syncing start(ClientAndCloud app, String userName) throws IOException {
        Syncing syncing = new Syncing(app, userName);
        try {
            // If starting or the first idle wait fails, the app is closed here. The caller's
            // try-with-resources never received the object.
            app.startClient();
            syncing.awaitIdle();
            return syncing;
        } catch (IOException | RuntimeException | AssertionError e) {
            syncing.close();
            throw e;
        }
    }

    public void awaitIdle() {
        // Returns at once if the engine is already idle, so it does not prove that work has
        // happened since the last call.
        await("engine idle", () -> app.bean(Engine.class).getStatus() == Engine.Status.IDLE);
    }

    /** Stops the working threads (as a pause does) and waits until they have; here the test alone drives the client. */
    public void stopEngine() {
        app.bean(ApplicationEventPublisher.class).publishUserPauseRequest();
        await("engine stopped", () -> app.bean(Engine.class).getStatus() == Engine.Status.STOPPED);
    }

    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        // The condition is checked before the first sleep. The deadline is checked only after a
        // false result, so the last check can come up to 100 ms past it.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Not within " + DEADLINE_MS + " ms: " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing so the test runner still sees it.
                Thread.currentThread().interrupt();
                fail("Interrupted while waiting for " + what);
            }
        }
    }

    /** The stand-in's active item at a Drive path such as "docs/a.txt" or "docs/", or null. */
    public Item remote(String drivePath) {
        // drivePath is relative to /Drive/, without a leading slash.
        return cloudFiles.get(userId, "/Drive/" + drivePath);
    }

    public byte[] remoteContent(String drivePath) {
        try {
            return Files.readAllBytes(cloudFiles.content(userId, "/Drive/" + drivePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a file at the stand-in as another computer's upload would (ClientAndCloud.putRemote). */
    public void putRemote(String drivePath, byte[] content) {
        app.putRemote(userName, "/Drive/" + drivePath, content);
    }

    public Path local(String relativePath) {
        return folder.resolve(relativePath);
    }

    /** The names of the conflict copies of stem + extension in the sync folder, such as "c(conflict …).txt". */
    public List<String> conflictCopies(String stem, String extension) {
        // Quoting makes dots and brackets in stem and extension match literally. Numbered copies
        // ("#1") match too. Only the top level of the sync folder is listed.
        String regex = Pattern.quote(stem) + CONFLICT_STAMP + Pattern.quote(extension);
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(f -> f.getFileName().toString()).filter(name -> name.matches(regex)).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file's text, or "" while it cannot be read (not there yet, being written). */
    public static String readOrEmpty(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read failure counts as empty, so callers must poll until the expected text
            // appears.
            return "";
        }
    }

    /** OnScreen.fx, for the callers here that may not throw checked exceptions. */
    private static <T> T onFx(Callable<T> action) {
        try {
            return OnScreen.fx(action);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pause from the main menu (MainController.pause, on the JavaFX thread); waits until sync has stopped. */
    public void pauseFromMenu() {
        onFx(() -> {
            app.bean(MainController.class).pause();
            return null;
        });
        // isPaused needs both the stored flag and a stopped engine, so this returns only after the
        // threads have stopped.
        await("sync paused", this::isPaused);
    }

    /** Resume from the main menu; waits until the engine is idle again. */
    public void resumeFromMenu() {
        onFx(() -> {
            app.bean(MainController.class).resumeFromSettingsPane();
            return null;
        });
        await("sync resumed", () -> !app.bean(SettingsProvider.class).get().isStatusPaused());
        // The cleared flag alone does not show that the engine is working again. This waits for
        // that.
        awaitIdle();
    }

    /** Paused as the user sees it: the stored flag set and the engine stopped. */
    public boolean isPaused() {
        return app.bean(SettingsProvider.class).get().isStatusPaused()
            && app.bean(Engine.class).getStatus() == Engine.Status.STOPPED;
    }

    /** The texts of the notes in the main window's Notes tab. */
    public List<String> notes() {
        // The list property is read on the JavaFX thread. Each note becomes "text | path |
        // details".
        return onFx(() -> app.bean(NotesList.class).listProperty().stream()
            .map(note -> note.notificationTextProperty().get() + " | " + note.pathProperty().get()
                + " | " + note.detailsTextProperty().get())
            .toList());
    }

    @Override
    public void close() {
        app.close();
    }
}
