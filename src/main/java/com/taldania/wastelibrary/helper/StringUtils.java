/*
 * Stateless helpers for null or empty checks, zero padding, address text, four-digit two-letter
 * postcodes and conversions between Date and fixed patterns (yyyy-MM-dd, dd-MM-yyyy and a
 * T-separated date-time). Each call builds its own formatters. Most parsers return null on empty
 * or unparsable input, and the range methods return two yyyy-MM-dd strings made with
 * getStringFromDate.
 */
package com.taldania.wastelibrary.helper;

import android.util.Log;

import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StringUtils {
    public static boolean isNullOrEmpty(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Null house letter, addition and indication become empty strings on the passed Address
     * itself, so the caller's object changes. Only the ends of the joined house part are trimmed:
     * number 12 with letter "A" gives "12 A", but an empty letter with addition "B" keeps an inner
     * double space. The result is street, space, house part, comma, city.
     */
    public static String getAddressText(Address address) {
        if (address.houseLetter == null) {
            address.houseLetter = "";
        }
        if (address.houseNumberAddition == null) {
            address.houseNumberAddition = "";
        }
        if (address.houseNumberIndication == null) {
            address.houseNumberIndication = "";
        }
        String houseNumberCompletion = address.houseNumber + " " + address.houseLetter + " " + address.houseNumberAddition + " " + address.houseNumberIndication;
        houseNumberCompletion = houseNumberCompletion.trim();
        return address.street + " " + houseNumberCompletion + ", " + address.city;
    }

    /**
     * Null comes back as is, empty becomes "00" and one character gets a leading zero ("5" gives
     * "05"); longer strings are not shortened.
     */
    public static String getTwoDigits(String astring) {
        if (astring != null) {
            if (astring.equals("")) {
                return "00";
            }

            if (astring.length() < 2) {
                astring = "0" + astring;
            }
        }

        return astring;
    }

    /**
     * 7 gives "07"; 10 or more comes back as plain digits.
     */
    public static String getTwoDigits(int anint) {
        if (anint < 10) {
            return "0" + anint;
        } else {
            return "" + anint;
        }
    }

    /**
     * Parsing is lenient and reads from the start only, so trailing text such as a time part is
     * ignored.
     */
    public static Date getDateFromString(String dateValue) {
        if (dateValue == null || dateValue.equals("")) {
            return null;
        }   // if the format of the string provided doesn't match the format, null will be returned.
        SimpleDateFormat simpleDateFormat = null;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return simpleDateFormat.parse(dateValue);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static Date getDateFromStringNewFormat(String dateValue) {
        if (dateValue == null || dateValue.equals("")) {
            return null;
        }   // if the format of the string provided doesn't match the format, null will be returned.
        SimpleDateFormat simpleDateFormat = null;
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        try {
            return simpleDateFormat.parse(dateValue);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static String getStringFromDateTime(Date dateValue) {
        String returnDate = "";
        if (dateValue != null) {
            // Produces "yyyy-MM-ddTHH:mm:ss" in the default time zone, the form convertMsgDate
            // splits on "T"; null gives an empty string.
            returnDate = new SimpleDateFormat("yyyy-MM-dd").format(dateValue) + "T";
            returnDate += new SimpleDateFormat("HH:mm:ss").format(dateValue);
        }

        return returnDate;
    }

    public static Date getDateFromLongString(String dateValue) {
        if (dateValue == null || dateValue.equals("")) {
            return null;
        }

        Date date = null;

        try {
            // The deprecated Date(String) constructor throws IllegalArgumentException on text it
            // cannot read; that is logged and null returned.
            date = new Date(dateValue);
        } catch (Exception e) {
            Log.e("PARSE_ERROR", String.valueOf(e.getMessage()));
        }

        return date;
    }

    public static String getDutchStringFromDate(Date dateValue) {
        String returnDate = "";
        if (dateValue != null) {
            returnDate = new SimpleDateFormat("dd-MM-yyyy").format(dateValue);
        }

        return returnDate;
    }

    public static String getStringFromDate(Date dateValue) {
        String returnDate = "";
        if (dateValue != null) {
            returnDate = new SimpleDateFormat("yyyy-MM-dd").format(dateValue);
        }

        return returnDate;
    }

    public static String getStringFromDateDayFormat(Date dateValue) {
        String returnDate = "";
        if (dateValue != null) {
            returnDate = new SimpleDateFormat("dd-MM-yyyy").format(dateValue);
        }

        return returnDate;
    }

    public static Date getDateFromStringDayFormat(String dateValue) {
        if (dateValue == null || dateValue.equals("")) {
            return null;
        }

        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range fields, so a month of 13 or a day of 32 is logged
        // and gives null instead of rolling over.
        sdfSource.setLenient(false);

        SimpleDateFormat sdf = new SimpleDateFormat("dd-mm-yyyy");
        sdf.setLenient(false);

        Date date = null;

        try {
            date = sdfSource.parse(dateValue);
        } catch (Exception e) {
            Log.e("PARSE_ERROR", e.getMessage());
        }

        return date;
    }

    /**
     * From a 1-based month, start is its first day moved back monthsLeft months, end is the day
     * before its first day moved forward monthsRight months. Month "3" with monthsLeft 1 and
     * monthsRight 2 gives the first of February to the last of April; Calendar.add carries year
     * ends. Non-numeric input throws NumberFormatException.
     */
    public static String[] getSafeDateFromYearMonth(String year, String month, int monthsLeft, int monthsRight) {
        String[] arrDateRange = new String[2];
        Date currdate = new Date();
        Calendar myCal = new GregorianCalendar();
        myCal.set(Calendar.YEAR, Integer.parseInt(year));
        myCal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        myCal.set(Calendar.DAY_OF_MONTH, 1);
        myCal.add(Calendar.MONTH, -monthsLeft);
        arrDateRange[0] = getStringFromDate(myCal.getTime());
        myCal.add(Calendar.MONTH, monthsLeft + monthsRight);
        myCal.add(Calendar.DAY_OF_YEAR, -1);
        arrDateRange[1] = getStringFromDate(myCal.getTime());
        return arrDateRange;
    }

    /**
     * Range runs from today to the same day CACHE_ONCOMING_MONTH months ahead.
     */
    public static String[] getOncomingDates(String year, String month) {
        String[] arrDateRange = new String[2];
        Date currdate = new Date();
        Calendar myCal = new GregorianCalendar();
        arrDateRange[0] = getStringFromDate(myCal.getTime());
        myCal.add(Calendar.MONTH, ApplicationModel.CACHE_ONCOMING_MONTH);
        arrDateRange[1] = getStringFromDate(myCal.getTime());
        return arrDateRange;
    }

    public static String getProperZipcode(String zipcode) {
        if (zipcode == null || zipcode.equals("")) {
            return null;
        }

        // Spaces are removed and letters uppercased first, so "1234 ab" becomes "1234AB"; text not
        // six characters long, with a non-numeric first four or end letters outside A to Z, gives
        // null.
        zipcode = zipcode.trim().replace(" ", "").toUpperCase();
        int length = zipcode.length();

        if (length != 6) {
            return null;
        }

        try {
            int numbers = Integer.parseInt(zipcode.substring(0, 4));
            char letter1 = zipcode.charAt(4);
            char letter2 = zipcode.charAt(5);

            if ((letter1 < 'A' || letter1 > 'Z' || letter2 < 'A' || letter2 > 'Z')) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return zipcode;
    }


    public static String getDateInFormat(String strDate) {
        String strFinalDate;
        try {
            // Turns "yyyy-MM-ddTHH:mm:ss" into "dd-MM-yy HH:mm", dropping seconds; on any failure,
            // null included, the input comes back unchanged.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(strDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            strFinalDate = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault()).format(date);
            return strFinalDate;
        } catch (Exception e) {
            e.printStackTrace();
            return strDate;
        }
    }

    /**
     * Negative increments move backwards, Calendar carries across month and year ends, and a null
     * date throws.
     */
    public static Date getIncrementDaysInDate(Date currDate, int incrementIndex) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currDate);
        calendar.add(Calendar.DATE, incrementIndex);
        return calendar.getTime();
    }
}
