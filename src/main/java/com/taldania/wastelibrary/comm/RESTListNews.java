/*
 * Names the ListNews action and puts no parameters of its own.
 */
package com.taldania.wastelibrary.comm;

public class RESTListNews extends RESTBase {

    @Override
    public String getActionName()
    {
        return "ListNews";
    }
}
