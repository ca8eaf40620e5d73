/*
 * Supports the settings export screen. It derives the default export folder "mycloud_export" under
 * the user directory, picks a path separator by platform, creates the default folder when needed,
 * and shows a stop/cancel confirmation through a ConfirmationController. Each method takes the
 * settings or UI objects it needs as arguments.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.settings;

import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.AnchorPane;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataExportHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DataExportHelper.class);

    private ComputerInformationProvider computerInformationProvider;


    /**
     * Gives a backslash unless running on macOS, where it gives a forward slash; no other platform
     * is checked.
     */
    public String getDefaultDirSep() {

        String sep = "\\";
        if (SystemUtils.IS_OS_MAC) {
            sep = "/";
        }
        return sep;
    }

    /**
     * | Getting default folder for export
     *
     * @param runtimeClientSettings
     * @return Path
     */
    public Path getDefaultExportDirectory(RuntimeClientSettings runtimeClientSettings) {
        final Path userDirectory = runtimeClientSettings.getUserDirectory();
        // With user directory /home/u this gives /home/u/mycloud_export; resolve only builds the
        // path and does not touch the disk.
        return userDirectory.resolve("mycloud_export");
    }

    /**
     * @param runtimeClientSettings
     * @return default path as string
     */
    public String getDefaultExportDirectoryAsString(RuntimeClientSettings runtimeClientSettings) {
        final Path userDirectory = getDefaultExportDirectory(runtimeClientSettings);
        return userDirectory.toString();
    }

    /**
     * | Creates the export directory if it is missing, or fails by throwing IllegalStateException!
     *
     * @param exportDirectory
     * @param runtimeClientSettings
     */
    private void createExportDirectoryIfNecessary(Path exportDirectory, RuntimeClientSettings runtimeClientSettings) {

        final File exportDirectoryFile = exportDirectory.toFile();
        final boolean exportDirectoryExists = exportDirectoryFile.isDirectory();
        // Path.equals is used, so only an exact match with the default counts. Only that folder
        // may be created here; any other path must already exist.
        final boolean isDefaultExportDirectory = getDefaultExportDirectory(runtimeClientSettings).equals(exportDirectory);

        if (!exportDirectoryExists && !isDefaultExportDirectory) {
            throw new IllegalStateException("exportDirectory does not exist but the directory validation passed somehow, exportDirectory: " + exportDirectory);
        }

        if (!exportDirectoryExists) {
            // mkdirs also creates missing parents. It returns false if the folder could not be
            // made, for example when a plain file already sits at that path.
            final boolean created = exportDirectoryFile.mkdirs();
            if (!created) {
                throw new IllegalStateException("Failed to create default exportDirectory: " + exportDirectory);
            }
        }
    }

    /**
     * @param buttonType
     * @param buttonData
     * @return true or false
     */
    private boolean isButtonDataEqualsTo(Optional<ButtonType> buttonType, ButtonBar.ButtonData buttonData) {

        // Calls get() without checking, so the Optional must be present; showPopup checks
        // isPresent first.
        return buttonType.get().getButtonData().equals(buttonData);
    }

    /**
     * | Shows a single small popup modal
     *
     * @param rootPane
     * @param localizationService
     * @param confirmationController
     * @param title
     * @param text
     * @return "stop" if confirmed, otherwise "cancel"
     */
    public String showPopup(AnchorPane rootPane, LocalizationService localizationService, ConfirmationController confirmationController, String title, String text) {

        // The pane is re-enabled only on the cancel path; after "stop" it stays disabled.
        rootPane.setDisable(true);
        String action = localizationService.getString("menu_stop");
        String cancel = localizationService.getString("connect_another_account_confirmation_cancel");

        // An empty result is handled like any non-OK button and leads to "cancel".
        Optional<ButtonType> buttonType = confirmationController.showAndWait(title, text, action, cancel, null);

        if (buttonType.isPresent() && isButtonDataEqualsTo(buttonType, ButtonBar.ButtonData.OK_DONE)) {
            return "stop";
        } else {
            rootPane.setDisable(false);
            return "cancel";
        }

    }


}
