/*
 * Builds the AddEvent request body, sending severity as a number instead of the enum.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.AbstractConfigurator;

import org.json.JSONException;

public class RESTAddEvent extends RESTBase {
	public RESTAddEvent(int source, AbstractConfigurator.SEVERITY severity, String category, String description) {
		try {
			param.put("source", source);
			param.put("severity", getSeverityValue(severity));
			param.put("category", category);
			param.put("description", description);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * WARNING maps to 2, ERROR to 3 and FATAL to 4; every other severity reaches the default
	 * branch and maps to 1, and a null severity throws NullPointerException in the switch.
	 */
	private int getSeverityValue(AbstractConfigurator.SEVERITY severity) {
		int value = 1;
		switch(severity) {
		default:
			value = 1;
			break;
		case WARNING:
			value = 2;
			break;
		case ERROR:
			value = 3;
			break;
		case FATAL:
			value = 4;
			break;
		}
		return value;
	}

	@Override
	public String getActionName() {
		return "AddEvent";
	}
}
