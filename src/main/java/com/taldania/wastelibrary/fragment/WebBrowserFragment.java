/*
 * Shows one configured WebBrowserPage, found by dynTagRes. dynTagRes also serves as the fragment
 * tag and is saved across recreation. onCreateView sets up the WebView. For an external page it
 * hides the WebView and shows the URL as text; for an embedded page it hides the URL text. It then
 * calls open at once, or only after the user confirms the page's alertText. open hands an external
 * URL to another app through ACTION_VIEW and loads an embedded one in the WebView.
 */
package com.taldania.wastelibrary.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.widget.CustomAlertDialog;

/**
 * Shows the URL of the WebBrowserPage it was opened for (dynTagRes). An external page opens in
 * the browser instead; a page with alertText asks first.
 */
public class WebBrowserFragment extends AnalyticsPageFragment {

    private AbstractConfigurator.WebBrowserPage page;
    private WebView webView;

    public WebBrowserFragment() {
    }

    @Override
    public int getFragmentTagRes() {
        return dynTagRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity sets dynTagRes only on the instance it creates, not on a restored one.
        if (savedInstanceState != null) {
            // Restores the tag before onCreateView runs, since onCreateView needs it to look up
            // the page.
            dynTagRes = savedInstanceState.getInt("dyn_tag_res");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dyn_tag_res", dynTagRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_web_browser, container, false);

        // The cast requires the page registered under dynTagRes to be a WebBrowserPage.
        page = (AbstractConfigurator.WebBrowserPage) AbstractConfigurator.getInstance().pages.byStringRes(dynTagRes);

        webView = (WebView) view.findViewById(R.id.wv_content);
        // JavaScript and DOM storage are enabled. The wide viewport together with overview mode
        // fits the page to the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Links stay inside the page instead of leaving for the browser.
        webView.setWebViewClient(new WebViewClient());

        TextView tvUrl = (TextView) view.findViewById(R.id.tv_web_url);
        if (page.external) {
            webView.setVisibility(View.GONE);
            tvUrl.setText(page.getUrl());
        } else {
            tvUrl.setVisibility(View.GONE);
        }

        // With alertText set, nothing opens until the user answers yes. Answering no only closes
        // the dialog, so the WebView stays blank, or the URL text stays shown for an external
        // page.
        if (page.alertText != null && !page.alertText.isEmpty()) {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(getContext());
            alertDialog.setText(page.alertText);
            alertDialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    open();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            open();
        }
        return view;
    }

    private void open() {
        // An external page leaves the app; the URL already shown as text stays behind if no app
        // can handle it.
        if (page.external) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getUrl())));
            } catch (ActivityNotFoundException e) {
                // No browser: the URL stays shown on the page.
            }
        } else {
            webView.loadUrl(page.getUrl());
        }
    }
}
