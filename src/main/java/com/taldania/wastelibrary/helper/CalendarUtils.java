package com.taldania.wastelibrary.helper;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Month arithmetic for the 7x6 calendar grids. Months are 1-based and weeks start on Monday, the
 * order of R.array.days.
 */
public class CalendarUtils {

    /**
     * Number of leading cells taken from the previous month: 0 when the 1st is a Monday, 6 when
     * it is a Sunday.
     */
    public static int getLeapDays(int month, int year) {
        int dayOfWeek = new GregorianCalendar(year, month - 1, 1).get(Calendar.DAY_OF_WEEK);
        return (dayOfWeek + 5) % 7;
    }

    /**
     * Length of the month before, December of the year before for January.
     */
    public static int getDaysOfPreviousMonth(int month, int year) {
        return month == 1 ? getDaysOfMonth(12, year - 1) : getDaysOfMonth(month - 1, year);
    }

    public static int getDaysOfMonth(int month, int year) {
        return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
