/*
 * Shows a dialog with a titled list of tappable text rows, each tied to a value, placed right
 * against an anchor view. The list opens upward when the anchor is low on the screen and downward
 * otherwise. Title and items may be set before or after creation. They are stored in fields, and
 * rows are inflated in onCreate or, once llList exists, as soon as they are added. A tap reports
 * the row's text and value to the listener and dismisses the dialog, and a selection can also be
 * recorded by value, text or index and read back.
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

public class CustomSelectDialog extends Dialog {

    private LinearLayout llList;
    private String title;
    private Context context;
    private TextView tvTitle;
    /**
     * Used on every start to place the list, so this view must be laid out by the time the dialog
     * is shown.
     */
    private View anchorView;

    private OnItemSelectedListener listener;

    Typeface type, typebold;
    private List<Item> items;
    /**
     * Holds the selected row's text; getSelectedValue maps the text back to a value.
     */
    private String selected;
    private LinearLayout llDialogContainer;

    public CustomSelectDialog(Context context, View anchorView) {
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
        // A full-screen window puts taps beside the list inside this dialog, where onTouchEvent
        // dismisses it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        type = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Regular.ttf");
        typebold = Typeface.createFromAsset(getContext().getAssets(),"SourceSansPro-Semibold.ttf");
        window.getAttributes().windowAnimations = 0;
        // This gravity is replaced with top-left in setAnchorView, so the margins there become
        // screen coordinates.
        if(context.getResources().getBoolean(R.bool.isTablet))
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        else
            window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        llDialogContainer = (LinearLayout)findViewById(R.id.dialog_container);
        tvTitle = (TextView) findViewById(R.id.dialog_title);
        tvTitle.setTypeface(typebold);
        tvTitle.setText(title);
        llList = (LinearLayout) findViewById(R.id.dialog_list);

        // Rows added before onCreate were only stored, so their views are built here from new Item
        // objects with the same text and value.
        for (Item item : items) {
            Item i = new Item(item.text, item.value);
            inflateAndAdd(i);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs after onCreate, so llDialogContainer is ready, and the list is placed again
        // each time the dialog is shown.
        setAnchorView(anchorView);
    }

    // Places the list above the anchor view when it sits in the lower half of the screen, otherwise below it
    private void setAnchorView(View view) {
        int screenHeight;
        int viewTop;
        int dialogHeight;
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        screenHeight = window.getWindowManager().getDefaultDisplay().getHeight();
        // The anchor's top is taken relative to the screen, then adjusted by subtracting its
        // parents' scroll and 25 times the DimensionHelper.getDP() factor.
        viewTop = ViewUtils.getRelativeTop(view) - ViewUtils.getParentsTotalScrollY(view) - (int)(25f * DimensionHelper.getDP());
        // A chained assignment sets the container height and also keeps it for the placement math;
        // a 2000 px screen gives 800.
        dialogHeight = llDialogContainer.getLayoutParams().height = (int) (screenHeight * 0.4);
        // On a 2000 px screen, a viewTop of 1200 is past the midpoint of 1000, so the list opens
        // upward; a viewTop of 300 opens it downward.
        if(viewTop > screenHeight / 2){
            llDialogContainer.setBackgroundResource(R.drawable.rounded_trans_back_top);
            llDialogContainer.getLayoutParams().width = view.getWidth();
            // The list's bottom edge lands on viewTop, so with 1200 and 800 the top margin becomes
            // 400. The list width matches the anchor.
            setDialogLocation((int) ViewUtils.getRelativeLeft(view), viewTop - dialogHeight);
        }else{
            llDialogContainer.setBackgroundResource(R.drawable.rounded_trans_back_bottom);
            llDialogContainer.getLayoutParams().width = view.getWidth();
            // The list starts at the anchor's bottom edge, so a viewTop of 300 and an anchor 100
            // px high give a top margin of 400.
            setDialogLocation((int) ViewUtils.getRelativeLeft(view), viewTop + view.getHeight());
        }
    }

    private void setDialogLocation(int x, int y){
        // The container's parent must use FrameLayout params, or this cast throws
        // ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)llDialogContainer.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        llDialogContainer.setLayoutParams(params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch reaching the dialog outside the rows closes it, and returning false leaves the
        // event unconsumed.
        dismiss();
        return false;
    }

    public int getItemCount(){
        return items.size();
    }

    /**
     * Before onCreate, the title is only stored, and onCreate applies it.
     */
    public void setTitle(String title){
        if(tvTitle != null){
            tvTitle.setText(title);
        }
        this.title = title;
    }

    public void addItem(String text, Object value){
        Item item = new Item(text, value);
        items.add(item);
        // After creation, the row is shown at once; before creation, onCreate shows it.
        if(llList != null){
            inflateAndAdd(item);
        }
    }
    /**
     * Uses an exact, case-sensitive text match; a null argument throws NullPointerException.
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
        // The value is the position at insertion, for example 2 when two rows already exist; after
        // clear it starts at 0 again.
        Item item = new Item(text, items.size());
        items.add(item);
        if(llList != null){
            inflateAndAdd(item);
        }
    }

    public void addItems(List<String> items){
        for (String item : items) {
            // Each string takes the current size as its value, so values continue from any rows
            // already present.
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
        // The row is inflated with llList's params but not attached, and the addView below
        // attaches it exactly once.
        View v = inflater.inflate(R.layout.view_select_dialog_list_item, llList, false);
        TextView tv = (TextView) v.findViewById(R.id.list_item_text);
        tv.setText(item.text);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss.
                if(listener != null){
                    listener.onItemSelected(item.text, item.value);
                }
                dismiss();
            }
        });
        llList.addView(v);
    }

    public void clear(){
        if(llList != null)
            llList.removeAllViews();
        items.clear();
    }

    public void setSelected(Object value){
        for (Item item : items) {
            // The last matching row wins, an unmatched value keeps the old selection, and a row
            // with a null value throws NullPointerException.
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
        // An index at or past the size is ignored, while a negative index reaches List.get and
        // throws.
        if(itemIndex < items.size()){
            this.selected = items.get(itemIndex).text;
        }
    }
    public String getSelected(){
        return this.selected;
    }
    public Object getSelectedValue(){
        for (Item item : items) {
            // Returns the first row whose text equals the selection, or null when none does or
            // nothing is selected.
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
