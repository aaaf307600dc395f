/*
 * Builds a SaveWasteAppointment request with the address, the appointment date, each waste type
 * copied in list order into a JSON array, and a status always set to "PLANNED".
 */
package com.taldania.wastelibrary.comm;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RESTSaveWasteAppointment extends RESTBase {
	public RESTSaveWasteAppointment(String addressUnique, String appointmentDate, List<String> wasteTypeList) {
		try {
			param.put("addressUnique", addressUnique);
			param.put("appointmentDate", appointmentDate);
			JSONArray wasteTypes = new JSONArray();
			// A null wasteTypeList throws an uncaught NullPointerException.
			for(String wasteType:wasteTypeList) {
				wasteTypes.put(wasteType);
			}
			param.put("wasteTypeList", wasteTypes);
			param.put("status", "PLANNED");
		} catch(JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "SaveWasteAppointment";
	}
}
