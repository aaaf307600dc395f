/*
 * Builds a SendTextileOrder request from a TextileOrder. Address, pickup and location fields go at
 * the top level of the inherited param object, and the owner's contact details go into a nested
 * owner object.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.TextileOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTSendTextileOrder extends RESTBase {
    /**
     * Constructor REST SendTextileOrder API
     * @param textileOrder textile order information
     */
    public RESTSendTextileOrder(TextileOrder textileOrder) {
        super();
        try {
            param.put("source", "ANDROID");
            param.put("orderType", textileOrder.orderType);
            param.put("workOrderID", textileOrder.workOrderID);
            param.put("community", textileOrder.community);
            param.put("zipCode", textileOrder.zipCode);
            param.put("houseNumber", textileOrder.houseNumber);
            param.put("houseLetter", textileOrder.houseLetter);
            param.put("houseNumberAddition", textileOrder.houseNumberAddition);
            param.put("houseNumberIndication", textileOrder.houseNumberIndication);
            // The key here is pickupDate, unlike the pickUpDate key used by the bulk and payable
            // order requests.
            param.put("pickupDate", textileOrder.pickupDate);
            param.put("street", textileOrder.street);
            param.put("city", textileOrder.city);
            param.put("latitude", textileOrder.latitude);
            param.put("longitude", textileOrder.longitude);
            // textileOrder.owner must not be null, since reading its fields would throw a
            // NullPointerException that the JSONException handler does not catch.
            JSONObject owner = new JSONObject();
            owner.put("name", textileOrder.owner.name);
            owner.put("email", textileOrder.owner.email);
            owner.put("phoneNumber", textileOrder.owner.phoneNumber);
            // The address unique ID is sent only inside the owner object, under uniqueID.
            owner.put("uniqueID", textileOrder.addressUniqueID);
            param.put("owner", owner);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getActionName() {
        return "SendTextileOrder";
    }
}
