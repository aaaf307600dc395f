package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.helper.StringHelper;

import org.json.JSONException;

public class RESTRegisterServerNotification extends RESTBase {

	/**
	 * @param deviceToken   device token
	 * @param deviceSerial  device serial
	 * @param addressUnique address unique id
	 * @param dayBefore     not sent; the value is derived from the time
	 * @param time          string value of time. format: HH:mm:ss
	 */
	public RESTRegisterServerNotification(String deviceToken, String deviceSerial, String addressUnique, boolean dayBefore, String time) {
		try {
			param.put("platform", "ANDROID");
			param.put("deviceToken", deviceToken);
			param.put("deviceSerial", deviceSerial);
			param.put("addressUnique", addressUnique);
			// The flag is derived from time, never from the dayBefore argument, so both keys
			// always come from the same string.
			param.put("dayBefore", isDayBefore(time));
			param.put("time", time);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Expects time as HH:mm:ss, the same string sent under the time key.
	 */
	private boolean isDayBefore(String time) {
		return StringHelper.checkDayBeforeForSNFeature(time);
	}

	@Override
	public String getActionName() {
		return "RegisterServerNotification";
	}



}
