package com.taldania.wastelibrary.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

/**
 * Position helpers that place popups next to a view, and a background setter.
 */
public class ViewUtils {

    /**
     * Top of the view relative to its root, summed up the parent chain.
     */
    public static int getRelativeTop(View view) {
        int top = view.getTop();
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            top += ((View) parent).getTop();
        }
        return top;
    }

    public static int getRelativeLeft(View view) {
        int left = view.getLeft();
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            left += ((View) parent).getLeft();
        }
        return left;
    }

    /**
     * Sum of the vertical scroll of all the view's ancestors.
     */
    public static int getParentsTotalScrollY(View view) {
        int scrollY = 0;
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            scrollY += ((View) parent).getScrollY();
        }
        return scrollY;
    }

    public static void setDrawableSafe(Context context, View view, int drawableRes) {
        view.setBackground(ContextCompat.getDrawable(context, drawableRes));
    }
}
