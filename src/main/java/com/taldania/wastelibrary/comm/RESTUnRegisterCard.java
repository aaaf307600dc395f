/*
 * Builds an UnRegisterCard request for an address and an internal card ID, either for one device
 * or, through the two-argument constructor, with unregisterAll set.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTUnRegisterCard extends RESTBase{

	public RESTUnRegisterCard(String addressUniqueID, String deviceID,	String cardInternalID) {
		try{

			param.put("addressUniqueID", addressUniqueID);
			param.put("deviceID", deviceID);
			param.put("cardInternalID", cardInternalID);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sends no deviceID; unregisterAll is set to true instead.
	 */
	public RESTUnRegisterCard(String addressUniqueID , String cardInternalID) {
		try{
			param.put("addressUniqueID", addressUniqueID);
			param.put("unregisterAll", true);
			param.put("cardInternalID", cardInternalID);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "UnRegisterCard";
	}


}
