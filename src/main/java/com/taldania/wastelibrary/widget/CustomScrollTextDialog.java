/*
 * Shows a full-screen dialog that renders a text as HTML in a WebView, with one optional button.
 * The setters store their values and call refresh. refresh applies them only after onCreate has
 * found the views, and the refresh in onCreate applies any values set before creation.
 */
package com.taldania.wastelibrary.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.taldania.wastelibrary.R;

public class CustomScrollTextDialog extends Dialog {

    private WebView webView;
    private Button btnPositive;

    private String text;
    private String positiveText;

    private View.OnClickListener positiveListener;
    private Boolean isCentered = false;
    private Typeface type;
    private Typeface typebold;

    public CustomScrollTextDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_custom_scrolltext_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        type = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Semibold.ttf");

        webView = (WebView) findViewById(R.id.wv_content);
        btnPositive = (Button) findViewById(R.id.positive_button);
        // The button starts hidden until a label is given.
        btnPositive.setVisibility(View.GONE);
        btnPositive.setTypeface(type);
        refresh();
    }

    public void setText(String text){
        this.text = text;
        refresh();
    }


    public void setFields(String text, String title){
        this.text = text;
        refresh();
    }

    public void setPositiveButton(String text, View.OnClickListener listener){
        this.positiveText = text;
        this.positiveListener = listener;
        refresh();
    }

    private void refresh(){
        // A null webView means onCreate has not run, so the values wait until onCreate calls
        // refresh.
        if(webView != null){
            if(text != null){
                // Every refresh with a non-null text reloads the whole page, even when only the
                // button changed; the content is read as UTF-8 HTML.
                webView.loadDataWithBaseURL("", text, "text/html", "UTF-8","");
            }
            // A null label hides the button. Its listener is the only click handling, so a click
            // does not dismiss the dialog by itself.
            if(positiveText != null){
                btnPositive.setText(positiveText);
                btnPositive.setOnClickListener(positiveListener);
                btnPositive.setVisibility(View.VISIBLE);
            }
            else
                btnPositive.setVisibility(View.GONE);
        }
    }
}
