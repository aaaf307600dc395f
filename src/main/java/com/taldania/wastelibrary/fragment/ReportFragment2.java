/*
 * Hosts the report page: a report picker child plus, in the container
 * fl_report_fragment_container, at most one report form chosen through the picker's callback. The
 * picker calls onSelected, which maps the tapped button id to a tag string resource, builds the
 * form through getNewFragmentByTag and swaps it in. activeReportFragmentTagRes records that
 * resource, with 0 meaning no form is open; it goes into the saved state and is read back in
 * onViewStateRestored, which re-attaches the form and hands it the current scroll view. Activity
 * results and hidden changes are passed on to the active child, and on phones the home button
 * either toggles the drawer or goes back to the picker.
 */
package com.taldania.wastelibrary.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.report2.ReportForgottenContainerFragment;
import com.taldania.wastelibrary.fragment.report2.ReportFullContainerFragment;
import com.taldania.wastelibrary.fragment.report2.ReportLitterFragment;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;

public class ReportFragment2 extends AnalyticsPageFragment implements ReportPickerFragment.Callback{

    /**
     * Assigned in onActivityCreated and handed to the full-container and litter forms when they
     * are built or restored, so it must be set before any of those forms is created.
     */
    private ScrollView wrapperScrollView;

    private ReportPickerFragment reportPickerFragment;

    /**
     * String resource id of the active form's tag, used both as a fragment tag lookup and as the
     * saved-state value; 0 means only the picker is showing.
     */
    private int activeReportFragmentTagRes;

    private View topMenuBar;

    /**
     * Last form built by getNewFragmentByTag or re-attached on restore; the tablet branch of
     * onSelected removes this instance when id 0 arrives, and popBack and remove leave it
     * unchanged.
     */
    private Fragment activeFragment;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_report_2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_page_report_2, container, false);
        DeviceHelper.setupKeyboardHider(getActivity(), rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is usable here because onCreateView has already returned the inflated root.
        wrapperScrollView = (ScrollView)getView().findViewById(R.id.main_scroll_view);

        // On tablets the report picker is already attached as a child fragment
        if(getResources().getBoolean(R.bool.isTablet)){
            // Re-link the report picker for later use to restore the icons selections
            reportPickerFragment = (ReportPickerFragment) getChildFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_report_picker));
            // The found picker has no listener unless one is set here, since only
            // getNewFragmentByTag sets it for new pickers, so without this call selections would
            // not reach onSelected.
            reportPickerFragment.setOnSelectListener(this);
        }else{
            // Phones keep this picker instance in the field so popBack can put the same instance
            // back later.
            reportPickerFragment = (ReportPickerFragment) getNewFragmentByTag(R.string.tag_report_picker);

            FragmentTransaction xft= getChildFragmentManager().beginTransaction();
            xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
            xft.replace(R.id.fl_report_fragment_container, reportPickerFragment, getResources().getString(R.string.tag_report_picker));
            xft.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With no active form there is nothing to forward to, so the lookup is skipped; otherwise
        // the result goes to the child registered under the active tag, if it is still added.
        Fragment fragment = activeReportFragmentTagRes != 0 ? getChildFragmentManager().findFragmentByTag(getString(activeReportFragmentTagRes)) : null;
        if (fragment != null && fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When no form is active it looks up a child under this page's own tag, tag_report_2,
        // instead.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(getString(activeReportFragmentTagRes != 0 ? activeReportFragmentTagRes : R.string.tag_report_2));
        if(fragment != null && fragment.isAdded()) {
            fragment.onHiddenChanged(hidden);
        }

        // Set the proper title for the page
        if(!getResources().getBoolean(R.bool.isTablet) && !hidden) {
            ((BaseActivity) getActivity()).setActionBarTitle(((BaseActivity) getActivity()).getFragmentTitle(R.string.tag_report_2));
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            // A missing key reads as 0, so only the picker stays visible.
            activeReportFragmentTagRes = savedInstanceState.getInt("active_report_fragment_tag_res", 0);

            if (activeReportFragmentTagRes != 0) {
                String activeReportFragmentTag = getString(activeReportFragmentTagRes);
                Fragment fragment = getChildFragmentManager().findFragmentByTag(activeReportFragmentTag);
                FragmentTransaction xft = getChildFragmentManager().beginTransaction();
                // Puts the form the child manager kept back into the container under the same tag.
                xft.replace(R.id.fl_report_fragment_container, fragment, activeReportFragmentTag);

                if (fragment instanceof ReportFullContainerFragment) {
                    ReportFullContainerFragment fullFrag = (ReportFullContainerFragment) fragment;
                    // The scroll view is looked up again after recreation, so the restored form
                    // needs this new instance rather than the one it held before.
                    fullFrag.setWrapperScrollView(wrapperScrollView);
                } else if (fragment instanceof ReportLitterFragment) {
                    ReportLitterFragment litterFrag = (ReportLitterFragment) fragment;
                    litterFrag.setWrapperScrollView(wrapperScrollView);
                }
                xft.commit();
                // Keeps the tablet removal path in onSelected pointing at the restored form.
                activeFragment = fragment;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the resource id is saved; the form instance itself comes back through the child
        // fragment manager.
        outState.putInt("active_report_fragment_tag_res", activeReportFragmentTagRes);
    }

    /**
     * Creates a new Fragment that relates to the given tag resource. If the tag is not known, it will return null
     *
     * @param fragmentTagRes The tag resource associated to the fragment you wish to open
     * @return the new fragment, or null
     */
    private Fragment getNewFragmentByTag(int fragmentTagRes){
        // Each report branch also stores the new instance in activeFragment; the picker branch
        // does not, and instead makes this fragment its listener.
        if(fragmentTagRes == R.string.tag_report_forgotten_container){
            activeFragment = new ReportForgottenContainerFragment();
            return activeFragment;
        }else if(fragmentTagRes == R.string.tag_report_full_container){
            ReportFullContainerFragment fragment = new ReportFullContainerFragment();
            activeFragment = fragment;
            // The scroll view is set before returning, so the caller's transaction attaches a form
            // that already has it.
            fragment.setWrapperScrollView(wrapperScrollView);
            return fragment;
        }else if(fragmentTagRes == R.string.tag_report_litter){
            ReportLitterFragment fragment = new ReportLitterFragment();
            activeFragment = fragment;
            fragment.setWrapperScrollView(wrapperScrollView);
            return fragment;
        }else if (fragmentTagRes == R.string.tag_report_picker){
            ReportPickerFragment fragment = new ReportPickerFragment();
            fragment.setOnSelectListener(this);
            return fragment;
        }

        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tablets consume the home press without acting on it.
        if(item.getItemId() == android.R.id.home){
            //We don't want to allow the backbutton if we're in the tablets world
            if(!getResources().getBoolean(R.bool.isTablet)) {
                //O level is always to open the hamburger menu
                if(activeReportFragmentTagRes == 0 ){
                    ((BasePhoneActivity)getActivity()).toggleDrawer();
                }else{
                    // On phones with a form open, home goes back to the picker instead of opening
                    // the drawer.
                    popBack();
                }
            }
            return true;
        }else if(item.getItemId() == R.id.action_bar_right_icon){
        }

        // Every item, known or not, is reported as handled.
        return  true;
    }

    /**
     * Replaces whatever form is in the container with the kept picker and resets the tag to 0, so
     * the next home press toggles the drawer and a later save restores only the picker.
     */
    public void popBack() {
        FragmentTransaction xft= getChildFragmentManager().beginTransaction();
        xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        xft.replace(R.id.fl_report_fragment_container, reportPickerFragment, getResources().getString(R.string.tag_report_picker));
        xft.commit();

        activeReportFragmentTagRes = 0;
    }


    /**
     * Clears every choice first; each selected one calls onSelected(id, false), which ignores
     * deselection, so no extra transaction comes from it. Then removes f and resets the tag to 0.
     */
    public void remove(Fragment f) {
        for (int i = 0; i < reportPickerFragment.choices.size(); i++)
        {
            reportPickerFragment.choices.get(i).setSelected(false);
        }

        FragmentTransaction xft= getChildFragmentManager().beginTransaction();
        xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        xft.remove(f);
        xft.commit();

        activeReportFragmentTagRes = 0;
    }

    @Override
    public void onSelected(int id, boolean enable) {
        // Only selection events act; deselections, such as those from remove, change nothing here.
        if (enable)
        {
            // An id other than the three report buttons, including 0, leaves this at 0.
            int fragmentTagRes = 0;

            if(id == R.id.itb_report_full_container){
                fragmentTagRes = R.string.tag_report_full_container;
            }else if(id == R.id.itb_report_forgotten_container){
                fragmentTagRes = R.string.tag_report_forgotten_container;
            }else if(id == R.id.itb_report_litter){
                fragmentTagRes = R.string.tag_report_litter;
            }

            // Check if the selected fragment is not already active in this container
            if (activeReportFragmentTagRes != fragmentTagRes) {
                // Example on a phone: tapping the full container button maps to
                // tag_report_full_container, a new full container form replaces the picker, and a
                // later home press calls popBack.
                if(!getResources().getBoolean(R.bool.isTablet)){
                    //The phone version of the app works differently than the tablet version
                    String activeReportFragmentTag = getResources().getString(fragmentTagRes);

                    FragmentTransaction xft= getChildFragmentManager().beginTransaction();
                    xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                    xft.replace(R.id.fl_report_fragment_container, getNewFragmentByTag(fragmentTagRes), activeReportFragmentTag);
                    xft.commit();
                }else{
                    //If id == 0 then the reportPicker has been selected ( this means remove the current added fragment from the container and show the picker)
                    if(id == 0){
                        FragmentTransaction xft= getChildFragmentManager().beginTransaction();
                        xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                        // Relies on activeFragment having been set by getNewFragmentByTag or
                        // onViewStateRestored.
                        xft.remove(activeFragment);
                        xft.commit();
                    }else{
                        String activeReportFragmentTag = getResources().getString(fragmentTagRes);

                        FragmentTransaction xft= getChildFragmentManager().beginTransaction();
                        xft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
                        xft.replace(R.id.fl_report_fragment_container, getNewFragmentByTag(fragmentTagRes), activeReportFragmentTag);
                        xft.commit();
                    }
                }

                // Recorded only when the form changed; for id 0 it becomes 0, matching the emptied
                // container.
                activeReportFragmentTagRes = fragmentTagRes;
            }
        }
    }
}
