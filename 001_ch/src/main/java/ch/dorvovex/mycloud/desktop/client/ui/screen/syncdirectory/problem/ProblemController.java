/*
 * Lets the user pick a new sync directory from an overlay that sits on top of the scene's root
 * AnchorPane. selectSyncDirectory opens a directory chooser and appends myCloud to the chosen path
 * unless it already ends there. It then shows workingOverlay while a background thread runs the
 * SyncDirectoryCheckService check with a timeout. Back on the FX thread, an OK result passes the
 * path to SyncDirectoryController and closes the overlay; any other result swaps the overlay for
 * the sync-directory problem screen, whose text comes from a resource key built from the result
 * name. cancel and both outcomes rely on the overlay being the root's last child.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.syncdirectory.problem;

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
import java.util.Locale;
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
public class ProblemController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(ProblemController.class);
    /**
     * Passed as the timeout to awaitUtils.waitForCondition while the check thread runs; a check
     * that has not reported within it ends as GENERAL_ERROR.
     */
    private static final int DIRECTORY_CHECKER_TIMEOUT = 20000;

    private final ApplicationContext applicationContext;
    private final SyncDirectoryCheckService syncDirectoryCheckService;
    private final SyncDirectoryController syncDirectoryController;
    private final AwaitUtils awaitUtils;
    private final LocalizationService localizationService;
    private final JavaFXPlatformUtil javaFXPlatformUtil;

    @FXML
    public AnchorPane rootPane;
    /**
     * Shown on the FX thread before the worker thread starts, and hidden again in the runLater
     * block once a result is in.
     */
    @FXML
    public VBox workingOverlay;

    public ProblemController(ApplicationContext applicationContext, SyncDirectoryCheckService syncDirectoryCheckService,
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
     * Closes the overlay without touching the sync directory, by dropping the root's last child.
     */
    public void cancel(MouseEvent mouseEvent) {
        removeThisOverlay(mouseEvent);
    }

    public void selectSyncDirectory(MouseEvent mouseEvent) {
        Window window = ((Node) mouseEvent.getSource()).getScene().getWindow();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // showDialog returns null when the chooser is closed without a choice, and then nothing
        // else happens.
        File syncDirectoryFile = directoryChooser.showDialog(window);

        if (syncDirectoryFile != null) {
            // For example, /home/u/docs becomes /home/u/docs/myCloud, while /home/u/myCloud is
            // kept as is.
            final Path syncDirectory = fixUserSelectedMyCloudDirectory(syncDirectoryFile);
            workingOverlay.setVisible(true);
            // The check waits for up to 20 s on a background thread; only the screen update runs
            // on the FX thread. Showing workingOverlay beforehand lets it paint before the
            // wait starts.
            Thread checkWaitThread = new Thread(() -> {
                final DirectoryCheckResult syncDirectoryCheckResult = checkDirectory(syncDirectory);
                javaFXPlatformUtil.runLater(() -> {
                    workingOverlay.setVisible(false);
                    // The original mouse event is reused here to find the scene, so its source
                    // node must still be attached when this runs.
                    switchScreen(mouseEvent, syncDirectory, syncDirectoryCheckResult);
                });
            });
            // A daemon thread, so a check that is still waiting does not keep the application
            // alive on exit.
            checkWaitThread.setDaemon(true);
            checkWaitThread.start();
        }
    }


    /**
     * Makes the result always end in a directory named myCloud, appending that name unless the
     * last path element already is myCloud (case-sensitive).
     */
    private Path fixUserSelectedMyCloudDirectory(File userSelectedSyncDirectoryFile) {
        Path syncDirectory = userSelectedSyncDirectoryFile.toPath();
        // getFileName is null for a root such as / or C:\, so a root also gets myCloud appended.
        boolean isMyCloudDirectory = syncDirectory.getFileName() != null && syncDirectory.getFileName().toString().equals("myCloud");

        if (!isMyCloudDirectory) {
            syncDirectory = syncDirectory.resolve("myCloud");
        }
        return syncDirectory;
    }

    /**
     * Blocks the calling thread until the check reports or the timeout passes; it is called only
     * from the worker thread in selectSyncDirectory, so the FX thread never waits here.
     */
    private DirectoryCheckResult checkDirectory(Path syncDirectory) {
        // Carries the result from the check thread to the waiting thread; null means no result
        // yet.
        AtomicReference<DirectoryCheckResult> resultRef = new AtomicReference<>();
        Thread syncDirectoryCheckThread = new Thread(() -> {
            final DirectoryCheckResult checkResult = syncDirectoryCheckService.check(syncDirectory);
            resultRef.set(checkResult);
        });
        syncDirectoryCheckThread.setDaemon(true); // Ensure the thread shuts down when the app is closed
        syncDirectoryCheckThread.start();

        // The action given for the timeout case stores GENERAL_ERROR, so a check that runs too
        // long is reported as a general error.
        awaitUtils.waitForCondition(() -> resultRef.get() != null, DIRECTORY_CHECKER_TIMEOUT, () -> {
            resultRef.set(DirectoryCheckResult.GENERAL_ERROR);
        });
        DirectoryCheckResult result = resultRef.get();
        LOG.info("SyncDirectory check result for {} is {}", syncDirectory, result);
        return result;
    }

    /**
     * Only OK commits the path; every other result shows the problem screen and leaves the current
     * sync directory unchanged.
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

    private void switchToSyncDirectoryProblem(MouseEvent mouseEvent, DirectoryCheckResult syncDirectoryCheckResult) {
        String fxmlPath = Screen.SYNC_DIRECTORY_PROBLEM.getFxmlPath();
        ResourceBundle bundle = localizationService.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
        // The loaded screen's controllers are taken from the Spring context, so they get their
        // dependencies injected.
        fxmlLoader.setControllerFactory(applicationContext::getBean);
        AnchorPane problemPane;
        try {
            problemPane = fxmlLoader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
        }

        Scene scene = ((Node) mouseEvent.getSource()).getScene();
        AnchorPane root = (AnchorPane) scene.getRoot();

        // Removing first matters: removeThisOverlay drops the root's last child, so doing it after
        // the add would remove the new problem pane instead.
        removeThisOverlay(mouseEvent);
        root.getChildren().add(problemPane);

        // lookup only finds nodes that are in the scene graph, so it must come after the pane is
        // added.
        Text changeSyncDirectoryProblemText = (Text) scene.lookup("#changeSyncDirectoryProblemText");

        // The key is built from the enum name; WRITE_FAILED, for example, gives
        // change_sync_directory_problem_write_failed. Locale.ENGLISH keeps the lowercasing
        // independent of the default locale, and a result with no matching key makes getString
        // throw MissingResourceException.
        String problemText = bundle.getString("change_sync_directory_problem_" + syncDirectoryCheckResult.name().toLowerCase(Locale.ENGLISH));
        changeSyncDirectoryProblemText.setText(problemText);
    }

    /**
     * Assumes this overlay is the root's topmost, last child; with no children the index is -1 and
     * the remove throws.
     */
    private void removeThisOverlay(MouseEvent mouseEvent) {
        Scene scene = ((Node) mouseEvent.getSource()).getScene();
        AnchorPane root = (AnchorPane) scene.getRoot();
        root.getChildren().remove(root.getChildren().size() - 1);
    }
}
