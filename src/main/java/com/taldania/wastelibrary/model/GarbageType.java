/*
 * Gson model of a waste type code with its pickup dates; the no-argument constructor keeps the
 * empty defaults.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GarbageType {

    public GarbageType() {
    }

    public GarbageType(String code, List<Date> pickupDateList) {
        this.code = code;
        // Keeps the caller's list object, so later changes to that list show here.
        this.pickupDateList = pickupDateList;
    }

    @SerializedName("_pickupTypeText")
    public String code = "";

    @SerializedName("pickupDates")
    public List<Date> pickupDateList = new ArrayList<Date>();

}
