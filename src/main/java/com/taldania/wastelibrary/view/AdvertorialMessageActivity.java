/*
 * Shows an advertorial message in a WebView, in a window that stays open until it is closed. The
 * text is fetched synchronously on a worker thread, parsed, and handed to the UI thread for
 * display. Closing stores a read flag in shared preferences before finishing.
 */
package com.taldania.wastelibrary.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.comm.CommunicationResult;
import com.taldania.wastelibrary.comm.RESTGetAdvertorialItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class AdvertorialMessageActivity extends Activity {

    private WebView advinfoWV;
    private Button closeWVButton;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_advertorial_message);
        // Keeps the window open when it is touched outside, leaving the close button to dismiss
        // it.
        setFinishOnTouchOutside(false);
        // An #AARRGGBB color with zero alpha, which makes the window background fully transparent.
        getWindow().getDecorView().setBackgroundColor(Color.parseColor("#00000000"));

        advinfoWV = (WebView) findViewById(R.id.advinfoWebView);
        advinfoWV.setBackgroundColor(getResources().getColor(R.color.windowBackgroundColor));
        closeWVButton = (Button) findViewById(R.id.closeWVbtn);
        getAdvInfoForWebView();
        closeWVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = getSharedPreferences("marketingmsg", 0);
                SharedPreferences.Editor e = sp.edit();
                e.putString("readmarketingmsg", "1");
                // commit writes synchronously, so the flag is stored before the activity finishes.
                e.commit();
                finish();
            }
        });

    }

    private void getAdvInfoForWebView() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                /* Getting info from server */

                CommunicationResult communicationResult;
                RESTGetAdvertorialItem advertorialService = new RESTGetAdvertorialItem();

                // Blocking network call, which is why it runs on this worker thread and not on the
                // UI thread.
                communicationResult = advertorialService.doCallSync();

                // parse JSON data
                Gson gson = new Gson();

                Type res = new TypeToken<RESTGetAdvertorialItem.Response>() {
                }.getType();
                final RESTGetAdvertorialItem.Response saveData = gson.fromJson(communicationResult.data, res);
                JSONObject jsonObj = null;

                try {
                    // Replaces the Gson values for message text and end date with the "AdText" and
                    // "EndDate" fields. On a JSONException, any value not yet replaced keeps what
                    // Gson set.
                    jsonObj = new JSONObject(communicationResult.data.toString());
                    saveData.MessageDetails = jsonObj.getString("AdText");
                    saveData.MessageEndDate = jsonObj.getString("EndDate");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        advinfoWV.setWebViewClient(new WebViewClient() {
                            // Opens followed links inside this WebView instead of handing them to
                            // another app.
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }
                        });

                        // loadData reads the text as URL-encoded, so % is escaped first and #
                        // second. In the other order, a # would become %23 and then %2523.
                        advinfoWV.loadData(saveData.MessageDetails.replace("%", "%25").replace("#", "%23"), "text/html; charset=UTF-8", null);
                    }
                });
            }
        });

        thread.start();
    }
}
