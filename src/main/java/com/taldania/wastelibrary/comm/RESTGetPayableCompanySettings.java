/*
 * Requests GetPayableCompanySettings; the empty constructor puts no parameters of its own.
 */
package com.taldania.wastelibrary.comm;

public class RESTGetPayableCompanySettings extends RESTBase {

    public RESTGetPayableCompanySettings()
    {
    }

    @Override
    public String getActionName()
    {
        return "GetPayableCompanySettings";
    }
}
