/*
 * Gson model of an order type with day limit and days left as strings; the available waste types
 * are kept as raw JSON and only turned into a list when asked for.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class Order {

    @SerializedName("dayLimit")
    String dayLimit;

    @SerializedName("dayLeft")
    String dayLeft;

    /**
     * The JSON key 'ID' lands in orderType.
     */
    @SerializedName("ID")
    int orderType;

    @SerializedName("typeName")
    String typeName;



    @SerializedName("_availableWasteTypes")
    JsonElement availableWasteTypes;

    public String getTypeName() {
        return typeName;
    }

    public String getConvertedTypeName() {
        return convertTypeName(typeName);
    }

    public String getDayLimit() {
        return dayLimit;
    }

    public String getDayLeft() {
        return dayLeft;
    }

    public int getOrderType() {
        return orderType;
    }

    /**
     * Parses the raw JSON on each call into a new list; a missing value or anything other than an
     * array gives an empty list.
     */
    public List<ContainerWasteTypes> getAvailableWasteTypes() {
        List<ContainerWasteTypes> wasteTypes = new ArrayList<>();
        if (availableWasteTypes != null && availableWasteTypes.isJsonArray()) {
            wasteTypes = new Gson().fromJson(availableWasteTypes, new TypeToken<List<ContainerWasteTypes>>() {
            }.getType());
        }
        return wasteTypes;
    }

    private String convertTypeName(String apiName){
        // Known API codes map to Dutch labels and other codes come back unchanged; switching on a
        // null string throws NullPointerException.
        switch (apiName) {
            case "CONTAINERPICKUP":
                return "Mijn container ledigen";
            case "BULKLITTER":
                return "Grofvuil";
            case "BESTBAG":
                return "Bestgoed-zakken";
            case "DOGPOOBAG":
                return "Hondenpoepzakken";
            case "PLASTICBAG":
                return "PMD-zakken";
            case "TEXTILEBAG":
                return "Textielzak";
            default:
                return apiName;
        }
    }

}
