/*
 * Shows an information page in a WebView. The HTML comes from
 * ApplicationController.getInformationScreenInfo on a worker thread. The page is then built and
 * loaded on the UI thread, with a line showing the app version in the primary colour. A
 * non-cancellable progress dialog covers the fetch and is dismissed on success and on failure.
 * When the configurator's REDIRECT_TO_STATIC_INFORMATION_PAGE_IF_DYNAMIC_CONTENT_EMPTY flag is
 * set, a null or empty result or a thrown exception opens the static information fragment through
 * BaseActivity. call places a phone call to a given number.
 */
package com.taldania.wastelibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.ApplicationController;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.view.BaseActivity;
import com.taldania.wastelibrary.widget.CustomProgressDialog;

public class DynamicInformationFragment extends AnalyticsPageFragment {
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 100;

    private WebView wvContent;
    private LayoutInflater inflater;

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_dynamic_information;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_page_dynamic_information, container, false);

        wvContent = view.findViewById(R.id.wv_content);

        // Analytics is set up with the configurator's information screen setting before the fetch
        // starts.
        initAnalytics(AbstractConfigurator.getInstance().information_screen);

        final CustomProgressDialog progress = new CustomProgressDialog(getContext());
        // Not cancellable by the user. It is dismissed once the content has been loaded into the
        // WebView or the fetch has failed.
        progress.setCancelable(false);
        progress.show();

        final Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread, so this call may block without freezing the UI.
                    final String informationScreenInfo = ApplicationController.getInstance().getInformationScreenInfo();

                    // The fragment may have detached during the fetch. Without an activity there
                    // is no UI thread to post to, so the run ends here.
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because the fragment can detach
                            // between posting and running.
                            if (getActivity() == null) {
                                return;
                            }

                            if (AbstractConfigurator.getInstance().REDIRECT_TO_STATIC_INFORMATION_PAGE_IF_DYNAMIC_CONTENT_EMPTY) {
                                if (informationScreenInfo == null || informationScreenInfo.equals("")) {
                                    ((BaseActivity) getActivity()).openFragmentAdvanced(R.string.tag_information);
                                }
                            }

                            int color = getResources().getColor(R.color.primaryColor);
                            // Masks off the alpha byte so the CSS colour has six hex digits, e.g.
                            // 0xFF336699 becomes #336699.
                            String hex = String.format("#%06X", 0xFFFFFF & color);
                            String content = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>";
                            content += informationScreenInfo;

                            content += "<p style=\"text-align:left; color:"+hex+"\"><b>Versie: " + getVersion()+ "</b></p>";
                            content += "</body></html>";

                            // A null base URL makes the WebView load the string as inline HTML.
                            // The dialog is dismissed only after the load call.
                            wvContent.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                            progress.dismiss();

                        }
                    });
                } catch (Exception e) {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Any exception from the fetch, not just empty content, leads to the static
                    // page when the flag is set.
                    if (AbstractConfigurator.getInstance().REDIRECT_TO_STATIC_INFORMATION_PAGE_IF_DYNAMIC_CONTENT_EMPTY) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                ((BaseActivity) activity).openFragmentAdvanced(R.string.tag_information);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });
                    }
                }
            }
        });
        updateThread.start();



        return view;
    }

    /**
     * ACTION_CALL dials directly rather than opening the dialer, so the phone call permission must
     * already be granted.
     */
    public void call(String number, Activity activity){
        String uri = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
        activity.startActivity(intent);
    }

    /**
     * Reads versionName of the configured package. Returns an empty string when that package is
     * not found.
     */
    private String getVersion(){
        String version = "";
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(AbstractConfigurator.getInstance().PACKAGE_NAME, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e){

        }

        return version;
    }

}
