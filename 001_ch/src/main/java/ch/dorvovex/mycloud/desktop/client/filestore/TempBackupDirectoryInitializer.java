/*
 * Prepares the .temp folder inside a sync directory, either by creating it or by pruning what is
 * left in it from earlier runs. When the folder exists, init first deletes every subdirectory. It
 * then deletes every top-level file whose name matches no upload transfer identifier and no
 * download temporary file name held in the settings. On Windows the folder is then marked hidden,
 * system and read-only, whichever branch ran. Deletion failures are logged and skipped, while
 * errors from creating the folder or setting its attributes propagate out of init.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.local.LFDStateService;
import ch.dorvovex.mycloud.desktop.client.local.LFUStateService;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TempBackupDirectoryInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(TempBackupDirectoryInitializer.class);

    private final SettingsProvider settingsProvider;
    private final FileWriteUtils fileWriteUtils;

    @Autowired
    public TempBackupDirectoryInitializer(SettingsProvider settingsProvider, FileWriteUtils fileWriteUtils) {
        this.settingsProvider = settingsProvider;
        this.fileWriteUtils = fileWriteUtils;
    }

    /**
     * An IOException reaches the caller only from folder creation or from setting the attributes,
     * because pruning catches its own IOExceptions.
     */
    public void init(final String syncDirectoryAsString) throws IOException {
        final Path tempDirectoryPath = Paths.get(syncDirectoryAsString, ".temp");

        final boolean tempDirectoryExists = tempDirectoryPath.toFile().exists();
        if (tempDirectoryExists) {
            removeAllFilesUnknownToLFServices(tempDirectoryPath);
        } else {
            fileWriteUtils.createDirectoryThrowsException(tempDirectoryPath);
        }
        // The attributes are applied to a newly created folder and to a pruned one alike.
        // NOFOLLOW_LINKS makes them apply to .temp itself even when it is a symbolic link.
        if (SystemUtils.IS_OS_WINDOWS) {
            Files.setAttribute(tempDirectoryPath, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(tempDirectoryPath, "dos:system", true, LinkOption.NOFOLLOW_LINKS);
            Files.setAttribute(tempDirectoryPath, "dos:readonly", true, LinkOption.NOFOLLOW_LINKS);
        }
        LOG.info("Temp backup directory initialized: {}", tempDirectoryPath);
    }

    private void removeAllFilesUnknownToLFServices(final Path tempDirectoryPath) {
        // Subdirectories go first and are removed regardless of the stored states, which are
        // compared only with plain file names.
        deleteSubdirectories(tempDirectoryPath);
        deleteUnwantedFiles(tempDirectoryPath);
    }

    private void deleteSubdirectories(Path tempDirectoryPath) {
        final File tempDirectory = tempDirectoryPath.toFile();
        final File[] subdirectories = tempDirectory.listFiles(File::isDirectory);

        // listFiles returns null when the directory cannot be read
        if (subdirectories == null) {
            LOG.warn("Failed to delete directory, not exists or cannot access, path: {}", tempDirectoryPath);
            return;
        }

        Arrays.stream(subdirectories)
                .map(File::toPath)
                .forEach(path -> {
                    try {
                        LOG.info("Deleting unknown files from temp directory: {}", path);
                        // The directory is emptied before it is deleted. An IOException from
                        // either step skips only this subdirectory, and the loop goes on with the
                        // rest.
                        fileWriteUtils.cleanDirectory(path);
                        fileWriteUtils.delete(path);
                    } catch (IOException e) {
                        LOG.warn("Failed to delete temp subdirectory", e);
                    }
                });
    }

    private void deleteUnwantedFiles(final Path tempDirectoryPath) {
        // Both state sets are fetched once, before listing, and every file is checked against the
        // same two sets.
        final Set<Map.Entry<String, LFUStateService.LFUUploadState>> ongoingLFUEntries = getOngoingLFUEntrySet();
        final Set<Map.Entry<String, LFDStateService.LFDDownloadState>> ongoingLFDEntries = getOngoingLFDEntrySet();
        final File tempDirectory = tempDirectoryPath.toFile();

        final File[] files = tempDirectory.listFiles(File::isFile);

        if (files == null) {
            LOG.error("Failed to list files in temp directory, not exists or cannot access");
            return;
        }

        // A file survives if any upload state's transfer identifier or any download state's
        // temporary file name equals its name. For example, with states naming abc and files abc
        // and xyz, only xyz is deleted; with both sets empty, every file is deleted.
        Arrays.stream(files)
                .filter(file -> !ongoingLFUEntries.stream()
                        .anyMatch(e -> e.getValue().getTransferIdentifier().equals(file.getName())))
                .filter(file -> !ongoingLFDEntries.stream()
                        .anyMatch(e -> e.getValue().getTemporaryFileName().equals(file.getName())))
                .map(File::toPath)
                .forEach(path -> {
                    try {
                        fileWriteUtils.delete(path);
                    } catch (IOException e) {
                        LOG.warn("Failed to delete temp file", e);
                    }
                });
    }

    /**
     * Returns the entries of the stored upload-state map. It returns an empty set when either the
     * state settings or their map is null, so no file is protected by uploads.
     */
    private Set<Map.Entry<String, LFUStateService.LFUUploadState>> getOngoingLFUEntrySet() {
        final Settings settings = settingsProvider.get();
        final LFUStateService.LFUStateSettings lfuStateSettings = settings.getLFUStateSettings2();

        if (lfuStateSettings != null) {
            final Map<String, LFUStateService.LFUUploadState> lfuUploadStates = lfuStateSettings.getLFUUploadStates();
            if (lfuUploadStates != null) {
                return lfuUploadStates.entrySet();
            }
        }
        return Collections.emptySet();
    }

    /**
     * Same lookup for downloads; a null settings object or map yields an empty set, so no file is
     * protected by downloads.
     */
    private Set<Map.Entry<String, LFDStateService.LFDDownloadState>> getOngoingLFDEntrySet() {
        final Settings settings = settingsProvider.get();
        final LFDStateService.LFDStateSettings lfdStateSettings = settings.getLFDStateSettings2();

        if (lfdStateSettings != null) {
            final Map<String, LFDStateService.LFDDownloadState> lfdDownloadStates = lfdStateSettings.getLFDDownloadStates();
            if (lfdDownloadStates != null) {
                return lfdDownloadStates.entrySet();
            }
        }
        return Collections.emptySet();
    }
}
