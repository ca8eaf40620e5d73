/*
 * Active only when MacCondition holds. Sets a file's modification time by running the external
 * touch command and waiting for it to exit. The public method passes through a private helper to
 * invokeSetFile, which starts the process, waits for it, logs its standard output and turns a
 * non-zero exit code or an interrupt into an IOException.
 */
package ch.dorvovex.mycloud.desktop.client.util.file.mac;

import ch.dorvovex.mycloud.desktop.client.os.condition.MacCondition;
import ch.dorvovex.mycloud.desktop.client.util.file.FileTimeUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(MacCondition.class)
public class MacFileTimeUtils implements FileTimeUtils {

    private static final Logger LOG = LoggerFactory.getLogger(MacFileTimeUtils.class);
    private static final String SETFILE_SET_MODIFICATION_TIME_ARG = "-mt";
    /**
     * Matches the POSIX touch -t layout of century, year, month, day, hour and minute, then a dot
     * and seconds.
     */
    private static final String SETFILE_DATE_FORMATTER = "yyyyMMddHHmm.ss";
    private static final String TOUCH = "touch";

    @Override
    public void setModificationTime(Path path, long modificationDateTime) throws IOException {
        setLastModifiedTime(path, modificationDateTime);
    }

    private void setLastModifiedTime(Path path, long modificationDateTime) throws IOException {
        invokeSetFile(path, modificationDateTime, SETFILE_SET_MODIFICATION_TIME_ARG);
    }

    private void invokeSetFile(Path path, long datetime, String flag) throws IOException {
        // A new SimpleDateFormat is made per call because instances are not thread-safe. Epoch
        // milliseconds are formatted in the JVM default time zone and sub-second digits are
        // dropped, so values differing only in milliseconds give the same argument.
        ProcessBuilder processBuilder = new ProcessBuilder(TOUCH, flag, new SimpleDateFormat(SETFILE_DATE_FORMATTER).format(datetime), path.toAbsolutePath().toString());
        Process setfileProcess = processBuilder.start();
        try {
            // This blocks until touch exits. Its standard output is read only afterwards and its
            // error stream is not read.
            int returnCode = setfileProcess.waitFor();
            LOG.debug("Output of setfile for {} : {}", path.toAbsolutePath(), IOUtils.toString(setfileProcess.getInputStream(), Charset.defaultCharset()));
            if (returnCode != 0) {
                throw new IOException("Could not set creation time for file, because setfile ended abruptly");
            }
        } catch (InterruptedException e) {
            throw new IOException("Could not set creation date because setfile process was interrupted");
        }
    }
}
