/*
 * Builds the SaveBulkLitterOrder request from a BulkLitterOrder by copying its owner, address,
 * pickup, price and location fields into the inherited param object, while getActionName supplies
 * the action. The two constructors differ only in where orderDetails comes from and in the remark.
 * The first converts order.orders itself and never sends a remark. The second takes a ready
 * JSONArray from the caller. Response holds the fields of the reply to this action.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.BulkLitterOrder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SaveBulkLitterOrder API
 */
public class RESTSaveBulkLitterOrder extends RESTBase {

    /**
     * Constructor with bulk litter order
     *
     * @param order         bulk litter order
     */
    public RESTSaveBulkLitterOrder(BulkLitterOrder order) {
        try {
            //assembly the params input.
            param.put("source", "ANDROID");
            param.put("ownerName", order.name);
            param.put("email", order.email);
            param.put("telephone", order.phoneNumber);
            param.put("addressUniqueId", order.addressUniqueID);
            param.put("community", order.community);
            param.put("zipCode", order.zipCode);
            param.put("houseNumber", order.houseNumber);
            param.put("houseLetter", order.houseLetter);
            param.put("houseNumberAddition", order.houseNumberAddition);
            param.put("houseNumberIndication", order.houseNumberIndication);
            param.put("street", order.street);
            param.put("city", order.city);
            param.put("pickUpDate", order.pickupDate);
            param.put("totalPrice", order.totalPrice);
            // The order's totalQuantity is sent under the key indicateAmount; this class sends no
            // totalQuantity key.
            param.put("indicateAmount", order.totalQuantity);

            param.put("workOrderID", order.workOrderID);
            param.put("latitude", order.latitude);
            param.put("longitude", order.longitude);

            //order is JSON array
            JSONArray orderDetails = new JSONArray();
            // Each order line becomes one object with categoryName, categoryDescription and
            // quantity, kept in list order. An empty list sends an empty array. A null
            // order.orders throws a NullPointerException, which the JSONException handler does not
            // catch.
            for (BulkLitterOrder.OrderLine orderLine : order.orders) {
                JSONObject orderObj = new JSONObject();
                orderObj.put("categoryName", orderLine.categoryName);
                orderObj.put("categoryDescription", orderLine.categoryDescription);
                orderObj.put("quantity", orderLine.quantity);

                orderDetails.put(orderObj);
            }
            param.put("orderDetails", orderDetails);

            //payment status is "6" when the total price is 0, otherwise "5".
            param.put("paymentStatus", order.totalPrice ==0 ? "6" :"5");
        } catch (JSONException ex) {
            // A JSONException skips every put after the failing one and is only printed, so the
            // constructor still returns with a partly filled param.
            ex.printStackTrace();
        }
    }

    /**
     * Constructor with bulk litter order and prepared order details
     *
     * @param order         bulk litter order
     * @param orders        order details
     */
    public RESTSaveBulkLitterOrder(BulkLitterOrder order, JSONArray orders) {
        // Puts the same fields as the first constructor, but orders goes in as given, so the
        // caller decides its shape and contents.
        try {
            //assembly the params input.
            param.put("source", "ANDROID");
            param.put("ownerName", order.name);
            param.put("email", order.email);
            param.put("telephone", order.phoneNumber);
            param.put("addressUniqueId", order.addressUniqueID);
            param.put("community", order.community);
            param.put("zipCode", order.zipCode);
            param.put("houseNumber", order.houseNumber);
            param.put("houseLetter", order.houseLetter);
            param.put("houseNumberAddition", order.houseNumberAddition);
            param.put("houseNumberIndication", order.houseNumberIndication);
            param.put("street", order.street);
            param.put("city", order.city);
            param.put("pickUpDate", order.pickupDate);
            param.put("totalPrice", order.totalPrice);
            param.put("indicateAmount", order.totalQuantity);

            param.put("workOrderID", order.workOrderID);
            param.put("latitude", order.latitude);
            param.put("longitude", order.longitude);

            //order is JSON array
            param.put("orderDetails", orders);

            //payment status is "6" when the total price is 0, otherwise "5".
            param.put("paymentStatus", order.totalPrice ==0 ? "6" :"5");

            //remark is optional, so it is only sent when present.
            if (order.remark != null) {
                param.put("remark", order.remark);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "SaveBulkLitterOrder";
    }

    /**
     * Has the same seven fields as RESTSavePayableOrder.Response; nothing in this class fills
     * them.
     */
    public static class Response {
        public int ID;
        public int status;
        public String externalOrderCode;
        public String PaymentReceiptID;
        public String paymentStatus;
        public String paymentReceiptUrl;
        public String invoiceNumber;

    }
}
