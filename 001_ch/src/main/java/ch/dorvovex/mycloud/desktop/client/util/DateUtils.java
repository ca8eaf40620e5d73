package ch.dorvovex.mycloud.desktop.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to calculate the number of days difference between today and a previous day represented in the ISO
 * format (yyyymmdd) as an integer
 */
public class DateUtils {

    private final static Logger LOG = LoggerFactory.getLogger(DateUtils.class);
    private final static String ISO_DATE_FORMAT = "yyyyMMdd";
    private final static String ISO8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * A shared SimpleDateFormat is not thread-safe, so getEpochFromStringUtc synchronizes on it.
     * It uses the UTC time zone, so the quoted 'Z', matched as a literal, is read as UTC.
     */
    private final static SimpleDateFormat df = new SimpleDateFormat(ISO8601_DATE_FORMAT);
    private static final String UTC_Z = "Z";

    static {
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * @return current date in form of an integer like 20201015
     */
    public static int getCurrentDateISO() {
        Date date = new Date(System.currentTimeMillis());
        // Twelve-hour formats are never involved; for 15 October 2020 "20201015" parses to the int
        // 20201015.
        return Integer.parseInt(new SimpleDateFormat(ISO_DATE_FORMAT, Locale.ENGLISH).format(date));
    }

    /**
     * Calculate number or days between the date given as an integer and today
     *
     * @param previousDate : integer in form of ISO format like 20201011
     * @return number of days between @param date and today. 0 if can not be parsed
     */
    public static int getDaysDifferenceFromToday(int previousDate) {
        int daysDiff = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.ENGLISH);
        try {
            Date currentDate = new Date(System.currentTimeMillis());
            Date oldDate = sdf.parse("" + previousDate);
            // The absolute value makes past and future dates both count as positive.
            long diffInMillies = Math.abs(oldDate.getTime() - currentDate.getTime());
            // Whole days are truncated. The old date is midnight, so the time of day already
            // passed today never adds a day: at 23:00 on the 12th, the 11th gives 1.
            daysDiff = (int) TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            LOG.error("ParseException getDaysDifference previousDate:{} error: {}",
                    previousDate, e.getMessage());
        }
        return daysDiff;
    }


    public static long getEpochFromStringUtc(String utcDate) {
        // Appends the literal 'Z' the pattern requires, so "2020-10-15T10:00:00" parses as well;
        // unparsable input gives 0. A null argument throws.
        if (!utcDate.endsWith(UTC_Z)) {
            utcDate = utcDate + UTC_Z;
        }
        try {
            Date date;
            synchronized (df) {
                date = df.parse(utcDate);
            }
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
