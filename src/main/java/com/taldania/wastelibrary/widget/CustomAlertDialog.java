/*
 * Shows a full-screen alert with an optional title, a body text and up to two buttons. Every
 * setter stores its value and calls refresh. refresh writes the stored values into the views only
 * after onCreate has found them, so the dialog can be set up before or after it is shown. The last
 * refresh in onCreate applies whatever was set before creation.
 */
package com.taldania.wastelibrary.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.R;

public class CustomAlertDialog extends Dialog {

    private View titleContainer;
    private TextView tvText;
    private TextView tvTitle;
    private Button btnPositive;
    private Button btnNegative;

    Typeface type, typebold;

    private String text;
    private String title;
    private String positiveText;
    private String negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    /**
     * When true, the next refresh centers the text and the title.
     */
    private Boolean isCentered = false;

    public CustomAlertDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_custom_alert_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        type = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Semibold.ttf");

        titleContainer = findViewById(R.id.title_container);
        tvText = (TextView) findViewById(R.id.dialog_text);
        tvTitle = (TextView)findViewById(R.id.dialog_title);
        tvText.setTypeface(type);
        tvTitle.setTypeface(typebold);
        btnPositive = (Button) findViewById(R.id.positive_button);
        // Both buttons start hidden, and refresh shows only those that have a label.
        btnPositive.setVisibility(View.GONE);
        btnNegative = (Button) findViewById(R.id.negative_button);
        btnNegative.setVisibility(View.GONE);
        btnPositive.setTypeface(type);
        btnNegative.setTypeface(type);
        // Applies any text, title or buttons that were set before the dialog was created.
        refresh();
    }

    public void setText(String text){
        this.text = text;
        refresh();
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void centeredTexts(boolean b){
        this.isCentered = b;
        refresh();
    }

    public void setFields(String text, String title){
        this.text = text;
        this.title = title;
        refresh();
    }

    public void setPositiveButton(String text, View.OnClickListener listener){
        this.positiveText = text;
        this.positiveListener = listener;
        refresh();
    }

    public void setNegativeButton(String text, View.OnClickListener listener){
        this.negativeText = text;
        this.negativeListener = listener;
        refresh();
    }

    private void refresh(){
        // A null tvText means onCreate has not run yet, so the values stay stored until onCreate
        // calls refresh.
        if(tvText != null){
            // A null text leaves whatever the body view already shows.
            if(text != null){
                tvText.setText(text);
                if(isCentered)
                    tvText.setGravity(Gravity.CENTER);
            }
            if(title != null){
                tvTitle.setText(title);
                if(isCentered) {
                    tvTitle.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleContainer.getLayoutParams();
                    lp.gravity = Gravity.CENTER;
                }
                // An empty title hides the header just as a null title does, while any other title
                // shows it.
                if("".equals(title))
                    titleContainer.setVisibility(View.GONE);
                else
                    titleContainer.setVisibility(View.VISIBLE);
            }else{
                titleContainer.setVisibility(View.GONE);
            }
            // A non-null label shows the button with its listener. Clicking runs only that
            // listener, and nothing here dismisses the dialog.
            if(positiveText != null){
                btnPositive.setText(positiveText);
                btnPositive.setOnClickListener(positiveListener);
                btnPositive.setVisibility(View.VISIBLE);
            }
            else
                btnPositive.setVisibility(View.GONE);
            // Follows the same rule as the positive button: a null label hides the negative
            // button.
            if(negativeText != null){
                btnNegative.setText(negativeText);
                btnNegative.setOnClickListener(negativeListener);
                btnNegative.setVisibility(View.VISIBLE);
            }
            else
                btnNegative.setVisibility(View.GONE);
        }
    }
}
