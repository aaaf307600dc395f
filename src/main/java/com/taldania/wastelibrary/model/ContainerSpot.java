/*
 * Gson model of one container spot, read from capitalized JSON member names, with its list of
 * containers; absent members keep the empty-string or empty-list defaults.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ContainerSpot {
    @SerializedName("Unique") public String unique = "";
    @SerializedName("Code") public String code = "";
    @SerializedName("WasteCode") public String wasteCode = "";
    @SerializedName("Description") public String description = "";
    @SerializedName("ContainerList") public List<Container> containerList = new ArrayList<Container>();

}
