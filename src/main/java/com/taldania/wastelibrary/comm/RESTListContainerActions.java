/*
 * Requests ListContainerActions for one address, sent under the key addressUnique; a failed put is
 * only printed.
 */
package com.taldania.wastelibrary.comm;

import org.json.JSONException;

public class RESTListContainerActions extends RESTBase
{
	public RESTListContainerActions(String addressUnique)
	{
		try
		{
			param.put("addressUnique", addressUnique);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName()
	{
		return "ListContainerActions";
	}
}
