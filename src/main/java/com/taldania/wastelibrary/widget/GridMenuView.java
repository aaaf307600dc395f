/*
 * Shows a list of GridMenuItem entries as a two-column grid of square cells, each with a title, an
 * optional icon, an arrow and a click listener. Items enter only through the addView overloads,
 * which fill in a missing id and notify the inner adapter. The adapter binds each item into a
 * recycled or new GridCell, letting per-item style fields override the grid-wide defaults set
 * through the setCell methods. With a wrap_content height the grid measures every row instead of
 * scrolling.
 */
package com.taldania.wastelibrary.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;

import java.util.ArrayList;
import java.util.List;

public class GridMenuView extends GridView {

    private GridMenuAdapter adapter;
    /**
     * Backing list read directly by the adapter; each change must be followed by
     * notifyDataSetChanged, as addView and clear do.
     */
    private List<GridMenuItem> items = new ArrayList<>();
    /**
     * Grid-wide fallbacks used when an item's own field is null; null here leaves the inflated
     * cell styling. The setters do not notify the adapter, so cells already bound keep their old
     * values until they are bound again.
     */
    private Integer arrowColor, arrowBoxColor, iconColor;
    private Integer textAlignment;

    public GridMenuView(Context context) {
        super(context);
        initialize(context);
    }

    public GridMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public void setCellArrowColor(int color) {
        this.arrowColor = color;
    }

    public void setCellArrowBoxColor(int color) {
        this.arrowBoxColor = color;
    }

    public void setCellIconColor(int color) {
        this.iconColor = color;
    }

    public void setCellTextAlignment(int alignment) {
        textAlignment = alignment;
    }

    private void initialize(Context context) {
        float dp = DimensionHelper.getDP();
        setClickable(true);
        setFocusable(true);
        // 16 dp serves as the outer padding and as the spacing between both rows and columns.
        int padding = (int) (16 * dp);
        setHorizontalSpacing(padding);
        setNumColumns(2);
        setPadding(padding, padding, padding, padding);
        setVerticalSpacing(padding);
        adapter = new GridMenuAdapter();
        setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With wrap_content, measure all rows so the grid is fully expanded
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // MeasureSpec keeps its mode in the top two bits, so MAX_VALUE >> 2 is the largest
            // size it can carry; AT_MOST with that limit lets GridView size itself to every row.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void addViews(List<GridMenuItem> items) {
        for (GridMenuItem item : items) {
            this.addView(item);
        }
    }

    public void addView(final String _title, final OnClickListener _onClickListener) {
        // Double-brace initialization: an anonymous GridMenuItem subclass whose instance block
        // copies the final parameters into its fields.
        addView(new GridMenuItem() {{
            title = _title;
            onClickListener = _onClickListener;
        }});
    }

    public void addView(final int _drawableId, final String _title, final OnClickListener _onClickListener) {
        addView(new GridMenuItem() {{
            drawableId = _drawableId;
            title = _title;
            onClickListener = _onClickListener;
        }});
    }

    public void addView(GridMenuItem item) {
        // A caller-set id is kept. Otherwise the current time in milliseconds is written into the
        // passed item, so items added in the same millisecond share an id.
        if (item.id == null)
            item.id = System.currentTimeMillis();
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Plain holder whose null fields mean unset and fall back to the grid defaults or the inflated
     * styling; borderThickness is in dp.
     */
    public static class GridMenuItem {
        public Integer drawableId;
        public String title;
        public OnClickListener onClickListener;
        public Integer borderThickness; // dp
        public Integer borderColor, titleColor, iconColor, arrowColor, arrowBoxColor, textAlignment;
        public Long id;
    }

    public class GridMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public GridMenuItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Unboxes the id that addView fills in for items added without one.
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewGroup cell = (ViewGroup) convertView;
            ViewGroup container;

            // A non-null convertView is a GridCell handed back by the grid and is reused; only a
            // null one causes a new cell to be inflated.
            if (cell == null) {
                container = new GridCell(GridMenuView.this.getContext());
            } else {
                container = cell;
            }

            GridMenuItem item = items.get(position);

            FrameLayout flCellContainer = (FrameLayout) container.findViewById(R.id.fl_cell_container);
            ImageView image = (ImageView) container.findViewById(R.id.menu_image_view);
            TextView text = (TextView) container.findViewById(R.id.menu_text_view);
            TextView arrow = (TextView) container.findViewById(R.id.tv_right_arrow);
            View arrowBox = container.findViewById(R.id.fl_right_arrow_box);
            text.setText(item.title);

            // Title color
            if (item.titleColor != null)
                text.setTextColor(item.titleColor);

            // Icon
            if (item.drawableId == null) {
                // Both branches set visibility, so a recycled cell that showed an icon hides it
                // for an item without one.
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                image.setImageResource(item.drawableId);
            }

            // Icon color
            if (item.iconColor != null) {
                // The item's color wins over the grid-wide iconColor; SRC_ATOP tints the
                // drawable's opaque pixels with that color.
                image.setColorFilter(item.iconColor, PorterDuff.Mode.SRC_ATOP);
            } else if (iconColor != null) {
                image.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }

            // Arrow color
            if (item.arrowColor != null)
                arrow.setTextColor(item.arrowColor);
            else if (arrowColor != null) {
                arrow.setTextColor(arrowColor);
            }

            // Arrow box color
            if (item.arrowBoxColor != null) {
                arrowBox.setBackgroundColor(item.arrowBoxColor);
            } else if (arrowBoxColor != null) {
                arrowBox.setBackgroundColor(arrowBoxColor);
            }

            // Text alignment
            Integer alignment = null;
            // Alignment uses the same precedence: the item value first, then the grid default,
            // otherwise the layout's own gravity stays.
            if (item.textAlignment != null)
                alignment = item.textAlignment;
            else if (textAlignment != null)
                alignment = textAlignment;

            if (alignment != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) text.getLayoutParams();
                // Gravity is set both on the layout params, which place the TextView in its frame,
                // and on the text inside it.
                lp.gravity = alignment;
                text.setGravity(alignment);

                // Masking keeps only the vertical bits, so BOTTOM|RIGHT matches and CENTER does
                // not; a matching cell gets 30 dp of right padding, with its other paddings kept.
                if ((alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    text.setPadding(text.getPaddingLeft(), text.getPaddingTop(), (int) (DimensionHelper.getDP() * 30), text.getPaddingBottom());
                }
            }

            // Border thickness
            if (item.borderThickness != null) {
                // borderThickness is in dp: 2 at density 3 gives 6 px of padding on every side of
                // fl_cell_container, and its borderColor background shows in that band.
                int padding = (int) (DimensionHelper.getDP() * item.borderThickness);
                flCellContainer.setPadding(padding, padding, padding, padding);
            }

            // Cell color
            if (item.borderColor != null)
                flCellContainer.setBackgroundColor(item.borderColor);

            // Click listener
            container.setOnClickListener(item.onClickListener);

            // The listener is set on every bind, so a recycled cell never keeps the previous
            // item's handler; a null listener clears it.
            return container;
        }
    }

    private static class GridCell extends FrameLayout {
        public GridCell(Context context) {
            super(context);

            inflate(context, R.layout.view_grid_menu_item_row, this);
        }

        /**
         * The height spec is the width spec, so a cell is as tall as its column is wide: 160 px
         * columns give 160 px tall cells.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Prepare measureSpec to make this square
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
