/*
 * Plain holder for a report: description, category id, address parts, location hints, a
 * report-back value and an attachment name and data. The initializer gives every string field an
 * empty default; dateTimeHappening has none and starts null.
 */
package com.taldania.wastelibrary.model;

import java.util.Date;

public class Report {

    public String description;
    public String categoryId;
    public String street;
    public String houseNumber;
    public String houseLetter;
    public String zipCode;
    public String city;
    public String near;
    public String locationType;
    public String reportBack;
    public String appendixName;
    public String appendixData;
    public Date dateTimeHappening;


    {
        description = "";
        categoryId = "";
        street = "";
        houseNumber = "";
        houseLetter = "";
        zipCode = "";
        city = "";
        near = "";
        locationType = "";
        reportBack = "";
        appendixName = "";
        appendixData = "";
    }
}
