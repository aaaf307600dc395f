/*
 * Requests GetContainerDetails for one container, sending latitude, longitude and container ID.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.NewContainerLocation;

import java.util.List;

import org.json.JSONException;

public class RESTGetContainerDetails extends RESTBase {

    public List<NewContainerLocation> containerList;

    public RESTGetContainerDetails(
            String Latitude,
            String Longitude,
            String ID
            ) {

        // The coordinates go into the body as strings, not numbers, so they carry exactly the text
        // the caller formatted.
        try {
            param.put("latitude", Latitude);
            param.put("longitude", Longitude);
            param.put("containerID", ID);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName() { return "GetContainerDetails"; }
}
