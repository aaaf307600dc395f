/*
 * Reply of a GET call, adding the results element that Gson fills from the body.
 */
package com.taldania.wastelibrary.comm;

import com.google.gson.JsonElement;

public class CommunicationResultGet extends CommunicationResult {
	public JsonElement results;
}
