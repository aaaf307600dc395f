/*
 * Asks GetLitterPickUpDate for pickup dates of an address, given by its unique ID alone or
 * together with an array of items.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONArray;
import org.json.JSONException;

public class RESTGetLitterPickUpDate extends RESTBase {

    public RESTGetLitterPickUpDate(String addressUniqueId)
    {
        try
        {
            param.put("addressUniqueId", addressUniqueId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * This form adds the caller's array under itemUnique alongside the address ID.
     */
    public RESTGetLitterPickUpDate(String addressUniqueId, JSONArray array)
    {
        try
        {
            param.put("addressUniqueId", addressUniqueId);
            param.put("itemUnique", array);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName()
    {
        return "GetLitterPickUpDate";
    }
}
