/*
 * Drives the onboarding screen where the user chooses which existing remote folders to sync. init
 * checks the remote tree first: with more than one remote folder it loads the FXML into a new
 * stage, otherwise it jumps straight to the ENJOY screen. A SafeRunner background job fetches the
 * tree and top-level folder sizes, and a UI-thread callback builds a checkbox TreeView whose items
 * map to RelativeSyncPath values through relativeSyncPathMap. Checkbox handlers push a selection
 * down to subtrees and recompute ancestors, guarded by the shared ignoreTreeEvents flag, and keep
 * the header checkbox in step with the root. Applying collects the unticked folders, saves them as
 * excluded in settings, and moves on to ENJOY even when saving fails.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.existingfolder;

import ch.dorvovex.mycloud.desktop.client.api.RemoteStorageFolderSizeItem;
import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ClientRegistrator;
import ch.dorvovex.mycloud.desktop.client.asset.Assets;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.os.notification.NotificationService;
import ch.dorvovex.mycloud.desktop.client.path.DfsComparator;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.selectivesync.RemoteFolderSizeDTO;
import ch.dorvovex.mycloud.desktop.client.selectivesync.RemoteTreeReadException;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncDTO;
import ch.dorvovex.mycloud.desktop.client.selectivesync.SelectiveSyncService;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.setting.UserLanguage;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.main.SpinnerAnimation;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ConfirmationController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ExcludedFolderFinder;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SafeCode;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SafeRunner;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.SelectiveSyncSettingsStatus;
import ch.dorvovex.mycloud.desktop.client.util.FileInfoUtils;
import ch.dorvovex.mycloud.desktop.client.util.JavaFXPlatformUtil;
import ch.dorvovex.mycloud.desktop.client.util.ListenerHandle;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;

@Controller
public class ExistingFolderController implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(ExistingFolderController.class);
    /**
     * Prefix of the keys in the remote folder-size map; a top-level folder with segment "Photos"
     * is looked up as "/Drive/Photos/".
     */
    private static final String DRIVE_PREFIX = "/Drive/";

    @FXML
    public AnchorPane rootPane;

    @FXML
    public Button applyButtonAndNextScreen;

    @FXML
    public CheckBox unselectAllCheckBox;

    @FXML
    public VBox loadingSpinnerBox;

    @FXML
    private ImageView loadingSpinner;

    @FXML
    public TreeView<String> tree;

    @FXML
    public VBox emptyTree;

    @FXML
    public VBox errorLoadingTree;

    /**
     * Starts TRUE so the setSelected/setIndeterminate calls made while building the tree do not
     * trigger the cascade handlers; it is cleared at the end of initializeSelectiveSyncTab and set
     * again during every programmatic cascade.
     */
    private AtomicReference<Boolean> ignoreTreeEvents = new AtomicReference<>(Boolean.TRUE);

    @Autowired
    private SettingsProvider settingsProvider;

    @Autowired
    private SelectiveSyncService selectiveSyncService;

    @Autowired
    private JavaFXPlatformUtil javaFXPlatformUtil;

    @Autowired
    private ConfirmationController confirmationController;

    @Autowired
    private LocalizationService localizationService;

    @Autowired
    private ClientRegistrator clientRegistrator;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private RuntimeClientSettings runtimeClientSettings;

    @Autowired
    private Assets assets;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private SafeRunner safeRunner;

    /**
     * Maps each tree item, including the hidden root, to its remote folder; it is recreated on
     * every init and read by ExcludedFolderFinder when changes are applied.
     */
    private Map<TreeItem<String>, RelativeSyncPath> relativeSyncPathMap;

    /**
     * Stays null until createMyCloudCheckBoxListener runs; updateMyCloudCheckBox detaches and
     * reattaches it around programmatic updates of the header checkbox.
     */
    private ListenerHandle<Boolean> handleMyCloudCheckBox = null;

    /**
     * Each of the four language handlers delegates to changeLanguage, which stores the language,
     * hides the current window and rebuilds this screen.
     */
    public void changeLanguageToDE(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.DE);
    }

    public void changeLanguageToEN(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.EN);
    }

    public void changeLanguageToFR(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.FR);
    }

    public void changeLanguageToIT(MouseEvent mouseEvent) {
        changeLanguage(mouseEvent, UserLanguage.IT);
    }

    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {
        // Without a display no stage can be created, so the call ends before any screen change.
        if (javaFXPlatformUtil.isHeadless()) {
            LOG.warn("Running in headless mode. Cannot switch screen. This should happen only during test execution");
            return;
        }
        // Fetches the remote tree synchronously on the calling thread; the tree is fetched again
        // in the background once the screen is built.
        boolean load = remoteFolderAvailable();
        if (!load) {
            LOG.debug("show Enjoyscreen");
            applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.ENJOY);
        } else {
            String fxmlPath = Screen.EXISTING_FOLDER.getFxmlPath();
            LOG.info("Change screen: {}", fxmlPath);
            ResourceBundle bundle = localizationService.getResourceBundle();
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlPath), bundle);
            // Controllers named in the FXML are resolved as beans from the Spring context instead
            // of being instantiated by the loader.
            fxmlLoader.setControllerFactory(applicationContext::getBean);
            AnchorPane anchorPane;
            try {
                anchorPane = fxmlLoader.load();
            } catch (IOException e) {
                // A load failure is rethrown unchecked, so init either builds the whole stage or
                // fails.
                throw new IllegalStateException("Failed to load screen: " + fxmlPath, e);
            }
            Scene existingFolderScene = new Scene(anchorPane);
            existingFolderScene.setFill(Color.TRANSPARENT);
            Stage existingFolderStage = new Stage();
            existingFolderStage.setScene(existingFolderScene);
            existingFolderStage.initStyle(StageStyle.DECORATED);
            existingFolderStage.setResizable(false);
            existingFolderStage.toFront();
            existingFolderStage.requestFocus();
            existingFolderStage.setTitle(runtimeClientSettings.getApplicationName());
            existingFolderStage.getIcons().add(assets.getIcon());
            // Closing this window exits the whole application with force rather than returning to
            // an earlier screen.
            existingFolderStage.setOnCloseRequest(event -> {
                LOG.info("Exit on existingFolderController");
                applicationEventPublisher.publishExitApplicationRequestEventWithForce();
            });
            // The header checkbox starts ticked and the item map is replaced, so items from an
            // earlier build, for example before a language change, are not kept.
            unselectAllCheckBox.setSelected(true);
            relativeSyncPathMap = new HashMap<>();
            centerOnScreen(existingFolderStage);
            // The spinner and the background load start before the stage is shown; with show false
            // the stage is built and loading still starts, but nothing is displayed.
            showSpinnerAndRetrieveRemoteTree();
            if (show) {
                existingFolderStage.show();
            }
        }
    }

    public void nextScreen(MouseEvent mouseEvent) {
        LOG.debug("show Enjoyscreen");
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.ENJOY);
    }

    public void applySelectiveSyncChangesAndNextScreen(MouseEvent mouseEvent) {
        // The button and tree are disabled first so the selection cannot change or be submitted
        // twice while saving runs.
        applyButtonAndNextScreen.setDisable(true);
        tree.setDisable(true);
        ExcludedFolderFinder excludedFolderFinder = new ExcludedFolderFinder(tree, relativeSyncPathMap);
        // The excluded folders are read from the tree on the UI thread before the background job
        // starts, so the job only works on this list.
        List<RelativeSyncPath> excludedFolders = excludedFolderFinder.find();
        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.SPINNER);
        // runInBackground saves the list; the UI callback then receives the thrown exception, or
        // null on success.
        safeRunner.run(new SafeCode() {
            @Override
            public void runInBackground() {
                selectiveSyncService.updateExcludedFoldersOnlyInSettingsForOnBoardFlow(excludedFolders);
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                LOG.info("runOnUiThreadAfterBackgroundJobIsCompleted:  exception {}", e);
                applicationEventPublisher.publishUserClickEvent("general/existingfolder/mycloudfolder", "settings_applied");
                // Both branches move on to ENJOY; a failed save only logs the error and shows a
                // warning notification.
                boolean updateExcludedFoldersFinished = null == e;
                if (updateExcludedFoldersFinished) {
                    nextScreen(mouseEvent);
                } else {
                    LOG.error("Unexpected exception occurred.", e);
                    notificationService.showWarning("Confirmation", "Unable to save selective sync settings.");
                    nextScreen(mouseEvent);
                }
            }
        });
    }

    private void changeLanguage(MouseEvent mouseEvent, UserLanguage userLanguage) {
        // The language is stored before init runs again, so the screen is rebuilt after the new
        // setting is in place.
        settingsProvider.update(settings -> settings.setUserLanguage(userLanguage));
        ((Node) mouseEvent.getSource()).getScene().getWindow().hide();
        // Rebuilds and shows the screen with no extra init actions and no data.
        init(true, null, Collections.emptyMap());
    }

    private void centerOnScreen(Stage stage) {
        Rectangle2D primaryScreenBounds = javafx.stage.Screen.getPrimary().getVisualBounds();
        // Centers by the root pane's preferred size, not the stage size: with a 1920-wide visual
        // area and a 600-wide pane, x is (1920 - 600) / 2 = 660.
        stage.setX((primaryScreenBounds.getWidth() - rootPane.getPrefWidth()) / 2);
        stage.setY((primaryScreenBounds.getHeight() - rootPane.getPrefHeight()) / 2);
    }

    private void showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus status) {
        // Exactly one of the spinner, error, empty and tree groups is visible; setManaged(false)
        // also removes the hidden ones from layout.
        boolean showSpinner = status == SelectiveSyncSettingsStatus.SPINNER;
        boolean showTree = status == SelectiveSyncSettingsStatus.TREE;
        boolean showError = status == SelectiveSyncSettingsStatus.ERROR;
        boolean showEmptyTree = status == SelectiveSyncSettingsStatus.EMPTY_TREE;
        loadingSpinnerBox.setVisible(showSpinner);
        loadingSpinnerBox.setManaged(showSpinner);
        errorLoadingTree.setVisible(showError);
        errorLoadingTree.setManaged(showError);
        emptyTree.setVisible(showEmptyTree);
        emptyTree.setManaged(showEmptyTree);
        tree.setVisible(showTree);
        tree.setManaged(showTree);
        // The header checkbox is only meaningful with a tree, so it follows the tree's visibility.
        unselectAllCheckBox.setVisible(showTree);
        unselectAllCheckBox.setManaged(showTree);
        if (showTree) {
            // Refresh is deferred with runLater so the cells render again after the tree becomes
            // visible.
            Platform.runLater(() -> tree.refresh());
        }
    }

    private void showSpinnerAndRetrieveRemoteTree() {
        // The animation is set to run indefinitely and is never stopped here; the spinner is only
        // hidden through its container's visibility.
        playLoadingSpinnerAnimationForever();
        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.SPINNER);
        safeRunner.run(new SafeCode() {

            // Fields of the anonymous job carry the results from the background method to the UI
            // callback.
            SelectiveSyncDTO syncTree;
            RemoteFolderSizeDTO folderSizeMap;

            @Override
            public void runInBackground() throws Exception {
                syncTree = selectiveSyncService.getSelectiveSyncTree();
                // Sizes are only requested when there is more than one remote folder; otherwise
                // folderSizeMap stays null and no sizes are shown.
                if (syncTree != null && syncTree.getRemoteFolders() != null && syncTree.getRemoteFolders().size() > 1) {
                    folderSizeMap = selectiveSyncService.getRemoteFolderSize();
                }
            }

            @Override
            public void runOnUiThreadAfterBackgroundJobIsCompleted(Exception e) {
                boolean syncTreeLoadFinished = e == null;
                if (syncTreeLoadFinished) {
                    // A tree with a single entry has no subfolders to choose, so the empty-tree
                    // panel is shown instead.
                    if (syncTree.getRemoteFolders().size() == 1) {
                        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.EMPTY_TREE);
                    } else {
                        initializeSelectiveSyncTab(syncTree, folderSizeMap);
                        showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.TREE);
                    }
                } else {
                    showHideControlsForSelectiveSync(SelectiveSyncSettingsStatus.ERROR);
                    // Both failure kinds show the error panel; RemoteTreeReadException is logged
                    // as a warning and any other exception as an error.
                    if (e instanceof RemoteTreeReadException) {
                        LOG.warn("RemoteTreeReadException occurred", e);
                    } else {
                        LOG.error("Unexpected error occurred", e);
                    }
                }

            }
        });
    }

    private void initializeSelectiveSyncTab(SelectiveSyncDTO syncTree, RemoteFolderSizeDTO folderSizeMap) {
        List<RelativeSyncPath> remoteFolders = syncTree.getRemoteFolders();
        // Sorting with DfsComparator gives the depth-first order that the stack walk below depends
        // on.
        List<RelativeSyncPath> sortedRemoteFolders = remoteFolders.stream().sorted(new DfsComparator()).collect(Collectors.toList());
        CheckBoxTreeItem<String> root = new CheckBoxTreeItem<>("Root");
        // Independent items do not let JavaFX propagate selection; the handlers below do that
        // propagation themselves.
        root.setIndependent(true);
        root.setSelected(false);
        final List<RelativeSyncPath> unsyncedFolders = syncTree.getUnsyncedFolders();
        // The header checkbox listener is attached before the items exist; it works on whatever
        // root the tree holds when it fires.
        createMyCloudCheckBoxListener(unsyncedFolders);

        // Folders arrive in depth-first order; the stacks hold the current path from the root
        Deque<RelativeSyncPath> openFolders = new ArrayDeque<>();
        Deque<CheckBoxTreeItem<String>> openTreeItems = new ArrayDeque<>();
        // The first sorted folder is the base of both stacks and is bound to the hidden root item.
        openFolders.push(sortedRemoteFolders.get(0));
        openTreeItems.push(root);
        final CheckBoxTreeItem<String> treeRoot = root;
        relativeSyncPathMap.put(treeRoot, sortedRemoteFolders.get(0));
        // Sizes are filled in before the loop because getFolderName reads them to build each
        // label.
        addFolderSizeInfo(sortedRemoteFolders, folderSizeMap);
        for (int i = 1; i < sortedRemoteFolders.size(); i++) {
            RelativeSyncPath folder = sortedRemoteFolders.get(i);
            // DFS order means the parent of each folder is somewhere on the stack; pop until it is
            // on top. A folder whose parent is not on the stack is skipped.
            if (!openFolders.contains(folder.getParent())) {
                continue;
            }
            // Example: for folders A, A/B, C the stack holds [A/B, A, top] when C arrives; A/B and
            // A are popped until C's parent, the top folder, is on top.
            while (!folder.getParent().equals(openFolders.peek())) {
                // The isEmpty checks keep pop from throwing, since both stacks are popped in step.
                if (!openFolders.isEmpty()) {
                    openFolders.pop();
                }
                if (!openTreeItems.isEmpty()) {
                    openTreeItems.pop();
                }
            }

            String name = getFolderName(folder);
            CheckBoxTreeItem<String> folderTreeItem = new CheckBoxTreeItem<>(name);
            folderTreeItem.setIndependent(true);
            // Each item's handler turns a user click into a full cascade: children take the same
            // state and ancestors are recomputed.
            folderTreeItem.addEventHandler(CheckBoxTreeItem.TreeModificationEvent.ANY, event -> {
                // Skips events fired while the tree is being built or while a cascade or the
                // header listener is changing items.
                if (ignoreTreeEvents.get()) {
                    return;
                }
                CheckBoxTreeItem.TreeModificationEvent<String> e = (CheckBoxTreeItem.TreeModificationEvent<String>) event;
                if (!e.wasSelectionChanged()) {
                    return;
                }
                // Raising the flag stops the programmatic changes below from re-entering this
                // handler for every touched item.
                ignoreTreeEvents.set(true);
                clearOrSetSubTree(e.getTreeItem(), e.getTreeItem().isSelected());
                updateAncestors((CheckBoxTreeItem<String>) e.getTreeItem().getParent());
                ignoreTreeEvents.set(false);
            });
            // Three cases per folder, per RelativeSyncPath.isChildOf: inside an unsynced folder it
            // is unticked, containing an unsynced folder it is indeterminate, otherwise it is
            // ticked.
            if (isExcluded(folder, syncTree.getUnsyncedFolders())) {
                folderTreeItem.setSelected(false);
                CheckBoxTreeItem<String> it = (CheckBoxTreeItem<String>) folderTreeItem.getParent();
                while (it != null && !it.isIndeterminate() && it.isSelected()) {
                    it = (CheckBoxTreeItem<String>) it.getParent();
                }
            } else if (isPartlyExcluded(folder, syncTree.getUnsyncedFolders())) {
                folderTreeItem.setIndeterminate(true);
            } else {
                folderTreeItem.setSelected(true);
            }

            // The new item is added under the item on top of the stack and then pushed, so its own
            // subfolders that follow will find it there.
            openTreeItems.peek().getChildren().add(folderTreeItem);
            openFolders.push(folder);
            openTreeItems.push(folderTreeItem);
            relativeSyncPathMap.put(folderTreeItem, folder);
        }

        // The root is hidden, so the top-level folders show as the first rows.
        tree.setRoot(treeRoot);
        treeRoot.setExpanded(true);
        tree.setShowRoot(false);

        Image image = getFolderImage();
        // Each non-empty cell shows the folder name and places the folder icon inside its
        // checkbox.
        tree.setCellFactory(view -> new CheckBoxTreeCell<String>() {
            @Override
            public void updateItem(final String item, final boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    ImageView folderImageView = new ImageView(image);
                    setText(item);
                    // In a CheckBoxTreeCell the graphic set by super.updateItem is the checkbox,
                    // which is why this cast is made.
                    CheckBox checkbox = (CheckBox) getGraphic();
                    checkbox.setId("selective-sync-checkbox");
                    checkbox.setGraphic(folderImageView);
                } else {
                    // Cells are reused while scrolling, so empty cells clear text and graphic to
                    // avoid showing stale folders.
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        // Cascading is only enabled after every item has its initial state.
        ignoreTreeEvents.set(false);
    }

    /**
     * Recomputes one item from its children and then walks to its parent until it reaches null.
     * Children are compared with the first child: any indeterminate child or any mismatch makes
     * the item indeterminate, and all ticked makes it ticked and determinate. Example: children
     * ticked and unticked make the parent indeterminate.
     */
    private void updateAncestors(CheckBoxTreeItem<String> item) {
        if (item == null) {
            return;
        }
        // Reached only through getParent of an existing item, so the item here has at least one
        // child.
        CheckBoxTreeItem<String> firstChild = (CheckBoxTreeItem<String>) item.getChildren().get(0);
        boolean indeterminate = firstChild.isIndeterminate();
        boolean selected = firstChild.isSelected();
        for (TreeItem<String> child : item.getChildren()) {
            CheckBoxTreeItem<String> checkedChild = (CheckBoxTreeItem<String>) child;
            if (checkedChild.isIndeterminate()) {
                indeterminate = true;
                break;
            }
            if (checkedChild.isSelected() && selected) {
                continue;
            }
            if (checkedChild.isSelected() && !selected) {
                indeterminate = true;
                break;
            }
            if ((checkedChild.isSelected() || selected) && (!checkedChild.isSelected() && selected)) {
                indeterminate = true;
                break;
            }
        }
        // A ticked item whose children are all unticked is also marked indeterminate; when all
        // children are unticked and the item is unticked, its selection is left unchanged.
        if (indeterminate || (item.isSelected() && !selected)) {
            item.setIndeterminate(true);
        } else {
            item.setIndeterminate(false);
            if (selected) {
                item.setSelected(true);
            }
        }
        // When the walk reaches the item whose value is "Root", the header checkbox is set from
        // its state.
        if (!item.isLeaf() && item.getValue().equals("Root")) {
            updateMyCloudCheckBox(item);
        }
        updateAncestors((CheckBoxTreeItem<String>) item.getParent());
    }

    /**
     * Forces a whole subtree, depth-first, to one determinate state; callers raise
     * ignoreTreeEvents around it.
     */
    private void clearOrSetSubTree(CheckBoxTreeItem<String> treeItem, boolean clearOrSet) {
        treeItem.setIndeterminate(false);
        treeItem.setSelected(clearOrSet);
        for (TreeItem<String> child : treeItem.getChildren()) {
            clearOrSetSubTree((CheckBoxTreeItem<String>) child, clearOrSet);
        }
    }

    /**
     * True as soon as one unsynced folder makes folder.isChildOf return true; an empty list gives
     * false.
     */
    private boolean isExcluded(RelativeSyncPath folder, List<RelativeSyncPath> unsyncedFolders) {
        for (RelativeSyncPath unsyncedFolder : unsyncedFolders) {
            if (folder.isChildOf(unsyncedFolder)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The reverse test: true when some unsynced folder lies under this folder, which is what makes
     * it indeterminate.
     */
    private boolean isPartlyExcluded(RelativeSyncPath folder, List<RelativeSyncPath> unsyncedFolders) {
        for (RelativeSyncPath unsyncedFolder : unsyncedFolders) {
            if (unsyncedFolder.isChildOf(folder)) {
                return true;
            }
        }
        return false;
    }

    private Image getFolderImage() {
        return assets.getImage("fxml/existingfolder/images/folder.png");
    }

    /**
     * Ticking or unticking the header sets or clears the whole tree with the per-item handlers
     * muted. A non-empty excluded list starts the header as indeterminate; this is set before
     * attaching, so it does not trigger the listener.
     */
    private void createMyCloudCheckBoxListener(List<RelativeSyncPath> excludedFoldersExist) {

        ChangeListener<Boolean> listener = (observable, oldValue, newValue) -> {
            ignoreTreeEvents.set(true);
            clearOrSetSubTree((CheckBoxTreeItem<String>) tree.getRoot(), newValue);
            ignoreTreeEvents.set(false);
            tree.refresh();
        };
        handleMyCloudCheckBox = new ListenerHandle<>(unselectAllCheckBox.selectedProperty(), listener);
        if (excludedFoldersExist != null && !excludedFoldersExist.isEmpty()) {
            unselectAllCheckBox.setIndeterminate(true);
        }
        handleMyCloudCheckBox.attach();
    }

    /**
     * Returns false both when reading fails and when the tree has one folder or fewer; a read
     * error is logged with its message only.
     */
    private boolean remoteFolderAvailable() {
        SelectiveSyncDTO syncTree = null;
        try {
            syncTree = selectiveSyncService.getSelectiveSyncTree();
        } catch (RemoteTreeReadException e) {
            LOG.error("remoteFolderAvailable RemoteTreeReadException:{}", e.getMessage());
        }
        if (syncTree != null && syncTree.getRemoteFolders() != null && syncTree.getRemoteFolders().size() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Only entries after the first with at most one path segment receive a size; a missing or
     * negative total becomes 0, and deeper folders keep the size they already have.
     */
    private void addFolderSizeInfo(List<RelativeSyncPath> sortedRemoteFolders, RemoteFolderSizeDTO folderSizeMap) {
        if (folderSizeMap != null && folderSizeMap.getFoldersSizeMap() != null) {
            for (int i = 1; i < sortedRemoteFolders.size(); i++) {
                RelativeSyncPath folder = sortedRemoteFolders.get(i);
                if (folder.getPathSegments().size() <= 1) {
                    String key = DRIVE_PREFIX + folder.getPathSegments().get(0) + "/";
                    RemoteStorageFolderSizeItem sizeInfo = folderSizeMap.getItemByKey(key);
                    if (sizeInfo != null && sizeInfo.getTotalSize() != null && sizeInfo.getTotalSize() >= 0) {
                        folder.setSize(sizeInfo.getTotalSize());
                    } else {
                        folder.setSize(0l);
                    }
                }
            }
        } else {
            LOG.info("folderSizeMap is null or empty");
        }
    }

    private String getFolderName(RelativeSyncPath folder) {
        String name = folder.getName();
        // Any non-negative size, including 0, is appended in two spaces and parentheses, giving
        // labels like "Photos  (formatted size)".
        if (folder.getSize() != null && folder.getSize() >= 0) {
            name = name + "  (" + FileInfoUtils.formatSize(localizationService, folder.getSize()) + ")";
        }
        return name;
    }

    private void playLoadingSpinnerAnimationForever() {
        // Drives the spinner image at 104 by 104 with a 900 ms cycle.
        Animation animation = new SpinnerAnimation(loadingSpinner,
                new Dimension(104, 104), Duration.millis(900), 75, 75, 0, 0);
        animation.setCycleCount(Animation.INDEFINITE);
        animation.play();
    }

    private void updateMyCloudCheckBox(CheckBoxTreeItem<String> root) {
        // Detaching first keeps the header update from firing its listener, which would otherwise
        // set or clear the whole tree.
        handleMyCloudCheckBox.detach();
        LOG.debug("root is isIndeterminate: {}   is selected: {}", root.isIndeterminate(), root.isSelected());
        unselectAllCheckBox.setIndeterminate(root.isIndeterminate());
        unselectAllCheckBox.setSelected(root.isSelected());
        handleMyCloudCheckBox.attach();
    }
}
