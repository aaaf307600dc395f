package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTDeleteBulkLitterOrder extends RESTBase {
	/**
	 * @param externalCode
	 *            externalCode of the order that has to be deleted
	 */
	public RESTDeleteBulkLitterOrder(String externalCode) {
		try {
			// A null externalCode leaves the key out entirely, because JSONObject.put removes a
			// key on null.
			param.put("externalCode", externalCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "DeleteBulkLitterOrder";
	}
}
