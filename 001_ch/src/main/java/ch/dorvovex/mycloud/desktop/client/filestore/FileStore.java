/*
 * Contract for one locally rooted store, marked as sync or backup and carrying a remote root
 * string, whose local root and temp directory are exposed as a Java File and as absolute and
 * relative sync paths once init has run.
 */
package ch.dorvovex.mycloud.desktop.client.filestore;

import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.path.PathFactory;
import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;

import java.io.File;

public interface FileStore {

    String SYNC_DIRECTORY_NAME = "myCloud";

    String TEMP_DIRECTORY_NAME = ".temp";

    String EXPORT_DIRECTORY_NAME = "mycloud_export";

    void init(PathFactory pathFactory, String directoryAsString);

    boolean isSync();

    boolean isBackup();

    String getRoot();

    File getSyncDirectoryJavaFile();

    AbsoluteSyncPath getRootDirectory();

    AbsoluteSyncPath getTempDirectoryAbsolutePath();

    RelativeSyncPath getTempDirectoryRelativePath();
}
