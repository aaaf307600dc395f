package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTSendOrderRequest extends RESTBase{
    /**
     * When initial this REST for order requesting, address is a source parcel about where it is come from and will come to.
     *
     * @param address   an address container when parcel is sent from/to
     * @param orderType order type of order
     * @param wasteType waste type
     * @param latitude  where is your latitude
     * @param longitude where is your longitude
     * @param owner     owner information
     */
    public RESTSendOrderRequest(Address address, int orderType, String wasteType, double latitude, double longitude, JSONObject owner) {

        // address must be non-null; only JSONException is caught, so a null address throws out of
        // the constructor.
        super();

        try {
            param.put("source", "ANDROID");
            param.put("uniqueID", address.unique);
            param.put("zipCode", address.zipCode);
            param.put("houseNumber", address.houseNumber);
            param.put("houseLetter", address.houseLetter);
            param.put("houseNumberAddition", address.houseNumberAddition);
            param.put("houseNumberIndication", address.houseNumberIndication);
            param.put("street", address.street);
            param.put("city", address.city);
            param.put("community", address.community);
            param.put("orderType", orderType);
            param.put("wasteType", wasteType);
            // put rejects NaN or infinite doubles with JSONException; after the printed trace, the
            // remaining keys, owner included, are missing.
            param.put("latitude", latitude);
            param.put("longitude",longitude);
            // owner is nested as a single object under the owner key; its fields are built by the
            // caller.
            param.put("owner", owner);

        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "SendOrderRequest";
    }
}
