/*
 * init reads the settings and first prepares the sync directory, letting any
 * SyncDirectoryNotFoundException escape, then prepares each backup directory not marked stopped,
 * where such a failure stops only that backup and notifies the user. initInternal creates a
 * missing directory after resetting the sync status and oplog, rejects a path that is a regular
 * file, and then delegates temp directory setup to TempSyncDirectoryInitializer. Each I/O failure
 * is rethrown as SyncDirectoryNotFoundException.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.exception.SyncDirectoryNotFoundException;
import ch.dorvovex.mycloud.desktop.client.oplog.OplogFileStore;
import ch.dorvovex.mycloud.desktop.client.setting.BackupDirectory;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Makes sure the sync directory and the non-stopped backup directories exist, together with their temp directories.
 * A missing directory resets the sync status and the oplog before it is created again.
 */
@Component
public class OplogAndSettingsResetingSyncDirectoryInitializer {
    private static final Logger LOG = LoggerFactory.getLogger(OplogAndSettingsResetingSyncDirectoryInitializer.class);

    private final TempSyncDirectoryInitializer tempSyncDirectoryInitializer;
    private final OplogFileStore oplogFileStore;
    private final SettingsProvider settingsProvider;

    private final BackupProcessService backupProcessService;

    @Autowired
    public OplogAndSettingsResetingSyncDirectoryInitializer(TempSyncDirectoryInitializer tempSyncDirectoryInitializer, OplogFileStore oplogFileStore, SettingsProvider settingsProvider, BackupProcessService backupProcessService) {
        this.tempSyncDirectoryInitializer = tempSyncDirectoryInitializer;
        this.oplogFileStore = oplogFileStore;
        this.settingsProvider = settingsProvider;
        this.backupProcessService = backupProcessService;
    }

    public void init() {
        Settings settings = settingsProvider.get();
        String syncDirectoryAsString = settings.getSyncDirectory();
        initInternal(syncDirectoryAsString);

        List<BackupDirectory> backupDirectories = settings.getBackupDirectories4();
        // Skipped entirely when the settings hold no backup list.
        if (backupDirectories != null) {
            settings.getBackupDirectories4().stream()
                    .filter(bd -> !bd.isStopped())
                    .forEach(bd -> {
                        String backupDirectoryPath = bd.getPath();
                        // Catching inside the lambda lets the remaining backup directories be
                        // processed after one fails; other runtime exceptions still end the loop.
                        try {
                            initInternal(backupDirectoryPath);
                        } catch (SyncDirectoryNotFoundException e) {
                            backupProcessService.stopAndNotifyUserBackup(new File(backupDirectoryPath).toPath(), e);
                        }
                    });
        }
    }

    private void initInternal(String syncDirectoryAsString) {
        FileSystem fileSystem = FileSystems.getDefault();
        Path syncDirectory = fileSystem.getPath(syncDirectoryAsString);
        boolean syncDirectoryDoesExist = syncDirectory.toFile().exists();
        // Applies to backup directories too, so a missing backup directory also resets the shared
        // sync status and oplog.
        if (!syncDirectoryDoesExist) {
            LOG.warn("SyncDirectory was not found: {}", syncDirectory);
            // The reset happens before creation, so it takes effect even if creating the directory
            // then fails.
            resetSettingsAndOplogFileStore();
            try {
                // Creates any missing parent directories as well.
                Files.createDirectories(syncDirectory);
            } catch (IOException e) {
                throw new SyncDirectoryNotFoundException("Cannot create sync directory", e);
            }
        }

        // Reached for both existing and newly created paths; an existing path that is a regular
        // file passes the exists check above and is rejected here.
        boolean isDirectoryAFile = syncDirectory.toFile().isFile();
        if (isDirectoryAFile) {
            throw new SyncDirectoryNotFoundException("SyncDirectory does exist but it is a file: " + syncDirectory);
        }

        try {
            // Given the original string rather than the resolved Path.
            tempSyncDirectoryInitializer.init(syncDirectoryAsString);
        } catch (IOException e) {
            throw new SyncDirectoryNotFoundException("Cannot create temp directory", e);
        }
    }


    private void resetSettingsAndOplogFileStore() {
        settingsProvider.resetSyncStatus();
        oplogFileStore.reset();
    }
}
