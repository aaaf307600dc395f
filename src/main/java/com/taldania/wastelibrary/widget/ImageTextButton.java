/*
 * Compound button that inflates a layout holding an icon and a label, styles it from XML
 * attributes, and lets callers change the text, icon, text color and a shared alpha. The text, the
 * text color resource, the icon resource and the alpha are kept in fields as they are set.
 * onSaveInstanceState copies those fields into a SavedState, and onRestoreInstanceState pushes
 * them back through the same setters. The container view found in the layout is what
 * setContainerEnable dims and blocks, separately from setEnable, which only touches the label.
 */
package com.taldania.wastelibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldania.wastelibrary.R;

public class ImageTextButton extends FrameLayout {

    private TextView textView;
    private ImageView imageView;

    private String text;
    private int textColor;

    private int iconResId;
    private int alpha = 0xFF;

    private View conatinerLayout;

    public ImageTextButton( Context context, AttributeSet attrs ) {
        super( context, attrs );

        // Attaches the inflated children to this FrameLayout, so the findViewById calls below must
        // come after it or they return null.
        inflate( context, R.layout.view_image_text_button, this );

        textView = (TextView) findViewById( R.id.tv_text );
        imageView = (ImageView) findViewById( R.id.iv_icon );
        conatinerLayout = findViewById( R.id.container_relative );

        // Reads the ImageTextButton attributes from the XML attrs with no default style; the array
        // must be recycled, which the finally block does even if a setter throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes( attrs, R.styleable.ImageTextButton, 0, 0 );

        try {
            setText( ta.getString( R.styleable.ImageTextButton_text ) );
            // A missing iconSrc gives 0, which is passed to setImageResource as it is.
            setIcon( ta.getResourceId( R.styleable.ImageTextButton_iconSrc, 0 ) );

            // Falls back to the primaryColor resource when textColor is absent; this color is not
            // stored in the textColor field, so it is not part of the saved state.
            textView.setTextColor( ta.getColor( R.styleable.ImageTextButton_textColor,
                    context.getResources().getColor( R.color.primaryColor ) ) );

            // -1 marks an absent textSize; the value is already in pixels, so it is applied with
            // COMPLEX_UNIT_PX to avoid being scaled a second time as sp.
            int textSize = ta.getDimensionPixelSize( R.styleable.ImageTextButton_textSize, -1 );
            if ( textSize != -1 ) {
                textView.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
            }

            // Edits the label's inflated layout params in place; since the view is still being
            // constructed, the first layout pass picks up wrap_content without a requestLayout.
            if ( ta.getBoolean( R.styleable.ImageTextButton_centralVacuum, false ) ) {
                textView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

        } finally {
            ta.recycle();
        }
    }

    /**
     * Alpha runs from 0 to 255 and applies to both the icon and the label. Example: current color
     * 0xFF336699 with alpha 0x80 gives 0x80336699; the product overflows into the sign bit, which
     * still leaves the right ARGB bits.
     */
    public void setAlpha( int alpha ) {
        // keep the RGB part of the text color and replace its alpha byte
        int transColor = ( textView.getCurrentTextColor() & 0xFFFFFF ) + alpha * 0x1000000;
        imageView.setAlpha( alpha );
        textView.setTextColor( transColor );

        // Stored so that it survives a save and restore.
        this.alpha = alpha;
    }

    public void setText( String text ) {
        this.text = text;
        textView.setText( text );
    }

    /**
     * Passing false dims the container to 40% opacity and stops it taking clicks; passing true
     * restores full opacity and clickability.
     */
    public void setContainerEnable( Boolean flag ) {
        if ( flag ) {
            conatinerLayout.setAlpha( 1f );
            conatinerLayout.setClickable( flag );
        } else {
            conatinerLayout.setAlpha( 0.4f );
            conatinerLayout.setClickable( flag );
        }
    }

    /**
     * Takes a color resource id, not a color value; the id is what gets saved and restored.
     */
    public void setTextColor( int resId ) {
        textColor = resId;
        textView.setTextColor( getResources().getColor( resId ) );
    }

    public void setIcon( int resId ) {
        iconResId = resId;
        imageView.setImageResource( resId );
    }

    /**
     * Only the label is enabled or disabled; the container's clickability is set by
     * setContainerEnable.
     */
    public void setEnable( Boolean flag ) {
        textView.setEnabled( flag );
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState( superState );
        savedState.alpha = alpha;
        savedState.iconResId = iconResId;
        savedState.text = text;
        savedState.textColor = textColor;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a SavedState is handed to the superclass unchanged.
        if( !( state instanceof SavedState ) ) {
            super.onRestoreInstanceState( state );
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState( ss.getSuperState() );

        setText( ss.text );

        // Zero means setTextColor was never called, so the current label color is left alone.
        if ( ss.textColor > 0 ) {
            setTextColor( ss.textColor );
        }
        // After the color, which would otherwise replace the alpha.
        setAlpha( ss.alpha );

        setIcon( ss.iconResId );
    }

    /**
     * Parcels the four fields after the superclass state; the framework rebuilds it through the
     * CREATOR field.
     */
    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel( Parcel in ) {
                return new SavedState( in );
            }

            @Override
            public SavedState[] newArray( int size ) {
                return new SavedState[size];
            }
        };

        int alpha;
        int iconResId;
        String text;
        int textColor;

        SavedState( Parcelable superState ) {
            super( superState );
        }

        /**
         * Must read in the same order that writeToParcel wrote: superclass state first, then the
         * Bundle with the same keys.
         */
        private SavedState( Parcel in ) {
            super( in );
            Bundle b = in.readBundle();
            text = b.getString( "text" );
            textColor = b.getInt( "textColor" );
            alpha = b.getInt( "alpha" );
            iconResId = b.getInt( "icon_res_id" );
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel( out, flags );
            Bundle b = new Bundle();
            b.putString( "text", text );
            b.putInt( "textColor", textColor );
            b.putInt( "alpha", alpha );
            b.putInt( "icon_res_id", iconResId );
            out.writeBundle( b );
        }
    }
}
