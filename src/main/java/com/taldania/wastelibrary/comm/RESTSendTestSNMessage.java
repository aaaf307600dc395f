package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTSendTestSNMessage extends RESTBase {

    /**
     * @param deviceToken   device token
     * @param deviceSerial  device serial
     * @param addressUnique address unique id, not sent
     */
    public RESTSendTestSNMessage(String deviceToken, String deviceSerial, String addressUnique) {
        // Sends only platform, token and serial; addressUnique is accepted but ignored, so any
        // value gives the same request.
        try {
            param.put("platform", "ANDROID");
            param.put("deviceToken", deviceToken);
            param.put("deviceSerial", deviceSerial);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "SendTestSNMessage";
    }
}
