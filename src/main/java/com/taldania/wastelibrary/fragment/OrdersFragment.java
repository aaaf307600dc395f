/*
 * Hosts the orders page, whose child container shows either the order menu or one send form.
 * openSendFragment swaps a form in and sets activeReportFragmentTagRes to a non-zero value;
 * popBack swaps the menu back and resets it to 0. The value is saved in the instance state, so
 * after recreation the menu is added only when no form was showing. On phones, Home opens the
 * drawer from the menu and returns to the menu from a form. A help dialog appears on each visit
 * until its OK button stores a flag in shared preferences.
 */
package com.taldania.wastelibrary.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DeviceHelper;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.view.BasePhoneActivity;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

public class OrdersFragment extends AnalyticsPageFragment
{
    /**
     * 0 means the menu is showing; openSendFragment sets it to R.string.tag_order.
     */
    private int activeReportFragmentTagRes;
    private Fragment activeFragment;

    private ScrollView wrapperScrollView;
    private View topMenuBar;
    /**
     * Built again in each onActivityCreated; popBack puts this same instance back into the
     * container.
     */
    private OrdersMenuFragment orderMenuFragment;
    private String showHelpedMessage;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_order;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the Home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_order_container, container, false);
        DeviceHelper.setupKeyboardHider(getActivity(), view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        wrapperScrollView = (ScrollView) getView().findViewById(R.id.main_scroll_view);
        orderMenuFragment = new OrdersMenuFragment();
        // When a form was active, the child FragmentManager restores it on its own, so the menu is
        // not added over it.
        if (savedInstanceState != null) {
            activeReportFragmentTagRes = savedInstanceState.getInt("active_report_fragment_tag_res", 0);
        }
        if (activeReportFragmentTagRes == 0) {
            getChildFragmentManager().beginTransaction().replace(R.id.fl_report_fragment_container, orderMenuFragment,
                    getResources().getString(R.string.tag_order_menu)).commit();
        }

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settingspref = getActivity().getSharedPreferences("help_screen_order", 0);
        SharedPreferences.Editor settingseditor = settingspref.edit();
        // Defaults to an empty string when the flag has never been written, so the help dialog is
        // shown.
        showHelpedMessage = settingspref.getString("seemsg", "");

        settingseditor.commit();

        // Only the value "1" (in any case) hides the dialog.
        if (!showHelpedMessage.equalsIgnoreCase("1")) {
            final CustomAlertDialog alertdialog = new CustomAlertDialog(getContext());
            alertdialog.setText(getResources().getString(R.string.setting_help));
            alertdialog.setPositiveButton(getResources().getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertdialog.dismiss();

                    // The flag is written only from this OK handler, so the dialog keeps coming
                    // back until OK is tapped.
                    SharedPreferences settingspref = getActivity().getSharedPreferences("help_screen_order", 0);
                    SharedPreferences.Editor settingseditor = settingspref.edit();
                    settingseditor.putString("seemsg", "1");
                    settingseditor.commit();
                }
            });

            alertdialog.show();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("active_report_fragment_tag_res", activeReportFragmentTagRes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // On tablets Home does nothing here, but true is still returned, which marks every
                // item as handled.
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    if (activeReportFragmentTagRes == 0) {
                        ((BasePhoneActivity) getActivity()).toggleDrawer();
                    } else {
                        popBack();
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Phones and tablets run the same transaction, which replaces the child container with the
     * form under the tag "infoOrder".
     */
    protected void openSendFragment(Fragment fragment) {
        if (!getResources().getBoolean(R.bool.isTablet)) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
            transaction.replace(R.id.fl_report_fragment_container, fragment, "infoOrder").commit();
            activeReportFragmentTagRes = R.string.tag_order;
        } else {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
            transaction.replace(R.id.fl_report_fragment_container, fragment, "infoOrder").commit();
            activeReportFragmentTagRes = R.string.tag_order;
        }
    }

    /**
     * Swaps the menu back in, resets the Home icon to the menu icon and sets the state back to 0,
     * so the next Home tap on a phone opens the drawer.
     */
    public void popBack() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        transaction.replace(R.id.fl_report_fragment_container, orderMenuFragment,
                getResources().getString(R.string.tag_order_menu)).commit();
        ((BaseActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.menuicon);
        activeReportFragmentTagRes = 0;
    }
}
