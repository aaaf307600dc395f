/*
 * Gson model pairing a description with an id, read from the capitalised keys Description and
 * Unique.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class ReportFormat {
    public ReportFormat() {}

    @SerializedName("Description")
    public String description;

    @SerializedName("Unique")
    public String unique;
}
