/*
 * Requests the GetConfigurations action for one community, sent under the capitalised key
 * Community; a failed put is only printed.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTGetConfigurations extends RESTBase {

    public RESTGetConfigurations(String community)
    {
        try
        {
            param.put("Community", community);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName()
    {
        return "GetConfigurations";
    }
}
