/*
 * Full-screen dialog that shows one bitmap, lets the user turn it in 90 degree steps with an
 * animation, and on close hands a rotated copy to an OnImageChangeListener. The dialog owns the
 * bitmap given to setImageBitmap: it recycles it when a new one replaces it or after the rotated
 * copy is delivered. currentAngle links the rotate buttons, setImageBitmap and the close button,
 * tracking the animated turn that the close button bakes into the copy. A one-shot global layout
 * listener sizes the controller container and the image margins from the first measured size, the
 * orientation and the isTablet resource.
 */
package com.taldania.wastelibrary.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;

public class ImageViewerDialog extends Dialog {

    private OnImageChangeListener listener;
    private ImageView imageView;
    private Bitmap bitmap;
    private float currentAngle;

    public ImageViewerDialog( final Context context ) {
        super( context, R.style.MyDialogStyle );

        setContentView( R.layout.view_image_viewer_dialog );

        getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        // Back cannot dismiss the dialog, so closing always goes through the close button, which
        // is where a rotated copy is delivered.
        setCancelable( false );

        imageView = findViewById( R.id.image_content );

        findViewById( R.id.btn_image_close ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // A copy is made only when a bitmap and a listener exist and the net turn is not a
                // multiple of 360; an unrotated close keeps the bitmap.
                if ( bitmap != null && listener != null && currentAngle%360 != 0 ) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate( currentAngle );
                    // The last argument turns on filtering; for a 90 or 270 degree turn the copy
                    // has its width and height swapped.
                    Bitmap rotatedBitmap =
                            Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
                    listener.onImageChanged( rotatedBitmap );

                    // The original is recycled only after the copy exists, because createBitmap
                    // reads from it; nulling the field makes a second close skip this block.
                    bitmap.recycle();
                    bitmap = null;
                }

                // hide keeps the dialog object and its views for the next show.
                hide();
            }
        } );

        findViewById( R.id.btn_rotate_right ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                rotateImage( 90, 200 );
            }
        } );

        findViewById( R.id.btn_rotate_left ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                rotateImage( -90, 200 );
            }
        } );

        final View v = findViewById( R.id.controller_content );

        // Runs after the container is first measured, because getWidth and getHeight are zero
        // before layout.
        v.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float scale = DimensionHelper.getDP();
                int width = v.getWidth();
                int height = v.getHeight();

                boolean isTablet = context.getResources().getBoolean( R.bool.isTablet );
                // Landscape tablet example with width 1280, height 800 and getDP 2: the container
                // becomes 560 by 560, and the image gets 150 at the top and bottom and 150 + 240 =
                // 390 at each side.
                if ( width > height ) {
                    if ( isTablet ) {
                        v.getLayoutParams().height = height - (int) ( 120 * scale );
                        v.getLayoutParams().width = height - (int) ( 120 * scale );

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        lp.setMargins(
                                (int) ( 75 * scale ) + ( width - height ) / 2,
                                (int) ( 75 * scale ),
                                (int) ( 75 * scale ) + ( width - height ) / 2,
                                (int) ( 75 * scale )
                        );
                    } else {
                        // Phone in landscape: the container loses 30 scaled units in each
                        // direction, and side margins of half the width surplus narrow the image
                        // area.
                        v.getLayoutParams().width = width - (int) ( 30 * scale );
                        v.getLayoutParams().height = height - (int) ( 30 * scale );

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        lp.setMargins( ( width - height ) / 2, 0, ( width - height ) / 2, 0 );
                    }
                } else {
                    // Portrait tablet mirrors the landscape case: a square of width minus 30
                    // scaled units, with the image centred vertically by half the height surplus.
                    if ( isTablet ) {
                        v.getLayoutParams().width = width - (int) ( 30 * scale );
                        v.getLayoutParams().height = width - (int) ( 30 * scale );

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        lp.setMargins(
                                (int) ( 30 * scale ),
                                (int) ( 30 * scale ) + ( height - width ) / 2,
                                (int) ( 30 * scale ),
                                (int) ( 30 * scale ) + ( height - width ) / 2
                        );
                    } else {
                        v.getLayoutParams().width = width - (int) ( 30 * scale );
                        v.getLayoutParams().height = height - (int) ( 30 * scale );

                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        lp.setMargins( 0, ( height - width ) / 2, 0, ( height - width ) / 2 );
                    }
                }

                // Both views had their params changed directly, so both need a new layout.
                v.requestLayout();
                imageView.requestLayout();

                if ( !isTablet ) {
                    getWindow().getDecorView().setBackgroundColor( context.getResources().getColor( R.color.primaryColor ) );
                }

                // Removing the listener matters: otherwise the requestLayout calls fire it again,
                // and each pass subtracts the margins from the already reduced size. The older
                // method name is used below API 16, where removeOnGlobalLayoutListener does not
                // exist.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                } else {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
            }
        });
    }

    /**
     * Animates from the current angle to the new one around the image centre, and fill-after keeps
     * the last frame so the image stays turned. currentAngle is then reduced with Java's %, which
     * keeps the sign, so it stays between -270 and 270. Example: three left turns give -90, -180
     * and -270, and a fourth gives -360 % 360 = 0.
     */
    private void rotateImage( float angle, int duration ) {
        RotateAnimation rl = new RotateAnimation( currentAngle,
                currentAngle + angle,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f );
        rl.setDuration( duration );
        rl.setFillAfter( true );

        imageView.startAnimation( rl );

        currentAngle = ( currentAngle + angle )%360;
    }

    /**
     * Takes ownership of the bitmap; the previous one is recycled, so callers must not reuse it.
     */
    public void setImageBitmap( Bitmap bitmap ) {
        if ( this.bitmap != null ) {
            this.bitmap.recycle();
            this.bitmap = null;
        }

        // A zero-length animation back to 0 undoes the fill-after turn left by the previous image.
        rotateImage( -currentAngle, 0 );
        currentAngle = 0;
        this.bitmap = bitmap;

        imageView.setImageBitmap( bitmap );
    }

    public void setOnImageChangeListener( final OnImageChangeListener listener ) {
        this.listener = listener;
    }

    public interface OnImageChangeListener {
        void onImageChanged( Bitmap bitmap );
    }
}
