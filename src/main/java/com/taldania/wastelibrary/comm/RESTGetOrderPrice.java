/*
 * Builds the GetOrderPrice request from a bulk litter order and its detail lines, copying the
 * order's contact, address, pickup, price and location fields into one flat parameter object.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.BulkLitterOrder;

import org.json.JSONArray;
import org.json.JSONException;

public class RESTGetOrderPrice extends RESTBase {



    public RESTGetOrderPrice(
            BulkLitterOrder bultLitterOrder, JSONArray orderDetails) {

        try {
            // source is always the fixed string ANDROID, and several keys differ from the field
            // names: name goes as ownerName, phoneNumber as telephone, pickupDate as pickUpDate
            // and totalQuantity as indicateAmount.
            param.put("source", "ANDROID");
            param.put("ownerName", bultLitterOrder.name);
            param.put("email", bultLitterOrder.email);
            param.put("telephone", bultLitterOrder.phoneNumber);
            param.put("addressUniqueId", bultLitterOrder.addressUniqueID);
            param.put("community", bultLitterOrder.community);
            param.put("zipCode", bultLitterOrder.zipCode);
            param.put("houseNumber", bultLitterOrder.houseNumber);
            param.put("houseLetter",bultLitterOrder.houseLetter);
            param.put("houseNumberAddition", bultLitterOrder.houseNumberAddition);
            param.put("houseNumberIndication", bultLitterOrder.houseNumberIndication);
            param.put("street", bultLitterOrder.street);
            param.put("city", bultLitterOrder.city);
            param.put("pickUpDate", bultLitterOrder.pickupDate);
            param.put("totalPrice",bultLitterOrder.totalPrice);
            param.put("indicateAmount", bultLitterOrder.totalQuantity);
            param.put("workOrderID", bultLitterOrder.workOrderID);

            param.put("latitude", bultLitterOrder.latitude);
            param.put("longitude", bultLitterOrder.longitude);

            // The detail array goes last, so a JSONException on any earlier put leaves it out of
            // the request along with every key after the failing one.
            param.put("orderDetails",orderDetails);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getActionName() { return "GetOrderPrice"; }
}
