/*
 * Works out and prepares the directories an export writes into. The default directory is
 * "mycloud_export" under the user directory from RuntimeClientSettings.
 * createExportDirectoryIfNecessary creates only that default one and throws IllegalStateException
 * for any other missing path. getExportDirectoryWithTimestamp creates a fresh subdirectory per run
 * and returns null when it cannot.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.api.clientRegistration.ComputerInformationProvider;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStoreFactory;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExportHelperImpl implements ExportHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ExportHelperImpl.class);

    private ComputerInformationProvider computerInformationProvider;
    private static FileStoreFactory fileStoreFactory;

    @Override
    public Path getDefaultExportDirectory(RuntimeClientSettings runtimeClientSettings) {
        Path userDirectory = runtimeClientSettings.getUserDirectory();
        return userDirectory.resolve("mycloud_export");
    }

    @Override
    public void createExportDirectoryIfNecessary(Path exportDirectory, RuntimeClientSettings runtimeClientSettings) {
        File exportDirectoryFile = exportDirectory.toFile();
        boolean exportDirectoryExists = exportDirectoryFile.isDirectory();
        // Path.equals compares the paths as written and does not touch the disk. A different
        // spelling of the same directory therefore does not count as the default.
        boolean isDefaultExportDirectory = this.getDefaultExportDirectory(runtimeClientSettings).equals(exportDirectory);
        // A missing directory other than the default should have been rejected by earlier
        // validation, so reaching here is treated as a state error.
        if (!exportDirectoryExists && !isDefaultExportDirectory) {
            throw new IllegalStateException("exportDirectory does not exist but the directory validation passed somehow, exportDirectory: " + exportDirectory);
        }

        if (!exportDirectoryExists) {
            // mkdirs also creates missing ancestors. It returns false when nothing was created,
            // including when another process created the directory first.
            boolean created = exportDirectoryFile.mkdirs();
            if (!created) {
                throw new IllegalStateException("Failed to create default exportDirectory: " + exportDirectory);
            }
        }
    }


    @Override
    public Path getExportDirectoryWithTimestamp(Path exportDirectory) {
        File exportDirectoryFile = exportDirectory.toFile();
        boolean exportDirectoryExists = exportDirectoryFile.isDirectory();
        if (exportDirectoryExists) {
            //create new export directory
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
            String newTempPath = exportDirectory.toString() + "/export_" + timeStamp;

            Path path = Paths.get(newTempPath);
            try {
                // Files.createDirectory fails when the path already exists. A second call within
                // the same second therefore logs a warning and returns null.
                Files.createDirectory(path);
                return path;
            } catch (IOException e) {
                //fail to create directory
                LOG.warn(" createDirectory for export {}", e.toString());
            }
        }
        return null;
    }
}
