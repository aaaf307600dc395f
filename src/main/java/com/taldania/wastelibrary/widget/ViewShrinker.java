/*
 * Collapses a view to zero height and expands it back by animating the height in its layout
 * params, and toggle switches between the two. The full height is captured from the view on the
 * first shrink or stretch, so the view must have been laid out by then. Both directions cancel the
 * previous animator, start from the current height and scale the duration by the distance left.
 */
package com.taldania.wastelibrary.widget;

import android.view.View;

import com.nineoldandroids.animation.ValueAnimator;

public class ViewShrinker {

    private View view;
    private int defaultViewHeight;
    private boolean defaultHeightReady;
    private boolean shrinked = false;
    private int duration = 500; // in milli second
    private ValueAnimator animator;

    public ViewShrinker( View view ) {
        this.view = view;
        defaultHeightReady = false;
    }

    /**
     * Replaces the params height, such as wrap_content, with the measured pixel value so that
     * later writes set an absolute height.
     */
    private void setDefaultHeight() {
        defaultViewHeight = view.getHeight();
        view.getLayoutParams().height = defaultViewHeight;
        defaultHeightReady = true;
    }

    public void setAnimationDuration( int durationM ) {
        duration = durationM;
    }

    public void toggle() {
        if( shrinked ) {
            stretch();
        } else {
            shrink();
        }

        // shrinked is updated only by toggle; calling shrink or stretch directly leaves it as it
        // is.
        shrinked = !shrinked;
    }

    public void shrink() {
        if ( !defaultHeightReady ) {
            setDefaultHeight();
        }

        ValueAnimator va = ValueAnimator.ofInt( view.getHeight(), 0 );
        // Example: with duration 500, full height 400 and current height 100, shrinking takes 500
        // * 100 / 400 = 125 ms, and stretching from there takes 375 ms.
        int newDuration = (int)( duration * ( (float)(view.getHeight() ))/(float)defaultViewHeight );
        va.setDuration( newDuration );
        va.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator va ) {
                // Each frame writes the height and requests a layout so that the parents resize
                // along with it.
                view.getLayoutParams().height = (int)va.getAnimatedValue();
                view.requestLayout();
            }
        } );
        view.clearAnimation();
        // Cancelling the old animator stops it from writing heights that fight the new one, which
        // starts from wherever the old one stopped.
        if ( animator != null ) {
            animator.cancel();
        }
        animator = va;
        va.start();
    }

    public void stretch() {
        if ( !defaultHeightReady ) {
            setDefaultHeight();
        }

        ValueAnimator va = ValueAnimator.ofInt( view.getHeight(), defaultViewHeight );
        int newDuration = (int)( duration * ( (float)(defaultViewHeight-view.getHeight()) )/(float)defaultViewHeight );
        va.setDuration( newDuration );
        va.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator va ) {
                view.getLayoutParams().height = (int)va.getAnimatedValue();
                view.requestLayout();
            }
        });
        view.clearAnimation();
        if ( animator != null ) {
            animator.cancel();
        }
        animator = va;
        va.start();
    }
}
