package app.common;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String formatIso8601Utc(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        // Year: YYYY
        sb.append(cal.get(Calendar.YEAR));
        sb.append('-');
        // Month: MM (1-based, zero-padded)
        sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.MONTH) + 1));
        sb.append('-');
        // Day: DD (zero-padded)
        sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        // Time: HH:MM:SS (zero-padded)
        sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(':');
        sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.MINUTE)));
        sb.append(':');
        sb.append(String.format(Locale.US, "%02d", cal.get(Calendar.SECOND)));
        sb.append('Z');
        return sb.toString();
    }

    /**
     * Calculates how many hours have passed between two epoch-millisecond timestamps.
     * Returns the absolute value of (time1 - time2) / (1000 * 60 * 60).
     *
     * @param time1 first time in epoch milliseconds
     * @param time2 second time in epoch milliseconds
     * @return hours between the two times, truncated toward zero
     */
    public static int hoursBetween(long time1, long time2) {
        return (int) (absoluteDifference(time1, time2) / 3600000L);
    }
    
    /**
     * Calculates how many minutes have passed between two epoch-millisecond timestamps.
     * Returns the absolute value of (time1 - time2) / (1000 * 60).
     *
     * @param time1 first time in epoch milliseconds
     * @param time2 second time in epoch milliseconds
     * @return minutes between the two times, truncated toward zero
     */
    public static int minutesBetween(long time1, long time2) {
        return (int) (absoluteDifference(time1, time2) / 60000L);
    }

    public static long absoluteDifference(long time1, long time2) {
        if (time1 < time2) {
            return time2 - time1;
        }
        return time1 - time2;
    }

    /**
     * Parses an ISO 8601 date-time string of the form {@code YYYY-MM-DDTHH:MM:SS} into a Calendar in UTC.
     * Anything after the seconds (fraction or timezone suffix) is ignored.
     */
    public static Calendar parseIso8601(String value) {
        int len = value.length();
        int year   = Integer.parseInt(value.substring(0, 4));
        int month  = Integer.parseInt(value.substring(5, 7));
        int day    = Integer.parseInt(value.substring(8, 10));
        int hour   = len >= 14 ? Integer.parseInt(value.substring(11, 13))
                               : Integer.parseInt(value.substring(11));
        int minute = len >= 17 ? Integer.parseInt(value.substring(14, 16))
                               : Integer.parseInt(value.substring(14));
        int second = len >= 20 ? Integer.parseInt(value.substring(17, 19))
                               : Integer.parseInt(value.substring(17));
        Calendar result = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        result.set(year, month - 1, day, hour, minute, second);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * Parses an ISO 8601 date-time string and returns the epoch milliseconds.
     */
    public static long parseToMillis(String value) {
        return parseIso8601(value).getTimeInMillis();
    }

    /**
     * Converts epoch milliseconds to a UTC ISO 8601 date-time string.
     */
    public static String formatMillisUtc(long millis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(millis);
        return formatIso8601Utc(cal);
    }
}
