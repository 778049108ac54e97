package com.branevik.job;

import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The when of a scheduled job: parses the schedule properties and works out
 * the fire times in the given zone. Pure date math, no clock of its own; the
 * caller hands it the current time. */
public final class JobCalendar {
    public static final String[] TYPES = { "minutely", "daily", "weekly", "monthly" };
    final String type;
    final int amount;
    /**
     * Only minutely schedules set this; every other type leaves it 0 and never reads it.
     */
    final long every_ms;

    public static final class Slot {
        public final LocalDate day; // null for minutely schedules
        public final long at; // epoch milliseconds

        public Slot(LocalDate day, long at) {
            this.day = day;
            this.at = at;
        }

        public String toString() {
            return (day == null ? "" : day + " ") + java.time.Instant.ofEpochMilli(at);
        }
    }

    final List<LocalTime> times = new ArrayList<LocalTime>();
    final TreeSet<Integer> week_days = new TreeSet<Integer>(); // 1 Sunday through 7 Saturday
    final TreeSet<Integer> month_days = new TreeSet<Integer>(); // 1 through 31
    final ZoneId zone;
    final ZoneRules rules;
    final boolean align; // fire on the clock instead of every so many after enabling
    final long offset_ms; // the spread slot, every fire moves by this much

    public String type() {
        return type;
    }

    public static boolean scheduled(Properties p) {
        String t = p.getProperty("scheduleType", "");
        for (String x : TYPES)
            if (x.equals(t))
                return true;
        return false;
    }

    /** parse a scheduled type or throw when it is not one of ours */
    public JobCalendar(Properties p, ZoneId zone) {
        this.zone = zone;
        this.rules = zone.getRules();
        type = p.getProperty("scheduleType", "");
        if (!scheduled(p))
            throw new IllegalArgumentException("not a scheduled type: " + type);
        if (type.equals("minutely")) {
            // a negative amount is a count of seconds, at least five
            long minus = number(p.getProperty("minutelyAmount", "1"), 1);
            if (minus == 0)
                minus = 1; // zero would spin the clock without measure
            // For example, "5" gives 300000 ms, "-3" is raised to 5 s and gives 5000 ms, and "-30"
            // gives 30000 ms.
            every_ms = minus > 0 ? minus * 60000L : Math.max(5, -minus) * 1000L;
            amount = 1;
            align = p.getProperty("scheduleAlign", "").trim().equalsIgnoreCase("true");
            // The cap is the interval in whole seconds. Every 2 minutes with scheduleSpread 600
            // caps at 120, so offsets run from 0 to 119 s.
            offset_ms = spread(p, every_ms / 1000); // kept under the interval
            return;
        }
        every_ms = 0L;
        align = false;
        // one fixed offset per job moves every fire by the same amount
        offset_ms = spread(p, 0L);
        String key = type.equals("daily") ? "dailyAmount" : type.equals("weekly") ? "weeklyAmount" : "monthlyAmount";
        // A missing, unreadable, zero or negative amount becomes 1.
        amount = (int) Math.max(1, number(p.getProperty(key, "1"), 1));

        // The set sorts the times and drops repeats. laterOn relies on ascending order to return
        // the earliest time left in a day.
        TreeSet<LocalTime> ts = new TreeSet<LocalTime>();
        // Blank or malformed entries parse to null and are skipped. The constructor throws only
        // when none is left.
        for (String t : p.getProperty("scheduleTime", "").split(",")) {
            LocalTime lt = time(t);
            if (lt != null)
                ts.add(lt);
        }
        if (ts.isEmpty())
            throw new IllegalArgumentException("no times in scheduleTime: " + p.getProperty("scheduleTime", ""));
        times.addAll(ts);

        if (type.equals("weekly")) {
            days(p.getProperty("weekDays", ""), week_days, 1, 7);
            if (week_days.isEmpty())
                throw new IllegalArgumentException("no week days chosen");
        }
        if (type.equals("monthly")) {
            days(p.getProperty("monthDays", ""), month_days, 1, 31);
            if (month_days.isEmpty())
                throw new IllegalArgumentException("no month days chosen");
        }
    }

    /** the stable offset in milliseconds that spreads the fires of one job
     * across the spread window, capped by the interval when one is given. It
     * is taken from a hash of the schedule name, so it stays the same across
     * restarts. */
    static long spread(Properties p, long under) {
        // A missing, unreadable or negative spread yields no offset. Anything above a day is cut
        // to SPREAD_MAX.
        long n = Math.min(SPREAD_MAX, number(p.getProperty("scheduleSpread", "0"), 0));
        if (under > 0)
            n = Math.min(n, under); // an offset past the interval stops the clock
        // A window of 0 or 1 second can only give offset 0, and this also keeps v % n off a zero
        // divisor.
        if (n <= 1)
            return 0L;
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(p.getProperty("scheduleName", "").getBytes("UTF-8"));
            // The first four digest bytes read as an unsigned 32 bit number, so v is never
            // negative and v % n lies in 0 to n - 1 seconds. With n = 3600 the offset is 0 to
            // 3599000 ms, and the same name always gives the same offset.
            long v = ((h[0] & 0xFFL) << 24) | ((h[1] & 0xFFL) << 16) | ((h[2] & 0xFFL) << 8) | (h[3] & 0xFFL);
            return (v % n) * 1000L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** longest stretch a spread slot may cover in seconds, 24 hours */
    public static final long SPREAD_MAX = 86400L;

    /** the fixed offset this job's fires carry, 0 when it never asked to spread */
    public long offset() {
        return offset_ms;
    }

    /**
     * Null, blank or non-numeric input returns dflt instead of throwing.
     */
    static long number(String s, long dflt) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    // a time as H:MM, optionally followed by AM or PM
    static final Pattern TIME = Pattern.compile("(\\d{1,2})\\s*:\\s*(\\d{2})\\s*([AaPp][Mm])?");

    /**
     * With AM or PM the hour must be 0 to 12: 12:15 AM is 00:15, 12:15 PM is 12:15, and 7:05 pm is
     * 19:05. Without it the hour must be 0 to 23. Anything else, including a blank entry, returns
     * null.
     */
    static LocalTime time(String s) {
        Matcher m = TIME.matcher(s.trim());
        if (!m.matches())
            return null;
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        if (min > 59)
            return null;
        if (m.group(3) != null) {
            if (h > 12)
                return null;
            boolean pm = m.group(3).equalsIgnoreCase("PM");
            if (h == 12)
                h = 0;
            if (pm)
                h += 12;
        } else if (h > 23) {
            return null;
        }
        return LocalTime.of(h, min);
    }

    // days written as (1)(2)(3)
    static void days(String s, TreeSet<Integer> into, int min, int max) {
        // Numbers outside min to max are dropped and repeats collapse, so "(0)(3)(3)(9)" with
        // range 1 to 7 yields only 3.
        Matcher m = Pattern.compile("\\(\\s*(\\d{1,2})\\s*\\)").matcher(s);
        while (m.find()) {
            int d = Integer.parseInt(m.group(1));
            if (d >= min && d <= max)
                into.add(d);
        }
    }

    /** epoch milliseconds of that wall clock on that day. A spring forward gap
     * has no such clock and the run slides to the first instant that exists.
     * In a fall back overlap the earlier reading wins. */
    public long at(LocalDate day, LocalTime t) {
        LocalDateTime ldt = day.atTime(t);
        // An empty offset list means the wall time falls in a gap. The transition instant is the
        // first moment after it, so 02:30 in a 02:00 to 03:00 jump runs at 03:00.
        if (rules.getValidOffsets(ldt).isEmpty()) {
            ZoneOffsetTransition gap = rules.getTransition(ldt);
            return gap.getInstant().toEpochMilli();
        }
        return ZonedDateTime.ofLocal(ldt, zone, null).toInstant().toEpochMilli();
    }

    LocalDate day(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(zone).toLocalDate();
    }

    // java.time is monday 1 through sunday 7, the schedule file is sunday 1 through saturday 7
    static int weekDay(LocalDate d) {
        // Sunday gives 7 % 7 + 1 = 1, Monday gives 1 % 7 + 1 = 2, and Saturday gives 6 % 7 + 1 =
        // 7.
        return d.getDayOfWeek().getValue() % 7 + 1;
    }

    /**
     * Daily and minutely accept every day. A monthly 31 never matches a shorter month, so such
     * months are passed over rather than moved to their last day.
     */
    boolean on(LocalDate d) {
        if (type.equals("weekly"))
            return week_days.contains(weekDay(d));
        if (type.equals("monthly"))
            return month_days.contains(d.getDayOfMonth());
        return true;
    }

    // the first time of that day that is after the given moment
    Slot laterOn(LocalDate d, long after) {
        // Only a strictly later time counts, so a slot equal to after is never returned again.
        // Null means every time of the day has gone.
        for (LocalTime t : times) {
            long a = at(d, t);
            if (a > after)
                return new Slot(d, a);
        }
        return null;
    }

    /** the first time this job should run after now */
    public Slot first(long now) {
        // The search runs without the offset: now moves back by it and the slot moves forward, so
        // the result is still strictly after now.
        return shift(firstAt(now - offset_ms));
    }

    Slot shift(Slot s) {
        return offset_ms == 0L ? s : new Slot(s.day, s.at + offset_ms);
    }

    Slot unshift(Slot s) {
        return offset_ms == 0L ? s : new Slot(s.day, s.at - offset_ms);
    }

    Slot firstAt(long now) {
        if (type.equals("minutely")) {
            // Unaligned runs count from the truncated now, so every 5 minutes at 10:03:27 gives
            // 10:08:00.
            return new Slot(null, align ? onTheClock(now) : floor(now) + every_ms);
        }
        LocalDate today = day(now);
        if (type.equals("daily")) {
            Slot s = laterOn(today, now);
            if (s != null)
                return s;
            // With no time left today a daily job jumps a full amount ahead, so with amount 3 it
            // skips the next two days.
            return laterOn(today.plusDays(amount), now);
        }
        // The first weekly or monthly run is the next chosen day with a time left, and amount
        // applies only from the second run on.
        for (int x = 0; x < 800; x++) {
            LocalDate d = today.plusDays(x);
            if (!on(d))
                continue;
            Slot s = laterOn(d, now);
            if (s != null)
                return s;
        }
        throw new IllegalStateException("no day to fire on");
    }

    // truncate to the minute, or to the second when the interval is not whole minutes
    long floor(long now) {
        // An interval of 120000 ms truncates to the minute, while 90000 ms or 5000 ms truncates to
        // the second. floorMod keeps negative epochs truncating downward.
        long unit = every_ms % 60000 == 0 ? 60000 : 1000;
        return now - Math.floorMod(now, unit);
    }

    /** the next time after this one */
    public Slot after(Slot s) {
        // The step is taken without the offset and the offset is put back, so the gap between runs
        // matches the schedule.
        return shift(afterAt(unshift(s)));
    }

    /** the next point on the wall clock grid after t. When an offset change
     * moves that point, the first grid point at or after the transition is
     * used instead. */
    long onTheClock(long t) {
        // t is read as a wall time under the offset in force at t. The grid point is accepted only
        // if that offset still holds there.
        ZoneOffset off = rules.getOffset(java.time.Instant.ofEpochMilli(t));
        LocalDateTime l = LocalDateTime.ofEpochSecond(Math.floorDiv(t, 1000), Math.floorMod(t, 1000) * 1000000,
                off);
        long cand = grid(l, false).toEpochSecond(off) * 1000L;
        if (rules.getOffset(java.time.Instant.ofEpochMilli(cand)).equals(off))
            return cand;
        // On a 30 minute grid at 01:50 before a 02:00 to 03:00 jump, the candidate is the
        // transition instant, whose offset is already the new one, so the result becomes 03:00 new
        // time.
        ZoneOffsetTransition tr = rules.nextTransition(java.time.Instant.ofEpochMilli(t));
        if (tr == null)
            return cand; // nowhere left to slide to
        ZoneOffset to = tr.getOffsetAfter();
        LocalDateTime lt = LocalDateTime.ofEpochSecond(tr.getInstant().getEpochSecond(), 0, to);
        return grid(lt, true).toEpochSecond(to) * 1000L;
    }

    // the next multiple of the interval counted from midnight, or the next
    // midnight when it would pass the end of the day
    LocalDateTime grid(LocalDateTime l, boolean inclusive) {
        // Only minutely schedules reach this, so step is at least 5 and never divides by zero.
        long step = every_ms / 1000;
        long sod = l.toLocalTime().toSecondOfDay();
        boolean on = sod % step == 0 && l.getNano() == 0;
        // Inclusive keeps a point already on the grid; otherwise the next point is strictly later.
        // A fraction of a second counts as off the grid.
        long next = inclusive && on ? sod : (sod / step + 1) * step;
        // The grid restarts each midnight. With a 7 minute step the last point is 23:55 (86100 s),
        // and the next one is 00:00, not 00:02.
        if (next >= 86400)
            return l.toLocalDate().plusDays(1).atStartOfDay();
        return l.toLocalDate().atStartOfDay().plusSeconds(next);
    }

    Slot afterAt(Slot s) {
        if (type.equals("minutely")) {
            return new Slot(null, align ? onTheClock(s.at) : s.at + every_ms);
        }
        // Further times on the same day come before any move to a later day.
        Slot same = laterOn(s.day, s.at);
        if (same != null)
            return same;
        if (type.equals("daily")) {
            return laterOn(s.day.plusDays(amount), s.at);
        }
        if (type.equals("weekly")) {
            // next chosen day of the same week; only when none is left does
            // the interval carry over to a later week
            for (LocalDate d = s.day.plusDays(1); d.getDayOfWeek() != DayOfWeek.SUNDAY; d = d.plusDays(1))
                if (on(d))
                    return laterOn(d, s.at);
            // With days (2)(4) and amount 2, Thursday follows Monday, and after Thursday comes
            // Monday of the week starting two Sundays later.
            LocalDate week = s.day.with(java.time.temporal.TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
                    .plusWeeks(amount);
            for (int x = 0; x < 7; x++)
                if (on(week.plusDays(x)))
                    return laterOn(week.plusDays(x), s.at);
            throw new IllegalStateException("no week day");
        }
        // monthly
        for (LocalDate d = s.day.plusDays(1); d.getMonthValue() == s.day.getMonthValue(); d = d.plusDays(1))
            if (on(d))
                return laterOn(d, s.at);
        // Starting from the 1st keeps plusMonths from clipping a day of the month.
        LocalDate month = s.day.withDayOfMonth(1);
        // A month with none of the chosen days costs another amount months. With only day 31 and
        // amount 1, 31 March follows 31 January.
        for (int tries = 0; tries < 100; tries++) {
            month = month.plusMonths(amount);
            for (LocalDate x = month; x.getMonthValue() == month.getMonthValue(); x = x.plusDays(1))
                if (on(x))
                    return laterOn(x, s.at);
        }
        throw new IllegalStateException("no month day");
    }

    /** the next time after this one, walking forward until it is strictly
     * after now. minutely has no stored run to move past, so it is done in
     * one step from now. */
    public Slot next(Slot due, long now) {
        // Now is moved back by the offset like the due slot, so both are compared without it.
        return shift(nextAt(unshift(due), now - offset_ms));
    }

    Slot nextAt(Slot due, long now) {
        Slot s = afterAt(due);
        if (s.at > now)
            return s;
        // Minutely restarts from now, so missed intervals are dropped rather than run one by one.
        if (type.equals("minutely"))
            return new Slot(null, align ? onTheClock(now) : floor(now) + every_ms);
        // bounded walk forward past now
        for (int x = 0; x < 200000 && s.at <= now; x++)
            s = afterAt(s);
        return s;
    }
}
