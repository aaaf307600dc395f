/*
 * Holds one web-service reply: errorCode marks a transport or parse failure with a negative value,
 * result keeps the raw body text, and the other fields are filled when Gson parses that body.
 */
package com.taldania.wastelibrary.comm;

import com.google.gson.JsonElement;

public class CommunicationResult {
	public static final int ERROR_CODE_NO_ERROR = 0;
	public static final int ERROR_CODE_NO_CONNECTION = -1;
	public static final int ERROR_CODE_PARSE_ERROR = -2;
	public static final int ERROR_CODE_UNKNOWN_ERROR = -3;
	public static final int ERROR_CODE_CERTIFICATE_ERROR = -4;
	
	public int errorCode = ERROR_CODE_NO_ERROR;
	
	public int id;
	public int ID;
	public boolean status;
	public int messageCode;
	public JsonElement userMessage;
	public JsonElement data;
	public JsonElement dataList;

	public String result;
}
