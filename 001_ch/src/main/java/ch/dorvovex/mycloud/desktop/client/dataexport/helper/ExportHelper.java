/*
 * Contract for finding the export directory, making sure it exists, and creating a timestamped
 * subdirectory for each export run.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;

import java.nio.file.Path;

public interface ExportHelper {

    public Path getDefaultExportDirectory(RuntimeClientSettings runtimeClientSettings);
    public void createExportDirectoryIfNecessary(Path exportDirectory, RuntimeClientSettings runtimeClientSettings);
    public Path getExportDirectoryWithTimestamp(Path exportDirectory);

}
