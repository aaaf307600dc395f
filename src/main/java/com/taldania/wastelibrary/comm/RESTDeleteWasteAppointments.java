/*
 * Sends a list of appointment IDs as a JSON array under the IDs key.
 */
package com.taldania.wastelibrary.comm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RESTDeleteWasteAppointments extends RESTBase {
	/**
	 * IDs are added in list order; a null list throws NullPointerException, and an empty list
	 * sends an empty array.
	 */
	public RESTDeleteWasteAppointments(List<Integer> IDs) {
		try {
			JSONArray arr = new JSONArray();
			for(Integer ID : IDs) {
				arr.put(ID);
			}
			param.put("IDs", arr);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "DeleteWasteAppointments";
	}
}
