/*
 * Gson model of a public space report with category, address, type codes, a numeric status and
 * coordinates kept as strings. Status codes 0 to 7 each have a text constant, and getNameOfStatus
 * maps a code to that text.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class PublicSpaceReport {

    public static final String PSR_INCOMING_TEXT = "Incoming";
    public static final String PSR_NEW_TEXT = "New";
    public static final String PSR_READ_TEXT = "Read";
    public static final String PSR_SENT_TEXT = "Sent";
    public static final String PSR_DELETED_TEXT = "Deleted";
    public static final String PSR_UNPAID_TEXT = "Unpaid";
    public static final String PSR_PAID_TEXT = "Paid";
    public static final String PSR_SOLVED_TEXT = "Solved";

    public static final int PSR_INCOMING = 0;
    public static final int PSR_NEW = 1;
    public static final int PSR_READ = 2;
    public static final int PSR_SENT = 3;
    public static final int PSR_DELETED = 4;
    public static final int PSR_UNPAID = 5;
    public static final int PSR_PAID = 6;
    public static final int PSR_SOLVED = 7;

    /**
     * Each code is distinct, so the order of the checks does not change the result; any code
     * outside 0 to 7, e.g. 8, gives an empty string.
     */
    public static final String getNameOfStatus(int status) {
        if (status == PSR_DELETED)  return PSR_DELETED_TEXT;
        if (status == PSR_INCOMING) return PSR_INCOMING_TEXT;
        if (status == PSR_NEW)      return PSR_NEW_TEXT;
        if (status == PSR_READ)     return PSR_READ_TEXT;
        if (status == PSR_UNPAID)   return PSR_UNPAID_TEXT;
        if (status == PSR_PAID)     return PSR_PAID_TEXT;
        if (status == PSR_SENT)     return PSR_SENT_TEXT;
        if (status == PSR_SOLVED)   return PSR_SOLVED_TEXT;
        return "";
    }

    @SerializedName("ID")
    public int ID;

    @SerializedName("Category")
    public String Category;

    @SerializedName("SubCategory")
    public String SubCategory;

    @SerializedName("street")
    public String street;

    @SerializedName("houseNumber")
    public String houseNumber;

    @SerializedName("zipCode")
    public String zipCode;

    @SerializedName("reportType")
    public int reportType;

    @SerializedName("subReportType")
    public int subReportType;

    /**
     * Holds one of the PSR_ codes; getNameOfStatus turns it into its text.
     */
    @SerializedName("status")
    public int status;

    /**
     * Strings here, unlike the double coordinates of NewContainerLocation, so they must be parsed
     * before any arithmetic.
     */
    @SerializedName("latitude")
    public String latitude;

    @SerializedName("longitude")
    public String longitude;

}
