/*
 * Gson model of a waste container location with address, container and filter data. Its inner
 * deserializer parses the JSON with a plain Gson, looks the location's type up through the
 * AbstractConfigurator singleton, and shifts latitude and/or longitude by one of two small static
 * offsets chosen by which configured waste code matches. Instance initializers give most strings
 * and the filter list non-null defaults, so keys missing from the JSON leave empty values rather
 * than null.
 */
package com.taldania.wastelibrary.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.taldania.wastelibrary.AbstractConfigurator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class NewContainerLocation {

    /**
     * Being a non-static inner class, an instance can only be created with an enclosing
     * NewContainerLocation instance.
     */
    public class ContainerLocationDeserializer implements JsonDeserializer<NewContainerLocation> {

        @Override
        public NewContainerLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A fresh Gson with no registered adapters, so this parse does not come back into this
            // deserializer.
            Gson gson = new Gson();
            // Gson builds the object through the no-argument constructor, so the instance
            // initializers below run and absent keys keep their empty defaults.
            NewContainerLocation containerLocation = gson.fromJson(json, NewContainerLocation.class);

            // The checks below compare the code of the found definition, not the raw type string,
            // with each configured waste code.
            AbstractConfigurator.GarbageDefinition garbageDefinition = AbstractConfigurator.getInstance().garbages.byCode(containerLocation.type);

            // Separate ifs, not else-if, so if two configured codes were equal both shifts would
            // add up. Example: a grey location at latitude 52.0 ends near 52.0001; the float
            // offset widened to double is close to, not exactly, 0.0001.
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().greyWaste.code)) {
                containerLocation.longitude += displacement;
                containerLocation.latitude += displacement;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().greenWaste.code)) {
                containerLocation.longitude += displacement_half;
                containerLocation.latitude += displacement_half;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().paperWaste.code)) {
                containerLocation.latitude += displacement_half;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().plasticWaste.code)) {
                containerLocation.latitude += displacement;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().glassWaste.code)) {
                containerLocation.longitude += displacement;
                containerLocation.latitude += displacement;
            }
            // Textile, vet, transfer point and diapers all get a full longitude and half latitude
            // shift, so they end at the same offset from their parsed point.
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().textileWaste.code)) {
                containerLocation.longitude += displacement;
                containerLocation.latitude += displacement_half;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().vetWaste.code)) {
                containerLocation.longitude += displacement;
                containerLocation.latitude += displacement_half;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().transferPointWaste.code)) {
                containerLocation.longitude += displacement;
                containerLocation.latitude += displacement_half;
            }
            if (garbageDefinition.code.equals(AbstractConfigurator.getInstance().diapersWaste.code)) {
                containerLocation.longitude += displacement;
                containerLocation.latitude += displacement_half;
            }
            return containerLocation;
        }
    }

    /**
     * Static and not final: a change here affects every later deserialization.
     */
    static float displacement      = 0.0001f;
    static float displacement_half = 0.00005f;

    @SerializedName("latitude")
    public double latitude;

    @SerializedName("longitude")
    public double longitude;

    @SerializedName("type")
    public String type;
    @SerializedName("containerNumber")
    public String containerNumber;
    public static class filter {
        @SerializedName("communities")
        public String communities;

        public filter(String communities) {
            this.communities = communities;
        }

        {
            // Runs before the constructor body, so the constructor argument replaces this empty
            // default.
            communities = "";
        }
    }

    @SerializedName("externalId")
    public String externalId;
    @SerializedName("ID")
    public int id;
    @SerializedName("street")
    public String street;
    @SerializedName("houseNumber")
    public String houseNumber;
    @SerializedName("locationRemark")
    public String locationRemark;
    @SerializedName("AccessType")
    public String accessType;
    @SerializedName("ZipCode")
    public String zipCode;

    public int resId;

    /**
     * Joins seven fields with '+' in fixed order; an empty field leaves adjacent separators, e.g.
     * street 'Main', houseNumber '' and remark 'corner' give 'Main++corner', and type, which has
     * no default, prints as 'null' if unset.
     */
    public String getFullMarkerText(){
        return type + "+" + street + "+" + houseNumber + "+" + locationRemark + "+" + containerNumber + "+" + externalId + "+" + zipCode;
    }
    @SerializedName("category")
    public String category;

    @SerializedName("filter")
    public List<filter> filterList;

    {
        containerNumber = "";
        externalId = "";
        street = "";
        houseNumber = "";
        locationRemark = "";
        zipCode = "";
        category = "";
        filterList = new ArrayList<>();
    }

    @SerializedName("wasteTypeID")
    public String wasteTypeID;

    {
        wasteTypeID = "";

    }

    @SerializedName("city")
    public String city;

    {
        city = "";
    }

}
