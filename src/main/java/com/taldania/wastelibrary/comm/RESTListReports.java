/*
 * Requests ListReports for a report type, with statusTypes listing Incoming, New, Read and Sent in
 * that order, optionally adding the address's city.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONArray;
import org.json.JSONException;

public class RESTListReports extends RESTBase {


   /**
    * The address form adds only addres.city; no other Address field is sent.
    */
   public RESTListReports(String reportType, Address addres) {

       JSONArray arrayStatus = new JSONArray();
       arrayStatus.put("Incoming");
       arrayStatus.put("New");
       arrayStatus.put("Read");
       arrayStatus.put("Sent");
       try {
           param.put("reportType", reportType);
           param.put("statusTypes",arrayStatus );
           param.put("city",addres.city);
       }
       catch (JSONException e) {
           e.printStackTrace();
       }
   }


    /**
     * Both constructors build the same four-status array separately, so a change to the status
     * list must be made in each.
     */
    public RESTListReports(String reportType) {

        JSONArray arrayStatus = new JSONArray();
        arrayStatus.put("Incoming");
        arrayStatus.put("New");
        arrayStatus.put("Read");
        arrayStatus.put("Sent");
        try {
            param.put("reportType", reportType);
            param.put("statusTypes",arrayStatus );
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName()
    {
        return "ListReports";
    }

}
