package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTUpdateMollieID extends RESTBase {

	/**
	 * Constructor 
	 * @param mollieID		mollie id
	 * @param bulkLitterOrdersId	bulklitter order id
	 */
	public RESTUpdateMollieID(String mollieID, int bulkLitterOrdersId) {
		try {
			param.put("mollieID", mollieID);
			// The key is BulkLitterOrdersID, with a capital B and a plural Orders, unlike the
			// parameter name.
			param.put("BulkLitterOrdersID", bulkLitterOrdersId);
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "UpdateMollieID";
	}

}
