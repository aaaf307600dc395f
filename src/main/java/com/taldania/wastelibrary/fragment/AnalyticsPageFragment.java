/*
 * Abstract page fragment that sets up the page chrome once the activity exists, in one of two ways
 * chosen by the isTablet resource. On tablets it fills the title, home icon and help icon inside
 * the fragment's own layout from the Page found by the subclass's tag resource, and it can add a
 * seasonal background. On phones it pushes the active page's sub action bar settings to the
 * hosting BasePhoneActivity.
 */
package com.taldania.wastelibrary.fragment;

import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.Page;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;

abstract public class AnalyticsPageFragment extends AnalyticsFragment {

	public int dynTagRes;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Tablet pages carry their own action bar views in the fragment layout, while phone pages
		// share the activity's sub action bar.
		if (getResources().getBoolean(R.bool.isTablet))
		{
			initCustomActionBar(getView());
			setSessionalBackground();
		}
		else{
			setSubActionbarConfigs() ;
		}
	}
	
	private void setSessionalBackground() {
		// A missing fragment view or a missing background ImageView ends in the catch, so such a
		// layout simply shows no seasonal background.
		try{
			if (AbstractConfigurator.getInstance().USE_SEASONAL_BACKGROUND) {
				ImageView backgroundIV = (ImageView) this.getView().findViewById(R.id.splash_fragment_background);
				 Options opt = new Options();
		         // inSampleSize decodes at reduced size: a value of 2 gives half the width and
		         // half the height, a quarter of the pixels, which keeps the bitmap's memory down.
		         opt.inSampleSize = AbstractConfigurator.getInstance().BACKGROUND_IN_SAMPLE_SIZE;
				backgroundIV.setImageBitmap(BitmapFactory.decodeResource(getResources(), AbstractConfigurator.getInstance().getSplashBackgroundResource(), opt));
			}
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
	}
	
	private void setSubActionbarConfigs(){
		if(getActivity()!=null){
			// Phone pages are expected to be hosted by BasePhoneActivity; any other host fails
			// this cast.
			BasePhoneActivity phoneActivity = ((BasePhoneActivity) getActivity());
			Page page=phoneActivity.activePage;
			// With no active page, the sub action bar keeps whatever state the previous page left.
			if (page != null) {
				phoneActivity.setSubActionbarVisibility(page.subActionBarVisibility);
				if (page.subActionBarText != null) {
					phoneActivity.setSubActionbarText(page.subActionBarText);
				}
				phoneActivity.setSubActionbarBackButton(page.subActionbarOnBackClick);
				// The step layout is enabled exactly when a step count is configured, and the
				// count and active index are then passed on unchanged.
				phoneActivity.setSubActionbarStepLayoutEnabled(page.subActionBarStepCount != null);
				if (page.subActionBarStepCount != null) {
					phoneActivity.setSubActionbarStep(page.subActionBarStepCount, page.subActionBarActiveStepIndex);
				}
			}
		}
	}

	private void initCustomActionBar(View view) {
		// The page is looked up by the subclass's tag string resource; each icon below is optional
		// and set up only when the layout contains it.
		final Page page = AbstractConfigurator.getInstance().pages.byStringRes(getFragmentTagRes());
		
		TextView tv_pageTitle = (TextView) view.findViewById(R.id.tv_page_title);
		if (tv_pageTitle != null) {
			tv_pageTitle.setText(page.pageTitle);
		}
		
		ImageView icon_home = (ImageView) view.findViewById(R.id.icon_home);
		if (icon_home != null) {
			Drawable back = getResources().getDrawable(R.drawable.sidebar_home);
			icon_home.setBackgroundDrawable(back);
			icon_home.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With an empty back stack, home opens at once. With entries on the stack,
					// home opens only when both email and phone number are filled, and otherwise
					// an alert asks for them. For example, a stored email with an empty phone
					// number keeps the user on the page.
					int num = getFragmentManager().getBackStackEntryCount();
			    	if ( num> 0) {
			    		String email = ApplicationModel.getInstance().getEmail();
			    		String phonenumber = ApplicationModel.getInstance().getPhonenumber();
			    		if(email==null || phonenumber==null || email.equals("") || phonenumber.equals("")){
			    			String popup_text = getResources().getString(R.string.fillyourinfotocomebacktoreport);
			    			((BaseActivity) getActivity()).showBasicAlert(popup_text) ;
			    		}
			    		else{
			    			((BaseActivity) getActivity()).openFragment(R.string.tag_home);
			    		}
			    	}else{
			    		((BaseActivity) getActivity()).openFragment(R.string.tag_home);
			    	}
					// Records the side menu screen name after the navigation attempt, whether or
					// not home was opened.
					initAnalytics(AbstractConfigurator.getInstance().side_menu);
				}
			});
		}
		
		ImageView icon_help = (ImageView) view.findViewById(R.id.icon_help);
		if (icon_help != null) {
			// An informationStringRes of 0 means the page has no help text, so the icon is hidden;
			// otherwise the message is resolved once here and shown in an alert on each tap.
			if(page.informationStringRes != 0){
				final String msg = getResources().getString(page.informationStringRes);
				Drawable back = getResources().getDrawable(R.drawable.help_icon);
				icon_help.setBackgroundDrawable(back);
				icon_help.setVisibility(View.VISIBLE);
				icon_help.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((BaseActivity) getActivity()).showBasicAlert(msg);
					}
				});
			}else{
				icon_help.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Returns the string resource id that identifies this page; on tablets it is used to find the
	 * page among the configured pages.
	 */
	public abstract int getFragmentTagRes();

}
