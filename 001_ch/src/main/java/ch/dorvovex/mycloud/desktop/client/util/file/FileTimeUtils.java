/*
 * Sets a path's last-modification time from a numeric date-time value.
 */
package ch.dorvovex.mycloud.desktop.client.util.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileTimeUtils {
    void setModificationTime(Path path, long modificationDateTime) throws IOException;
}
