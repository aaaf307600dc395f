/*
 * Gson model pairing a waste type with a day count; the fields are package-private and have no
 * setters.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class ContainerWasteTypes {

    @SerializedName("_wasteType") String wasteType;
    @SerializedName("_daysLeft") int daysLeft;

    public String getWasteType() {
        return wasteType;
    }

    public int getDaysLeft() {
        return daysLeft;
    }
}
