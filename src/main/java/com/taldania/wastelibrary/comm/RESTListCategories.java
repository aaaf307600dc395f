/*
 * Builds ListCategories requests from a report type and address data. Its four constructors each
 * put their own set of keys and share no code, so a key change must be made in each one that
 * should carry it.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONException;

public class RESTListCategories extends RESTBase {



    public RESTListCategories(String reportType, String community) {

        try {
            param.put("reportType", reportType);
            param.put("community", community);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixes reportType to PUBLICSPACE and sends the full address, nine keys in all, including
     * house number, letter, addition and indication.
     */
    public RESTListCategories(Address addres) {

        try {
            param.put("reportType", "PUBLICSPACE");
            param.put("zipCode", addres.zipCode);
            param.put("street", addres.street);
            param.put("city", addres.city);
            param.put("community",addres.community);
            param.put("houseNumber", addres.houseNumber);
            param.put("houseLetter", addres.houseLetter);
            param.put("houseNumberAddition", addres.houseNumberAddition);
            param.put("houseNumberIndication", addres.houseNumberIndication);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the caller's report type and the address with community taken from it, but leaves out
     * houseNumberAddition and houseNumberIndication.
     */
    public RESTListCategories(String reportType, Address addres) {

        try {
            param.put("reportType", reportType);
            param.put("zipCode", addres.zipCode);
            param.put("street", addres.street);
            param.put("city", addres.city);
            param.put("community", addres.community);
            param.put("houseNumber", addres.houseNumber);
            param.put("houseLetter", addres.houseLetter);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes community from the separate argument instead of the address and sends no house number,
     * addition or indication; only zip code, street, city and house letter come from the address.
     */
    public RESTListCategories(String reportType, Address addres, String community) {

        try {
            param.put("reportType", reportType);
            param.put("zipCode", addres.zipCode);
            param.put("street", addres.street);
            param.put("city", addres.city);
            param.put("houseLetter", addres.houseLetter);
            param.put("community",community );
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName()
    {
        return "ListCategories";
    }

}
