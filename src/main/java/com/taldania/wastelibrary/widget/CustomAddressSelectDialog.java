/*
 * Shows a full-screen dialog with a titled list of tappable text rows, each tied to a value, and
 * reports the tapped row's text and value to an OnItemSelectedListener before dismissing. Title
 * and items may be set before or after the dialog is created. They are kept in fields, and rows
 * are inflated in onCreate or, once llList exists, as soon as they are added. Each time the dialog
 * starts, the list container is resized to full width and 40% of the screen height. A selection
 * can also be recorded by value, text or index and read back without any tap.
 */
package com.taldania.wastelibrary.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;
import com.taldania.wastelibrary.helper.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomAddressSelectDialog extends Dialog {

    private LinearLayout llList;
    private String title;
    private Context context;
    private TextView tvTitle;
    private View anchorView;

    /**
     * Gets the tapped row's text and value; when null, a tap only dismisses the dialog.
     */
    private OnItemSelectedListener listener;

    Typeface type, typebold;
    /**
     * Holds every added row in insertion order, whether or not its view exists yet; onCreate
     * rebuilds the views from it.
     */
    private List<Item> items;
    /**
     * Holds the selected row's text, not its value; getSelectedValue maps the text back to a
     * value.
     */
    private String selected;
    private LinearLayout llDialogContainer;

    public CustomAddressSelectDialog(Context context, View anchorView) {
        super(context, R.style.MyDialogStyle);
        this.context = context;
        this.anchorView = anchorView;
        items = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_custom_select_dialog);
        Window window = getWindow();
        // A full-screen window puts taps beside the list container inside this dialog, where
        // onTouchEvent dismisses it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        type = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Semibold.ttf");
        window.getAttributes().windowAnimations = 0;
        // Tablets get bottom gravity and phones right gravity, but setAnchorView replaces this
        // with top-left on every start.
        if(context.getResources().getBoolean(R.bool.isTablet))
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        else
            window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        llDialogContainer = (LinearLayout)findViewById(R.id.dialog_container);
        tvTitle = (TextView) findViewById(R.id.dialog_title);
        tvTitle.setTypeface(typebold);
        tvTitle.setText(title);
        llList = (LinearLayout) findViewById(R.id.dialog_list);

        // Rows added before onCreate were only stored, so their views are built here; each is
        // inflated from a new Item with the same text and value.
        for (Item item : items) {
            Item i = new Item(item.text, item.value);
            inflateAndAdd(i);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so llDialogContainer is already found when it is resized.
        setAnchorView(anchorView);
    }

    /**
     * The container's parent must use FrameLayout params, or the cast throws ClassCastException.
     * Margins of 20 are pixels, since setMargins takes pixels.
     */
    private void setAnchorView(View view) {
        int screenHeight;
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        ViewUtils.getRelativeTop(view);
        ViewUtils.getParentsTotalScrollY(view);
        DimensionHelper.getDP();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)llDialogContainer.getLayoutParams();
        params.setMargins(20,20,20,20);
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        // For example, a screen height of 2000 px gives a container 800 px high.
        params.height = (int) (screenHeight * 0.4);
        params.gravity = Gravity.CENTER;
        llDialogContainer.setLayoutParams(params);
    }

    private void setDialogLocation(int x, int y){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)llDialogContainer.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        llDialogContainer.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the dialog itself closes it. Returning false leaves the event
        // unconsumed.
        dismiss();
        return false;
    }

    public int getItemCount(){
        return items.size();
    }

    /**
     * Before onCreate, tvTitle is null, so the title is only stored and onCreate shows it.
     */
    public void setTitle(String title){
        if(tvTitle != null){
            tvTitle.setText(title);
        }
        this.title = title;
    }

    /**
     * The value is stored as given, and it is not checked for uniqueness against other rows.
     */
    public void addItem(String text, Object value){
        Item item = new Item(text, value);
        items.add(item);
        if(llList != null){
            inflateAndAdd(item);
        }
    }
    /**
     * Uses an exact, case-sensitive match on row text; a null argument throws
     * NullPointerException.
     */
    public boolean contains(String test){
        for (Item item : items) {
            if(test.equals(item.text)){
                return true;
            }
        }
        return false;
    }
    public void addItem(String text){
        // The value is the row's position at insertion, boxed as an Integer. With two rows
        // present, the new row gets value 2, and after clear the numbering starts again at 0.
        Item item = new Item(text, items.size());
        items.add(item);
        if(llList != null){
            inflateAndAdd(item);
        }
    }

    public void addItems(List<String> items){
        for (String item : items) {
            // Each string gets the current size as its value, so adding ["a","b"] to an empty
            // dialog gives values 0 and 1.
            Item i = new Item(item, this.items.size());
            this.items.add(i);
            if(llList != null){
                inflateAndAdd(i);
            }
        }
    }
    public void addItems(String[] items){
        for (String item : items) {
            Item i = new Item(item, this.items.size());
            this.items.add(i);
            if(llList != null){
                inflateAndAdd(i);
            }
        }
    }

    private void inflateAndAdd(final Item item) {
        LayoutInflater inflater = getLayoutInflater();
        // Inflating against llList without attaching gives the row layout params suited to the
        // LinearLayout; the explicit addView below then attaches it once.
        View v = inflater.inflate(R.layout.view_select_dialog_list_item, llList, false);
        TextView tv = (TextView) v.findViewById(R.id.list_item_text);
        tv.setText(item.text);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // The listener runs before dismiss, so it sees the dialog still showing.
                    listener.onItemSelected(item.text, item.value);
                }
                dismiss();
            }
        });
        llList.addView(v);
    }

    /**
     * Clearing the items also resets index-based values for later addItem(String) and addItems
     * calls.
     */
    public void clear(){
        if(llList != null)
            llList.removeAllViews();
        items.clear();
    }

    public void setSelected(Object value){
        for (Item item : items) {
            // The last row with a matching value wins. If nothing matches, the previous selection
            // stays, and a row with a null value throws NullPointerException.
            if(item.value.equals(value)){
                this.selected = item.text;
            }
        }
    }
    public void setSelectedText(String text){
        for (Item item : items) {
            if(item.text.equals(text)){
                this.selected = item.text;
            }
        }
    }
    public void setSelected(int itemIndex){
        // Only the upper bound is checked: an index at or past the size leaves the selection
        // unchanged, while a negative index reaches List.get and throws.
        if(itemIndex < items.size()){
            this.selected = items.get(itemIndex).text;
        }
    }
    public String getSelected(){
        return this.selected;
    }
    public Object getSelectedValue(){
        for (Item item : items) {
            // Returns the value of the first row whose text matches, so it returns null when
            // nothing is selected or no row has that text.
            if(item.text.equals(selected)){
                return item.value;
            }
        }
        return null;
    }

    public void setOnItemSelectListener(OnItemSelectedListener listener){
        this.listener = listener;
    }

    public interface OnItemSelectedListener{
        void onItemSelected(String itemText, Object itemValue);
    }

    public class Item{
        protected String text;
        protected Object value;
        public Item(String text, Object value) {
            this.text = text;
            this.value = value;
        }
    }
}
