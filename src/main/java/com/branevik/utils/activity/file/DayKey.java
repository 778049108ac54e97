package com.branevik.utils.activity.file;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * UTC day keys ({@code YYYYMMDD}), month keys ({@code YYYYMM}) and bucket starts.
 */
public final class DayKey {
    public static final long DAY = 86_400_000L;
    public static final long HOUR = 3_600_000L;

    private DayKey() {
    }

    /**
     * The UTC day key for an epoch-millis timestamp.
     */
    public static String of(long ts) {
        // floorDiv moves negative timestamps to the earlier day; for example, ts -1 gives epoch
        // day -1 and not day 0.
        LocalDate d = LocalDate.ofEpochDay(Math.floorDiv(ts, DAY));
        // The key is year*10000 + month*100 + day as a plain number, so years before 1000 give
        // fewer than eight digits.
        int v = d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
        return Integer.toString(v);
    }

    /**
     * The epoch-millis start of a UTC day key.
     */
    public static long start(String day) {
        // day must have at least eight characters, and isDay checks that form.
        LocalDate d = LocalDate.of(
            Integer.parseInt(day.substring(0, 4)),
            Integer.parseInt(day.substring(4, 6)),
            Integer.parseInt(day.substring(6, 8)));
        return d.toEpochDay() * DAY;
    }

    /**
     * The epoch-millis start of the day containing a timestamp.
     */
    public static long dayStart(long ts) {
        // For example, ts 90_000_000 gives 86_400_000.
        return Math.floorDiv(ts, DAY) * DAY;
    }

    /**
     * The epoch-millis start of the hour containing a timestamp.
     */
    public static long hourStart(long ts) {
        // For example, ts 5_000_000 gives 3_600_000.
        return Math.floorDiv(ts, HOUR) * HOUR;
    }

    /**
     * The UTC month key of a day key.
     */
    public static String month(String day) {
        // This is the first six characters of a day key.
        return day.substring(0, 6);
    }

    /**
     * The epoch-millis start of a UTC month key.
     */
    public static long monthStart(String month) {
        return LocalDate.of(Integer.parseInt(month.substring(0, 4)),
            Integer.parseInt(month.substring(4, 6)), 1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * The epoch-millis end (exclusive) of a UTC month key.
     */
    public static long monthEnd(String month) {
        // plusMonths moves December on to January of the next year.
        return LocalDate.of(Integer.parseInt(month.substring(0, 4)),
            Integer.parseInt(month.substring(4, 6)), 1).plusMonths(1)
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    /**
     * Whether a string has the form of a day key: eight digits.
     */
    public static boolean isDay(String s) {
        if (s == null || s.length() != 8)
            return false;
        for (int x = 0; x < 8; x++) if (!Character.isDigit(s.charAt(x)))
            return false;
        return true;
    }
}
