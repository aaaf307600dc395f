/*
 * Works like CustomSpinner but is backed by CustomAddressSelectDialog, and the label it shows can
 * have a configured separator turned into line breaks. A pick in the dialog is routed through
 * setSelected(Object), so dialog picks and programmatic selection share one path. That path
 * updates the dialog, converts and shows the text, and notifies the optional listener. The dialog
 * is dismissed only after that returns. Listener calls receive the unconverted text.
 */
package com.taldania.wastelibrary.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldania.wastelibrary.R;

import java.util.List;

public class CustomSpinnerWithCustomeAddressDialog extends FrameLayout {

    Typeface type;
    Typeface typebold;

    /**
     * Substring that convertSelectedText replaces with a line break in shown text; null or empty
     * turns conversion off.
     */
    private String newLineSeperator = null;

    private CustomAddressSelectDialog dialog;
    private TextView tvSelected;

    private ImageView icon;


    private CustomAddressSelectDialog.OnItemSelectedListener listener;

    public CustomSpinnerWithCustomeAddressDialog(Context context) {
        super(context);

    }

    /**
     * The inflation, fonts, dialog and click handling are set up in this attribute constructor,
     * the one that layout inflation calls.
     */
    public CustomSpinnerWithCustomeAddressDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_custom_spinner, this);


        setBackgroundResource(R.drawable.spinner_background);

        type = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-Semibold.ttf");

        this.dialog = new CustomAddressSelectDialog(context, CustomSpinnerWithCustomeAddressDialog.this);
        this.dialog.setOnItemSelectListener(new CustomAddressSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object id) {
                // The id is typed Object here, so this resolves to setSelected(Object) even when
                // it holds an Integer.
                CustomSpinnerWithCustomeAddressDialog.this.setSelected(id);
                CustomSpinnerWithCustomeAddressDialog.this.dialog.dismiss();
            }
        });

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no items a tap does nothing.
                if (CustomSpinnerWithCustomeAddressDialog.this.dialog.getItemCount() > 0) {
                    CustomSpinnerWithCustomeAddressDialog.this.dialog.show();
                }
            }
        });

        tvSelected = (TextView) findViewById(R.id.spinner_selected_text);

        tvSelected.setTypeface(type);
        icon = (ImageView) findViewById(R.id.icon_right);
    }

    public void setNewLineSeperatorOnSelected(String newLineSeperator) {
        // Raises the label to five lines so converted breaks can show; text already on screen is
        // not reconverted, only text set afterwards.
        tvSelected.setMaxLines(5);
        this.newLineSeperator = newLineSeperator;
    }

    private String convertSelectedText(String text) {
        // The empty check matters: String.replace with an empty target inserts the replacement
        // before, between and after every character. With separator "|", "A|B" becomes "A" and "B"
        // on two lines.
        if (this.newLineSeperator != null && !this.newLineSeperator.equals("")) {
            text = text.replace(this.newLineSeperator, "\n");
        }
        return text;
    }

    public void setPlaceholderText(String text) {

        // Placeholders get the same separator conversion as selections.
        text = convertSelectedText(text);

        tvSelected.setText(text);
    }


    public void setBorderOfSpinner(Boolean flag) {
        // Only false changes the background; true leaves the current one in place.
        if (!flag) {
            setBackgroundResource(R.drawable.spinner_white_background);
        }
    }

    public void setTextSizeOfText(float size) {

        // The size is in points: 8 means 8 pt.
        tvSelected.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
    }

    public void setIconRight(int id) {

        icon.setImageResource(id);
    }


    public void addItem(String text, Object id) {
        this.dialog.addItem(text, id);
    }

    public boolean contains(String text) {
        return this.dialog.contains(text);
    }

    public void addItem(String text) {
        this.dialog.addItem(text);
    }

    public void addItems(List<String> items) {
        this.dialog.addItems(items);
    }

    public void addItems(String[] items) {
        this.dialog.addItems(items);
    }

    public void setSelected(Object id) {
        this.dialog.setSelected(id);
        // The text is converted only for display; the listener below still gets the unconverted
        // dialog text.
        String text = this.dialog.getSelected();
        text = convertSelectedText(text);
        tvSelected.setText(text);
        if (listener != null) {
            listener.onItemSelected(dialog.getSelected(), id);
        }
    }

    public void setSelectedText(String text) {
        // The listener receives the caller's text, while the label shows the dialog's converted
        // text after the lookup.
        this.dialog.setSelectedText(text);
        String renderText = this.dialog.getSelected();
        renderText = convertSelectedText(renderText);
        tvSelected.setText(renderText);
        if (listener != null) {
            listener.onItemSelected(text, this.dialog.getSelectedValue());
        }
    }

    public void setSelected(int id) {
        // Reached with a primitive int argument; the listener gets the value the dialog resolved
        // rather than the argument.
        this.dialog.setSelected(id);
        String renderText = this.dialog.getSelected();
        renderText = convertSelectedText(renderText);
        tvSelected.setText(renderText);
        if (listener != null) {
            listener.onItemSelected(dialog.getSelected(), this.dialog.getSelectedValue());
        }
    }

    public void setDialogTitle(String title) {
        this.dialog.setTitle(title);
    }

    public void clear() {
        // Clearing calls no listener, and the separator setting stays in place.
        this.dialog.clear();
        tvSelected.setText("");
    }

    public Object getSelected() {
        // Returns an empty String when the dialog has no items, otherwise the dialog's selected
        // value.
        if (this.dialog.getItemCount() == 0) {
            return "";
        }
        return this.dialog.getSelectedValue();
    }

    public String getSelectedText() {
        // Raw dialog text, without newline conversion.
        return this.dialog.getSelected();
    }


    public void setOnItemSelectedListener(CustomAddressSelectDialog.OnItemSelectedListener listener) {
        // Replaces any earlier listener; null stops notifications.
        this.listener = listener;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
