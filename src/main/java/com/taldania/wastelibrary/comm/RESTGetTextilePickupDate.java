/*
 * Requests GetTextilePickUpDate for an address unique ID and an order type, both passed through
 * unchanged; a failed put is only printed.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTGetTextilePickupDate extends RESTBase {

	public RESTGetTextilePickupDate (String addressUniqueId, String orderType)
	{
		try
		{
			param.put("addressUniqueId", addressUniqueId);
			param.put("orderType", orderType);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName()
	{
		return "GetTextilePickUpDate";
	}
}
