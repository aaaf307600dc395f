/*
 * Requests push messages for an address given by zip code, street, house number and city.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTGetPushMessages extends RESTBase {

    public RESTGetPushMessages(
            String zipCode,
            String street,
            String houseNumber,
            String city,
            String lastDate)
    {

        try
        {
            // lastDate is optional: when null the key is left out entirely, while the other four
            // are always put.
            if(lastDate != null)
            {
                param.put("lastDate", lastDate);
            }
            param.put("zipCode", zipCode);
            param.put("street", street);
            param.put("houseNumber", houseNumber);
            param.put("city", city);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName()
    {
        return "GetPushMessages";
    }
}
