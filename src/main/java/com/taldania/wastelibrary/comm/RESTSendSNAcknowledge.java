/*
 * Builds a SendSNAcknowledge request carrying only the device token and waste type in the
 * inherited param object; a JSONException is printed and leaves param partly filled.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

/**
 * SendSNAcknowledge API
 */

public class RESTSendSNAcknowledge extends RESTBase {

    /**
     * @param deviceToken   device token
     * @param wasteType     waste type
     */
    public RESTSendSNAcknowledge(String deviceToken, String wasteType) {
        try{
            param.put("deviceToken", deviceToken);
            param.put("wasteType", wasteType);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "SendSNAcknowledge";
    }
}
