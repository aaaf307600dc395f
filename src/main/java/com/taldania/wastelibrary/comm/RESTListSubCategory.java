/*
 * Names the ListSubCategory action; the empty constructor adds no parameters.
 */
package com.taldania.wastelibrary.comm;

public class RESTListSubCategory extends RESTBase {

    public RESTListSubCategory() {

    }

    @Override
    public String getActionName()
    {
        return "ListSubCategory";
    }
}
