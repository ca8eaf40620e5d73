package ch.dorvovex.mycloud.desktop.client.engine;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import ch.dorvovex.mycloud.desktop.client.ClientAndCloud;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.event.ui.TransferUIEvent;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.MainController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.note.NotesList;
import ch.dorvovex.mycloud.standin.FileStore;
import ch.dorvovex.mycloud.standin.Item;
import javafx.application.Platform;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;

/**
 * Test support for the sync jobs: a signed-in client started as the program starts it
 * (ClientAndCloud.startClient), its sync folder, the stand-in's files of that user, and waits with
 * a deadline. Closing pauses sync (stops the working threads) before the contexts close.
 */
public final class Syncing implements AutoCloseable {

    private static final long DEADLINE_MS = 30_000;

    public final ClientAndCloud app;
    public final Path folder;
    public final String userId;
    public final FileStore cloudFiles;
    /** The client's transfer events (uploads, downloads, deletes, renames), as the UI gets them. */
    public final List<TransferUIEvent> transfers = new CopyOnWriteArrayList<>();

    private Syncing(ClientAndCloud app, String userName) {
        this.app = app;
        this.folder = app.home.resolve("myCloud");
        this.userId = app.accounts().account(userName).identifier;
        this.cloudFiles = app.cloud.getBean(FileStore.class);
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
            app.startClient();
            syncing.awaitIdle();
            return syncing;
        } catch (IOException | RuntimeException | AssertionError e) {
            syncing.close();
            throw e;
        }
    }

    public void awaitIdle() {
        await("engine idle", () -> app.bean(Engine.class).getStatus() == Engine.Status.IDLE);
    }

    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Not within " + DEADLINE_MS + " ms: " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("Interrupted while waiting for " + what);
            }
        }
    }

    /** The stand-in's active item at a Drive path such as "docs/a.txt" or "docs/", or null. */
    public Item remote(String drivePath) {
        return cloudFiles.get(userId, "/Drive/" + drivePath);
    }

    public byte[] remoteContent(String drivePath) {
        try {
            return Files.readAllBytes(cloudFiles.content(userId, "/Drive/" + drivePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores a file at the stand-in as another computer's upload would, with a whole-second time. */
    public void putRemote(String drivePath, byte[] content) {
        FileStore.Upload upload = cloudFiles.receive(userId, new ByteArrayInputStream(content));
        cloudFiles.putFile(userId, "/Drive/" + drivePath, upload, System.currentTimeMillis() / 1000 * 1000);
    }

    public Path local(String relativePath) {
        return folder.resolve(relativePath);
    }

    /** Runs on the JavaFX thread and returns its result. */
    public static <T> T onFx(Supplier<T> action) {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        return result.join();
    }

    /** Pause from the main menu (MainController.pause, on the JavaFX thread); waits until sync has stopped. */
    public void pauseFromMenu() {
        onFx(() -> {
            app.bean(MainController.class).pause();
            return null;
        });
        await("sync paused", this::isPaused);
    }

    /** Resume from the main menu; waits until the engine is idle again. */
    public void resumeFromMenu() {
        onFx(() -> {
            app.bean(MainController.class).resumeFromSettingsPane();
            return null;
        });
        await("sync resumed", () -> !app.bean(SettingsProvider.class).get().isStatusPaused());
        awaitIdle();
    }

    /** Paused as the user sees it: the stored flag set and the engine stopped. */
    public boolean isPaused() {
        return app.bean(SettingsProvider.class).get().isStatusPaused()
            && app.bean(Engine.class).getStatus() == Engine.Status.STOPPED;
    }

    /** The texts of the notes in the main window's Notes tab. */
    public List<String> notes() {
        return onFx(() -> app.bean(NotesList.class).listProperty().stream()
            .map(note -> note.notificationTextProperty().get() + " | " + note.pathProperty().get()
                + " | " + note.detailsTextProperty().get())
            .toList());
    }

    @Override
    public void close() {
        try {
            app.bean(ApplicationEventPublisher.class).publishUserPauseRequest();
        } finally {
            app.close();
        }
    }
}
