/*
 * Builds the FetchCitizenReportTypes body from ten fields of one Address, sending its unique value
 * under the uniqueID key.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;

import org.json.JSONException;

public class RESTFetchCitizenReportTypes extends RESTBase {
	/**
	 * address must be non-null, since a NullPointerException from the field reads is not caught by
	 * the JSONException handler; the keys match RESTFetchOrderTypes exactly, and only the action
	 * name differs.
	 */
	public RESTFetchCitizenReportTypes(Address address) {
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
		return "FetchCitizenReportTypes";
	}
}
