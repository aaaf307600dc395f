/*
 * Gson model of a location with address parts, coordinates kept as strings and its container
 * spots. Absent string members keep empty defaults, while containerSpotList stays null when
 * absent; type has no serialized name, so Gson maps it by its field name.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Location {

    @SerializedName("Unique") public String unique = "";
    @SerializedName("Description") public String description = "";
    @SerializedName("LocationRemark") public String locationRemark = "";
    @SerializedName("Street") public String street = "";
    @SerializedName("HouseNumber") public String houseNumber = "";
    @SerializedName("City") public String city = "";
    public String type = "";

    @SerializedName("ReportCategory") public String reportCategory = "";
    @SerializedName("Latitude") public String latitude = "";
    @SerializedName("Longitude") public String longitude = "";
    @SerializedName("ContainerSpotList") public List<ContainerSpot> containerSpotList;
}
