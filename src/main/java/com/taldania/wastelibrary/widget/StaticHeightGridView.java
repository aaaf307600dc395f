/*
 * Lets a GridView with a wrap_content height take the full height of all its rows, so it can sit
 * inside another scrolling container. Any other height spec is passed through unchanged.
 */
package com.taldania.wastelibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class StaticHeightGridView extends GridView {

    public StaticHeightGridView(Context context) {
        super(context);
    }

    public StaticHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // With wrap_content, measure all rows so the grid does not scroll by itself
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // A MeasureSpec keeps its mode in the top two bits, so shifting right by two gives the
            // largest size that still fits. AT_MOST then lets the grid take as much height as its
            // rows need.
            height = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else {
            height = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, height);
    }
}
