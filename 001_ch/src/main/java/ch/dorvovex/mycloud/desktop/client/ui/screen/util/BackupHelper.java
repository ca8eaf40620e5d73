/*
 * Turns backup-folder checks and backup result statuses into modal dialogs shown through
 * `BackupDirectoryController`. `continueBackup` inspects the local folder and picks one of three
 * paths: a plain file gives `ERROR` with no dialog, an existing directory leads to a merge prompt,
 * and anything else leads to a relocate prompt. Each prompt's answer maps to a
 * `BackupStatusUIActions` value. `displayMessageBasedOnStatus` picks a localized title and message
 * for each `BackupResultStatus` and shows an informational dialog whose result is not used. Folder
 * names in the prompts are shortened to 18 characters.
 */
package ch.dorvovex.mycloud.desktop.client.ui.screen.util;

import ch.dorvovex.mycloud.desktop.client.backup.results.BackupResultStatus;
import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.ScreenInitAction;
import ch.dorvovex.mycloud.desktop.client.ui.screen.backupdirectory.BackupDirectoryController;
import ch.dorvovex.mycloud.desktop.client.ui.screen.settings.BackupFolderBean;
import ch.dorvovex.mycloud.desktop.client.watchservice.mac.PathUtilsWatchService;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.scene.control.ButtonType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * UI related Project, helper / utils for UI code
 */

@Component
public class BackupHelper implements ScreenController {

    private static final Logger LOG = LoggerFactory.getLogger(BackupHelper.class);

    /**
     * `FOLDER` and `CHOOSEN_FOLDER` are placeholders replaced inside localized strings;
     * `CANCEL_BUTTON` is a localization key, not a placeholder.
     */
    public static final String FOLDER = "%folder%";
    public static final String CANCEL_BUTTON = "cancel_button";
    public static final String CHOOSEN_FOLDER = "%choosenFolder%";

    @Autowired
    private LocalizationService localizationService;

    @Autowired
    private BackupDirectoryController  backupDirectoryController;

    /**
     * Outcomes of `continueBackup`. `ERROR` needs no user input, and each OK/CANCEL pair records
     * which prompt was shown and whether it was confirmed.
     */
    public enum BackupStatusUIActions {
        ERROR,
        CONTINUE_BACKUP_DIRECTORY_EXISTS_OK,
        CONTINUE_BACKUP_DIRECTORY_EXISTS_CANCEL,
        RELOCATE_BACKUP_DIRECTORY_OK,
        RELOCATE_BACKUP_DIRECTORY_CANCEL;
    }

    /**
     * Left empty; this helper has no screen of its own to initialise.
     */
    @Override
    public void init(boolean show, List<ScreenInitAction> additionalInitAction, Map<String, Object> data) {

    }

    public BackupStatusUIActions continueBackup(BackupFolderBean item, Path path) {
        // The file and directory checks run on the path returned by `removePrivateFolderIfExists`,
        // not on `path` itself. The log line still reports the original `path`.
        final File oldFilePath = PathUtilsWatchService.removePrivateFolderIfExists(path).toFile();

        // Checked first: a file occupying the name ends the flow with `ERROR` before any dialog is
        // shown.
        boolean localPathExistsAsFile = oldFilePath.isFile();
        if (localPathExistsAsFile) {
            LOG.warn("Cannot continue backup, name is taken by a file!, path: {}", path);
            return BackupStatusUIActions.ERROR;
        }
        boolean localPathExistsAsDirectory = oldFilePath.isDirectory();
        if (localPathExistsAsDirectory) {
            return continueIfDirectoryExists(item);
        }
        // Reached when the path is neither a file nor a directory, for example when nothing exists
        // there, so the user is asked to relocate.
        return relocateAndContinueDirectory(item);
    }

    private boolean showAndWaitScreen(String title, String message, String message2, String openHelpSiteText, String cancelButtonText, String continueButtonText, boolean displayCancelButton) {
        final Optional<ButtonType> buttonType = backupDirectoryController.showAndWait(title, message, message2, openHelpSiteText, cancelButtonText, continueButtonText, displayCancelButton);
        // Only a button whose `ButtonData` type code is "O" (`OK_DONE` in JavaFX) counts as
        // confirmation. Any other button, or an empty `Optional`, yields false.
        return buttonType.map(buttonType1 -> buttonType1.getButtonData().getTypeCode().equals("O")).orElse(false);
    }

    private BackupStatusUIActions continueIfDirectoryExists(BackupFolderBean item) {
        String title = localizationService.getString("settings_backup_list_message_title_continue_merge");
        String message = localizationService.getString("settings_backup_list_message_continue_merge");
        String help = localizationService.getString("settings_selective_sync_learn_more");
        final String folderName = item.displayNameProperty().get();

        // With length 18, a 25-character display name becomes its first 15 characters plus "...".
        // A name of 18 characters or fewer is kept whole.
        message = message.replace(FOLDER, checkLength(folderName, 18));

        // The merge prompt has no second message, always shows a cancel button and includes the
        // "learn more" help link.
        final boolean ok = showAndWaitScreen(title, message, null, help, localizationService.getString(CANCEL_BUTTON), localizationService.getString("settings_backup_list_message_continue_merge_button"), true);
        if (ok) {
            return BackupStatusUIActions.CONTINUE_BACKUP_DIRECTORY_EXISTS_OK;
        }

        return BackupStatusUIActions.CONTINUE_BACKUP_DIRECTORY_EXISTS_CANCEL;
    }

    public void displayMessageBasedOnStatus(BackupResultStatus type, Path path, String folder) {

        String title = "";
        String helpSiteText = "";
        boolean showCancelButton=true;

        String message;

        // A null path is swapped for a placeholder `Path`, so the cases that print or split the
        // path still work. The placeholder text then appears in the message.
        if (path == null) {
            LOG.error("Path is null, set empty path, type {}", type);
            path = new File("path not found").toPath();
        }

        switch (type) {
            case PARENT_DIRECTORY_OF:
                title = localizationService.getString("add_backup_directory_parentdirectory_has_already_been_backed_up_title");
                message = localizationService.getString("add_backup_directory_parentdirectory_has_already_been_backed_up_text");
                // The full path is quoted into the message. `folder` must be non-null here and in
                // `SUBDIRECTORY_OF`, because `String.replace` throws on a null replacement.
                message = message.replace(CHOOSEN_FOLDER, "\"" + path + "\"");
                message = message.replace("%alreadyBackedUp%", folder);
                showCancelButton = false;
                break;

            case SUBDIRECTORY_OF:
                title = localizationService.getString("add_backup_directory_subdirectory_title");
                message = localizationService.getString("add_backup_directory_subdirectory_message");
                // Only the last name element is shown. For example, /home/u/Photos/2020 displays
                // as "2020". A path with no name elements, such as a root, makes `getName(-1)`
                // throw `IllegalArgumentException`.
                message = message.replace(CHOOSEN_FOLDER, "\"" + path.getName(path.getNameCount() - 1) + "\"");
                message = message.replace(FOLDER, folder);
                showCancelButton = false;
                break;

            case SYNC_DIRECTORY:
                title = localizationService.getString("add_backup_directory_syncdirectory_title");
                message = localizationService.getString("add_backup_directory_syncdirectory_text");
                showCancelButton = false;
                break;

            case ALREADY_BACKED_UP:
                title = localizationService.getString("add_backup_directory_already_exists_title");
                message = localizationService.getString("add_backup_directory_already_exists_text");
                message = message.replace(CHOOSEN_FOLDER, "\"" + path + "\"");
                showCancelButton = false;
                break;

            case SYSTEM_DIRECTORY:
                title = localizationService.getString("add_backup_directory_systemfolder_title");
                message = localizationService.getString("add_backup_directory_systemfolder_text");
                showCancelButton = false;
                break;

            case UNEXPECTED_ERROR:
                title = localizationService.getString("add_backup_directory_unexpected_error_title");
                message = localizationService.getString("add_backup_directory_unexpected_error_text");
                // The only status that fills `helpSiteText`; every other case passes an empty
                // string.
                helpSiteText = localizationService.getString("backup_go_to_help");
                showCancelButton = false;
                break;

            case NETWORK_ISSUE:
                title = localizationService.getString("add_backup_directory_network_issue_title");
                message = localizationService.getString("add_backup_directory_network_issue_text");
                showCancelButton = false;
                break;

            case ROOT_DIRECTORY:
                title = localizationService.getString("add_backup_directory_rootfolder_title");
                message = localizationService.getString("add_backup_directory_rootfolder_text");
                showCancelButton = false;
                break;

            case CONTAINS_SYNC_DIRECTORY:
                title = localizationService.getString("add_backup_directory_containssyncdirectory_title");
                message = localizationService.getString("add_backup_directory_containssyncdirectory_text");
                showCancelButton = false;
                break;

            case FAILED_COMMON_CHECKS_ON_FS:
                title = localizationService.getString("add_backup_directory_failedcommonchecksfs_title");
                message = localizationService.getString("add_backup_directory_failedcommonchecksfs_text");
                showCancelButton = false;
                break;

            case HAS_WHITESPACES_PREFIX_OR_SUFFIX:
                title = localizationService.getString("add_backup_directory_failed_whitespaces_prefixorsuffix_title");
                message = localizationService.getString("add_backup_directory_failed_whitespaces_prefixorsuffix_text");
                message = message.replace(CHOOSEN_FOLDER, "\"" + path + "\"");
                showCancelButton = false;
                break;

            case STORAGE_IS_FULL:
                title = localizationService.getString("storage_is_full_info");
                message = localizationService.getString("notes_out_of_remote_quota");
                showCancelButton = false;
                break;

            // Unlisted statuses get a generic invalid-path message. They keep the cancel button,
            // since only the listed cases turn it off, and they leave the title empty.
            default:
                message = localizationService.getString("add_backup_directory_invalid_path");
                break;
        }
        // Any case that set no title, currently only the default branch, falls back to the generic
        // information title.
        if (title.isEmpty()) {
            title = localizationService.getString("settings_information");
        }
        // The chosen button is ignored; this dialog only informs.
        backupDirectoryController.showAndWait(title, message, null, helpSiteText, localizationService.getString(CANCEL_BUTTON), localizationService.getString("ok_button"), showCancelButton);
    }

    /**
     * Shows the not-existing-folder prompt with the shortened name in both message lines and no
     * help link. Confirming maps to `RELOCATE_BACKUP_DIRECTORY_OK`, anything else to
     * `RELOCATE_BACKUP_DIRECTORY_CANCEL`.
     */
    private BackupStatusUIActions relocateAndContinueDirectory(BackupFolderBean item) {
        final String folderName = item.displayNameProperty().get();

        final boolean ok = showAndWaitScreen(localizationService.getString("backup_restore_not_existing_folder_title"),
                localizationService.getString("backup_restore_not_existing_folder_message").replace(FOLDER, checkLength(folderName, 18)),
                localizationService.getString("backup_restore_not_existing_folder_message2").replace(FOLDER, checkLength(folderName, 18)),
                null,
                localizationService.getString(CANCEL_BUTTON),
                localizationService.getString("select_sync_directory_button"), true);
        if (ok) {
            return BackupStatusUIActions.RELOCATE_BACKUP_DIRECTORY_OK;
        }
        return BackupStatusUIActions.RELOCATE_BACKUP_DIRECTORY_CANCEL;
    }

    /**
     * The result never exceeds `length` characters, since `length` − 3 characters are kept plus
     * three dots. A null `folderName` throws on `length()`.
     */
    private String checkLength(String folderName, int length) {
        if (folderName.length() > length) {
            return StringUtils.substring(folderName, 0, length - 3) + "...";
        }
        return folderName;
    }

}
