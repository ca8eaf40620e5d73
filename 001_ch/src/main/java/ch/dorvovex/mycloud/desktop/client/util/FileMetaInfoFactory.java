/*
 * Builds a FileMetaInfo for a local file not yet synced: resolves the path's real type, reads its
 * size and modification time, hashes its content into an ETag, and stores the path relative to the
 * store root.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.client.filestore.FileStore;
import ch.dorvovex.mycloud.desktop.client.path.AbsoluteSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.file.FileAttributes;
import ch.dorvovex.mycloud.desktop.client.util.file.FileUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileMetaInfoFactory {

    private final FileUtils fileUtils;

    @Autowired
    public FileMetaInfoFactory(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
    }

    public static long truncateDateTimeToSeconds(long dateTimeToTruncate) {
        return org.apache.commons.lang3.time.DateUtils.truncate(new Date(dateTimeToTruncate), Calendar.SECOND).getTime();
    }

    public FileMetaInfo createNonSyncedFileMetaInfo(FileStore fileStore, String userid, AbsoluteSyncPath absolutePath) throws IOException {
        // The real-type path decides below whether the entry counts as a directory.
        AbsoluteSyncPath realPath = fileUtils.getPathWithRealType(absolutePath);

        FileAttributes attr = fileUtils.readFileAttributes(realPath);

        // Directories get size 0; their ETag is also empty, since the hash step returns an empty
        // string for a directory.
        long size = realPath.isDirectory() ? 0 : attr.getSize();
        // Dropping milliseconds turns 12345 ms into 12000, the same truncation FileMetaInfo
        // applies itself.
        long modifiedDateTime = truncateDateTimeToSeconds(attr.getLastModifiedTime());

        String etag = ETagUtils.getETag("LocalWriterService", realPath.asJavaPath());

        AbsoluteSyncPath syncDirectory = fileStore.getRootDirectory();

        return new FileMetaInfo(fileStore, userid, syncDirectory.relativize(realPath), size, modifiedDateTime, etag);
    }
}
