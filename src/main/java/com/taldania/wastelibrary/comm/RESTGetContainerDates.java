/*
 * Asks GetContainerDates for the collection dates of one address between two dates, taking the
 * unique ID and community from the Address object and passing both date strings through as given.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONException;

public class RESTGetContainerDates extends RESTBase {

    public RESTGetContainerDates(
            Address address,
            String startDate,
            String endDate) {

        try {
            param.put("uniqueAddressID", address.unique);
            param.put("community", address.community);
            param.put("startDate", startDate);
            param.put("endDate", endDate);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName() { return "GetContainerDates"; }
}
