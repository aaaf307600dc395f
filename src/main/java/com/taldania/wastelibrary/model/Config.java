/*
 * Named configuration whose Configurations payload stays a raw JsonElement tree for later parsing.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class Config {


    @SerializedName("ConfigName")
    String ConfigName;


    @SerializedName("Configurations")
    JsonElement Configurations;

}
