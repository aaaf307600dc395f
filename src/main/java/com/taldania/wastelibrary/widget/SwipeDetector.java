/*
 * Touch listener that records the first drag past 200 pixels from the down point as a left, right,
 * up or down swipe, which callers read with swipeDetected and getAction. Each ACTION_DOWN clears
 * the result, and the result stays set after the finger lifts.
 */
package com.taldania.wastelibrary.widget;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    private static final String logTag = "SwipeDetector";
    private static final int MIN_DISTANCE = 200;
    private float downX, downY, upX, upY;

    public enum Action {
        LR, RL, TB, BT, None // Left to Right, Right to Left, Top to bottom, Bottom to top, none
    };

    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    @Override
    public boolean onTouch( View view, MotionEvent event ) {
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            }

            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // Differences are down minus current, so moving right gives a negative dX.
                // Example: down at x 100 and a move to 350 give dX = -250, which is past 200, so
                // the swipe is LR.
                float dX = downX - upX;
                float dY = downY - upY;

                // Horizontal is tested first, so a diagonal past both limits counts as horizontal.
                // Horizontal swipes consume the move; vertical ones return false so the view's own
                // touch handling still sees it.
                if ( Math.abs( dX ) > MIN_DISTANCE ) {
                    // left or right
                    if ( dX < 0 ) {
                        mSwipeDetected = Action.LR;
                        return true;
                    }

                    if( dX > 0 ) {
                        mSwipeDetected = Action.RL;
                        return true;
                    }

                } else if ( Math.abs( dY ) > MIN_DISTANCE ) {
                    // top or down
                    if ( dY < 0 ) {
                        mSwipeDetected = Action.TB;
                        return false;
                    }

                    if ( dY > 0 ) {
                        mSwipeDetected = Action.BT;
                        return false;
                    }
                }

                // Reached only while both distances are within 200; those moves are consumed.
                return true;
            }
        }

        // Up, cancel and other actions are not consumed and leave the result unchanged.
        return false;
    }
}
