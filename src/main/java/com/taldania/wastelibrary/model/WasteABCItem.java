/*
 * Gson model of a waste guide entry that may hold entries of its own type as subcategories.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class WasteABCItem extends AbstractDTO {

    /**
     * JSON 'categoryName' fills name.
     */
    @SerializedName("categoryName")
    public String name;

    @SerializedName("wasteType")
    public String wasteType;

    @SerializedName("description")
    public String description;

    @SerializedName("ID")
    public int id;
    public List<WasteABCItem> subCategories;

    {
        subCategories = new ArrayList<>();
    }

}
