/*
 * Rejects files larger than a limit read from the user settings at startup, and uses 3 GiB when no
 * limit is set. The limit lives in a volatile field, so a later setFileSizeLimit from another
 * thread is seen by accept.
 */
package ch.dorvovex.mycloud.desktop.client.filters.ignored;

import ch.dorvovex.mycloud.desktop.client.filters.FileDataAccessor;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilter;
import ch.dorvovex.mycloud.desktop.client.filters.FileFilterResult;
import ch.dorvovex.mycloud.desktop.client.setting.Settings;
import ch.dorvovex.mycloud.desktop.client.setting.SettingsProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SizeFileFilter implements FileFilter {

    private static final long DEFAULT_FILE_SIZE_LIMIT = 3L * 1024L * 1024L * 1024L; //3 GB

    /**
     * Stays 0 until the injection method sets it. The getters treat 0 as not initialized, and
     * setFileSizeLimit never stores 0.
     */
    private volatile long fileSizeLimit;

    @Autowired
    public void SizeFileFilter(SettingsProvider settingsProvider) {
        Settings settings = settingsProvider.get();
        Long customFileSizeLimit = settings.getFileSizeLimit();

        setFileSizeLimit(customFileSizeLimit);
    }

    @Override
    public FileFilterResult accept(FileDataAccessor fileDataAccessor) {
        // The comparison is strict, so a file exactly at the limit passes.
        boolean isFileTooBig = fileDataAccessor.size() > fileSizeLimit;
        return isFileTooBig ? FileFilterResult.IGNORED_FILE_SIZE : FileFilterResult.OK;
    }

    public void setFileSizeLimit(Long fileSizeLimit) {
        // Null means the default is used, and zero or a negative value is refused: 0 throws, while
        // null stores 3,221,225,472 bytes.
        if (fileSizeLimit != null && fileSizeLimit <= 0) {
            throw new IllegalArgumentException("Invalid fileSizeLimit: " + fileSizeLimit);
        }
        boolean noFileSizeLimitDefined = fileSizeLimit == null;
        this.fileSizeLimit = noFileSizeLimitDefined ? DEFAULT_FILE_SIZE_LIMIT : fileSizeLimit;
    }

    public long getFileSizeLimit() {
        if (fileSizeLimit == 0) {
            throw new IllegalStateException("FileSizeLimit must be initialized and it is not (1)!");
        }
        return fileSizeLimit;
    }

    public long getFileSizeLimitInMb() {
        if (fileSizeLimit == 0) {
            throw new IllegalStateException("FileSizeLimit must be initialized and it is not (2)!");
        }
        // Integer division truncates: the default 3,221,225,472 bytes gives 3072 MB, and 1,500,000
        // bytes gives 1.
        long divider = 1024*1024;
        return fileSizeLimit/(divider);
    }

}
