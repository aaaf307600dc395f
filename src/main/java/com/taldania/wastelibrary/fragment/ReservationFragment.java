/*
 * Shows the reservation web page in a web view, opened for the user's stored address, whose parts
 * are encoded into the query string.
 */
package com.taldania.wastelibrary.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;

//This is the fragment which holds the reservation webview
public class ReservationFragment extends AnalyticsPageFragment{
    @Override
    public int getFragmentTagRes() {
        return R.string.tag_reservation_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With adjust-resize the window shrinks when the keyboard opens, so fields in the web page
        // stay in view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View view = inflater.inflate(R.layout.fragment_page_reservation, container, false);
        Address address = ApplicationModel.getInstance().getUniqueAddress();

        WebView wv = (WebView) view.findViewById(R.id.wv_content);

        wv.setInitialScale(1);
        // JavaScript and DOM storage are turned on for the loaded page.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
		
		//These two lines make sure the website is fit inside the webview component
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
		
        // The query is the unique value, then "&" and street, house part, zip, city and community
        // joined by literal "---"; each part is trimmed and percent-encoded, and the house fields
        // are joined with no separator before encoding. Example: street "Main St" with number "12"
        // and letter "a" gives "Main%20St---12a".
        wv.loadUrl(AbstractConfigurator.getInstance().reservationPage.reservationLinkUrl
                + "?"
                + Uri.encode(address.unique.trim())
                + "&" + Uri.encode(address.street.trim())
                + "---" + Uri.encode(address.houseNumber.trim() + address.houseLetter.trim() + address.houseNumberAddition.trim() + address.houseNumberIndication.trim())
                + "---" + Uri.encode(address.zipCode.trim())
                + "---" + Uri.encode(address.city.trim())
                + "---" + Uri.encode(address.community.trim()) );

        return view;
    }
}
