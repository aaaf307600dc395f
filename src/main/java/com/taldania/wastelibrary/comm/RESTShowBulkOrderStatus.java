/*
 * Builds a ShowBulkOrderStatus request that sends the given code under the capitalised key
 * ExternalOrderCode.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

/**
 * ShowBulkOrderStatus API
 */

public class RESTShowBulkOrderStatus extends RESTBase {

    /**
     * Constructor with orderID
     *
     * @param orderID    external order code for bulk litter order
     */
    public RESTShowBulkOrderStatus(String orderID) {
        try{
            param.put("ExternalOrderCode", orderID);
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "ShowBulkOrderStatus";
    }

    /**
     * Carries a subset of the save-order response fields: ID, status, order code, invoice number
     * and payment status, without the receipt fields.
     */
    public static class Response {
        public int ID;
        public int status;
        public String externalOrderCode;
        public String invoiceNumber;
        public String paymentStatus;
    }
}
