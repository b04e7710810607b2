/*
 * Turns timestamps into short relative labels and answers calendar questions about them, using
 * string resources from the given Context for the wording. The interval methods bucket the elapsed
 * time by integer division into seconds, minutes, hours and days. The location-age methods pick a
 * clock by API level, and the day checks compare year and day-of-year in the device's default time
 * zone.
 */
package it.taltemex.mwm.Utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import it.taltemex.mwm.R;

import java.util.Calendar;
import java.util.Date;

public class TimeUtil {

    /**
     * Returns "-" for null, and "now" for anything under a minute old, including future dates
     * whose difference is negative. Each step truncates: 7,500 s is 125 min, which shows as 2
     * hours.
     */
    public static String nice_interval(Context context, Date d) {
        if (d == null) return "-";
        long now = new Date().getTime();
        long t = d.getTime();
        long sec = (now-t)/1000;
        if (sec < 60) return context.getResources().getString(R.string.interval_now);
        long min = sec/60;
        if (min < 60) return min+" "+context.getResources().getString(R.string.interval_minutes);
        long hours = min/60;
        if (hours < 24) return hours+" "+context.getResources().getString(R.string.interval_hours);
        long days = hours/24;
        return days+" "+context.getResources().getString(R.string.interval_days);
    }
    /**
     * Same buckets as nice_interval with the long strings, plus a "yesterday" label for exactly
     * one whole day, e.g. 30 hours gives 1 day and shows "yesterday".
     */
    public static String nice_intervalLong(Context context, Date d) {
        if (d == null) return "-";
        long now = new Date().getTime();
        long t = d.getTime();
        long sec = (now-t)/1000;
        if (sec < 60) return context.getResources().getString(R.string.interval_now_long);
        long min = sec/60;
        if (min < 60) return min+" "+context.getResources().getString(R.string.interval_minutes_long);
        long hours = min/60;
        if (hours < 24) return hours+" "+context.getResources().getString(R.string.interval_hours_long);
        long days = hours/24;
        if(days==1)
            return context.getString(R.string.interval_days_long_yesterday);
        return days+" "+context.getResources().getString(R.string.interval_days_long);
    }
    /**
     * Truncates to whole minutes, so 119,999 ms gives 1.
     */
    public static long age_minutes(final Location loc) {
        return age_ms(loc)/60000L;
    }
    /**
     * API 17 and later measure age on the elapsed-realtime clock, which wall-clock changes do not
     * shift; older devices subtract the fix's wall-clock time from the current time.
     */
    public static long age_ms(final Location loc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return age_ms_api_17(loc);
        return age_ms_api_pre_17(loc);
    }
    @TargetApi(17)
    private static long age_ms_api_17(final Location loc) {
        // Both values are in nanoseconds, and dividing by 1,000,000 turns the difference into
        // milliseconds.
        return ((SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000L);
    }
    private static long age_ms_api_pre_17(final Location loc) {
        return System.currentTimeMillis() - loc.getTime();
    }

    public static boolean isToday(long when) {
        Calendar today = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        // Comparing year as well as day-of-year keeps day 5 of two different years apart.
        return today.get(Calendar.YEAR) == c.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }
    public static boolean isTomorrow(long when) {
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over the year, so on 31 December tomorrow is 1 January of the next
        // year and still matches.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        return tomorrow.get(Calendar.YEAR) == c.get(Calendar.YEAR) && tomorrow.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }
    public static boolean isYesterday(long when) {
        Calendar tomorrow = Calendar.getInstance();
        // Moves the current date back one day, despite the variable name; 1 January maps to 31
        // December of the previous year.
        tomorrow.add(Calendar.DAY_OF_YEAR, -1);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(when);
        return tomorrow.get(Calendar.YEAR) == c.get(Calendar.YEAR) && tomorrow.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
    }
    /**
     * Uses the default time zone for both dates, so two instants on the same UTC day can still
     * fall on different local days.
     */
    public static boolean isSameDay(Date d1, Date d2) {
        Calendar t1 = Calendar.getInstance();
        Calendar t2 = Calendar.getInstance();
        t1.setTime(d1);
        t2.setTime(d2);
        return t1.get(Calendar.YEAR) == t2.get(Calendar.YEAR) && t1.get(Calendar.DAY_OF_YEAR) == t2.get(Calendar.DAY_OF_YEAR);
    }

}
