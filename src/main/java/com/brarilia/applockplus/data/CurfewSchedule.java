/*
 * Keeps a daily lock window, with start and end stored as [hour, minute] pairs, and a seven-entry
 * flag array for the weekdays the window applies to. Gson serialises the object through the given
 * JSON names. By default the window runs from 9:00 to 18:00 and no day is locked. isLockedNow
 * rebuilds today's start and end times and checks the current day's flag.
 */
package com.brarilia.applockplus.data;

import com.brarilia.applockplus.utils.WeekdayUtils;
import com.brarilia.common.GSONModel;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * Scheduled lock rule contains information about the schedule lock period
 *
 */
public class CurfewSchedule implements GSONModel {

    @SerializedName(value = "curfewStart")
    private int[] curfewStart = new int[]{DEFAULT_START_HOUR, DEFAULT_START_MINUTE};

    @SerializedName(value = "curfewEnd")
    private int[] curfewEnd = new int[]{DEFAULT_END_HOUR, DEFAULT_END_MINUTE};

    @SerializedName(value = "lockedDays")
    private boolean[] lockedDays = new boolean[NO_OF_WEEK_DAYS];

    /**
     * These are compile-time constants, which is why the field initializers above can use them
     * even though they are declared later.
     */
    private static final transient int DEFAULT_START_HOUR = 9;
    private static final transient int DEFAULT_START_MINUTE = 0;
    private static final transient int DEFAULT_END_HOUR = 18;
    private static final transient int DEFAULT_END_MINUTE = 0;

    private static final transient int NO_OF_WEEK_DAYS = 7;

    /**
     * The getters return the stored arrays themselves, so writing into a returned array changes
     * this schedule.
     */
    public int[] getCurfewStart() {
        return curfewStart;
    }

    public int[] getCurfewEnd() {
        return curfewEnd;
    }

    public void setCurfewStart(int hour, int minute) {
        curfewStart[0] = hour;
        curfewStart[1] = minute;
    }

    public void setCurfewEnd(int hour, int minute) {
        curfewEnd[0] = hour;
        curfewEnd[1] = minute;
    }

    public boolean isDayLocked(int firstWeekday, int week) {
        week = WeekdayUtils.addWrappingWeek(firstWeekday, week);

        return lockedDays[week];
    }

    public void setDayLocked(int firstWeekday, int week, boolean isLocked) {
        week = WeekdayUtils.addModuloWeek(firstWeekday, week);
        lockedDays[week] = isLocked;
    }

    /**
     * @return true if current time and day is included in schedule
     */
    public boolean isLockedNow() {
        // Setting only the hour and minute keeps today's date, so both bounds fall on the current
        // day.
        Calendar calendarStart = Calendar.getInstance();
        calendarStart.set(Calendar.HOUR_OF_DAY, curfewStart[0]);
        calendarStart.set(Calendar.MINUTE, curfewStart[1]);
        final long scheduledStart = calendarStart.getTimeInMillis();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.set(Calendar.HOUR_OF_DAY, curfewEnd[0]);
        calendarEnd.set(Calendar.MINUTE, curfewEnd[1]);
        final long scheduledEnd = calendarEnd.getTimeInMillis();

        final Calendar currentCalendar = Calendar.getInstance();
        final long currentTime = currentCalendar.getTimeInMillis();

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so index 0 is Sunday. For example, on Tuesday at
        // 10:30 with the default window, this checks lockedDays[2] and 9:00 ≤ 10:30 < 18:00.
        return lockedDays[currentCalendar.get(Calendar.DAY_OF_WEEK) - 1] && scheduledStart <= currentTime && currentTime < scheduledEnd;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * This returns false when every flag is unset, which is the default state.
     */
    public boolean hasAnyLockedDay() {
        for (boolean isLocked : lockedDays) {
            if (isLocked)
                return true;
        }
        return false;
    }
}
