/*
 * Rejects a file when its folder path, joined with backslashes and followed by one more backslash
 * and the file name, would be longer than 850 characters.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilter;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class FilePathSizeFilter implements FileFilter {
    private static final String REMOTE_SEPARATOR = "\\";

    // Maximum length of the remote path joined with the file name
    private static final int MAX_FILE_PATH_LENGTH = 850;

    @Override
    public FileFilterResult accept(FileDataAccessor fileDataAccessor) {
        String name = fileDataAccessor.name();
        String remotePath = "";
        // Null or empty path elements leave the remote path empty, so only the separator and the
        // name are counted.
        if (fileDataAccessor.pathElements() != null && !fileDataAccessor.pathElements().isEmpty()) {
            remotePath = StringUtils.join(fileDataAccessor.pathElements().toArray(new String[] {}), REMOTE_SEPARATOR);
        }
        // Example: elements "a" and "bc" join to "a\bc" (4 chars), and with name "x.txt" the total
        // is 4 + 1 + 5 = 10. The test is strict, so a total of exactly 850 still passes.
        boolean isFilePathTooLong = remotePath.length() + REMOTE_SEPARATOR.length() + name.length() > MAX_FILE_PATH_LENGTH;
        return isFilePathTooLong ? FileFilterResult.IGNORED_PATH_FILE_LENGTH : FileFilterResult.OK;
    }
}
