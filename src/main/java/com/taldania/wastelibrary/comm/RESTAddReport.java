/*
 * Builds the AddReport request body through one of two constructors: one takes category names and
 * IDs with an Address object for the reporter, the other takes a container code and the reporter's
 * address as separate strings. Both replace a blank email with the tempEmail setting, send source
 * as ANDROID and Base64-encode the picture bytes, after which RESTBase adds the token and posts
 * the body.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.database.SettingDAO;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTAddReport extends RESTBase {
	/**
	 * Report type strings offered to callers; the constructors do not check reportType against
	 * them, so any string is sent unchanged.
	 */
	public static final String TYPE_FULL = "FULL";
	public static final String TYPE_FORGOTTEN = "FORGOTTEN";
	public static final String TYPE_LITTER = "LITTER";
	public static final String TYPE_PUBLIC_SPACE = "PUBLICSPACE";

    /**
     * Copies each argument into the body under its own key and flattens userAddress into the
     * userZipCode, userCity, userStreet and user house-number keys; a JSONException from put is
     * printed and the keys after it are skipped.
     */
    public RESTAddReport(String category, String subCategory, String subSubCategory, String categoryID, String subCategoryID,
                         byte[] pictureBase64, String description, String latitude, String longitude, String city,
                         String zipCode, String houseNumber, String houseLetter, String street, String reportType,
                         String subReportType, String userEmail, String userPhoneNumber, Address userAddress, JSONObject extraData) {

        // A null, empty or whitespace-only email is replaced by the tempEmail value read through
        // SettingDAO; a non-blank email keeps its surrounding spaces, because trim is used only
        // for the test.
        userEmail = userEmail != null && !userEmail.trim().equals("") ? userEmail : new SettingDAO().getItemOrNew("tempEmail").value;

        try {
            param.put("source", "ANDROID");
            param.put("category", category);
            param.put("subCategory", subCategory);

            // SubSubCategory, spelled with a capital S, is put only when subSubCategory is not the
            // empty string; a null value passes the test, and org.json's put with null stores no
            // key.
            if (!"".equals(subSubCategory))
                param.put("SubSubCategory", subSubCategory);

            param.put("categoryID", categoryID);
            param.put("subCategoryID", subCategoryID);

            // A null picture is encoded as a single zero byte, so the key is still filled.
            param.put("pictureBase64", getBase64Encoding(pictureBase64));

            param.put("description", description);
            param.put("latitude", latitude);
            param.put("longitude", longitude);
            param.put("city", city);
            param.put("zipCode", zipCode);
            param.put("houseNumber", houseNumber);
            param.put("houseLetter", houseLetter);
            param.put("street", street);
            param.put("reportType", reportType);
            param.put("subReportType", subReportType);
            param.put("userEmail", userEmail);
            param.put("userPhoneNumber", userPhoneNumber);
            // userAddress must be non-null. A NullPointerException here escapes the JSONException
            // handler and leaves the constructor.
            param.put("userZipCode", userAddress.zipCode);
            param.put("userCity", userAddress.city);
            param.put("userStreet", userAddress.street);
            param.put("userHouseNumber", userAddress.houseNumber);
            param.put("userHouseLetter", userAddress.houseLetter);
            param.put("userHouseNumberAddition", userAddress.houseNumberAddition);
            param.put("userHouseNumberIndication", userAddress.houseNumberIndication);
            param.put("extraData", extraData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant taking a containerCode and the reporter's address as separate strings; subCategorys
     * is sent under subCategory, and no SubSubCategory or subCategoryID key is set.
     */
    public RESTAddReport(byte[] pictureBase64, String city, String containerCode, String description, String houseNumber,
                         String houseLetter, String latitude, String longitude, String street, String reportType,
                         String subReportType, String zipCode, String categoryID, JSONObject extraData, String userEmail,
                         String userHouseNumber, String userHouseLetter, String userHouseNumberAddition,
                         String userHouseNumberIndication, String userPhoneNumber, String userZipCode, String userCity, String userStreet,
                         String category, String subCategorys) {
        SettingDAO settingDAO = new SettingDAO();

        // Same email fallback as the other constructor, read through the local SettingDAO
        // instance.
        userEmail = userEmail != null && !userEmail.trim().equals("") ? userEmail : settingDAO.getItemOrNew("tempEmail").value;

        try {
            param.put("source", "ANDROID");
            param.put("pictureBase64", getBase64Encoding(pictureBase64));
            param.put("city", city);
            param.put("containerCode", containerCode);
            param.put("description", description);
            param.put("houseNumber", houseNumber);
            param.put("houseLetter", houseLetter);
            param.put("latitude", latitude);
            param.put("longitude", longitude);
            param.put("street", street);
            param.put("reportType", reportType);
            param.put("subReportType", subReportType);
            param.put("zipCode", zipCode);
            param.put("categoryID", categoryID);
            param.put("extraData", extraData);
            param.put("userEmail", userEmail);
            param.put("userHouseNumber", userHouseNumber);
            param.put("userHouseLetter", userHouseLetter);
            param.put("userHouseNumberAddition", userHouseNumberAddition);
            param.put("userHouseNumberIndication", userHouseNumberIndication);
            param.put("userPhoneNumber", userPhoneNumber);
            param.put("userZipCode", userZipCode);
            param.put("userCity", userCity);
            param.put("userStreet", userStreet);
            param.put("category", category);
            param.put("subCategory", subCategorys);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps null for a one-element array holding 0 so encodeBytes is never called with null; the
     * method is protected, so a subclass may override the encoding.
     */
    protected String getBase64Encoding(byte[] pictureBase64) {
        return Base64.encodeBytes( pictureBase64==null ? new byte[]{0} :  pictureBase64);
    }

    @Override
	public String getActionName() {
		return "AddReport";
	}
}
