/*
 * Sends the ListCategories action with no parameters, unlike RESTListCategories, which sends
 * report type and address keys.
 */
package com.taldania.wastelibrary.comm;

public class RESTGetReportCategories extends RESTBase {

    public RESTGetReportCategories() {

    }

    @Override
    public String getActionName()
    {
        return "ListCategories";
    }
}
