/*
 * Finds JVM crash logs (files named hs_err_pid followed by digits and .log) under the operating
 * system's temp directory and the app root directory. For each file whose first lines match the
 * content pattern, it logs those lines as a warning and deletes the file. LogFileSearch collects
 * the candidate files and LogCrashContentAnalyzer reads and matches their content. init drives
 * both and does the whole job in one call.
 */
package ch.dorvovex.mycloud.desktop.client.logging.analyzer;

import ch.dorvovex.mycloud.desktop.client.logging.analyzer.search.LogFileSearch;
import ch.dorvovex.mycloud.desktop.client.setting.RuntimeClientSettings;
import ch.dorvovex.mycloud.desktop.client.util.file.FileWriteUtils;
import ch.dorvovex.mycloud.desktop.client.util.file.TempFileUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogCrashAnalyzer {

    private static final Logger LOG = LoggerFactory.getLogger(LogCrashAnalyzer.class);

    /**
     * Must match the whole file name: hs_err_pid4321.log matches, but hs_err_pid.log and
     * hs_err_pid4321.log.bak do not.
     */
    private static final Pattern FILENAME_REGEX_PATTERN = Pattern.compile("^hs_err_pid(\\d)+\\.log$");

    /**
     * Used with matches(), so the leading and trailing (.*) let the phrase sit anywhere in a line,
     * and \s allows exactly one whitespace character between the two words.
     */
    private static final Pattern CONTENT_REGEX_PATTERN = Pattern.compile("(.*)myCloud\\sDesktop(.*)");

    private final RuntimeClientSettings runtimeClientSettings;
    private final TempFileUtils tempFileUtils;
    private final FileWriteUtils fileWriteUtils;

    @Autowired
    public LogCrashAnalyzer(RuntimeClientSettings runtimeClientSettings,
                            TempFileUtils tempFileUtils,
                            FileWriteUtils fileWriteUtils) {
        this.runtimeClientSettings = runtimeClientSettings;
        this.tempFileUtils = tempFileUtils;
        this.fileWriteUtils = fileWriteUtils;
    }

    public void init() {
        LOG.info("LOG_CRASH_ANALYZER: Started.");

        // Temp-directory hits come first, then app-root hits; each group is sorted oldest first,
        // but the combined list is not sorted again.
        List<File> jvmCrashFiles = new ArrayList<>();

        Path osTempDir = tempFileUtils.getOperatingSystemTempDirectory();
        if (osTempDir != null) {
            List<File> searchResult =
                new LogFileSearch()
                    .searchDirectory(osTempDir.toFile(), FILENAME_REGEX_PATTERN)
                    .sortResultByLastModifiedDate()
                    .getResult();

            jvmCrashFiles.addAll(searchResult);
        }

        Path appRootDirectory = runtimeClientSettings.getAppRootDirectory();
        if (appRootDirectory != null) {
            List<File> searchResult = new LogFileSearch()
                .searchDirectory(appRootDirectory.toFile(), FILENAME_REGEX_PATTERN)
                .sortResultByLastModifiedDate()
                .getResult();

            jvmCrashFiles.addAll(searchResult);
        }

        // The exists() check skips entries whose file is gone since the search, so a path listed
        // twice is reported and deleted only once if the first delete succeeded.
        jvmCrashFiles.stream().forEach(crashLogFile -> {
            if (crashLogFile != null && crashLogFile.exists()) {

                List<String> firstLinesOfCrashLog =
                    LogCrashContentAnalyzer.getContentIfPatternExists(crashLogFile, CONTENT_REGEX_PATTERN);

                // An empty list means no line matched within the lines read, or the read failed;
                // in both cases the file is left in place.
                if (!firstLinesOfCrashLog.isEmpty()) {
                    LOG.warn("LOG_CRASH_ANALYZER: Found a JVM crash log file related to myCloud Desktop. crashFilePath={}, error: {}",
                                crashLogFile.getAbsolutePath(), getFormattedLogCrashFile(firstLinesOfCrashLog));
                    deleteFile(crashLogFile);
                }
            }
        });
    }

    /**
     * Any failure from the delete is caught and logged, so one undeletable file does not stop the
     * loop over the others; the success line is logged only when delete returns normally.
     */
    private void deleteFile(File file) {
        try {
            if (file != null) {
                fileWriteUtils.delete(file.toPath());
                LOG.warn("LOG_CRASH_ANALYZER: Deleted crashFilePath={}", file.getAbsolutePath());
            }
        } catch (Exception e) {
            LOG.warn("LOG_CRASH_ANALYZER: File could not be deleted.");
        }
    }

    /**
     * Prefixes a newline so the crash lines start below the log message, e.g. ["a", "b"] becomes
     * "\na\nb".
     */
    private String getFormattedLogCrashFile(List<String> firstLinesOfCrashLog) {
        return "\n".concat(StringUtils.join(firstLinesOfCrashLog, "\n"));
    }
}
