/*
 * Adapts a FileMetaInfo to FileDataAccessor so filters can judge it. Size, name and relative path
 * are read straight from it. The path elements are the segments of the relative path's parent, so
 * the file's own name is not among them.
 */
package ch.dorvovex.mycloud.desktop.client.filters;

import ch.dorvovex.mycloud.desktop.client.path.RelativeSyncPath;
import ch.dorvovex.mycloud.desktop.client.util.FileMetaInfo;

import java.util.Collection;

public class FileMetaInfoDataAccessor implements FileDataAccessor {
    private final FileMetaInfo fileMetaInfo;

    public FileMetaInfoDataAccessor(FileMetaInfo fileMetaInfo) {
        this.fileMetaInfo = fileMetaInfo;
    }

    @Override
    public long size() {
        return fileMetaInfo.size;
    }

    @Override
    public String name() {
        return fileMetaInfo.getFileName();
    }

    @Override
    public Collection<String> pathElements() {
        return fileMetaInfo.relativePath.getParent().getPathSegments();
    }

    @Override
    public RelativeSyncPath relativePath() {
        return fileMetaInfo.relativePath;
    }
}
