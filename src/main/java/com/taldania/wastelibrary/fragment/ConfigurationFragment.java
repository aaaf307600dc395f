/*
 * Configuration page that inflates its layout and adapts it to the configurator's
 * ConfigurationPage settings. It shows a bottom help icon with an alert when help text is
 * configured, hides the name section when no name is requested, and sets up keyboard hiding over
 * the whole view. Page chrome comes from AnalyticsPageFragment through the tag returned by
 * getFragmentTagRes.
 */
package com.taldania.wastelibrary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.ConfigurationPage;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.view.BaseActivity;

public class ConfigurationFragment extends AnalyticsPageFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(
				R.layout.fragment_page_configuration, container, false);
		
		final ConfigurationPage configurationPage = AbstractConfigurator.getInstance().configurationPage;
		
		// A resource id of 0 means there is no bottom help text, and the icon is left as the
		// layout defines it.
		if (configurationPage.bottomInformationStringRes != 0) {
			View bottomHelpIcon = view.findViewById(R.id.bottom_icon_help);
			bottomHelpIcon.setVisibility(View.VISIBLE);
			final String msg = getResources().getString(configurationPage.bottomInformationStringRes);
			bottomHelpIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((BaseActivity) getActivity()).showBasicAlert(msg);
				}
			});
		}
		// When no name is requested, the whole name section is removed from the layout instead of
		// being left empty.
		if (configurationPage.requestName == false) {
			View layout_name = view.findViewById(R.id.layout_name);
			layout_name.setVisibility(View.GONE);
		}
		DeviceHelper.setupKeyboardHider(getActivity(), view);

		return view;
	}

	@Override
	public int getFragmentTagRes(){
		return R.string.tag_configuration;
	}

}
