/*
 * Gson key/value pair for a price; only value gets an empty default, key starts null.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

public class Prices {
    @SerializedName("key")
    public String key;

    @SerializedName("value")
    public String value;

    {
        value = "";
    }
}
