/*
 * Shows a full-screen progress dialog with a title and a text. The values can be set before
 * creation, in which case onCreate writes them into the views. They can also be set after
 * creation, in which case setFields updates the views directly.
 */
package com.taldania.wastelibrary.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taldania.wastelibrary.R;

public class CustomProgressDialog extends Dialog {

    private TextView tvText;
    private TextView tvTitle;

    Typeface type, typebold;

    private String text;
    private String title;

    public CustomProgressDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_custom_progress_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        type = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Semibold.ttf");

        tvTitle = (TextView)findViewById(R.id.progress_title);
        tvText = (TextView) findViewById(R.id.progress_text);
        tvText.setTypeface(type);
        tvTitle.setTypeface(typebold);

        tvText.setText(text);
        // Writes the values stored by any setFields call made before creation; these stay null if
        // setFields was never called.
        tvTitle.setText(title);
    }

    /**
     * Takes the title first and the text second, the reverse of CustomAlertDialog.setFields.
     */
    public void setFields(String title, String text){
        this.title = title;
        this.text = text;
        // Once the views exist, setFields also makes the progress_fields group visible; before
        // that, onCreate only sets the texts.
        if(tvText != null){
            tvText.setText(text);
            tvTitle.setText(title);
            findViewById(R.id.progress_fields).setVisibility(View.VISIBLE);
        }
    }
}
