/*
 * Requests the container locations of a community with GetContainerLocations and turns the
 * returned data array into NewContainerLocation objects for a map. parseResult runs the base parse
 * first, then reads dataList entry by entry. It copies optional and required fields, turns blank
 * or null text into empty strings, and shifts each position by half the configured displacement
 * according to the container's waste type. Entries whose fields fail to read are logged and left
 * out.
 */
package com.taldania.wastelibrary.comm;

import android.util.Log;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.model.NewContainerLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTGetContainerLocations extends RESTBase {

    /**
     * Set only by parseResult, and it stays null when the response has no entries, so callers need
     * a null check, not just an empty check.
     */
    public List<NewContainerLocation> containerList;

    public RESTGetContainerLocations(String community) {

        try {
            param.put("Community", community);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName() { return "GetContainerLocations"; }

    @Override
    public void parseResult(JSONObject result_json) throws JSONException {

        // Runs the base parse first; the loop below then reads dataList.
        super.parseResult(result_json);

        float displacement = AbstractConfigurator.getInstance().DISPLACEMENT_VALUE;
        // Each shift is half the configured value: a DISPLACEMENT_VALUE of 0.0002 gives 0.0001, so
        // a grey container at latitude 52.0 and longitude 5.0 ends up at 52.0001, 5.0001. The
        // float is widened to double when added.
        float halfDisplacement = AbstractConfigurator.getInstance().DISPLACEMENT_VALUE/2;

        // A null or empty dataList leaves containerList unassigned, which on a fresh request means
        // null.
        if( dataList != null && dataList.length() > 0) {

            containerList = new ArrayList<NewContainerLocation>();

            for (int i = 0; i < dataList.length(); i++) {

                // The cast sits outside the per-entry try, so an entry that isn't a JSON object
                // throws out of parseResult and ends the whole loop, unlike field errors which
                // only drop their own entry.
                JSONObject dataObject = (JSONObject)dataList.get(i);

                try {
                    NewContainerLocation container = new NewContainerLocation();

                    // ID, externalID, ZipCode and AccessType are optional: when a key is absent
                    // the field keeps whatever a new NewContainerLocation holds.
                    if(dataObject.has("ID"))
                        container.id = dataObject.getInt("ID");
                    // type, longitude and latitude are required; a missing or unconvertible value
                    // throws, and the entry is logged and skipped.
                    container.type = dataObject.getString("type");

                    if(dataObject.has("externalID"))
                        container.externalId = dataObject.getString("externalID");

                    if(dataObject.has("ZipCode"))
                        container.zipCode = dataObject.getString("ZipCode");

                    if(dataObject.has("AccessType"))
                        container.accessType = dataObject.getString("AccessType");

                    container.longitude = dataObject.getDouble("longitude");
                    container.latitude = dataObject.getDouble("latitude");

                    // These seven text fields start as empty strings so that a parsed container
                    // never carries null in them.
                    container.containerNumber = "";
                    container.houseNumber = "";
                    container.street = "";
                    container.locationRemark = "";
                    container.category = "";
                    container.wasteTypeID="";
                    container.city = "";

                    // Each of these keys must be present or the entry is dropped; an empty value
                    // or the text null in any letter case counts as missing and leaves the empty
                    // string, so a street of "NULL" keeps street as "".
                    if(!dataObject.getString("containerNumber").equalsIgnoreCase("") && !dataObject.getString("containerNumber").equalsIgnoreCase("null"))
                        container.containerNumber = dataObject.getString("containerNumber");
                    if(!dataObject.getString("street").equalsIgnoreCase("") && !dataObject.getString("street").equalsIgnoreCase("null"))
                        container.street = dataObject.getString("street");
                    if(!dataObject.getString("houseNumber").equalsIgnoreCase("") && !dataObject.getString("houseNumber").equalsIgnoreCase("null"))
                        container.houseNumber = dataObject.getString("houseNumber");
                    if(!dataObject.getString("locationRemark").equalsIgnoreCase("") && !dataObject.getString("locationRemark").equalsIgnoreCase("null"))
                        container.locationRemark = dataObject.getString("locationRemark");
                    if(!dataObject.getString("category").equalsIgnoreCase("") && !dataObject.getString("category").equalsIgnoreCase("null"))
                        container.category = dataObject.getString("category");
                    if(!dataObject.getString("wasteTypeID").equalsIgnoreCase("") && !dataObject.getString("wasteTypeID").equalsIgnoreCase("null"))
                        container.wasteTypeID = dataObject.getString("wasteTypeID");
                    if(!dataObject.getString("city").equalsIgnoreCase("") && !dataObject.getString("city").equalsIgnoreCase("null"))
                        container.city = dataObject.getString("city");

                    // Offset each waste type slightly so markers at the same spot don't overlap
                    if (container.type.equals(AbstractConfigurator.getInstance().greyWaste.code)){
                        container.longitude = container.longitude + halfDisplacement;
                        container.latitude = container.latitude + halfDisplacement;
                    }

                    // The type checks are separate ifs using equals, so a type matching no
                    // configured code keeps its exact position, and if two configured codes were
                    // equal both shifts would add up.
                    if (container.type.equals(AbstractConfigurator.getInstance().greenWaste.code)){
                        container.longitude = container.longitude + halfDisplacement;
                        container.latitude = container.latitude - halfDisplacement;
                    }

                    if (container.type.equals(AbstractConfigurator.getInstance().paperWaste.code)){
                        container.longitude = container.longitude - halfDisplacement;
                        container.latitude = container.latitude + 0;
                    }

                    // Plastic here and glass below get the same north-west shift.
                    if (container.type.equals(AbstractConfigurator.getInstance().plasticWaste.code)){
                        container.longitude = container.longitude - halfDisplacement;
                        container.latitude = container.latitude + halfDisplacement;
                    }

                    if (container.type.equals(AbstractConfigurator.getInstance().glassWaste.code)){
                        container.longitude = container.longitude - halfDisplacement;
                        container.latitude = container.latitude + halfDisplacement;
                    }

                    if (container.type.equals(AbstractConfigurator.getInstance().textileWaste.code)){
                        container.longitude = container.longitude - halfDisplacement;
                        container.latitude = container.latitude - halfDisplacement;
                    }

                    // The vetWaste, kcaWaste, transferPointWaste and diapersWaste codes all take
                    // the same eastward shift with latitude unchanged.
                    if (container.type.equals(AbstractConfigurator.getInstance().vetWaste.code)){
                        container.longitude = container.longitude + halfDisplacement;
                        container.latitude = container.latitude + 0;
                    }

                    if (container.type.equals(AbstractConfigurator.getInstance().kcaWaste.code)){
                        container.longitude = container.longitude + halfDisplacement;
                        container.latitude = container.latitude + 0;
                    }

                    if (container.type.equals(AbstractConfigurator.getInstance().transferPointWaste.code)){
                        container.longitude = container.longitude + halfDisplacement;
                        container.latitude = container.latitude + 0;
                    }

                    if (container.type.equals(AbstractConfigurator.getInstance().diapersWaste.code)){
                        container.longitude = container.longitude + halfDisplacement;
                        container.latitude = container.latitude + 0;
                    }

                    // Only entries that got through every required read are added, in dataList
                    // order.
                    containerList.add(container);



                }
                catch (Exception e)
                {
                    // A failing entry is logged at info level under the upper-cased action name
                    // and the loop moves on, so one bad entry only drops itself.
                    Log.i(getActionName().toUpperCase(), "Error: " + e.getMessage());
                }

            }



        }
    }
}
