package com.taldania.wastelibrary.comm;

import org.json.JSONException;

/**
 * UnregisterServerNotification API
 */

public class RESTUnregisterServerNotification extends RESTBase {

    /**
     * Constructor with deviceToken, deviceSerial, addressUnique
     * @param deviceToken   device token
     * @param deviceSerial  device serial
     * @param addressUnique address unique
     */
    public RESTUnregisterServerNotification(String deviceToken, String deviceSerial, String addressUnique) {
        // Sends the same platform, token, serial and addressUnique keys as
        // RESTRegisterServerNotification, without dayBefore and time.
        try {
            param.put("platform", "ANDROID");
            param.put("deviceToken", deviceToken);
            param.put("deviceSerial", deviceSerial);
            param.put("addressUnique", addressUnique);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "UnregisterServerNotification";
    }
}
