/*
 * Shows each note of a JavaFX list as a cell with a type icon, a headline, a details line and up
 * to two clickable links, and turns a click into a browser open, a file manager open, a screen
 * change or an update request. The constructor builds the layout once. The ListView calls
 * updateItem each time the cell is reused for another note or emptied; it rebinds the labels to
 * that note's properties and picks link texts and click handlers from the note type, the link
 * string and a few special note UUIDs. The click handlers read the current note from the item
 * field. A static version string, set through setNewReleaseVersionAvailable, is shared by every
 * cell and fills in the new-release details text.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.main.note;

import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.dataexport.DataExportService;
import ch.dorvovex.mycloud.desktop.client.dataexport.api.DataExportEngineStatus;
import ch.dorvovex.mycloud.desktop.client.os.browser.BrowserService;
import ch.dorvovex.mycloud.desktop.client.os.filemanager.FileManagerService;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.OpenInBrowser;
import ch.dorvovex.mycloud.desktop.client.ui.screen.Screen;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.ConfirmationController;
import ch.dorvovex.mycloud.desktop.client.util.ApplicationUpdateUtils;
import ch.dorvovex.mycloud.desktop.client.util.UiUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoteCell extends ListCell<NoteBean> {
    private final BrowserService browserService;
    private final FileManagerService fileManagerService;
    private final LocalizationService localizationService;

    private final OpenInBrowser openInBrowser;

    private final ConfirmationController confirmationController;

    private final DataExportService dataExportService;

    /**
     * Its graphic is bound to the current note's icon property in updateItem, so the icon follows
     * changes to the note.
     */
    private final Label notificationTypeIcon = new Label();
    private final Label notificationText = new Label();
    private final Label detailsText  = new Label();
    /**
     * Starts as link1 then link2. updateItem removes link1 for some special notes and puts it back
     * at index 0 for later notes, so link2 always stays last.
     */
    private final HBox linkBox;
    private final Label link1 = new Label();
    private final Label link2 = new Label();

    private final VBox root;

    /**
     * The note last passed to updateItem, or null when the cell is empty; every handler that reads
     * it checks for null first.
     */
    private NoteBean item;
    private final ApplicationEventPublisher applicationEventPublisher;
    private static final Logger LOG = LoggerFactory.getLogger(NoteCell.class);

    /**
     * Shared by all cells. It stays empty until the setter is called, and in that case the version
     * placeholder in the new-release text is replaced by nothing.
     */
    private static String newReleaseVersionAvailable = "";


    public NoteCell(BrowserService browserService, FileManagerService fileManagerService, LocalizationService localizationService,
                    OpenInBrowser openInBrowser, ApplicationEventPublisher applicationEventPublisher, ConfirmationController confirmationController,
                                                                       DataExportService dataExportService) {
        this.root = new VBox();
        this.browserService = browserService;
        this.fileManagerService = fileManagerService;
        this.localizationService = localizationService;
        this.openInBrowser = openInBrowser;
        this.applicationEventPublisher = applicationEventPublisher;
        this.confirmationController = confirmationController;
        this.dataExportService = dataExportService;

        // HBox sub elements are sequentially arranged into the HBox in the order they were added
        setPadding(new Insets(5.0, 0, 0, 0));

        // Caps the headline at 280 px, which matches textBox's preferred width inside the 320 px
        // root, with the icon beside it.
        notificationText.setMaxWidth(280);
        notificationText.setPadding(new Insets(0.0, 0.0, 0.0, 12.0));
        notificationText.getStyleClass().add("list-cell-relative-path");

        detailsText.setPadding(new Insets(0.0, 0.0, 0.0, 12.0));
        detailsText.getStyleClass().add("list-cell-status");

        HBox filenameLine = new HBox(notificationText);
        VBox textBox = new VBox(filenameLine, detailsText);
        textBox.setPrefWidth(280.0);

        HBox typeAndTextBox = new HBox(notificationTypeIcon, textBox);
        typeAndTextBox.setPadding(new Insets(0.0, 0.0, 0.0, 3.0));

        root.setPrefWidth(320.0);
        root.getChildren().addAll(typeAndTextBox);

        // Created once per cell. updateItem sets the label's tooltip to null for ordinary notes,
        // and addTooltip only binds text while a tooltip is still set on detailsText.
        final Tooltip detailsTooltip = new Tooltip();
        detailsTooltip.setShowDelay(new Duration(200.0));
        detailsText.setTooltip(detailsTooltip);

        // These English texts are placeholders until updateItem sets localized texts for each note
        // type.
        link1.setText("Show album");
        link2.setText("Show Help");

        link1.getStyleClass().add("notes-list-link");
        link2.getStyleClass().add("notes-list-link");

        linkBox = new HBox(link1, link2);
        linkBox.setPadding(new Insets(0.0, 0.0, 0.0, 50.0));
        linkBox.setSpacing(12.0);

        root.getChildren().addAll(linkBox);
    }


    @Override
    protected void updateItem(final NoteBean item, final boolean empty) {
        // ListCell's own item and empty state must be updated before this cell sets its graphic.
        super.updateItem(item, empty);
        this.item = item;
        // Covers an empty cell or a null note. The else branch clears the graphic and unbinds the
        // labels, so a note that was shown earlier no longer drives them.
        if (!empty && item != null) {
            setText(null);
            setGraphic(root);

            notificationTypeIcon.setPadding(new Insets(4,0,2,10));
            // Unbinds the previous note's property before binding this note's property, because
            // the cell may be reused.
            notificationTypeIcon.graphicProperty().unbind();
            notificationTypeIcon.graphicProperty().bind(item.iconProperty());

            notificationText.textProperty().unbind();
            notificationText.textProperty().bind(item.notificationTextProperty());

            detailsText.textProperty().unbind();
            detailsText.textProperty().bind(item.detailsTextProperty());

            // Only the Windows-on-ARM release note and the sync-issues note keep the details
            // tooltip.
            if(item.getUUID() == NotesList.RELEASE_FOR_WIN_ON_ARM_AVAILABLE_UID || item.getUUID() == NotesList.SYNC_ISSUES_UID) {
                addTooltip();
            }
            // reset tooltip for all other cases, as cells could be reused
            else {
                detailsText.setTooltip(null);
            }

            // An earlier special note may have removed link1 from the box. Putting it back at
            // index 0 restores the link1, link2 order before the branches below set it up.
            if(!linkBox.getChildren().contains(link1)) {
                linkBox.getChildren().add(0, link1);
            }

            // OK notes get one link. A link containing "dataexport_ok" opens the file manager at
            // the note's path, and any other link opens in the browser.
            if(item.noteTypeProperty().get() == NotesList.NoteType.OK) {
                if(item.linkProperty().getValue().indexOf("dataexport_ok") != -1) {
                    link1.setText(localizationService.getString("notes_data_export_succeeded_link"));
                    link1.setOnMouseClicked(this::openFileManager);
                } else {
                    link1.setOnMouseClicked(this::showInBrowser);
                    link1.setText(localizationService.getString("notes_list_show_now_on_mycloud"));
                }
                link1.setVisible(true);
                link2.setVisible(false);
            }
            else if(item.noteTypeProperty().get() == NotesList.NoteType.ERROR) {
                // The checks run in this order and the first match wins, so a link containing both
                // "dataexport_ko" and "dataexport_paused" gets the ko handling. Notes of a file too
                // big or a selectively excluded folder carry no link (null).
                String errorLink = item.linkProperty().getValue() == null ? "" : item.linkProperty().getValue();
                // A failed export sends the user to the settings screen with the data export tab
                // selected.
                if(errorLink.indexOf("dataexport_ko") != -1) {
                    link1.setText(localizationService.getString("notes_data_export_failed_link"));
                    link1.setOnMouseClicked(this::openSettingsTabExport);
                    link1.setVisible(true);
                    link2.setVisible(false);
                } else if(errorLink.indexOf("dataexport_incomplete") != -1) {
                    link1.setText(localizationService.getString("export_window_failed_show_failed_files"));
                    link1.setOnMouseClicked(this::openIncompleteFileWindows);
                    link1.setVisible(true);
                    link2.setVisible(false);
                } else if(errorLink.indexOf("dataexport_paused") != -1) {
                    link1.setText(localizationService.getString("notes_data_export_failed_link"));
                    link1.setOnMouseClicked(this::openSettingsTabExport);
                    link1.setVisible(true);
                    link2.setVisible(false);
                } else {
                    link1.setText(localizationService.getString("notes_list_show_folder"));
                    link1.setOnMouseClicked(this::openFileManager);
                    link2.setText(localizationService.getString("notes_list_show_help"));
                    link2.setOnMouseClicked(this::showInBrowser);
                    link1.setVisible(true);
                    link2.setVisible(true);
                }
            }
            else if(item.noteTypeProperty().get() == NotesList.NoteType.WARNING) {
                // Warnings always show both links: the folder first, then help.
                link1.setOnMouseClicked(this::openFileManager);
                link1.setText(localizationService.getString("notes_list_show_folder"));
                link2.setOnMouseClicked(this::showInBrowser);
                link2.setText(localizationService.getString("notes_list_show_help"));
                link1.setVisible(true);
                link2.setVisible(true);
            }
            else if(item.noteTypeProperty().get() == NotesList.NoteType.INFO){
                // Only the link text depends on the link. A link containing "help." shows help
                // text, one containing "releasenotes" shows the new-version text, and any other
                // link shows the MyCloud text; a click always opens the link in the browser.
                if(item.linkProperty().getValue().indexOf("help.") != -1 ) {
                    link1.setText(localizationService.getString("notes_list_show_help"));
                } else if(item.linkProperty().getValue().indexOf("releasenotes") != -1 ) {
                    link1.setText(localizationService.getString("notes_new_version_installed_link_text"));
                } else {
                    link1.setText(localizationService.getString("notes_list_show_now_on_mycloud"));
                }
                link1.setOnMouseClicked(this::showInBrowser);
                link1.setVisible(true);
                link2.setVisible(false);
            }

            // The special-UID blocks run after the type branches and override their link setup.
            // They also write localized text into the note's own properties, and the bound labels
            // then show that text.
            if(item.getUUID() == NotesList.STORE_ALMOST_FULL_UID) {
                item.notificationTextProperty().setValue(localizationService.getString("storage_almost_full_info"));
                item.detailsTextProperty().setValue(localizationService.getString("storage_upgrade_full_action"));
                link1.setVisible(false);
                link2.setOnMouseClicked(this::showInBrowser);
                link2.setText(localizationService.getString("storage_extend"));
                link2.setVisible(true);
                // Removes link1 from the box; the guard stops a second removal from taking link2.
                // A reused cell gets link1 back near the top of updateItem for later notes.
                if(linkBox.getChildren().size() > 1) {
                    linkBox.getChildren().remove(0);
                }
            }

            if(item.getUUID() == NotesList.NEW_RELEASE_AVAILABLE_UID) {
                item.notificationTextProperty().setValue(localizationService.getString("notes_new_version_to_be_installed"));
                String detailsTextTmp = localizationService.getString("notes_new_version_to_be_installed_detailed_version");
                // For example, if the stored version is "2.5", a text "Version %newVersionNumber%"
                // becomes "Version 2.5".
                detailsTextTmp = detailsTextTmp.replace("%newVersionNumber%", newReleaseVersionAvailable);
                item.detailsTextProperty().setValue(detailsTextTmp);

                link1.setVisible(false);
                link2.setOnMouseClicked(this::releaseUpdate);
                link2.setText(localizationService.getString("notes_new_version_to_be_installed_click_to_update"));
                link2.setVisible(true);
                if(linkBox.getChildren().size() > 1) {
                    linkBox.getChildren().remove(0);
                }
            }

            if(item.getUUID() == NotesList.RELEASE_FOR_WIN_ON_ARM_AVAILABLE_UID) {
                item.notificationTextProperty().setValue(localizationService.getString("window_arm_detector_alert_title"));
                String detailsTextTmp = localizationService.getString("window_arm_detector_alert_text");
                item.detailsTextProperty().setValue(detailsTextTmp);

                link1.setVisible(false);
                link2.setOnMouseClicked(this::downloadArmVersion);
                link2.setText(localizationService.getString("window_arm_detector_alert_confirm"));
                link2.setVisible(true);
                if(linkBox.getChildren().size() > 1) {
                    linkBox.getChildren().remove(0);
                }
                // Binds the tooltip to the details text set just above.
                addTooltip();
            }

            if(item.getUUID() == NotesList.SYNC_ISSUES_UID) {

                link1.setVisible(false);
                link2.setOnMouseClicked(this::openUnSyncedFilesOverview);
                link2.setText(localizationService.getString("notes_file_with_ync_issues_info_link"));
                link2.setVisible(true);
                if(linkBox.getChildren().size() > 1) {
                    linkBox.getChildren().remove(0);
                }
                addTooltip();
            }

        } else {
            // Empty or null note: the cell shows nothing, and all bindings to the old note,
            // including the tooltip text, are released.
            setText(null);
            setGraphic(null);
            notificationTypeIcon.graphicProperty().unbind();
            notificationText.textProperty().unbind();
            detailsText.textProperty().unbind();
            if (detailsText.getTooltip() != null) {
                detailsText.getTooltip().textProperty().unbind();
            }
        }
    }

    /**
     * The storage-almost-full note skips its own link and goes through OpenInBrowser's storage
     * settings call. For other notes a null link does nothing, and a malformed link throws
     * IllegalStateException that wraps the URISyntaxException.
     */
    private void showInBrowser(final MouseEvent mouseEvent) {
        if(item == null) {
            return;
        }
        final String link = item.linkProperty().get();

        if(item.getUUID() == NotesList.STORE_ALMOST_FULL_UID) {
            openInBrowser.getSettingsStoragePageUrl();
            return;
        }
        if (link != null) {
            try {
                browserService.open(new URI(link));
            } catch (final URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Turns the note's path string into a Path for the file manager. A null path does nothing.
     */
    private void openFileManager(final MouseEvent mouseEvent) {
        if(item == null) {
            return;
        }
        final String pathToOpen = item.pathProperty().get();
        if (pathToOpen != null) {
            fileManagerService.open(new File(pathToOpen).toPath());
        }
    }

    private void downloadArmVersion(final MouseEvent mouseEvent) {
        if(item == null) {
            return;
        }
        LOG.info("proceed openInBrowser.openMyCLoudDownloadPage()");
        openInBrowser.openMyCLoudDownloadPage();

    }

    /**
     * Acts only for the new-release note. If an export is running, the user is asked first and
     * declining stops the update; otherwise ApplicationUpdateUtils is called with a fixed tag.
     */
    private void releaseUpdate(final MouseEvent mouseEvent) {
        if(item == null) {
            return;
        }
        if(item.getUUID() == NotesList.NEW_RELEASE_AVAILABLE_UID) {
            LOG.info("proceed with upgrade");
            //first check Data Export not running
            if(!continueWithUpdateActionWithExportRunning(mouseEvent)) {
                LOG.info("update request ignored for export in progress");
                return;
            }
            ApplicationUpdateUtils.callUpdate("UpdOnDemand17");
        }
    }

    /**
     * Static, so every cell, including ones already created, uses the new value on its next
     * updateItem.
     */
    public static void setNewReleaseVersionAvailable(String newVersion) {
        newReleaseVersionAvailable = newVersion;
    }

    /**
     * Hides the window that holds the list, then asks for the settings screen with the export tab
     * selected. It needs the cell to be attached to a scene and a window.
     */
    private void openSettingsTabExport(final MouseEvent mouseEvent) {
        root.getScene().getWindow().hide();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.SETTINGS_WITH_DATAEXPORT_TAB_SELECTED,null);
    }

    /**
     * Same pattern as openSettingsTabExport, for the view of files that failed to export.
     */
    private void openIncompleteFileWindows(final MouseEvent mouseEvent) {
        root.getScene().getWindow().hide();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.EXPORT_INCOMPLETE_VIEW);
    }

    /**
     * Same pattern, for the overview of files with sync issues.
     */
    private void openUnSyncedFilesOverview(final MouseEvent mouseEvent) {
        root.getScene().getWindow().hide();
        applicationEventPublisher.publishChangeScreenUserRequestEvent(Screen.UNSYNCEDFILESOVERVIEW);
    }

    /**
     * Returns true at once when no export is running. Otherwise it hides the notes window and
     * shows a blocking confirmation dialog. It returns true only when the chosen button carries
     * OK_DONE data; cancelling or closing the dialog with no button gives false.
     */
    public boolean continueWithUpdateActionWithExportRunning(final MouseEvent mouseEvent) {
        DataExportEngineStatus status = dataExportService.getEngineStatus();
        LOG.debug("status {}", status);
        if(!status.isRunning()) {
            return true;
        }

        root.getScene().getWindow().hide();

        String title = localizationService.getString("update_with_export_running_alert_title");
        String text = localizationService.getString("update_with_export_running_alert_text");
        String action = localizationService.getString("update_with_export_running_alert_proceed");
        String cancel = localizationService.getString("update_with_export_running_alert_stop");
        Optional<ButtonType> buttonType = confirmationController.showAndWait(title, text, action, cancel);

        if (buttonType.isPresent() && UiUtils.isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Binds the tooltip text to the current note's details and wraps it at 300 px. It does nothing
     * once the tooltip has been removed from detailsText. It reads item, so it must only run after
     * updateItem has stored a non-null note.
     */
    private void addTooltip() {
        if (detailsText.getTooltip() != null) {
            detailsText.getTooltip().textProperty().unbind();
            detailsText.getTooltip().textProperty().bind(item.detailsTextProperty());
            detailsText.getTooltip().setWrapText(true);
            detailsText.getTooltip().setMaxWidth(300.0);
        }
    }
}
