/*
 * Gson model of a latitude and longitude pair, both kept as strings.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class LongLat {

    @SerializedName("lat") public String lat;
    @SerializedName("lng") public String lng;


}
