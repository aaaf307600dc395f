/*
 * Names the GetAdvertorialItem action and supplies Response, a plain holder for an item's ID,
 * message details and end date.
 */
package com.taldania.wastelibrary.comm;

public class RESTGetAdvertorialItem extends RESTBase {

    @Override
    public String getActionName()
    {
        return "GetAdvertorialItem";
    }

    public static class Response{
        public int ID;
        public String MessageDetails;
        public String MessageEndDate;


    }
}
