package com.branevik.utils.activity.query;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;

/**
 * Bucketing of epoch-millisecond timestamps into civil time units (minute, hour, day, week,
 * month, quarter, year) in a specific timezone. Weeks start on Monday. Consecutive calls to
 * {@link #bucket} that fall in the same bucket reuse the cached range instead of recomputing it.
 */
public final class TimeBuckets {

   public final String unit;
   public final ZoneId zone;
   final ZoneRules rules;

   // One-entry memo of the current bucket's time range [curStart, curEnd).
   long curStart = Long.MAX_VALUE, curEnd = Long.MIN_VALUE;

   public TimeBuckets(String unit, ZoneId zone) {
      this.unit = unit;
      this.zone = zone;
      this.rules = zone.getRules();
   }

   /** Picks the smallest unit that splits the span into at most 120 buckets. */
   public static String auto(long from, long to) {
      // A span is at least 1 ms, so an empty or reversed range picks "minute". Sizes are fixed
      // lengths (month 30 days, quarter 91, year 365). A 7-day span is 168 hours, which is too
      // many, but only 7 days, so it gets "day".
      long span = Math.max(1, to - from);
      long[] sizes = {60000, 3600000, 86400000, 604800000, 2592000000L, 7862400000L, 31536000000L};
      String[] names = {"minute", "hour", "day", "week", "month", "quarter", "year"};
      for(int x = 0; x < sizes.length; x++)
         if(span / sizes[x] <= 120)
            return names[x];
      return "year";
   }

   /** The start of the bucket containing {@code ts}. */
   public long bucket(long ts) {
      // The half-open check plus the initial MAX/MIN values mean the first call always computes; a
      // miss recomputes and replaces the memo.
      if(ts >= curStart && ts < curEnd)
         return curStart;
      long s = start(ts);
      curStart = s;
      curEnd = next(s);
      return s;
   }

   long start(long ts) {
      if(unit.equals("minute")) {
         // Floor to the UTC minute, then shift by any sub-minute part of the zone offset.
         return Math.floorDiv(ts, 60000L) * 60000L - offsetRemainder(ts, 60000L);
      }
      ZonedDateTime z = Instant.ofEpochMilli(ts).atZone(zone);
      switch(unit) {
         case "hour":
            z = z.truncatedTo(ChronoUnit.HOURS);
            break;
         case "day":
            // atStartOfDay moves a midnight lost to a DST gap to the first valid time that day, so
            // a start may not be 00:00.
            z = z.toLocalDate().atStartOfDay(zone);
            break;
         case "week":
            z = z.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone);
            break;
         case "month":
            z = z.toLocalDate().withDayOfMonth(1).atStartOfDay(zone);
            break;
         case "quarter":
            LocalDate d = z.toLocalDate();
            // Maps a month to its quarter's first month: May (5) gives (4/3)*3+1 = 4, April.
            int m = ((d.getMonthValue() - 1) / 3) * 3 + 1;
            z = LocalDate.of(d.getYear(), m, 1).atStartOfDay(zone);
            break;
         case "year":
            z = LocalDate.of(z.getYear(), 1, 1).atStartOfDay(zone);
            break;
         default:
            throw new IllegalArgumentException("unknown time unit " + unit);
      }
      return z.toInstant().toEpochMilli();
   }

   // Negated remainder of the zone offset at ts modulo size, in milliseconds (0 when it divides evenly).
   long offsetRemainder(long ts, long size) {
      // Zero for any zone whose offset is whole minutes, so minute buckets are then plain UTC
      // floors: ts 90000 gives 60000.
      long off = (long)rules.getOffset(Instant.ofEpochMilli(ts)).getTotalSeconds() * 1000;
      long r = Math.floorMod(off, size);
      return r == 0 ? 0 : -r;
   }

   /**
    * s must be a bucket start from start(); month, quarter and year steps add to its local date,
    * so a mid-period s gives a mid-period end.
    */
   public long next(long s) {
      if(unit.equals("minute"))
         return s + 60000;
      ZonedDateTime z = Instant.ofEpochMilli(s).atZone(zone);
      switch(unit) {
         case "hour":
            // Hour buckets step a fixed 3600000 ms in absolute time.
            return s + 3600000;
         case "day":
            return z.toLocalDate().plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
         case "week":
            return z.toLocalDate().plusWeeks(1).atStartOfDay(zone).toInstant().toEpochMilli();
         case "month":
            return z.toLocalDate().plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli();
         case "quarter":
            return z.toLocalDate().plusMonths(3).atStartOfDay(zone).toInstant().toEpochMilli();
         default:
            return z.toLocalDate().plusYears(1).atStartOfDay(zone).toInstant().toEpochMilli();
      }
   }

   /** Whether the zone's offset stays a whole number of hours across [from, to). */
   public static boolean wholeHours(ZoneId zone, long from, long to) {
      ZoneRules r = zone.getRules();
      // Whole-hour DST shifts still pass; an offset such as +05:30 fails here.
      if(r.getOffset(Instant.ofEpochMilli(from)).getTotalSeconds() % 3600 != 0)
         return false;
      Instant t = Instant.ofEpochMilli(from);
      Instant end = Instant.ofEpochMilli(to);
      ZoneOffsetTransition tr;
      // nextTransition returns the first transition after t, so moving t to each transition
      // instant walks them in order until one reaches end.
      for(; (tr = r.nextTransition(t)) != null && tr.getInstant().isBefore(end); t = tr.getInstant()) {
         if(tr.getOffsetAfter().getTotalSeconds() % 3600 != 0)
            return false;
      }
      return true;
   }

   /** Whether {@code [from, to)} leaves the zone at zero offset for its whole duration. */
   public static boolean utc(ZoneId zone, long from, long to) {
      ZoneRules r = zone.getRules();
      if(r.getOffset(Instant.ofEpochMilli(from)).getTotalSeconds() != 0)
         return false;
      ZoneOffsetTransition tr = r.nextTransition(Instant.ofEpochMilli(from));
      // Any transition before to counts as leaving zero offset.
      return tr == null || !tr.getInstant().isBefore(Instant.ofEpochMilli(to));
   }

   /** {hour-of-day 0..23, day-of-week 1..7 (ISO, Monday=1)} for an instant. */
   public static int[] hourAndWeekday(long ts, ZoneId zone) {
      LocalDateTime l = LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), zone);
      return new int[] {l.getHour(), l.getDayOfWeek().getValue()};
   }

   /** Whether a zone is UTC. */
   public static boolean isUtc(ZoneId z) {
      // normalized() turns fixed ids such as "UTC" or "Z" into ZoneOffset.UTC; a region that only
      // sits at zero for part of the year does not match.
      return z.normalized().equals(ZoneOffset.UTC);
   }
}
