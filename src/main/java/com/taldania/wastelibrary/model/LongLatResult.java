/*
 * Reads a JSON result's geometry.location object into a LongLat through the inner Geometry class.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class LongLatResult {

    public class Geometry {
        @SerializedName("location") public LongLat location;
    }

    @SerializedName("geometry") public Geometry geometry;

}
