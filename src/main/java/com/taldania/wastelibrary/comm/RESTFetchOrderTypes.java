/*
 * Sends the same ten address keys as the citizen report type request, but to the FetchOrderTypes
 * action.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONException;

public class RESTFetchOrderTypes extends RESTBase {
	/**
	 * A null address throws NullPointerException out of the constructor; null field values are
	 * passed to put, which leaves those keys out of the body.
	 */
	public RESTFetchOrderTypes(Address address) {
		try {
			param.put("uniqueID", address.unique);
			param.put("zipCode", address.zipCode);
			param.put("houseLetter", address.houseLetter);
			param.put("houseNumber", address.houseNumber);
			param.put("houseNumberAddition", address.houseNumberAddition);
			param.put("houseNumberIndication", address.houseNumberIndication);
			param.put("street", address.street);
			param.put("city", address.city);
			param.put("community", address.community);
			param.put("addressType", address.addressType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "FetchOrderTypes";
	}
}
