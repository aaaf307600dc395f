/*
 * Requests ListWasteAppointment for one address with status always fixed to PLANNED, so only that
 * status is asked for.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTListWasteAppointment extends RESTBase
{
	public RESTListWasteAppointment(String addressUnique)
	{
		try
		{
			param.put("addressUnique", addressUnique);
			param.put("status", "PLANNED");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName()
	{
		return "ListWasteAppointment";
	}
}
