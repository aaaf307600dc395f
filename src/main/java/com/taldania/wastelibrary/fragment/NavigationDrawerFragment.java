/*
 * Builds and shows the navigation drawer panel: menu rows added at run time, an optional footer
 * text and the current address on two lines. The host activity passes its DrawerLayout and this
 * fragment's container id through setUp; until then openDrawer and closeDrawer do nothing and
 * isDrawerOpen reports false. Each row added by addSlideMenuRow reports its tag resource through
 * NavigationDrawerCallbacks, taken from the host in onAttach. The address comes from
 * ApplicationModel's unique address when the view is created.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.Address;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.view.BaseActivity;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends AnalyticsFragment {

    /**
     * Container the menu rows are appended to; filled only by addSlideMenuRow.
     */
    private LinearLayout drawerList;
    private TextView tvCurrentAddress;

    /**
     * Callbacks interface for activities using this fragment.
     */
    public interface NavigationDrawerCallbacks {

        void onNavigationDrawerItemSelected(int id);
    }

    /**
     * Host activity cast to the callbacks interface; stays null if the host does not implement it
     * and is cleared on detach.
     */
    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    /**
     * The drawer's own view in the activity, used as the target for opening, closing and the open
     * check.
     */
    private View mFragmentContainerView;

    /**
     * Loaded in onCreateView only when the footer view exists, then reused for the address and for
     * each menu row.
     */
    private Typeface type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = (LinearLayout) view.findViewById(R.id.drawer_list);

        // The footer shows only for a non-empty configured text; otherwise it is hidden.
        String footerText = AbstractConfigurator.getInstance().navigationDrawerFooterText;
        TextView tvFooter = (TextView) view.findViewById(R.id.tv_footer);
        if (tvFooter != null) {
            if (footerText != null && !footerText.isEmpty()) {
                tvFooter.setText(footerText);
                tvFooter.setVisibility(View.VISIBLE);
            } else {
                tvFooter.setVisibility(View.GONE);
            }
            type = Typeface.createFromAsset(getActivity().getAssets(), "SourceSansPro-Regular.ttf");
            tvFooter.setTypeface(type);
        }

        tvCurrentAddress = (TextView) view.findViewById(R.id.mycurrentlocationtxt);
        tvCurrentAddress.setTypeface(type);

        // The address line is filled once here from the model's current address; this fragment
        // does not refresh it later.
        ApplicationModel appModel = ApplicationModel.getInstance();
        Address activeAddress = appModel.getUniqueAddress();
        setActionBarAddressLine(activeAddress);

        return view;
    }

    public boolean isDrawerOpen() {
        // Reports false before setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's layout to already contain the fragment container, so it is called
        // after the activity has set its content view.
        mFragmentContainerView = getActivity().findViewById(fragmentId);

        mDrawerLayout = drawerLayout;
    }

    public void openDrawer() {
        // Opening and closing also hide the keyboard and assume the host is a BaseActivity; before
        // setUp they do nothing.
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
            ((BaseActivity) getActivity()).hideKeyboard();
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
            ((BaseActivity) getActivity()).hideKeyboard();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface is tolerated: the cast failure is ignored
        // and mCallbacks keeps its previous value.
        try {
            mCallbacks = (NavigationDrawerCallbacks) context;
        } catch (ClassCastException e) { }
    }

    @Override
    public void onAttach(Activity activity) {
        // Same cast for the Activity overload.
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends one row showing the icon and text; tapping it passes fragmentTagRes to the host
     * callbacks. Ignored while detached, since inflating needs the activity.
     */
    public void addSlideMenuRow(final String text, final int iconId, final int fragmentTagRes) {
        if (getActivity() == null) {
            return;
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.view_slide_menu_phone_row, null);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.onNavigationDrawerItemSelected(fragmentTagRes);
            }
        });
        ImageView icon = (ImageView) row.findViewById(R.id.icon_slidemenu);
        icon.setImageResource(iconId);

        TextView txtView = (TextView) row.findViewById(R.id.text_slidemenu);
        txtView.setText(text);
        txtView.setTypeface(type);

        drawerList.addView(row);
    }

    /**
     * Clears every row so the menu can be rebuilt with addSlideMenuRow.
     */
    public void removeAllSlideMenuRows() {
        drawerList.removeAllViewsInLayout();
    }


    /**
     * Formats the street and house number, then the zip code split into four and two characters
     * and the city. Street Main, number 12, letter A, empty addition and indication, zip 1234AB
     * and city Town give Main 12 A, a line break, then 1234 AB Town. Without an address or zip
     * code the line is left empty.
     */
    private void setActionBarAddressLine(Address address) {
        String addressString = "";

        if (address != null && address.zipCode != null) {
            // Empty parts leave spaces behind, and trim removes only the outer ones; number 12
            // with an empty letter, addition and indication gives 12.
            String houseNumberString = address.houseNumber + " " + address.houseLetter + " " + address.houseNumberAddition + " " + address.houseNumberIndication;
            addressString = address.street + " " + houseNumberString.trim() + "\n";

            // Shorter zip codes are tolerated: a five-character zip adds only its first four
            // characters and skips the two-character part.
            if (address.zipCode.length() >= 4)
                addressString += address.zipCode.substring(0, 4) + " ";
            if (address.zipCode.length() >= 6)
                addressString += address.zipCode.substring(4, 6) + " ";
            addressString += address.city;
        }

        tvCurrentAddress.setText(addressString);
    }
}
