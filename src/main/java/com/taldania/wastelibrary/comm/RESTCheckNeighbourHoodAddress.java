/*
 * Builds a request from the address ApplicationModel holds, sending its zip code and house number
 * parts.
 */
package com.taldania.wastelibrary.comm;

import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;

import org.json.JSONException;

public class RESTCheckNeighbourHoodAddress extends RESTBase {
	public RESTCheckNeighbourHoodAddress() {
		try {
            // The address is read once, in the constructor, so later changes to the model are not
            // sent; a null address throws NullPointerException, which the JSONException handler
            // does not catch.
            Address m_address = ApplicationModel.getInstance().getUniqueAddress();

            param.put("zipCode", m_address.zipCode);
            param.put("houseNumber", m_address.houseNumber);
            param.put("houseLetter", m_address.houseLetter);
            param.put("houseNumberAddition", m_address.houseNumberAddition);
            param.put("houseNumberIndication", m_address.houseNumberIndication);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getActionName() {
		return "CheckNeighbourHoodAddress";
	}
}
