/*
 * Requests the GetLitterCategory action for one city, put under the key city; a failed put is only
 * printed.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTGetLitterCategory extends RESTBase {

    public RESTGetLitterCategory(String city)
    {
        try
        {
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
        return "GetLitterCategory";
    }
}
