/*
 * Animates an int between 0 and a maximum with the nineoldandroids ValueAnimator and reports every
 * frame to an OnValueChangeListener. setMaxValue must be called first; until then toMax and toMin
 * return without animating. toggle alternates between the two, starting with toMin after
 * setMaxValue. toMin animates up to the maximum and toMax back down to 0, both starting from
 * wherever currentValue is.
 */
package com.taldania.wastelibrary.widget;

import android.view.View;

public class ValueAnimator {

    private View view;
    private int currentValue;
    private int defaultValue;
    private boolean defaultValueReady;
    private boolean isMax = true;
    private int duration = 500; // in milli second

    private OnValueChangeListener onValueChangeListener;
    /**
     * The animator started last; it is cancelled before a new one begins, so two animations never
     * write currentValue at the same time.
     */
    private com.nineoldandroids.animation.ValueAnimator runningAnimator;

    public ValueAnimator( final View view, final OnValueChangeListener onValueChangeListener ) {
        this.view = view;
        this.defaultValueReady = false;
        this.onValueChangeListener = onValueChangeListener;
    }

    /**
     * Resets the value to 0 and isMax to true, so the next toggle animates from 0 up to maxValue.
     */
    public void setMaxValue( final int maxValue ) {
        defaultValue = maxValue;
        currentValue = 0;
        defaultValueReady = true;
        isMax = true;
    }

    public void setAnimationDuration( final int durationM ) {
        duration = durationM;
    }

    public void toggle() {
        if( isMax ) {
            toMin();
        } else {
            toMax();
        }

        isMax = !isMax;
    }

    private void toMax() {
        if ( !defaultValueReady ) {
            return;
        }

        final com.nineoldandroids.animation.ValueAnimator va =
                com.nineoldandroids.animation.ValueAnimator.ofInt( currentValue, 0);
        // Duration scales with the distance left: with duration 500, max 300 and current value
        // 120, this runs 500 * 120 / 300 = 200 ms.
        final int newDuration = (int)( duration * ( (float)currentValue )/(float)defaultValue );

        va.setDuration( newDuration );
        va.addUpdateListener( new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( com.nineoldandroids.animation.ValueAnimator va ) {
                // currentValue follows each frame, so a reversal in mid-animation starts from the
                // last reported value.
                currentValue = (Integer)va.getAnimatedValue();
                onValueChangeListener.onValueChanged( currentValue );
            }
        } );

        // Clears any view animation on the target view before the value animation starts.
        view.clearAnimation();
        if ( runningAnimator != null ) {
            runningAnimator.cancel();
        }
        runningAnimator = va;
        va.start();
    }

    private void toMin() {
        if ( !defaultValueReady ) {
            return;
        }

        final com.nineoldandroids.animation.ValueAnimator va =
                com.nineoldandroids.animation.ValueAnimator.ofInt( currentValue, defaultValue);
        // Same scaling toward the max: from 120 of 300 the distance is 180, which gives 500 * 180
        // / 300 = 300 ms.
        final int newDuration = (int)( duration * ( (float)(defaultValue-currentValue) )/(float)defaultValue );

        va.setDuration( newDuration );
        va.addUpdateListener( new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( com.nineoldandroids.animation.ValueAnimator va ) {
                currentValue = (Integer)va.getAnimatedValue();
                onValueChangeListener.onValueChanged( currentValue) ;
            }
        });

        view.clearAnimation();
        if ( runningAnimator != null ) {
            runningAnimator.cancel();
        }
        runningAnimator = va;
        va.start();
    }

    public interface OnValueChangeListener {
        void onValueChanged( int value );
    }
}
