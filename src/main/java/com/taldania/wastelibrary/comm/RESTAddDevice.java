/*
 * Builds the AddDevice request body with platform fixed to ANDROID plus the device token, serial,
 * zip code and address object; RESTBase adds the token and sends it.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;
import org.json.JSONObject;

public class RESTAddDevice extends RESTBase {
	public RESTAddDevice(String deviceToken, String deviceSerial, String zipCode, JSONObject address) {
		try {
			param.put("platform", "ANDROID");
			param.put("deviceToken", deviceToken);
			param.put("deviceSerial", deviceSerial);
			param.put("zipCode", zipCode);
			param.put("address", address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "AddDevice";
	}
}
