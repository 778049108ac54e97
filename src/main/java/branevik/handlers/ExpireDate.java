/*
 * Turns free-form expiration text into a Date and formats it in one fixed US pattern for storage.
 * read trims the text, collapses whitespace and strips a leading weekday. It then tries all-digit
 * forms, year-first dates, numeric day/month dates and month-name dates in that order. Each match
 * sends its trailing text through time() and its fields through at(), and either one returns null
 * for an impossible value. normalize hands back never-values as trimmed text, returns null for
 * text it cannot read, and otherwise returns the saved format.
 */
package branevik.handlers;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads and normalizes account expiration inputs. */
public final class ExpireDate {
    /**
     * Uses a 12-hour clock with an AM/PM marker; saved pins Locale.US so the marker text does not
     * depend on the JVM locale.
     */
    public static final String SAVED = "MM/dd/yyyy hh:mm aa";
    public static final String EXAMPLES = "12/31/2026 11:59 PM, 2026-12-31, 2026-12-31 23:59, 31.12.2026 or Dec 31 2026";

    /**
     * The groups are hour, optional minute, optional second (any fraction is matched but dropped)
     * and the meridiem letter; "11:59 p.m." yields 11, 59, null and p.
     */
    static final String TIME = "(\\d{1,2})(?:[:.](\\d{2}))?(?:[:.](\\d{2})(?:[.,]\\d{1,9})?)?\\s?(?:([ap])\\.?\\s?m?\\.?)?";
    static final Pattern TIME_ONLY = Pattern.compile("^(?:at\\s)?"+TIME+"$", Pattern.CASE_INSENSITIVE);
    static final Pattern ISO = Pattern.compile("^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[T\\s,]\\s?(.+?))?(?:\\s?(Z|UTC|GMT|[+-]\\d{2}:?\\d{2}))?$", Pattern.CASE_INSENSITIVE);
    /**
     * The backreference makes both separators the same, so "12/31-2026" does not match.
     */
    static final Pattern NUMERIC = Pattern.compile("^(\\d{1,2})([/.-])(\\d{1,2})\\2(\\d{4}|\\d{2})(?:[\\s,T]\\s?(.+))?$", Pattern.CASE_INSENSITIVE);
    static final Pattern MONTH_FIRST = Pattern.compile("^([a-z]{3,9})\\.?[\\s-](\\d{1,2})(?:st|nd|rd|th)?,?[\\s-](\\d{4})(?:,?\\s(.+))?$", Pattern.CASE_INSENSITIVE);
    static final Pattern DAY_FIRST = Pattern.compile("^(\\d{1,2})(?:st|nd|rd|th)?[\\s-]([a-z]{3,9})\\.?,?[\\s-](\\d{4})(?:,?\\s(.+))?$", Pattern.CASE_INSENSITIVE);
    /**
     * Strips a weekday such as "Fri, " so that "Fri, Dec 31 2026" then matches MONTH_FIRST.
     */
    static final Pattern WEEKDAY = Pattern.compile("^(?:mon|tue|wed|thu|fri|sat|sun)[a-z]*\\.?,?\\s", Pattern.CASE_INSENSITIVE);
    static final String[] MONTHS = {"january","february","march","april","may","june","july","august","september","october","november","december"};

    private ExpireDate() {
    }

    /**
     * True for null, blank, "0" or the literal account_expire; read returns null for these and
     * normalize passes them through as text.
     */
    public static boolean never(String value) {
        if(value == null) {
            return true;
        }

        String trimmed = value.trim();
        return trimmed.equals("") || trimmed.equals("0") || trimmed.equals("account_expire");
    }

    public static Date read(String input) {
        if(never(input)) {
            return null;
        }

        // Collapsing runs of whitespace lets every pattern expect a single space.
        String text = input.trim().replaceAll("\\s+", " ");
        text = WEEKDAY.matcher(text).replaceFirst("");
        try {
            // All-digit text has no separators for the patterns below, so digits() reads it by
            // length.
            if(text.matches("\\d+")) {
                return digits(text);
            }

            Matcher m = ISO.matcher(text);
            if(m.matches()) {
                int[] time = time(m.group(4));
                return time == null ? null : at(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), time, m.group(5));
            }

            m = NUMERIC.matcher(text);
            if(m.matches()) {
                int first = Integer.parseInt(m.group(1));
                int second = Integer.parseInt(m.group(3));
                // Dotted dates are day-first unless the second field is above 12, so "31.12.2026"
                // is December 31. Slash and dash dates are month-first unless the first field is
                // above 12, so "31/12/2026" is also December 31.
                boolean dayFirst = m.group(2).equals(".") ? second <= 12 : first > 12;
                int[] time = time(m.group(5));
                return time == null ? null : at(year(m.group(4)), dayFirst ? second : first, dayFirst ? first : second, time, null);
            }

            m = MONTH_FIRST.matcher(text);
            if(m.matches()) {
                int[] time = time(m.group(4));
                return time == null ? null : at(Integer.parseInt(m.group(3)), month(m.group(1)), Integer.parseInt(m.group(2)), time, null);
            }

            m = DAY_FIRST.matcher(text);
            if(m.matches()) {
                int[] time = time(m.group(4));
                return time == null ? null : at(Integer.parseInt(m.group(3)), month(m.group(2)), Integer.parseInt(m.group(1)), time, null);
            }
        }
        catch(NumberFormatException ignored) {
        }
        // Reached when no pattern matches or when month() or an integer parse throws.
        return null;
    }

    public static String normalize(String input) {
        if(never(input)) {
            // A never-value is returned trimmed, or as "" when it is null, and is not formatted.
            return input == null ? "" : input.trim();
        }

        Date value = read(input);
        // Null here means non-empty text that could not be read, which keeps it apart from the ""
        // returned for null input.
        return value == null ? null : saved(value);
    }

    public static String saved(Date value) {
        // Formats in the JVM default time zone, so a value read with an explicit offset shows the
        // local wall-clock time.
        return new SimpleDateFormat(SAVED, Locale.US).format(value);
    }

    static Date digits(String text) {
        int length = text.length();
        // Twelve digits are read as MMddyyyyHHmm, so "123120262359" becomes 12/31/2026 23:59.
        if(length == 12) {
            return at(Integer.parseInt(text.substring(4, 8)), Integer.parseInt(text.substring(0, 2)), Integer.parseInt(text.substring(2, 4)), new int[] {Integer.parseInt(text.substring(8, 10)), Integer.parseInt(text.substring(10, 12)), 0}, null);
        }
        if(length == 8) {
            // Eight digits are tried as yyyyMMdd first; "12312026" gives year 1231, which at()
            // rejects, so it falls back to MMddyyyy.
            Date value = at(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)), Integer.parseInt(text.substring(6, 8)), new int[] {0, 0, 0}, null);
            if(value != null) {
                return value;
            }

            return at(Integer.parseInt(text.substring(4, 8)), Integer.parseInt(text.substring(0, 2)), Integer.parseInt(text.substring(2, 4)), new int[] {0, 0, 0}, null);
        }
        // Ten digits are epoch seconds and thirteen are epoch milliseconds; any other length gives
        // null.
        if(length == 10) {
            return new Date(Long.parseLong(text) * 1000);
        }
        if(length == 13) {
            return new Date(Long.parseLong(text));
        }
        return null;
    }

    /**
     * Returns {hour, minute, second}, midnight for blank input, or null when the text is not a
     * readable time.
     */
    static int[] time(String input) {
        if(input == null || input.trim().equals("")) {
            return new int[] {0, 0, 0};
        }

        String text = input.trim();
        if(text.equalsIgnoreCase("noon")) {
            return new int[] {12, 0, 0};
        }
        if(text.equalsIgnoreCase("midnight")) {
            return new int[] {0, 0, 0};
        }

        Matcher m = TIME_ONLY.matcher(text);
        if(!m.matches()) {
            return null;
        }

        int hour = Integer.parseInt(m.group(1));
        int minute = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        int second = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        String meridiem = m.group(4);
        // A bare hour with neither minutes nor AM/PM is rejected, so "2026-12-31 5" fails.
        if(meridiem == null && m.group(2) == null) {
            return null;
        }
        if(meridiem != null) {
            if(hour < 1 || hour > 12) {
                return null;
            }
            // 12 AM maps to 0, 12 PM stays 12 and 5 PM becomes 17.
            hour = meridiem.equalsIgnoreCase("a") ? (hour == 12 ? 0 : hour) : (hour == 12 ? 12 : hour + 12);
        }
        return hour > 23 || minute > 59 || second > 59 ? null : new int[] {hour, minute, second};
    }

    /**
     * A two-digit year lands in the window from the current year minus 80 to the current year plus
     * 19; in 2025, "99" gives 2099, which is at least 2045, so it becomes 1999.
     */
    static int year(String input) {
        int year = Integer.parseInt(input);
        if(input.length() == 4) {
            return year;
        }

        int current = Calendar.getInstance().get(Calendar.YEAR);
        year += (current / 100) * 100;
        while(year >= current + 20) {
            year -= 100;
        }
        while(year < current - 80) {
            year += 100;
        }
        return year;
    }

    static int month(String input) {
        String month = input.toLowerCase(Locale.US);
        // Accepts any prefix of at least three letters, so "sept" gives 9; text matching no month
        // throws, which read catches.
        for(int x = 0; x < MONTHS.length && month.length() >= 3; x++) {
            if(MONTHS[x].startsWith(month)) {
                return x + 1;
            }
        }
        throw new NumberFormatException("no month: " + input);
    }

    static Date at(int year, int month, int day, int[] time, String offset) {
        // Day upper bounds are left to LocalDateTime.of, which throws for dates like February 30.
        if(year < 1900 || year > 9999 || month < 1 || month > 12 || day < 1) {
            return null;
        }

        LocalDateTime date;
        try {
            date = LocalDateTime.of(year, month, day, time[0], time[1], time[2]);
        }
        catch(DateTimeException ignored) {
            return null;
        }
        if(offset == null) {
            return Date.from(date.atZone(ZoneId.systemDefault()).toInstant());
        }

        String text = offset.toUpperCase(Locale.US);
        ZoneOffset zone;
        try {
            // A four-digit offset such as "+0530" gets a colon inserted before it reaches
            // ZoneOffset.of.
            zone = text.equals("Z") || text.equals("UTC") || text.equals("GMT") ? ZoneOffset.UTC : ZoneOffset.of(text.length() == 5 ? text.substring(0, 3) + ":" + text.substring(3) : text);
        }
        catch(DateTimeException ignored) {
            return null;
        }
        return Date.from(OffsetDateTime.of(date, zone).toInstant());
    }
}
