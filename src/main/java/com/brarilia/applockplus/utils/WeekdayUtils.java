/*
 * Derives the order of the schedule's day toggles from the context's locale. getFirstDayIndex
 * turns Calendar's 1-based first day into a 0-based index, and getLocalizedWeekdays rotates the
 * short weekday names by it. Both day helpers add through addModuloWeek.
 */
package com.brarilia.applockplus.utils;

import android.content.Context;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Week days for the schedule's day toggles. A day index runs 0..6 from Sunday
 * (Calendar.DAY_OF_WEEK - 1), as CurfewSchedule's lockedDays; toggle position p shows the day
 * (firstDayIndex + p) mod 7.
 */
public class WeekdayUtils {

    private static final int DAYS_IN_WEEK = 7;

    /**
     * @return the day index the user's locale starts the week with (0 = Sunday, 1 = Monday, ...)
     */
    public static int getFirstDayIndex(Context context) {
        // Calendar.SUNDAY is 1, so a Monday-first locale gives 2 - 1 = 1.
        return Calendar.getInstance(getLocale(context)).getFirstDayOfWeek() - 1;
    }

    /**
     * @return the seven short day names in display order, starting with the locale's first day
     */
    public static String[] getLocalizedWeekdays(Context context) {
        // index 1..7 = Calendar.SUNDAY..SATURDAY
        String[] names = DateFormatSymbols.getInstance(getLocale(context)).getShortWeekdays();
        int firstDay = getFirstDayIndex(context);
        String[] days = new String[DAYS_IN_WEEK];
        for (int position = 0; position < DAYS_IN_WEEK; position++) {
            // With firstDay 1, position 0 reads names[2] (Monday) and position 6 reads names[(6 +
            // 1) % 7 + 1] = names[1] (Sunday); the +1 skips the unused slot 0.
            days[position] = names[addModuloWeek(position, firstDay) + 1];
        }
        return days;
    }

    /**
     * CurfewSchedule reads a day with this and writes it with addModuloWeek: both give one day.
     */
    public static int addWrappingWeek(int day, int days) {
        return addModuloWeek(day, days);
    }

    /**
     * Adds two day counts (toggle position and first day index), wrapping past Saturday to Sunday.
     */
    public static int addModuloWeek(int day, int days) {
        // For non-negative inputs the result is 0..6; for example 6 + 1 = 7 wraps to 0, Sunday.
        return (day + days) % DAYS_IN_WEEK;
    }

    private static Locale getLocale(Context context) {
        // Uses the resources' configuration locale, so names follow the app's resources rather
        // than the JVM default.
        return context.getResources().getConfiguration().locale;
    }
}
