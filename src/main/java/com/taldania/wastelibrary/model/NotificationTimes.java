/*
 * Lists the reminder times offered to users as Dutch display strings, in two sets: a plain set
 * from 18:00 to 07:00 and an extended set that puts 15:00, 16:00 and 17:00 in front. The
 * configurator's USE_EXTENDED_REMINDER_TIMES flag picks the set, and the index helpers turn a
 * position in it into hours, minutes and a prefixed description. Extended indices are plain
 * indices plus 3, which getNewIndexForOldTime uses to carry an old choice over.
 */
package com.taldania.wastelibrary.model;

import com.taldania.wastelibrary.AbstractConfigurator;

public class NotificationTimes {
    public static final int DEFAULT_TIME         = 3;

    /**
     * Each extended default equals its plain counterpart plus 3: index 3 is '19:30 uur' in times
     * and index 6 in extended_times, and 17 and 20 are both 07:00.
     */
    public static final int DEFAULT_TIME_EVENING = 3;
    public static final int DEFAULT_TIME_MORNING = 17;
    public static final int DEFAULT_TIME_EVENING_EXTENDED = 6;
    public static final int DEFAULT_TIME_MORNING_EXTENDED = 20;

    private static String[] times = {
            "Avond van te voren 18:00 uur",
            "18:30 uur",
            "19:00 uur",
            "19:30 uur",
            "20:00 uur",
            "20:30 uur",
            "21:00 uur",
            "21:30 uur",
            "22:00 uur",
            "22:30 uur",
            "23:00 uur",
            "23:30 uur",
            "00:00 uur",
            "Op de ophaaldag 05:00 uur",
            "05:30 uur",
            "06:00 uur",
            "06:30 uur",
            "07:00 uur"
    };

    private static String[] extended_times = {
            "Dag van te voren 15:00 uur",
            "16:00 uur",
            "17:00 uur",
            "18:00 uur",
            "18:30 uur",
            "19:00 uur",
            "19:30 uur",
            "20:00 uur",
            "20:30 uur",
            "21:00 uur",
            "21:30 uur",
            "22:00 uur",
            "22:30 uur",
            "23:00 uur",
            "23:30 uur",
            "00:00 uur",
            "Op de ophaaldag 05:00 uur",
            "05:30 uur",
            "06:00 uur",
            "06:30 uur",
            "07:00 uur"
    };

    /**
     * Searches only the plain set, by exact text including any prefix; returns -1 when nothing
     * matches, including for null.
     */
    public static int getTimeIndex(String time) {
        int counter = 0;
        for (String reminder_time : times) {
            if (reminder_time.equals(time)) {
                return counter;
            }
            counter++;
        }
        return -1;

    }

    public static String[] getTimes() {
        if (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES) {
            return extended_times;
        } else
            return times;
    }

    public static String getSafeTimeAtIndex(int index) {
        if (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES) {
            // No bounds check here: an index outside 0 to 20 throws
            // ArrayIndexOutOfBoundsException.
            return extended_times[index];
        } else {
            if (times.length > index)
                return times[index];

            // Index 18 to 20 is read as an extended index and mapped back by 3, e.g. 20 gives
            // times[17], '07:00 uur'; 21 or more gives an empty string, and a negative index
            // throws.
            if (times.length > index - 3)
                return times[index - 3];

            return "";
        }
    }

    public static int getHoursFromIndex(int index) {
        if (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES) {
            if (index < 3) {
                return 15 + index;
            } else if (index <= 15) {
                // Two half-hour slots per hour from 18:00, so 3 and 4 give 18, 5 gives 19, and 15,
                // the 00:00 slot, gives 24.
                return 18 + (index - 3) / 2;
            } else {
                // index 16 is the first morning slot (05:00)
                return 5 + (index - 16) / 2;
            }
        } else {
            // Index 12 is 00:00 and is reported as 24; 13 and 14 give 5, 17 gives 7.
            if (index < 12) {
                return 18 + (index / 2);
            } else if (index == 12) {
                return 24;
            } else {
                return 5 + ((index - 13) / 2);
            }
        }
    }

    public static int getMinutesFromIndex(int index) {
        if (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES) {
            if (index < 3) {
                return 0;
            } else if (index <= 15) {
                return ((index - 3) % 2 == 0) ? 0 : 30;
            } else {
                // The morning slots are offset by one from the evening pattern: index 16 (05:00)
                // gives 0 and 17 (05:30) gives 30.
                return ((index - 3) % 2 == 0) ? 30 : 0;
            }
        } else {
            if (index <= 12) {
                return (index % 2 == 0) ? 0 : 30;
            } else {
                return (index % 2 == 0) ? 30 : 0;
            }
        }
    }

    public static String getTimeDescription(int index) {
        String description;
        if (AbstractConfigurator.getInstance().USE_EXTENDED_REMINDER_TIMES) {
            description = getSafeTimeAtIndex(index);
            // Hours above 12, including 24 for midnight, count as the day before, others as the
            // pickup day; the prefix is added only when missing, and only the first entry of each
            // part already has it.
            if (getHoursFromIndex(index) > 12) {
                if (!description.startsWith("Dag")) {
                    description = "Dag van te voren " + description;
                }
            } else {
                if (!description.startsWith("Op")) {
                    description = "Op de ophaaldag " + description;
                }
            }
        } else {
            description = getSafeTimeAtIndex(index);
            if (getHoursFromIndex(index) > 12) {
                if (!description.startsWith("Avond")) {
                    description = "Avond van te voren " + description;
                }
            } else {
                if (!description.startsWith("Op")) {
                    description = "Op de ophaaldag " + description;
                }
            }
        }
        return description;
    }

    public static int getNewIndexForOldTime(int oldIndex) {
        // Clamped to the last extended index, 20, so 17 maps to 20 and larger old values stay at
        // 20.
        return Math.min(oldIndex + 3, extended_times.length-1);
    }
}
