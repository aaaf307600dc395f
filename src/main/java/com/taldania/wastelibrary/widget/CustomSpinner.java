/*
 * Shows the current choice of a CustomSelectDialog inside a tappable frame. A tap opens the dialog
 * when it holds items. A pick there is written back into the dialog, mirrored into the label and
 * passed to an optional listener, and then the dialog closes. The item list, lookups and the
 * selection itself live in the dialog. The spinner forwards those calls and resets tvSelected from
 * dialog.getSelected() after each change.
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

public class CustomSpinner extends FrameLayout {

    Typeface type;
    Typeface typebold;

    /**
     * Owns the items and the selection; the getters and setters below read or write through it.
     */
    private CustomSelectDialog dialog;
    private TextView tvSelected;

    private ImageView icon;


    /**
     * Optional external listener; null is allowed and is checked before each call.
     */
    private CustomSelectDialog.OnItemSelectedListener listener;

    public CustomSpinner(Context context) {
        super(context);
        initialize(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        // Inflation has to come before the findViewById calls at the end of this method, or
        // tvSelected and icon would be null and setTypeface would throw.
        inflate(context, R.layout.view_custom_spinner, this);


        setBackgroundResource(R.drawable.spinner_background);

        type = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(), "SourceSansPro-Semibold.ttf");

        this.dialog = new CustomSelectDialog(context, this);
        this.dialog.setOnItemSelectListener(new CustomSelectDialog.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, Object value) {
                // The shown text is updated from the dialog before the external listener
                // runs.
                CustomSpinner.this.dialog.setSelected(value);
                // Routing the pick through dialog.setSelected makes the label show the text the
                // dialog returns for that value.
                tvSelected.setText(CustomSpinner.this.dialog.getSelected());
                if (listener != null) {
                    listener.onItemSelected(text, value);
                }
                CustomSpinner.this.dialog.dismiss();
            }
        });

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no items a tap does nothing.
                if (CustomSpinner.this.dialog.getItemCount() > 0) {
                    CustomSpinner.this.dialog.show();
                }
            }
        });

        tvSelected = (TextView) findViewById(R.id.spinner_selected_text);

        tvSelected.setTypeface(type);
        icon = (ImageView) findViewById(R.id.icon_right);
    }

    public void setPlaceholderText(String text) {
        // Only the label changes; the dialog records nothing, so getSelectedText does not return
        // this text.
        tvSelected.setText(text);
    }


    public void setBorderOfSpinner(Boolean flag) {
        // Only false switches the background; true keeps the current background and does not
        // restore the bordered one.
        if (!flag) {
            setBackgroundResource(R.drawable.spinner_white_background);
        }
    }

    public void setTextSizeOfText(float size) {

        // The size is read in points, not sp: 8 means 8 pt.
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

    /**
     * A boxed Integer or any other object binds here, while a primitive int such as setSelected(2)
     * binds to the int overload below; the listener receives the argument unchanged as the value.
     */
    public void setSelected(Object id) {
        this.dialog.setSelected(id);
        tvSelected.setText(this.dialog.getSelected());
        if (listener != null) {
            listener.onItemSelected(dialog.getSelected(), id);
        }
    }

    public void setSelectedText(String text) {
        // The listener gets the caller's text, while the label shows what dialog.getSelected()
        // returns after the lookup.
        this.dialog.setSelectedText(text);
        tvSelected.setText(this.dialog.getSelected());
        if (listener != null) {
            listener.onItemSelected(text, this.dialog.getSelectedValue());
        }
    }

    public void setSelected(int id) {
        // Unlike the Object overload, the listener receives the value the dialog resolved, not the
        // argument.
        this.dialog.setSelected(id);
        tvSelected.setText(this.dialog.getSelected());
        if (listener != null) {
            listener.onItemSelected(dialog.getSelected(), this.dialog.getSelectedValue());
        }
    }

    public void setDialogTitle(String title) {
        this.dialog.setTitle(title);
    }

    public void clear() {
        // Clearing does not call the listener.
        this.dialog.clear();
        tvSelected.setText("");
    }

    public Object getSelected() {
        // An empty dialog yields an empty String instead of being asked for a value, so callers
        // may get "" as the Object result.
        if (this.dialog.getItemCount() == 0) {
            return "";
        }
        return this.dialog.getSelectedValue();
    }

    public String getSelectedText() {
        return this.dialog.getSelected();
    }


    public void setOnItemSelectedListener(CustomSelectDialog.OnItemSelectedListener listener) {
        // A later call replaces the earlier listener; null stops notifications.
        this.listener = listener;
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }
}
