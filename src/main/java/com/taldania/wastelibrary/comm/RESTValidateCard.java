/*
 * Builds a ValidateCard request with the same three keys as the device-specific UnRegisterCard
 * constructor: address, device and internal card IDs.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTValidateCard extends RESTBase{

	public RESTValidateCard(String addressUniqueID, String deviceID, String cardInternalID) {
		try{
			param.put("addressUniqueID", addressUniqueID);
			param.put("deviceID", deviceID);
			param.put("cardInternalID", cardInternalID);
		}catch(JSONException ex){
			ex.printStackTrace();
		}

	}

	@Override
	public String getActionName() {
		return "ValidateCard";
	}
}
