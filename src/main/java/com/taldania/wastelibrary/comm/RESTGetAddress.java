/*
 * Builds the request body for the GetAddress action, keyed by postcode and house number, with a
 * fuller form that also sends house letter, addition and indication. A failed put is printed, and
 * the keys after it are not added.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTGetAddress extends RESTBase
{
	public RESTGetAddress (String postCode, String houseNumber, String houseLetter, String houseNumberAddition, String houseNumberIndication)
	{
		try
		{
			param.put("houseLetter", houseLetter);
			param.put("postCode", postCode);
			param.put("houseNumber", houseNumber);
			param.put("houseNumberAddition", houseNumberAddition);
			param.put("houseNumberIndication", houseNumberIndication);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public RESTGetAddress(String postCode, String houseNumber){
		try
		{
			param.put("postCode", postCode);
			param.put("houseNumber", houseNumber);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName()
	{
		return "GetAddress";
	}

}
