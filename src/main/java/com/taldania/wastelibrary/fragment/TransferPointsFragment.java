/*
 * Shows the configured transfer-point text as HTML in a WebView. Web and phone links tapped in it
 * are handed to other apps.
 */
package com.taldania.wastelibrary.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;

public class TransferPointsFragment extends AnalyticsPageFragment{

    ImageView backgroundImage;

    public TransferPointsFragment() {
        super();
    }

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_point;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_page_transfer_points, container, false);
        // The configured text is inserted as is, wrapped in a div with a margin.
        String text = "<div style='margin: 20px'>" + AbstractConfigurator.getInstance().transferPointWaste.text + "</div>";

        WebView wv = (WebView) v.findViewById(R.id.wv_contact);
        // 0x000000 has zero alpha, so the WebView is transparent.
        wv.setBackgroundColor(0x000000);
        // % is escaped first so the %23 made for # is not escaped again. Otherwise they could be
        // read as escapes or a URL fragment.
        wv.loadData(text.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // http and https links go to a viewer, and tel links open the dialer. Returning
                // true stops the WebView from loading them, while other schemes load inside the
                // WebView.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                }

                return false;
            }
        });

        return v;
    }

}
