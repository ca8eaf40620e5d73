/*
 * Declares the operations on backed-up directories: initializing from stored directories, adding,
 * removing, stopping, continuing and relocating them, taking over a backup in part, applying
 * settings from the server and checking a directory on the file system. Most operations take a
 * Path and return a dedicated result type.
 */
package ch.dorvovex.mycloud.desktop.client.backup;

import ch.dorvovex.mycloud.desktop.client.api.GetBackupFoldersResponseData;
import ch.dorvovex.mycloud.desktop.client.backup.results.ContinueBackupResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.PartlyTakeoverBackupResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.RelocateDirectoryResult;
import ch.dorvovex.mycloud.desktop.client.backup.results.StopBackupResult;
import ch.dorvovex.mycloud.desktop.client.directorychecker.backup.BackupDirectoryCheckResult;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;

import java.nio.file.Path;
import java.util.List;

public interface BackupProcessService {

    void initialize(List<BackupDirectory> backupDirectories);

    BackupDirectoryCheckResult addBackupDirectory(Path directory);

    void removeBackupDirectory(Path directoryPath);

    /**
     * Takes the exception that caused the stop as well as the directory, unlike stopBackup.
     */
    StopBackupResult stopAndNotifyUserBackup(Path directoryPath, Exception e);

    StopBackupResult stopBackup(Path directoryPath);

    ContinueBackupResult continueBackup(Path directoryPath);

    List<BackupDirectoryInfo> getBackupDirectories();

    RelocateDirectoryResult relocateDirectory(Path oldPath, Path newPath);

    PartlyTakeoverBackupResult partlyTakeoverBackup(PartlyTakeoverBackupDTO takeoverBackupDTO);

    /**
     * BackupSettingsChecker calls the method of this name with the whole server response and the
     * local registration uid.
     */
    void updateSettingsExternal(GetBackupFoldersResponseData serverResponse, String takeoverUid);

    BackupDirectoryCheckResult validateAndPerformCommonChecksOnFileSystem(Path directory);
}
