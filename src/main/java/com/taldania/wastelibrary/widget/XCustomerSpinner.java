package com.taldania.wastelibrary.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports when its popup opens and when it closes, including closing without a
 * selection.
 */
public class XCustomerSpinner extends AppCompatSpinner {

    // flag to tell us that spinner has been opened
    private boolean mOpenInitiated = false;
    private OnSpinnerEventsListener mListener;

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened( Spinner spinner );
        void onSpinnerClosed( Spinner spinner );
    }

    public XCustomerSpinner( Context context ) {
        super( context );
    }

    public XCustomerSpinner( Context context, int mode ) {
        super( context, mode );
    }

    public XCustomerSpinner( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public XCustomerSpinner( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    public XCustomerSpinner( Context context, AttributeSet attrs, int defStyle, int mode ) {
        super( context, attrs, defStyle, mode );
    }

    public XCustomerSpinner( Context context, AttributeSet attrs, int defStyle, int mode, Resources.Theme popupTheme ) {
        super( context, attrs, defStyle, mode, popupTheme );
    }

    /**
     * Propagate the closed Spinner event to the listener from outside.
     */
    public void performClosedEvent() {
        // Clearing the flag first keeps later focus changes from reporting a second close.
        mOpenInitiated = false;
        if ( mListener != null ) {
            mListener.onSpinnerClosed( this );
        }
    }

    /**
     * A boolean flag indicating that the Spinner triggered an open event.
     *
     * @return true for opened Spinner
     */
    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    @Override
    public boolean performClick() {
        // mark the spinner as opened
        mOpenInitiated = true;

        // The listener is optional and hears of the opening before the popup is shown.
        if ( mListener != null ) {
            mListener.onSpinnerOpened( this );
        }

        return super.performClick();
    }

    /**
     * implemented to be able to check if the spinner was opened and closed
     * without having selected an item
     */
    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        // The popup takes window focus while open, so focus coming back after an opening is
        // treated as the close. This fires once per opening.
        if ( hasBeenOpened() && hasFocus ) {
            performClosedEvent();
        }
    }

    public void setSpinnerEventsListener( OnSpinnerEventsListener onSpinnerEventsListener ) {
        mListener = onSpinnerEventsListener;
    }
}
