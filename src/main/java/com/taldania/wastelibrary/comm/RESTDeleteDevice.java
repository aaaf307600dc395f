/*
 * Builds the DeleteDevice body with platform sent as the string "0", not a number, plus the given
 * device token, serial and zip code.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTDeleteDevice extends RESTBase {
	public RESTDeleteDevice(String deviceToken, String deviceSerial, String zipCode) {
		try {
			param.put("platform", "0");
			param.put("deviceToken", deviceToken);
			param.put("deviceSerial", deviceSerial);
			param.put("zipCode", zipCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "DeleteDevice";
	}
}
