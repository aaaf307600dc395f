/*
 * Sets the configured asset font on a TextView found by id; the Typeface is created on first use
 * and kept in a static field shared by both methods.
 */
package com.taldania.wastelibrary.helper;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.LibraryConnector;

public class StyleHelper {
    private static Typeface font = null;

    public static void applyTextStyle(Activity activity, int id) {
        try {
            // Every failure is swallowed: a missing asset leaves font null, so loading retries
            // next call, and a missing or non-TextView view stays unchanged.
            if(font == null) {
                font = Typeface.createFromAsset(LibraryConnector.getContext().getAssets(), AbstractConfigurator.getInstance().FONT);
            }
            ((TextView)activity.findViewById(id)).setTypeface(font);
        } catch (Exception ex) {
        }
    }
    public static void applyTextStyle(View view, int id) {
        try {
            if(font == null) {
                font = Typeface.createFromAsset(LibraryConnector.getContext().getAssets(), AbstractConfigurator.getInstance().FONT);
            }
            ((TextView) view.findViewById(id)).setTypeface(font);
        } catch (Exception ex) {
        }
    }
}
