/*
 * Gson model for version info: display text, a mandatory flag and a store URL.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class AppVersion{
    @SerializedName("text")
    public String text;
    @SerializedName("mandatory")
    public Boolean mandatory;
    @SerializedName("storeUrl")
    public String storeUrl;

}
