/*
 * Builds the SavePayableOrder request from a BulkLitterOrder, an already prepared JSONArray of
 * order details and a caller-chosen orderType, filling the inherited param object. Both
 * constructors put the same owner, address, pickup, price and location fields. The second also
 * sends order.base64ImageFile and takes paymentStatus from the caller instead of the fixed "5".
 * Unlike RESTSaveBulkLitterOrder, the status is never derived from totalPrice and no remark is
 * sent.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.BulkLitterOrder;

import org.json.JSONArray;
import org.json.JSONException;

public class RESTSavePayableOrder extends RESTBase {
    /**
     * Constructor without base64String
     *
     * @param order         payable order
     * @param orders        list of all orders
     * @param orderType     type of order
     */
    public RESTSavePayableOrder(BulkLitterOrder order, JSONArray orders, String orderType) {
        super();
        try{
            param.put("orderType", orderType);
            param.put("source","ANDROID");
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
            // totalQuantity is sent twice, under totalQuantity and under indicateAmount, so both
            // keys carry the same number.
            param.put("totalQuantity", order.totalQuantity);
            param.put("indicateAmount", order.totalQuantity);
            param.put("workOrderID", order.workOrderID);
            // This stays "5" even when totalPrice is 0; any other status needs the four-argument
            // constructor.
            param.put("paymentStatus", "5");
            param.put("latitude", order.latitude);
            param.put("longitude", order.longitude);
            param.put("orderDetails", orders);
        } catch(JSONException ex){
            // On a JSONException the puts after the failing one are skipped and the exception is
            // only printed, leaving param partly filled.
            ex.printStackTrace();
        }
    }

    /**
     * Constructor with base64String
     *
     * @param order         payable order
     * @param orders        list of all orders
     * @param orderType     type of order
     * @param paymentStatus payment status
     */
    public RESTSavePayableOrder(BulkLitterOrder order, JSONArray orders, String orderType, String paymentStatus) {
        super();
        try{
            param.put("orderType", orderType);
            param.put("source","ANDROID");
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
            param.put("totalQuantity", order.totalQuantity);
            param.put("indicateAmount", order.totalQuantity);
            param.put("workOrderID", order.workOrderID);
            // The caller's paymentStatus string is put as given, with no check against totalPrice.
            param.put("paymentStatus", paymentStatus);
            param.put("latitude", order.latitude);
            param.put("longitude", order.longitude);
            // Only this constructor sends the image field, read straight from the order.
            param.put("base64ImageFile", order.base64ImageFile);
            param.put("orderDetails", orders);
        } catch(JSONException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public String getActionName() {
        return "SavePayableOrder";
    }

    /**
     * Has the same fields as RESTSaveBulkLitterOrder.Response; no code here fills them.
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
