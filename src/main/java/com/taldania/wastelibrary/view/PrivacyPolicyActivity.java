/*
 * Shows the privacy policy page from the configured link in a white WebView and closes only
 * through its own button.
 */
package com.taldania.wastelibrary.view;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.R;

public class PrivacyPolicyActivity extends AnalyticsActivity {
    private Button closeWVButton;
    private WebView privacyPolicyWV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_privacy_policy);
        // With this false, a touch outside the window does not finish the activity, so the close
        // button is the way out.
        setFinishOnTouchOutside(false);

        privacyPolicyWV = (WebView) findViewById(R.id.privacyPolicyWebView);
        privacyPolicyWV.setBackgroundColor(this.getResources().getColor(R.color.white));
        closeWVButton = (Button) findViewById(R.id.closePrivacyPolicyWVbtn);

        privacyPolicyWV.loadUrl(AbstractConfigurator.getInstance().PRIVACY_POLICY_LINK);

        closeWVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever activity started this one; nothing is passed
                // back.
                PrivacyPolicyActivity.this.finish();
            }
        });
    }
}
