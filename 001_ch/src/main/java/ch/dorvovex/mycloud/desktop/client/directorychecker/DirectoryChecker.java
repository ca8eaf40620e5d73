/*
 * Validates a directory before it is used as a sync or backup location and maps each problem to a
 * DirectoryCheckResult. The create methods make the directory or its temp area.
 * performCommonChecks runs three checks in order and stops at the first non-OK result: the
 * file-system type, then a live probe that creates and deletes a .tmp entry under dir/.temp and
 * waits for a watch service to report it, then, for sync only, a removable-device check. The probe
 * methods share one watch service and one event list, and they clear the list between steps so
 * each wait sees only fresh events. The probing methods are synchronized on this bean, so two
 * probes never work on the same .temp paths at once.
 */
package ch.dorvovex.mycloud.desktop.client.directorychecker;

import ch.dorvovex.mycloud.desktop.client.event.sync.EventConsumer;
import ch.dorvovex.mycloud.desktop.client.event.sync.FileEventType;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreDefaultImpl;
import ch.dorvovex.mycloud.desktop.client.filestore.TempBackupDirectoryInitializer;
import ch.dorvovex.mycloud.desktop.client.filestore.TempSyncDirectoryInitializer;
import ch.dorvovex.mycloud.desktop.client.local.reader.DirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.local.reader.event.LocalFileEvent;
import ch.dorvovex.mycloud.desktop.client.local.reader.mac.MacDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.local.reader.win.JavaDirectoryWatchService;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DirectoryChecker {
    private static final Logger LOG = LoggerFactory.getLogger(DirectoryChecker.class);

    private final PathFactory pathFactory;
    /**
     * Called by createSyncTempDirectory with the directory's string form; its exceptions are
     * turned into result codes there.
     */
    private final TempSyncDirectoryInitializer tempSyncDirectoryInitializer;
    private final TempBackupDirectoryInitializer tempBackupDirectoryInitializer;
    /**
     * Supplies the current removable devices that checkRemovableDevice compares the directory
     * against.
     */
    private final USBDeviceDetectorManager usbDeviceDetectorManager;
    private final SettingsProvider settingsProvider;

    @Autowired
    public DirectoryChecker(
            PathFactory pathFactory,
            TempSyncDirectoryInitializer tempSyncDirectoryInitializer,
            TempBackupDirectoryInitializer tempBackupDirectoryInitializer,
            USBDeviceDetectorManager usbDeviceDetectorManager,
            SettingsProvider settingsProvider
    ) {
        this.pathFactory = pathFactory;
        this.tempSyncDirectoryInitializer = tempSyncDirectoryInitializer;
        this.tempBackupDirectoryInitializer = tempBackupDirectoryInitializer;
        this.usbDeviceDetectorManager = usbDeviceDetectorManager;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Returns OK if the path is already a directory or mkdirs creates it. If a regular file sits
     * at the path, isDirectory is false and mkdirs also fails, so the result is WRITE_FAILED.
     */
    public DirectoryCheckResult createSyncDirectory(Path syncDirectory) {
        File syncDirectoryFile = syncDirectory.toFile();
        boolean syncDirectoryExists = syncDirectoryFile.isDirectory();
        if (!syncDirectoryExists) {
            boolean syncDirectoryCreated = syncDirectoryFile.mkdirs();
            if (!syncDirectoryCreated) {
                LOG.warn("couldn't write to the syncDirectory: {}", syncDirectory);
                return DirectoryCheckResult.WRITE_FAILED;
            }
        }
        return DirectoryCheckResult.OK;
    }

    /**
     * Unlike createSyncDirectory, this tests exists() rather than isDirectory(), so a regular file
     * at dir skips creation and is caught by the isFile test below. An IOException from
     * createDirectories, for example a permission error, yields GENERAL_ERROR.
     */
    public DirectoryCheckResult ensureSyncDirectoryExists(Path dir) {
        File syncDirectoryFile = dir.toFile();
        boolean syncDirectoryDoesExist = syncDirectoryFile.exists();
        if (!syncDirectoryDoesExist) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e)  {
                LOG.warn("Unexpected exception", e);
                return DirectoryCheckResult.GENERAL_ERROR;
            }
        }
        
        // This runs after creation, so a pre-existing regular file at dir is reported as
        // GENERAL_ERROR instead of OK.
        boolean isDirectoryAFile = syncDirectoryFile.isFile();
        if (isDirectoryAFile) {
            LOG.warn("Directory exists already as a File {}", dir);
            return DirectoryCheckResult.GENERAL_ERROR;
        }
        
        return DirectoryCheckResult.OK;
    }

    /**
     * AccessDeniedException is caught before the general Exception so permission problems map to
     * ACCESS_DENIED. Every other exception, including runtime ones, maps to GENERAL_ERROR.
     */
    public synchronized DirectoryCheckResult createSyncTempDirectory(Path dir) {
        try {
            tempSyncDirectoryInitializer.init(dir.toString());
            return DirectoryCheckResult.OK;
        } catch (AccessDeniedException e) {
            LOG.warn("Access Denied exception", e);
            return DirectoryCheckResult.ACCESS_DENIED;
        } catch (Exception e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.GENERAL_ERROR;
        }
    }

    /**
     * Same exception-to-result mapping as createSyncTempDirectory, but it uses the backup
     * initializer.
     */
    public synchronized DirectoryCheckResult createBackupTempDirectory(Path dir) {
        try {
            tempBackupDirectoryInitializer.init(dir.toString());
            return DirectoryCheckResult.OK;
        } catch (AccessDeniedException e) {
            LOG.warn("Access Denied exception", e);
            return DirectoryCheckResult.ACCESS_DENIED;
        } catch (Exception e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.GENERAL_ERROR;
        }
    }

    /**
     * Sync runs the strict set of checks: network drives are rejected, the file-event probe runs,
     * and removable devices are rejected.
     */
    public synchronized DirectoryCheckResult performCommonSyncChecks(Path dir) {
        return performCommonChecks(dir, true);
    }

    /**
     * Backup skips the network-drive test, the file-event probe and the removable-device test,
     * leaving the file-system type check and the directory-event probe.
     */
    public synchronized DirectoryCheckResult performCommonBackupChecks(Path dir) {
        return performCommonChecks(dir, false);
    }

    /**
     * The order matters. A non-NTFS Windows volume is rejected before any probe entries are
     * written under dir/.temp, and the removable-device lookup runs only after probing succeeded.
     */
    private synchronized DirectoryCheckResult performCommonChecks(Path dir, boolean isSync) {

        DirectoryCheckResult checkFileSystemTypeResult = checkFileSystemType(dir, isSync);
        if (checkFileSystemTypeResult != DirectoryCheckResult.OK) {
            return checkFileSystemTypeResult;
        }

        DirectoryCheckResult checkFileAndDirectoryEventsResult = checkFileAndDirectoryEvents(dir, isSync);
        if (checkFileAndDirectoryEventsResult != DirectoryCheckResult.OK) {
            return checkFileAndDirectoryEventsResult;
        }

        DirectoryCheckResult directoryCheckResult = checkRemovableDevice(dir, isSync);
        if (directoryCheckResult != DirectoryCheckResult.OK) return directoryCheckResult;
        return DirectoryCheckResult.OK;
    }

    /**
     * On any OS other than Windows this always returns OK. On Windows, a store type such as
     * "FAT32" or "exFAT" fails the case-insensitive NTFS comparison and yields
     * INVALID_FILE_SYSTEM. If the file store cannot be resolved, for example because dir does not
     * exist, the IOException yields GENERAL_ERROR.
     */
    public DirectoryCheckResult checkFileSystemType(Path dir, boolean isSync) {
        if (SystemUtils.IS_OS_WINDOWS) {
            FileStore fileStore;
            try {
                fileStore = Files.getFileStore(dir);
            } catch (IOException e) {
                LOG.warn("Unexpected exception", e);
                return DirectoryCheckResult.GENERAL_ERROR;
            }
            String actualFileSystemType = fileStore.type();
            // Only NTFS is accepted on Windows
            if (!"NTFS".equalsIgnoreCase(actualFileSystemType)) {
                LOG.warn("Incompatible file system: {}", actualFileSystemType);
                return DirectoryCheckResult.INVALID_FILE_SYSTEM;
            }

            // File store is on a network drive
            if (isSync && FileStoreVolumeTypeReader.isNetworkDrive(fileStore)) {
                LOG.error("File store is on network drive");
                return DirectoryCheckResult.INVALID_FILE_SYSTEM_NETWORK;
            }
        }
        return DirectoryCheckResult.OK;
    }

    /**
     * Backup always passes. For sync, Path.startsWith(String) compares whole path segments, so a
     * dir of E:\MyCloud under a device root of E:\ gives EXTERNAL_DEVICE.
     */
    public DirectoryCheckResult checkRemovableDevice(Path dir, boolean sync) {
        if (!sync) return DirectoryCheckResult.OK;

        List<USBStorageDevice> removableDevices = usbDeviceDetectorManager.getRemovableDevices();
        for (USBStorageDevice removableDevice : removableDevices) {
            if (dir.startsWith(removableDevice.getRootDirectory().toString())) {
                return DirectoryCheckResult.EXTERNAL_DEVICE;
            }
        }
        return DirectoryCheckResult.OK;
    }

    /**
     * Adapter that appends every event the watch service delivers to the shared list that hasEvent
     * polls. The CopyOnWriteArrayList lets events be appended while hasEvent streams over the
     * list.
     */
    private EventConsumer<LocalFileEvent> createEventConsumer(List<LocalFileEvent> localFileEvents) {
        return new EventConsumer<LocalFileEvent>() {
            @Override
            public void add(LocalFileEvent fileEvent) {
                localFileEvents.add(fileEvent);
            }

            @Override
            public void addAll(SortedSet<LocalFileEvent> fileEvents) {
                localFileEvents.addAll(fileEvents);
            }
        };
    }

    /**
     * Builds a watch service for dir whose temp store lives in dir/.temp; only Windows, macOS and
     * Linux (JDK watcher, as on Windows) are supported, other systems throw IllegalStateException.
     */
    private synchronized DirectoryWatchService createDirectoryWatchService(Path dir, EventConsumer<LocalFileEvent> eventConsumer, boolean isSync, String randomStorageRoot) {
        // Fully qualified because java.nio.file.FileStore is imported under the same simple name.
        ch.dorvovex.mycloud.desktop.client.filestore.FileStore fileStore;
        if (isSync) {
            fileStore = FileStoreDefaultImpl.createSyncDirectoryFileStore();
        } else {
            // Backup stores get the random root, so each validation run uses its own root.
            fileStore = FileStoreDefaultImpl.createBackupDirectoryFileStore(randomStorageRoot);
        }
        Path tempDirectoryPath = dir.resolve(".temp");
        // The store is initialised before a watch service is built on it, with its temp area under
        // dir/.temp, the same folder the probes write into.
        fileStore.init(pathFactory, tempDirectoryPath.toString());

        DirectoryWatchService directoryWatchService;
        if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_LINUX) {
            directoryWatchService = new JavaDirectoryWatchService(pathFactory, fileStore);
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            directoryWatchService = new MacDirectoryWatchService(pathFactory, fileStore);
        } else {
            LOG.error("Unsupported OS: {}", SystemUtils.OS_NAME);
            throw new IllegalStateException("Unsupported OS: " + SystemUtils.OS_NAME);
        }
        // The consumer must be attached before start() is called in the probe methods, or early
        // events would not reach the list.
        directoryWatchService.setEventConsumer(eventConsumer);
        return directoryWatchService;
    }

    /**
     * Builds one watch service for both probes. For sync, the file probe runs first and its
     * failure skips the directory probe; backup runs only the directory probe. On a failed probe
     * the service is stopped again before the result is returned.
     */
    public synchronized DirectoryCheckResult checkFileAndDirectoryEvents(Path dir, boolean isSync) {
        List<LocalFileEvent> localFileEvents = new CopyOnWriteArrayList<>();
        EventConsumer<LocalFileEvent> eventConsumer = createEventConsumer(localFileEvents);

        // Only the backup file store uses this value; a fresh one is made on every call.
        String randomStorageRoot = getRandomStorageRootForValidationCheck();
        DirectoryWatchService directoryWatchService = createDirectoryWatchService(dir, eventConsumer, isSync, randomStorageRoot);

        // File events are only checked in sync mode; backup mode checks directory events only
        if (isSync) {
            DirectoryCheckResult checkFileEventsResult = checkFileEvents(dir, localFileEvents, directoryWatchService);
            if (checkFileEventsResult != DirectoryCheckResult.OK) {
                directoryWatchService.stop();
                return checkFileEventsResult;
            }
        }

        DirectoryCheckResult checkDirectoryEventsResult = checkDirectoryEvents(dir, localFileEvents, directoryWatchService);
        if (checkDirectoryEventsResult != DirectoryCheckResult.OK) {
            directoryWatchService.stop();
            return checkDirectoryEventsResult;
        }

        return DirectoryCheckResult.OK;
    }

    /**
     * Starts watching, removes any leftover dir/.temp/.tmp, creates .tmp and waits for the
     * expected event, then deletes the file under the upper-case name .TMP. On a case-insensitive
     * file system .TMP resolves to .tmp, so deleteIfExists returns true. On a case-sensitive one
     * it returns false; if deleting .tmp by its own name then works, the result is
     * CASE_SENSITIVE_FILE_SYSTEM. The precondition is that dir/.temp exists; otherwise createFile
     * throws an IOException and the result is WRITE_FAILED.
     */
    public synchronized DirectoryCheckResult checkFileEvents(Path dir, List<LocalFileEvent> localFileEvents, DirectoryWatchService directoryWatchService) {
        localFileEvents.clear();
        directoryWatchService.start();

        Path tempDirectoryPath = dir.resolve(".temp");
        Path tmpFile = tempDirectoryPath.resolve(".tmp");

        // Locale.ENGLISH makes the upper-casing independent of the default locale; the result is
        // .TMP.
        Path upperCaseTmpFilePath = tempDirectoryPath.resolve(".tmp".toUpperCase(Locale.ENGLISH));

        // If at this point the tmp file already exists, try to delete it
        if (tmpFile.toFile().exists()) {
            try {
                Files.deleteIfExists(tmpFile);
            } catch (IOException e) {
                LOG.warn(".tmp file already exists, unable to delete it!", e);
                return DirectoryCheckResult.WRITE_FAILED;
            }
        }

        // Create .tmp, then try to delete it as .TMP to detect a case sensitive file system
        localFileEvents.clear();

        try {
            Files.createFile(tmpFile);

            // hasEvent may wait about three seconds before this returns MISSING_EVENT.
            if (!hasEvent(localFileEvents, FileEventType.LOCAL_DELETED, "IHopeThisFileDoesNotExistAnywhere.txt")) {
                return DirectoryCheckResult.MISSING_EVENT;
            }

        } catch (AccessDeniedException e) {
            LOG.warn("Access denied", e);
            return DirectoryCheckResult.ACCESS_DENIED;
        } catch (IOException e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.WRITE_FAILED;
        }

        // Then case-sensitivity test
        localFileEvents.clear();

        try {
            if (!Files.deleteIfExists(upperCaseTmpFilePath)) {
                // Could not delete even though there should have been a file, something is wrong
                LOG.warn("Unable to delete directory as .TMP, seems to be case sensitive");
                if (Files.deleteIfExists(tmpFile)) {
                    // We try to delete .tmp and it works, we have a case sensitive file system.
                    LOG.error("Case sensitive file system - checkFileEvents failed");
                    return DirectoryCheckResult.CASE_SENSITIVE_FILE_SYSTEM;
                }

                // We could not delete .tmp file, something is really wrong
                LOG.error("Unable to delete file as .tmp, something is really wrong!");
                return DirectoryCheckResult.GENERAL_ERROR;
            }
            if (!hasEvent(localFileEvents, FileEventType.LOCAL_DELETED, "IHopeThisFileDoesNotExistAnywhere.txt")) {
                return DirectoryCheckResult.MISSING_EVENT;
            }
        } catch (AccessDeniedException e) {
            LOG.warn("Access denied", e);
            return DirectoryCheckResult.ACCESS_DENIED;

        } catch (IOException e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.WRITE_FAILED;

        } catch (Exception e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.GENERAL_ERROR;
        } finally {
            // Stops watching on every exit from this try block, including the early returns.
            directoryWatchService.stop();
        }
        LOG.info("DirectoryCheckResult: ok");
        return DirectoryCheckResult.OK;

    }

    /**
     * Same probe as checkFileEvents, but it uses a directory and Files.createDirectory.
     * deleteIfExists removes a directory only when it is empty, so a non-empty leftover .tmp
     * directory throws DirectoryNotEmptyException and yields WRITE_FAILED. The freshly created
     * probe directory is empty, so the .TMP deletion can succeed.
     */
    public synchronized DirectoryCheckResult checkDirectoryEvents(Path dir, List<LocalFileEvent> localFileEvents, DirectoryWatchService directoryWatchService) {
        localFileEvents.clear();
        directoryWatchService.start();

        Path tempDirectoryPath = dir.resolve(".temp");
        Path tempDirectory = tempDirectoryPath.resolve(".tmp");
        Path upperCaseTempDirectory = tempDirectoryPath.resolve(".TMP");

        // If at this point the tmp directory already exists, try to delete it
        if (tempDirectory.toFile().exists()) {
            try {
                Files.deleteIfExists(tempDirectory);
            } catch (IOException e) {
                LOG.warn(".tmp directory already exists, unable to delete it!", e);
                return DirectoryCheckResult.WRITE_FAILED;
            }
        }

        // Create .tmp, then try to delete it as .TMP to detect a case sensitive file system
        localFileEvents.clear();

        try {
            Files.createDirectory(tempDirectory);

            // hasEvent may wait about three seconds before this returns MISSING_EVENT.
            if (!hasEvent(localFileEvents, FileEventType.LOCAL_DELETED, "IHopeThisFileDoesNotExistAnywhere.txt")) {
                return DirectoryCheckResult.MISSING_EVENT;
            }

        } catch (AccessDeniedException e) {
            LOG.warn("Access denied", e);
            return DirectoryCheckResult.ACCESS_DENIED;

        } catch (IOException e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.WRITE_FAILED;

        } catch (Exception e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.GENERAL_ERROR;
        }

        // Then case-sensitivity test
        localFileEvents.clear();
        try {
            if (!Files.deleteIfExists(upperCaseTempDirectory)) {
                // Could not delete even though there should have been a directory, something is wrong
                LOG.warn("Unable to delete directory as .TMP, seems to be case sensitive");
                if (Files.deleteIfExists(tempDirectory)) {
                    // We try to delete .tmp and it works, we have a case sensitive file system.
                    LOG.error("Case sensitive file system - checkDirectoryEvents failed");
                    return DirectoryCheckResult.CASE_SENSITIVE_FILE_SYSTEM;
                }

                // We could not delete .tmp directory, something is really wrong
                LOG.error("Unable to delete directory as .tmp, something is really wrong!");
                return DirectoryCheckResult.GENERAL_ERROR;
            }

            if (!hasEvent(localFileEvents, FileEventType.LOCAL_DELETED, "IHopeThisFileDoesNotExistAnywhere.txt")) {
                // Thrown into the IOException handler, so a missing deletion event here yields
                // WRITE_FAILED instead of MISSING_EVENT.
                throw new IOException("EVENTS_DID_NOT_ARRIVE_EXIT_CODE");
            }
        } catch (AccessDeniedException e) {
            LOG.warn("Access denied", e);
            return DirectoryCheckResult.ACCESS_DENIED;
        } catch (IOException e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.WRITE_FAILED;
        } catch (Exception e) {
            LOG.warn("Unexpected exception", e);
            return DirectoryCheckResult.GENERAL_ERROR;
        } finally {
            // Stops watching on every exit from this try block, including the early returns.
            directoryWatchService.stop();
        }

        LOG.info("DirectoryCheckResult: OK");
        return DirectoryCheckResult.OK;
    }

    /**
     * Matches an event by its type and the last segment of its relative path. Events with no
     * segments are filtered out first, so get(size() - 1) is never called with -1.
     */
    private boolean hasEvent(List<LocalFileEvent> localFileEvents, FileEventType fileEventType, String fileName) {

        // Poll a few times to give the watch service time to report the event
        for (int i = 0; i < 6; i++) {
            boolean hasEvent = localFileEvents.stream()
                    .filter(localFileEvent -> localFileEvent.getFileEventType() == fileEventType)
                    .filter(localFileEvent -> !localFileEvent.getRelativePath().getPathSegments().isEmpty())
                    .anyMatch(localFileEvent -> localFileEvent.getRelativePath().getPathSegments().get(localFileEvent.getRelativePath().getPathSegments().size() - 1).equals(fileName));
            if (hasEvent) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignore) {
                break;
            }
        }
        return false;
    }

    /**
     * The random UUID makes the value different on every call, so repeated validation runs never
     * share a backup storage root.
     */
    private String getRandomStorageRootForValidationCheck(){
        return "\\Backup\\validation-check-" + UUID.randomUUID().toString();
    }
}
