/*
 * Requests ListDistrictContainers around a position, sending latitude and longitude as the strings
 * the caller passed rather than as numbers.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTListDistrictContainers extends RESTBase {

    public RESTListDistrictContainers(String Latitude, String Longitude) {

        try {
            param.put("latitude", Latitude);
            param.put("longitude", Longitude);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName() { return "ListDistrictContainers"; }
}
