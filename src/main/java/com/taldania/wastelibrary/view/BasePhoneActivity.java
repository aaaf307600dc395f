/*
 * Hosts the phone main screen. On a tablet, onCreate passes the same intent to BaseTabletActivity
 * and finishes. Otherwise it wires a custom action bar view, the sub action bar views and the
 * drawer fragment, then opens a first page. handleStartIntent picks that page: it shows a
 * notification's message and stores a payment return's order code in ApplicationModel, and the
 * tablet activity calls it as well. Drawer rows are rebuilt from the configured pages on every
 * resume and on each OrderListEvent. The EventBus registration is made in onCreate and undone in
 * onDestroy, and pages drive the right button and sub action bar through the public setters.
 */
package com.taldania.wastelibrary.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.Page;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.fragment.NavigationDrawerFragment;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.service.OrderListEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Phone main screen: the page container, the navigation drawer with one row per visible page, the
 * custom action bar and the sub action bar that pages configure through their Page.
 */
public class BasePhoneActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Assigned only on the phone path of onCreate; after the tablet hand-off it stays null, which
     * onResume checks before rebuilding the menu.
     */
    private NavigationDrawerFragment drawerFragment;
    private ImageView actionBarRightButton;
    private View subActionbar;
    private TextView subActionbarText;
    private View subActionbarBackButton;
    private LinearLayout subActionbarSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The payment return link is declared on this activity only, so a tablet hands it on.
        if (getResources().getBoolean(R.bool.isTablet)) {
            // The copied intent keeps the action, data and extras, so the tablet activity sees the
            // same payment link or notification extras; finish and return skip all of the phone
            // setup below.
            startActivity(new Intent(getIntent()).setClass(this, BaseTabletActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_base_phone);

        // Inflated without a parent, so the view takes its size from the ActionBar.LayoutParams
        // passed below, which fill the bar in both directions.
        View customView = getLayoutInflater().inflate(R.layout.action_bar_custom, null);
        actionBarRightButton = (ImageView) customView.findViewById(R.id.action_bar_right_button);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The up arrow is replaced by the menu icon; a tap on it reaches onSupportNavigateUp,
        // which toggles the drawer.
        actionBar.setHomeAsUpIndicator(R.drawable.menuicon);

        subActionbar = findViewById(R.id.sub_actionbar);
        subActionbarText = (TextView) findViewById(R.id.sub_actionbar_text);
        subActionbarBackButton = findViewById(R.id.sub_actionbar_back_button);
        subActionbarSteps = (LinearLayout) findViewById(R.id.sub_actionbar_steps);

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp has to run before anything opens or closes the drawer, including the first
        // onNavigationDrawerItemSelected call below.
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        initAnalytics(AbstractConfigurator.getInstance().side_menu);
        // Without this registration onOrderListEvent never runs; the tablet path returns before
        // reaching it.
        EventBus.getDefault().register(this);

        // Only a fresh start reads the intent, so a recreated activity does not show a
        // notification's message a second time; a handleStartIntent result of 0 falls back to the
        // configured phone starter page.
        if (savedInstanceState == null) {
            int startTagRes = handleStartIntent(this, getIntent());
            onNavigationDrawerItemSelected(startTagRes != 0 ? startTagRes : AbstractConfigurator.getInstance().phoneStarterPageTag);
        } else {
            // The page fragment itself is restored by the fragment manager.
            activePage = getPageFromTagRes(activeFragmentTagRes);
            // The custom action bar view is inflated anew on recreation, so the title is set again
            // from the restored page tag.
            setActionBarTitle(getFragmentTitle(activeFragmentTagRes));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the one that
        // first started the activity.
        setIntent(intent);
        int tagRes = handleStartIntent(this, intent);
        // Only a payment return switches pages; a plain notification tap shows its message over
        // the page that is already open.
        if (tagRes != 0) {
            onNavigationDrawerItemSelected(tagRes);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt on each resume, so changes in which pages are visible appear when the
        // user comes back.
        if (drawerFragment != null) {
            initSlideMenu();
        }
    }

    @Override
    protected void onDestroy() {
        // The tablet path finishes before register runs, so the check keeps onDestroy from
        // unregistering a subscriber that was never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * The order page is in the menu only while order types exist, so new order types rebuild it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrderListEvent(OrderListEvent event) {
        // ThreadMode.MAIN delivers this on the UI thread, which the drawer's views require.
        initSlideMenu();
    }

    /**
     * Shows the message a notification tap carries and stores the order code of a payment return.
     * Returns the page that the payment return belongs to, or 0. The link has the form
     * {scheme}://payment/{card|containerchange|bulklitter}?ExternalOrderCode={code}.
     */
    static int handleStartIntent(BaseActivity activity, Intent intent) {
        // Either extra marks an intent built for a notification tap; a missing or empty content
        // shows no alert at all.
        if (intent.getBooleanExtra("from_gcm", false) || intent.getBooleanExtra("has_alert", false)) {
            String content = intent.getStringExtra("content");
            if (content != null && !content.isEmpty()) {
                activity.showBasicAlert(content, intent.getStringExtra("containerDescription"));
            }
        }

        // A launcher intent or any link whose host is not payment returns 0 here. For example, a
        // link with host payment, last path segment card and ExternalOrderCode=123 stores 123 as
        // the card start parameter and returns tag_card_request.
        Uri data = intent.getData();
        if (data == null || !"payment".equals(data.getHost())) {
            return 0;
        }
        String orderCode = data.getQueryParameter("ExternalOrderCode");
        String kind = data.getLastPathSegment();
        // A payment link that lacks its code or its path segment stores nothing and keeps the
        // default page.
        if (orderCode == null || kind == null) {
            return 0;
        }
        ApplicationModel model = ApplicationModel.getInstance();
        switch (kind) {
            case "card":
                model.setCardStartParameter(orderCode);
                return R.string.tag_card_request;
            case "containerchange":
                model.setContainerChangeStartParameter(orderCode);
                return R.string.tag_change_container_request;
            case "bulklitter":
                model.setStartParameter(orderCode);
                return R.string.tag_new_bulklitter2;
        }
        // An unknown kind also returns 0, and nothing has been stored for it.
        return 0;
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.fl_page_container;
    }

    @Override
    public void onNavigationDrawerItemSelected(int fragmentTagRes) {
        drawerFragment.closeDrawer();
        // Reselecting the page that is already open keeps its right button, although openFragment
        // is still called for it.
        if (fragmentTagRes != activeFragmentTagRes) {
            // The right button belongs to the page that set it.
            setActionBarRightButton(0, null);
        }
        openFragment(fragmentTagRes);
        setActionBarTitle(getFragmentTitle(fragmentTagRes));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Reached only when the page did not handle the home button itself.
        toggleDrawer();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the normal back
        // handling run.
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void toggleDrawer() {
        if (drawerFragment.isDrawerOpen()) {
            drawerFragment.closeDrawer();
        } else {
            drawerFragment.openDrawer();
        }
    }

    /**
     * Rows follow the menu order of the pages, like the tablet home menu.
     */
    private void initSlideMenu() {
        // Rows are cleared first because this runs on every resume and every order-list event;
        // otherwise the rows would pile up.
        drawerFragment.removeAllSlideMenuRows();
        for (Page page : AbstractConfigurator.getInstance().pages.sort()) {
            if (page.isVisibleInMenu()) {
                drawerFragment.addSlideMenuRow(page.menuItem.title, page.menuItem.iconRes, page.getTagRes());
            }
        }
    }

    /**
     * An icon of 0 hides the button.
     */
    public void setActionBarRightButton(int iconRes, View.OnClickListener listener) {
        if (iconRes == 0) {
            actionBarRightButton.setVisibility(View.GONE);
        } else {
            actionBarRightButton.setImageResource(iconRes);
            actionBarRightButton.setVisibility(View.VISIBLE);
        }
        // The listener is set even when the button is hidden, so passing null, as a page switch
        // does, also drops the previous page's click handler.
        actionBarRightButton.setOnClickListener(listener);
    }

    public boolean getSubActionbarVisibility() {
        return subActionbar.getVisibility() == View.VISIBLE;
    }

    public void setSubActionbarVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the page content takes over the bar's space when the bar
        // is hidden.
        subActionbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSubActionbarText(String text) {
        subActionbarText.setText(text);
    }

    /**
     * Without a listener the back button is hidden.
     */
    public void setSubActionbarBackButton(View.OnClickListener listener) {
        subActionbarBackButton.setOnClickListener(listener);
        subActionbarBackButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    public void setSubActionbarStepLayoutEnabled(boolean enabled) {
        subActionbarSteps.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Draws one dot per step; the dot at the zero-based active index is highlighted.
     */
    public void setSubActionbarStep(Integer stepCount, int activeStepIndex) {
        // Old dots are removed first, so calling again with a new index redraws the row instead of
        // appending to it.
        subActionbarSteps.removeAllViews();
        // Ten density-independent pixels: at density 3.0 a dot is 30 px square with a 15 px left
        // margin.
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        // stepCount is unboxed for the loop, so it must not be null. An index outside 0 to
        // stepCount-1 highlights no dot; 3 steps with index 1 draw a disabled dot, the green one,
        // then another disabled dot.
        for (int i = 0; i < stepCount; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = size / 2;
            dot.setLayoutParams(params);
            dot.setBackgroundResource(i == activeStepIndex ? R.drawable.greencircle : R.drawable.disabledgreencircle);
            subActionbarSteps.addView(dot);
        }
    }
}
