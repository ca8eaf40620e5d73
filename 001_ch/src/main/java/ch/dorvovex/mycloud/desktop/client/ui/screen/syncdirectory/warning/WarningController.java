/*
 * Lets the user pick a new sync directory from an overlay that sits above the scene's root
 * AnchorPane. The chosen folder gets myCloud appended unless it already ends there. workingOverlay
 * is shown while a background thread waits up to 5_000 for SyncDirectoryCheckService, and the
 * result is handled back on the FX thread. OK stores the path in SyncDirectoryController and
 * closes the overlay; any other result replaces the overlay with the sync-directory problem
 * screen, whose message comes from an explicit switch with the general-error text as fallback.
 * Closing relies on the overlay being the root's last child.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory.warning;

import ch.dorvovex.mycloud.desktop.client.directorychecker.DirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.directorychecker.sync.SyncDirectoryCheckService;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory.SyncDirectoryController;
import ch.dorvovex.mycloud.desktop.client.util.AwaitUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class WarningController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(WarningController.class);

    private final ApplicationContext applicationContext;
    private final SyncDirectoryCheckService syncDirectoryCheckService;
    private final SyncDirectoryController syncDirectoryController;
    private final AwaitUtils awaitUtils;
    private final LocalizationService localizationService;
    /**
     * Used to hand the screen update from the worker thread back to the FX thread.
     */
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    @FXML
    public AnchorPane rootPane;
    @FXML
    public VBox workingOverlay;

    public WarningController(ApplicationContext applicationContext, SyncDirectoryCheckService syncDirectoryCheckService,
                             SyncDirectoryController syncDirectoryController, AwaitUtils awaitUtils, LocalizationService localizationService,
                             JavaFXPlatformUtil javaFXPlatformUtil) {
        this.applicationContext = applicationContext;
        this.syncDirectoryCheckService = syncDirectoryCheckService;
        this.syncDirectoryController = syncDirectoryController;
        this.awaitUtils = awaitUtils;
        this.localizationService = localizationService;
        this.javaFXPlatformUtil = javaFXPlatformUtil;
    }

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        // nothing to initialize
    }

    /**
     * Closes the overlay and keeps the current sync directory.
     */
    public void cancel(MouseEvent mouseEvent) {
        removeThisOverlay(mouseEvent);
    }

    public void selectSyncDirectory(MouseEvent mouseEvent) {
        Window window = ((Node) mouseEvent.getSource()).getScene().getWindow();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // The dialog is owned by the clicked node's window and returns null if the user closes it
        // without a choice.
        File syncDirectoryFile = directoryChooser.showDialog(window);

        if (syncDirectoryFile != null) {
            final Path syncDirectory = fixUserSelectedMyCloudDirectory(syncDirectoryFile);
            // Shown before the worker starts so the busy state is painted while the check waits.
            workingOverlay.setVisible(true);

            // checkDirectory blocks for up to its timeout, so it runs here rather than on the FX
            // thread; only the runLater block touches the UI.
            Thread workingThread = new Thread(() -> {
                DirectoryCheckResult syncDirectoryCheckResult = checkDirectory(syncDirectory);
                javaFXPlatformUtil.runLater(() -> {
                    workingOverlay.setVisible(false);
                    // The captured mouse event is used again to reach the scene, so its source
                    // node must still be in it.
                    switchScreen(mouseEvent, syncDirectory, syncDirectoryCheckResult);
                });
            });
            // Daemon, so a pending check does not keep the application running on exit.
            workingThread.setDaemon(true);
            workingThread.start();
        }
    }


    /**
     * Normalizes the choice to a directory named myCloud: /data becomes /data/myCloud, while
     * /data/myCloud stays unchanged; the match is case-sensitive.
     */
    private Path fixUserSelectedMyCloudDirectory(File userSelectedSyncDirectoryFile) {
        Path syncDirectory = userSelectedSyncDirectoryFile.toPath();
        // A root path has no file name, so it takes the append branch as well.
        boolean isMyCloudDirectory = syncDirectory.getFileName() != null && syncDirectory.getFileName().toString().equals("myCloud");

        if (!isMyCloudDirectory) {
            syncDirectory = syncDirectory.resolve("myCloud");
        }
        return syncDirectory;
    }

    /**
     * Returns a non-null result unless the check thread sets one only after the wait has already
     * read it; the caller is the worker thread, not the FX thread.
     */
    private DirectoryCheckResult checkDirectory(Path syncDirectory) {
        // null until either the check thread or the timeout action stores a result.
        AtomicReference<DirectoryCheckResult> resultRef = new AtomicReference<>();
        Thread syncDirectoryCheckThread = new Thread(() -> {
            final DirectoryCheckResult checkResult = syncDirectoryCheckService.check(syncDirectory);
            resultRef.set(checkResult);
        });
        syncDirectoryCheckThread.setDaemon(true); // Ensure the thread shuts down when the app is closed
        syncDirectoryCheckThread.start();

        // Waits at most 5_000 for the check; on timeout an error is logged and GENERAL_ERROR is
        // stored so the caller always gets a value to show.
        awaitUtils.waitForCondition(() -> resultRef.get() != null, 5_000, () -> {
            LOG.error("Timeout while executing SyncDirectoryCheckService.check()");
            resultRef.set(DirectoryCheckResult.GENERAL_ERROR);
        });
        DirectoryCheckResult result = resultRef.get();
        LOG.info("SyncDirectory check result for {} is {}", syncDirectory, result);
        return result;
    }

    /**
     * Any result other than OK, GENERAL_ERROR included, leads to the problem screen and skips
     * setSyncDirectory.
     */
    private void switchScreen(MouseEvent mouseEvent, Path syncDirectory, DirectoryCheckResult syncDirectoryCheckResult) {
        boolean notOk = syncDirectoryCheckResult != DirectoryCheckResult.OK;
        if (notOk) {
            switchToSyncDirectoryProblem(mouseEvent, syncDirectoryCheckResult);
        } else {
            syncDirectoryController.setSyncDirectory(syncDirectory);
            removeThisOverlay(mouseEvent);
        }
    }

    /**
     * Loads the problem screen with the current resource bundle, puts it in place of this overlay,
     * and fills its message text according to the check result.
     */
    private void switchToSyncDirectoryProblem(MouseEvent mouseEvent, DirectoryCheckResult syncDirectoryCheckResult) {
        String fxmlPath = Screen.SYNC_DIRECTORY_PROBLEM.getFxmlPath();
        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // The problem screen's controllers come from the Spring context, so they are injected like
        // other beans.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane problemPane;
        try {
            problemPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        Scene scene = ((Node) mouseEvent.getSource()).getScene();
        AnchorPane root = (AnchorPane) scene.getRoot();

        // Must run before the add, since removeThisOverlay drops whatever child is last and would
        // otherwise remove the problem pane just added.
        removeThisOverlay(mouseEvent);
        root.getChildren().add(problemPane);

        // Only succeeds once the pane is part of the scene, which is why the add comes first.
        Text changeSyncDirectoryProblemText = (Text) scene.lookup("#changeSyncDirectoryProblemText");

        String problemText = bundle.getString("change_sync_directory_problem_general_error"); // fallback text
        // Each listed result maps to its own key; GENERAL_ERROR keeps the fallback, and any
        // constant not listed, OK among them, reaches default and keeps the fallback too.
        switch (syncDirectoryCheckResult) {
            case GENERAL_ERROR:
                break;
            case WRITE_FAILED:
                problemText = bundle.getString("change_sync_directory_problem_write_failed");
                break;
            case INVALID_FILE_SYSTEM:
                problemText = bundle.getString("change_sync_directory_problem_invalid_file_system");
                break;
            case INVALID_FILE_SYSTEM_NETWORK:
                problemText = bundle.getString("change_sync_directory_problem_invalid_file_system_network");
                break;
            case MISSING_EVENT:
                problemText = bundle.getString("change_sync_directory_problem_missing_event");
                break;
            case ACCESS_DENIED:
                problemText = bundle.getString("change_sync_directory_problem_access_denied");
                break;
            case CASE_SENSITIVE_FILE_SYSTEM:
                problemText = bundle.getString("change_sync_directory_problem_case_sensitive_file_system");
                break;
            case EXTERNAL_DEVICE:
                problemText = bundle.getString("change_sync_directory_problem_external_device");
                break;
            // Logs a result that has no message of its own; the general-error text is shown for
            // it.
            default:
                LOG.error("case not catched");
        }

        changeSyncDirectoryProblemText.setText(problemText);
    }

    /**
     * The overlay must be the root's last child; an empty root gives index -1 and the remove
     * throws.
     */
    private void removeThisOverlay(MouseEvent mouseEvent) {
        Scene scene = ((Node) mouseEvent.getSource()).getScene();
        AnchorPane root = (AnchorPane) scene.getRoot();
        root.getChildren().remove(root.getChildren().size() - 1);
    }
}
