package com.taldania.wastelibrary.comm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.LibraryConnector;

public class RESTGeocode extends RESTBase
{
	public RESTGeocode (String street, String houseNumber, String city)
	{
		// Built in the constructor, so the key lookup runs once per request object. The address is
		// percent-encoded except for spaces and commas, and spaces are rewritten on the next line.
		urlForGet = AbstractConfigurator.getInstance().GEOCODE_URL + "?address=" + Uri.encode(street + " " +
						houseNumber + ", " + city, " ,") + "&key=" + getApiKey();
		// Spaces become '+', the form encoding of a space. Example: street "A Lane", number "12",
		// city "B" gives address=A+Lane+12,+B&key=...
		urlForGet = urlForGet.replace(' ', '+');
	}

	/**
	 * Reads the key from the app manifest meta-data. Any failure, including an absent meta-data
	 * bundle or key, is printed and yields null.
	 */
	public String getApiKey()
	{
		try {

			ApplicationInfo ai = LibraryConnector.getContext().getPackageManager()
						 .getApplicationInfo(LibraryConnector.getContext().getPackageName(),
								 PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle.getString("com.google.android.maps.v2.API_KEY");
		}
		catch (Exception c){
			c.printStackTrace();
		}
		return null;
	}

	@Override
	public String getActionName ()
	{
		return "address";
	}
}
