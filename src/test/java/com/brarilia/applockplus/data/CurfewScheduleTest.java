/*
 * Checks that CurfewSchedule's day toggles read back the same day they set, whatever day starts
 * the week.
 */
package com.brarilia.applockplus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CurfewScheduleTest {

    /** A toggle writes and reads the same day: position 6 of a Monday-first week is Sunday. */
    @Test
    public void dayTogglePositionMapsToOneDayBothWays() {
        CurfewSchedule schedule = new CurfewSchedule();
        int monday = 1;
        schedule.setDayLocked(6, monday, true);

        assertTrue(schedule.isDayLocked(6, monday));
        // The stored array starts at Sunday, so position 6 of a Monday-first week lands in its
        // first slot.
        assertTrue(schedule.toString().contains("\"lockedDays\":[true,false,false,false,false,false,false]"));
        assertEquals(false, schedule.isDayLocked(5, monday));
    }
}
