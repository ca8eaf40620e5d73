/*
 * Walks a directory tree recursively and collects the absolute paths of files whose name fully
 * matches a pattern. Calls are chained: searchDirectory fills the result,
 * sortResultByLastModifiedDate orders it, and getResult hands it out. The result list is never
 * cleared, so repeated searches on one instance append, and each call replaces the pattern.
 */
package ch.dorvovex.mycloud.desktop.client.logging.analyzer.search;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFileSearch {

    private static final Logger LOG = LoggerFactory.getLogger(LogFileSearch.class);

    private Pattern fileNamePatternToSearch;

    /**
     * getResult returns this list itself, so a later search or sort on the same instance changes
     * what a caller already holds.
     */
    private final List<File> result = new ArrayList<>();

    public LogFileSearch setFileNamePatternToSearch(Pattern fileNamePatternToSearch) {
        this.fileNamePatternToSearch = fileNamePatternToSearch;
        return this;
    }

    public List<File> getResult() {
        return result;
    }

    public LogFileSearch sortResultByLastModifiedDate() {
        // Ascending, so the oldest file comes first; a file deleted since it was found reports 0
        // and sorts to the front.
        Collections.sort(result, Comparator.comparingLong(File::lastModified));
        return this;
    }

    public LogFileSearch searchDirectory(File directory, String fileNamePatternToSearch) {
        return searchDirectory(directory, Pattern.compile(fileNamePatternToSearch));
    }

    public LogFileSearch searchDirectory(File directory, Pattern fileNamePatternToSearch) {

        setFileNamePatternToSearch(fileNamePatternToSearch);

        // A null or non-directory argument is only logged; the instance is still returned with
        // whatever it held before.
        if (directory != null && directory.isDirectory()) {
            search(directory);

        } else {
            LOG.error("The directory specified to search for log crashes {} is not a directory.",
                    directory != null ? directory.getAbsoluteFile() : null);
        }

        return this;
    }

    private LogFileSearch search(File file) {

        if (file != null && file.isDirectory() && file.canRead()) {
            File[] listFilesArray = file.listFiles();

            // listFiles returns null on an I/O error, and that directory is then skipped without
            // failing.
            Optional.ofNullable(listFilesArray).ifPresent(this::iterateOverFiles);
        }

        return this;
    }

    private void iterateOverFiles(File[] listFiles) {
        // An exception ends the loop for this directory only. Entries already added stay, and the
        // parent directory's loop goes on with its next entry, because each recursive call has its
        // own catch.
        try {
            for (File temp : listFiles) {
                if (temp != null) {
                    if (temp.isDirectory()) {
                        search(temp);
                    } else {
                        // With no pattern set, no file is collected, though subdirectories are
                        // still walked.
                        if (fileNamePatternToSearch != null) {
                            if (fileNamePatternToSearch.matcher(temp.getName()).matches()) {
                                result.add(temp.getAbsoluteFile());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("The file specified cannot be found. Exception: {}", e);
        }
    }
}
