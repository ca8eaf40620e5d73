/*
 * Contract for writing a remote file or a metadata entry to a local target path, and for reserving
 * disk space before writing, with each call reporting success as a boolean.
 */
package ch.dorvovex.mycloud.desktop.client.dataexport.helper;

import ch.dorvovex.mycloud.desktop.client.dataexport.api.RemoteFileInfo;
import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

public interface ExportLocalWriterHelper {


    boolean writeFileLocally(RemoteFileInfo file, AbsoluteSyncPath targetPath);
    boolean write(FileMetaInfo metaInfo, AbsoluteSyncPath targetPath);
    boolean allocateSpace(FileStore targetFileStore, String exportRootPath, long bytesToWrite);

}
