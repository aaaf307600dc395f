/*
 * Requests GetInformationScreenInfo without putting any parameters of its own.
 */
package com.taldania.wastelibrary.comm;

public class RESTGetInformationScreenInfo extends RESTBase {

    public RESTGetInformationScreenInfo() {

    }

    @Override
    public String getActionName()
    {
        return "GetInformationScreenInfo";
    }
}
