/*
 * Builds a RegisterCard request by putting the address, device and external card IDs, plus a fixed
 * "ANDROID" source, into the inherited param object.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTRegisterCard extends RESTBase{
	
	public RESTRegisterCard(String addressUniqueID, String deviceID, String cardExternalID) {
		try{
			param.put("addressUniqueID", addressUniqueID);
			param.put("deviceID", deviceID);
			param.put("cardExternalID", cardExternalID);
			param.put("source","ANDROID");
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "RegisterCard";
	}

}
