/*
 * Static helpers that validate strings and convert between strings, Dates and SQL Timestamps, with
 * no shared state: each call builds its own SimpleDateFormat, mostly with the pattern yyyy-MM-dd
 * HH:mm:ss. Failures are reported differently per method: validators return false or throw
 * ParseException, while conversions print the stack trace and return null.
 * checkDayBeforeForSNFeature first extracts an hour:minute part with getSelectedTime, then
 * compares it with fixed time-of-day bounds.
 */
package com.taldania.wastelibrary.helper;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringHelper {

    public static boolean isValidEmail(String text) {
        if (text == null || text.equals("")) {
            return false;
        }

        //Index of the '@' sign
        int indexOfAt = text.indexOf("@");

        if (indexOfAt <= -1 || text.length() <= (indexOfAt + 1)) {
            return false;
        }

        // Searching from after the '@' means a dot in the local part, as in "x.y@host", does not
        // count.
        int indexOfDomainDot = text.indexOf('.', indexOfAt + 1);

        if (indexOfDomainDot <= -1 || text.length() <= (indexOfDomainDot + 1)) {
            return false;
        }

        return true;
    }

    /**
     * Any exception from parseInt gives false, covering null, blanks, decimals and values past the
     * int range such as "2147483648".
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * True only when the parsed date lies strictly after the current moment; a day-only date
     * parses to midnight, so today's date already gives false. Unparsable text throws
     * ParseException to the caller instead of returning false.
     */
    public static boolean isValidDate(String dateString) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        Date date = simpleDateFormat.parse(dateString);
        Date currentDate = new Date();

        return currentDate.before(date);
    }

    public static boolean isValidDate(String dateString, String dateFormat) throws ParseException {
        SimpleDateFormat SDF = new SimpleDateFormat(dateFormat);
        Date date = SDF.parse(dateString);

        Date currentDate = new Date();

        return currentDate.before(date);
    }

    /**
     * Extract the time part in front of "uur" from a time string
     *
     * @param timeStr time string
     * @return the extracted time, or the input if no time part is found
     */
    public static String getSelectedTime(String timeStr) {
        String selectedTime = timeStr;

        int endIndex = timeStr.indexOf("uur");

        // Expects five time characters and one separator before "uur": for "Tijd 14:30 uur" the
        // index is 11, and substring(5, 10) gives "14:30". An index of 5 or less, including -1
        // when "uur" is absent, leaves the input unchanged; null input throws.
        if (endIndex > 5) {
            selectedTime = timeStr.substring(endIndex - 6, endIndex - 1);
        }
        return selectedTime;
    }

    /**
     * Check whether the selected time lies between 15:00 and 23:30 (inclusive)
     * and not between 00:00 and 09:00 (inclusive)
     *
     * @param scheduledTime time string containing the selected time
     */
    public static boolean checkDayBeforeForSNFeature(String scheduledTime) {
        boolean isDayTime = false;
        String selectedTime = getSelectedTime(scheduledTime);

        SimpleDateFormat inputFormatter = new SimpleDateFormat("hh:mm");
        SimpleDateFormat outputFormatter = null;
        Date date = null;
        try {
            // The text is parsed with the 12-hour pattern, reformatted as 24-hour and parsed again
            // with HH:mm, so it and every bound fall on the same base day and compare by time of
            // day only.
            date = inputFormatter.parse(selectedTime);
            outputFormatter = new SimpleDateFormat("HH:mm");
            String newTime = outputFormatter.format(date);

            Calendar now = Calendar.getInstance();
            date = new SimpleDateFormat("HH:mm").parse(newTime);

            now.setTime(date);

            Calendar transitionCal = Calendar.getInstance();
            Date transitionStart = new SimpleDateFormat("HH:mm").parse("15:00");
            transitionCal.setTime(transitionStart);

            Calendar endCal = Calendar.getInstance();
            Date transitionEnd = new SimpleDateFormat("HH:mm").parse("23:30");
            endCal.setTime(transitionEnd);

            // Both ends count through the compareTo checks, so "23:30 uur" gives true and "23:31
            // uur" gives false.
            if ((date.after(transitionStart) && date.before(transitionEnd))
                    || date.compareTo(transitionStart) == 0
                    || date.compareTo(transitionEnd) == 0) {
                isDayTime = true;
            }

            Calendar midNightCal = Calendar.getInstance();
            Date midNightStart = new SimpleDateFormat("HH:mm").parse("00:00");
            midNightCal.setTime(midNightStart);

            Calendar midNightEndCal = Calendar.getInstance();
            Date midNightEnd = new SimpleDateFormat("HH:mm").parse("09:00");
            midNightEndCal.setTime(midNightEnd);

            if ((date.after(midNightStart) && date.before(midNightEnd))
                    || date.compareTo(midNightStart) == 0) {
                isDayTime = false;
            } else if (date.compareTo(midNightEnd) == 0) {
                isDayTime = false;
            }
        } catch (ParseException e) {
            // A parse failure, such as text left unchanged by getSelectedTime, is only printed and
            // the initial false is returned.
            e.printStackTrace();
        }

        return isDayTime;
    }

    /**
     * To get the time stamp value for a date string
     * @param dateTime date string in "yyyy-MM-dd HH:mm:ss" format
     */
    public static Timestamp convertStringToTimeStamp(String dateTime) {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = format.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            // Unparsable input gives null, not an exception, so callers must check the result.
            return null;
        }
        return new Timestamp(date.getTime());
    }

    /**
     * Get the current time as a formatted timestamp string
     */
    public static String getTheCurrentTimeStamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Uses the default time zone and the pattern convertStringToTimeStamp accepts, so the
        // string converts back into a Timestamp.
        return sdf.format(new Date());
    }

    /**
     * Change date format
     * @param inputDate date string in "yyyy-MM-dd HH:mm:ss" format
     */
    public static String changeDateFormat(String inputDate){
        DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = inputFormatter.parse(inputDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        // Formats with the pattern it parsed, so well-formed input comes back unchanged; lenient
        // parsing rolls out-of-range fields over, so month 13 becomes January of the next year.
        return inputFormatter.format(date);
    }

    /**
     * Get date from string
     *
     * @param dateValue date string in "yyyy-MM-dd HH:mm:ss" format
     */
    public static Date getDateFromString(String dateValue) {
        if (dateValue == null || dateValue.equals("")) {
            return null;
        }   // if the format of the string provided doesn't match the format, null will be returned.
        SimpleDateFormat simpleDateFormat = null;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return simpleDateFormat.parse(dateValue);
        } catch (ParseException ex) {
            return null;
        }
    }


    /**
     * Convert date to timestamp
     */
    public static Timestamp convertDateToTimestamp(Date date){
        // A null date throws NullPointerException.
        return new Timestamp(date.getTime());
    }

    public static Timestamp convertMsgDate(String msgDate) {
        // Expects text like "yyyy-MM-ddTHH:mm:ss.fff": the part before "T" is the date and the
        // first eight characters after it the time, dropping fractions and zone suffixes. Text
        // without "T", or with fewer than eight time characters, throws an index exception.
        String[] arrDate = msgDate.split("T");

        String date = arrDate[0];
        String time = arrDate[1].substring(0, 8);

        // The year-one date counts as no date and gives null before any parsing.
        if ("0001-01-01".equals(date)) {
            return null;
        }

        msgDate = date + " " + time;

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateTime = null;
        try {
            dateTime = format.parse(msgDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return new Timestamp(dateTime.getTime());
    }
}
