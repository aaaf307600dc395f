/*
 * Gson model of a waste appointment read from capitalised JSON keys; both dates and the status are
 * kept as raw strings.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class WasteAppointment {

    @SerializedName("ID")
    public int id;

    @SerializedName("AddressUnique")
    public String addressUnique;

    @SerializedName("AppointmentDate")
    public String appointmentDate;

    @SerializedName("CompanyID")
    public int companyID;

    @SerializedName("WasteType")
    public String wasteType;

    @SerializedName("Status")
    public String status;

    @SerializedName("Date")
    public String date;

}
