package com.taldania.wastelibrary.view;

import android.content.Intent;
import android.os.Bundle;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;

/**
 * Tablet main screen: one page container. The home page lists the pages, and every page draws
 * its own title bar with a home button, so the window's action bar is hidden.
 */
public class BaseTabletActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_tablet);
        getSupportActionBar().hide();

        initAnalytics(AbstractConfigurator.getInstance().side_menu);

        if (savedInstanceState == null) {
            int startTagRes = BasePhoneActivity.handleStartIntent(this, getIntent());
            openFragment(startTagRes != 0 ? startTagRes : AbstractConfigurator.getInstance().tabletStarterPageTag);
        } else {
            activePage = getPageFromTagRes(activeFragmentTagRes);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        int tagRes = BasePhoneActivity.handleStartIntent(this, intent);
        if (tagRes != 0) {
            openFragment(tagRes);
        }
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.fl_page_container;
    }
}
