/*
 * Splits a file name into a base name, an optional extension and an optional conflict marker
 * "(conflict HOST DD-MM-YYYY HH-mm-ss#N)", and builds names back from those parts. The parsing
 * constructor fills the immutable fields, createConflict returns a new instance that adds a marker
 * or raises its counter, and getFileName joins the parts again.
 */
package ch.dorvovex.mycloud.desktop.client.local.writer;

import ch.dorvovex.mycloud.desktop.client.util.HostNameAndUserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConflictFileName {
    private static final Logger LOG = LoggerFactory.getLogger(ConflictFileName.class);

    private static final HostNameAndUserUtils HOST_NAME_AND_USER_UTILS = new HostNameAndUserUtils();
    /**
     * Used with matches(), so it must cover the whole name. The non-greedy name group stays as
     * short as it can, which leaves a trailing marker to its own group and makes the extension the
     * text after the last dot, because the extension may hold no dot: "report.tar.gz" gives name
     * "report.tar" and extension "gz", "foo" gives a null extension, and "foo." gives an empty
     * one.
     */
    private static final java.util.regex.Pattern CONFLICT_FILE_PATTERN =
            java.util.regex.Pattern.compile("(?<name>(?s).*?)" +             // Just any char applied non greedy
                    "(?<conflict>" +
                    "\\(conflict " +            // Literal (conflict
                    "(?<host>[^\\ ]*) " +       // Host: any characters up to the first space character
                    "(?<dateTime>" +            // Date group
                    "\\d{2}\\-" +               // Day
                    "\\d{2}\\-" +
                    "\\d{4}" +
                    " " +                       // Separator for date and time
                    "\\d{2}\\-" +               // Hour
                    "\\d{2}" +
                    "-" +
                    "\\d{2}" +
                    ")" +                       // End of date time group
                    "(\\#(?<number>\\d+))?" +    // Optional part for the number
                    "\\)" +                     // Ending of conflict group           - end of group conflict
                    ")?" +                      // Conflict is optional
                    "(\\.(?<extension>[^\\.]*))?");   // Optional extension.

    /**
     * Yields exactly the digit layout the dateTime group accepts, so markers written by
     * createConflict are recognised when parsed again.
     */
    private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH-mm-ss";

    /** The name. Must not be null. Contain the full name, if there's no extension */
    public final String  name;

    /** The extension without the dot. Is null if there's no extension */
    public final String  extension;

    /** If there is a conflict set */
    public final boolean conflict;

    /**
     * Parts of the marker; set only when conflict is true, otherwise null, null and 0.
     */
    private final String host;
    private final String dateTime;
    private final int    count;

    public ConflictFileName(String fileName) {
        Matcher matcher = CONFLICT_FILE_PATTERN.matcher(fileName);
        if (!matcher.matches()) {
            StringBuilder sb = new StringBuilder();
            // Logs the name as numeric char codes, so characters that don't print still show.
            fileName.chars().forEach(c -> sb.append(c).append(", "));
            LOG.error("Illegal char somewhere: {}", sb);
            throw new IllegalArgumentException("Illegal file name \"" + fileName + "\" result \"" + matcher.toMatchResult() + "\"");
        }
        String conflictName = matcher.group("name");
        extension = matcher.group("extension");
        boolean conflictParsed = false;
        String conflictHost = null;
        String conflictDateTime = null;
        int conflictCount = 0;
        try {
            if (matcher.group("conflict") != null) {
                conflictHost = matcher.group("host");
                conflictDateTime = matcher.group("dateTime");
                String number = matcher.group("number");
                conflictCount = number != null ? Integer.valueOf(number) : 0;
                conflictParsed = true;
            }
        }catch (RuntimeException ignore) {
            if (extension == null) {
                conflictName = fileName;
            } else {
                conflictName = fileName.substring(0, fileName.length() - 1 - extension.length());
            }
            conflictHost = null;
            conflictDateTime = null;
            conflictCount = 0;
        }

        name = conflictName;
        conflict = conflictParsed;
        count = conflictCount;
        host = conflictHost;
        dateTime = conflictDateTime;
    }

    private ConflictFileName(String name, String extension, boolean conflict, String host, String dateTime, int count) {
        this.name = name;
        this.extension = extension;
        this.conflict = conflict;
        this.host = host;
        this.dateTime = dateTime;
        this.count = count;
    }

    /**
     * Returns a new instance and leaves this one unchanged. An existing marker keeps its host and
     * date time and raises the counter by one, so "a(conflict H T).txt" becomes "a(conflict H
     * T#1).txt", then "#2". Otherwise the marker gets this computer's name, the current time in
     * the default time zone and counter 0.
     */
    public ConflictFileName createConflict() {
        if (conflict) {
            return new ConflictFileName(name, extension, conflict, host, dateTime, count + 1);
        } else {
            String computerName = HOST_NAME_AND_USER_UTILS.getComputerName();
            Date now = new Date();
            String conflictDateTime = new SimpleDateFormat(DATE_TIME_FORMAT).format(now);
            return new ConflictFileName(name, extension, true, computerName, conflictDateTime, 0);
        }
    }

    /**
     * No space is put before "(conflict", and a counter of 0 is left out, so the first conflict
     * name has no "#".
     */
    public String getFileName() {
        StringBuilder result = new StringBuilder(name);
        if (conflict) {
            result.append("(conflict ");
            result.append(host);
            result.append(' ');
            result.append(dateTime);
            if (count > 0) {
                result.append('#');
                result.append(count);
            }
            result.append(')');
        }

        if (extension != null) {
            result.append('.');
            result.append(extension);
        }

        return result.toString();
    }


}
