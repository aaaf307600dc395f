/*
 * Requests ListContainersOnAddress for the given Address, sending only its unique ID under
 * uniqueAddressID; every other Address field is ignored.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONException;

public class RESTListContainersOnAddress extends RESTBase {

    public RESTListContainersOnAddress(
            Address address) {

        try {
            param.put("uniqueAddressID", address.unique);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName() { return "ListContainersOnAddress"; }
}
