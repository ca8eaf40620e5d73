/*
 * Polls the registered stores on a schedule and stops any backup whose root directory no longer
 * exists on disk, notifying the user through BackupProcessService. The sync store is skipped, so
 * only backup stores are checked.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.backup.BackupProcessService;
import ch.dorvovex.mycloud.desktop.client.core.ApplicationEventPublisher;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class FileStoresBackgroundValidator {

    private static final Logger LOG = LoggerFactory.getLogger(FileStoresBackgroundValidator.class);


    private final FileStoreFactory fileStoreFactory;
    private final FileUtils fileUtils;

    private final BackupProcessService backupProcessService;

    @Autowired
    public FileStoresBackgroundValidator(FileStoreFactory fileStoreFactory, FileUtils fileUtils, ApplicationEventPublisher applicationEventPublisher, BackupProcessService backupProcessService) {
        this.fileStoreFactory = fileStoreFactory;
        this.fileUtils = fileUtils;
        this.backupProcessService = backupProcessService;
    }


    /**
     * The first run comes 30 seconds after startup, then each later run 5 seconds after the
     * previous one finishes, so runs never overlap.
     */
    @Scheduled(initialDelay = 30 * 1000, fixedDelay = 5 * 1000)
    public void check() {
        List<FileStore> fileStores = fileStoreFactory.getFileStores();
        for (FileStore fileStore : fileStores) {
            if (fileStore.isSync()) {
                continue;
            }
            AbsoluteSyncPath rootDirectory = fileStore.getRootDirectory();
            boolean exists = fileUtils.existsAsDirectoryOnSystem(rootDirectory);
            if (!exists) {
                LOG.warn("Directory does not exists on the disk: {}", rootDirectory);
                Path backupDirectoryPath = rootDirectory.asJavaPath();
                // No exception is passed as the cause here; the check repeats on every run for as
                // long as the store is still listed by getFileStores.
                backupProcessService.stopAndNotifyUserBackup(backupDirectoryPath, null);
            }
        }
    }

}
