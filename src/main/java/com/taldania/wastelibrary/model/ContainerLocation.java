/*
 * Maps one container location from JSON with Gson and, through an inner deserializer, shifts its
 * coordinates by a configured displacement, or half of it, chosen by waste type, so containers of
 * different types at one spot get distinct positions. The deserializer and getAnchorPointByType
 * both compare the type string against waste codes held by the AbstractConfigurator singleton.
 * getFullMarkerText joins the address fields into one plus-separated string.
 */
package com.taldania.wastelibrary.model;

import android.graphics.PointF;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.taldania.wastelibrary.AbstractConfigurator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ContainerLocation {
    /**
     * Gson builds instances through the implicit no-argument constructor, so members absent from
     * the JSON keep these empty defaults, and absent coordinates stay 0.0; type has no default and
     * stays null.
     */
    @SerializedName("containerNumber") public String containerNumber = "";
    @SerializedName("latitude") public double latitude;
    @SerializedName("longitude") public double longitude;
    @SerializedName("street") public String street = "";
    @SerializedName("houseNumber") public String houseNumber = "";
    @SerializedName("locationRemark") public String locationRemark = "";
    @SerializedName("type") public String type;
    @SerializedName("category") public String category = "";
    @SerializedName("filter") public List<filter> filterList = new ArrayList<>();
    @SerializedName("wasteTypeID") public String wasteTypeID = "";
    @SerializedName("city") public String city = "";

    public static class filter {
        @SerializedName("communities") public String communities = "";
    }

    /**
     * Being a non-static inner class, it can only be created through an existing ContainerLocation
     * instance.
     */
    public class ContainerLocationDeserializer implements JsonDeserializer<ContainerLocation> {
        /**
         * Both offsets are read once, when the deserializer is created; with a configured value of
         * 0.0002 they are 0.0002 and 0.0001.
         */
        float displacement = AbstractConfigurator.getInstance().DISPLACEMENT_VALUE;
        float displacement_half = AbstractConfigurator.getInstance().DISPLACEMENT_VALUE / 2;

        @Override
        public ContainerLocation deserialize(
                JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // A fresh Gson without this adapter parses the fields, so parsing does not loop back
            // into deserialize.
            Gson gson = new Gson();
            ContainerLocation location = null;
            try {
                location = gson.fromJson(json, ContainerLocation.class);
            } catch (JsonSyntaxException e) {
                // perform alternative parsing
                JsonObject jsonObject = json.getAsJsonObject();
                JsonElement element = null;
                // JsonObject.add stores a null value as JsonNull, so the retry reads filter as
                // null instead of the value that made the first parse throw. This edits the
                // caller's tree in place, and a failure anywhere else throws again.
                jsonObject.add("filter", element);
                location = gson.fromJson(json, ContainerLocation.class);
            }
            // The checks are independent, so a type matching several codes collects every matching
            // shift, and a null type matches none. With a displacement of 0.0002, a grey container
            // at 52.0, 5.0 moves to 52.0002, 5.0002.
            if (AbstractConfigurator.getInstance().greyWaste.code.equals(location.type)) {
                location.longitude += displacement;
                location.latitude += displacement;
            }
            if (AbstractConfigurator.getInstance().greenWaste.code.equals(location.type)) {
                location.longitude += displacement_half;
                location.latitude += displacement_half;
            }
            // Only latitude moves here: by half for paper, and by the full value for plastic or
            // packages.
            if (AbstractConfigurator.getInstance().paperWaste.code.equals(location.type)) {
                location.latitude += displacement_half;
            }
            if (AbstractConfigurator.getInstance().plasticWaste.code.equals(location.type)
                    || AbstractConfigurator.getInstance().packagesWaste.code.equals(location.type)) {
                location.latitude += displacement;
            }
            if (AbstractConfigurator.getInstance().glassWaste.code.equals(location.type)) {
                location.longitude += displacement;
                location.latitude += displacement;
            }
            // Textile, vet and transfer point get the same shift, so those three still coincide
            // with each other; grey and glass likewise share one shift.
            if (AbstractConfigurator.getInstance().textileWaste.code.equals(location.type)) {
                location.longitude += displacement;
                location.latitude += displacement_half;
            }
            if (AbstractConfigurator.getInstance().vetWaste.code.equals(location.type)) {
                location.longitude += displacement;
                location.latitude += displacement_half;
            }
            if (AbstractConfigurator.getInstance().transferPointWaste.code.equals(location.type)) {
                location.longitude += displacement;
                location.latitude += displacement_half;
            }
            return location;
        }
    }

    /**
     * Null fields print as "null". With type "A", street "Main", houseNumber "12", an empty remark
     * and number "C1" it gives "A+Main+12++C1".
     */
    public String getFullMarkerText() {
        return type + "+" + street + "+" + houseNumber + "+" + locationRemark + "+" + containerNumber;
    }

    /**
     * Branches are tried in order and the first matching code wins; null or any other code gets
     * 0.5, 0.75.
     */
    public static PointF getAnchorPointByType(String wasteCode) {
        if (AbstractConfigurator.getInstance().plasticWaste.code.equals(wasteCode) ||
                AbstractConfigurator.getInstance().packagesWaste.code.equals(wasteCode)) {
            return new PointF(0.20f, 0.75f);
        } else if (AbstractConfigurator.getInstance().greenWaste.code.equals(wasteCode)) {
            return new PointF(0.40f, 1.0f);
        } else if (AbstractConfigurator.getInstance().greyWaste.code.equals(wasteCode)) {
            return new PointF(0.60f, 1.0f);
        } else if (AbstractConfigurator.getInstance().paperWaste.code.equals(wasteCode)) {
            return new PointF(0.80f, 0.75f);
        } else if (AbstractConfigurator.getInstance().textileWaste.code.equals(wasteCode)) {
            return new PointF(0.40f, 0.50f);
        } else if (AbstractConfigurator.getInstance().glassWaste.code.equals(wasteCode)) {
            return new PointF(0.60f, 0.50f);
        }
        return new PointF(0.5f, 0.75f);
    }

}
