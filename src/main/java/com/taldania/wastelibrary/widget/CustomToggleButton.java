/*
 * Draws a ToggleButton as a pill-shaped track with a ball that slides between its two ends.
 * onMeasure derives the geometry from the measured size and sets ready. A checked-state change
 * starts a ValueAnimator that moves ballCenter.x toward the matching end and invalidates on every
 * frame, and onDraw paints the track and ball from those shared fields. Colors come from the
 * ToggleButton styleable attributes with fallbacks, and no animation runs before the first
 * measure.
 */
package com.taldania.wastelibrary.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.nineoldandroids.animation.ValueAnimator;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.helper.DimensionHelper;

public class CustomToggleButton extends ToggleButton {
    // Colors
    private int activeColor;
    private int passiveColor;
    private int ballColor;
    // Screen
    private RectF rect;
    private Paint paintFill;
    private Paint paintBackground;
    private Paint paintStroke;
    // Geometry
    private PointF leftCenter;
    private PointF rightCenter;
    private PointF ballCenter;
    private int canvasRadius;
    private int ballRadius;
    private Path cross;
    private Path tic;
    // Animation
    private ValueAnimator valueAnimator;
    /**
     * False until onMeasure has set the centers; runToggleAnimation returns early before then, and
     * onMeasure places the ball from isChecked() instead.
     */
    private boolean ready = false;

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ToggleButton, 0, 0);

        // This call goes to the override below, so the listener set here is itself wrapped; a
        // later setOnCheckedChangeListener replaces it, because the button keeps one listener.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runToggleAnimation();
            }
        });

        // Each color falls back when its attribute is absent: activeColor to R.color.primaryColor,
        // passiveColor to a fixed color, and ballColor to R.color.white.
        try {
            // Load colors from XML
            activeColor = a.getColor(R.styleable.ToggleButton_activeColor, context.getResources().getColor(R.color.primaryColor));
            passiveColor = a.getColor(R.styleable.ToggleButton_passiveColor, Color.parseColor("#E9E9EB"));
            ballColor = a.getColor(R.styleable.ToggleButton_ballColor, context.getResources().getColor(R.color.white));
        } finally {
            // recycle releases the TypedArray once the colors are read. init sits in finally so
            // the paints and points exist even if a lookup throws, though that exception still
            // propagates.
            a.recycle();
            init();
        }
    }

    /**
     * Allocates the drawing objects once; onMeasure and onDraw reuse them, so init has to run
     * before the first measure.
     */
    private void init() {
        rect = new RectF();

        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setStyle(Paint.Style.FILL);

        paintBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBackground.setStyle(Paint.Style.FILL);

        paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(getResources().getColor(R.color.primaryColor));
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);


        this.setBackgroundColor(getResources().getColor(R.color.white));

        leftCenter = new PointF();
        rightCenter = new PointF();
        ballCenter = new PointF();

        cross = new Path();
        tic = new Path();

        // One animator is reused for every toggle; runToggleAnimation retargets it each time.
        valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new LinearInterpolator());
    }

    /**
     * Two end circles of radius canvasRadius plus the rectangle between their centers form the
     * pill. The track color follows isChecked() at once, so it flips at the start of a slide while
     * the ball, drawn last on top, is still moving.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw left circle
        paintFill.setColor(isChecked() ? this.activeColor : this.passiveColor);
        rect.set(leftCenter.x - canvasRadius, leftCenter.y - canvasRadius, leftCenter.x + canvasRadius, leftCenter.y + canvasRadius);
        canvas.drawOval(rect, paintFill);

        // Draw right circle
        rect.set(rightCenter.x - canvasRadius, rightCenter.y - canvasRadius, rightCenter.x + canvasRadius, rightCenter.y + canvasRadius);
        canvas.drawOval(rect, paintFill);

        // Draw center rectangle
        rect.set(leftCenter.x, leftCenter.y - canvasRadius, rightCenter.x, rightCenter.y + canvasRadius);
        rect.set(leftCenter.x, leftCenter.y - canvasRadius, rightCenter.x, rightCenter.y + canvasRadius);
        canvas.drawRect(rect, paintFill);

        // Draw the ball
        paintFill.setColor(this.ballColor);
        rect.set(ballCenter.x - ballRadius, ballCenter.y - ballRadius, ballCenter.x + ballRadius, ballCenter.y + ballRadius);
        canvas.drawOval(rect, paintFill);
    }

    @Override
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        // Wraps the caller's listener so the slide animation runs first; passing null keeps the
        // animation and drops only the callback.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                runToggleAnimation();
                if (listener != null)
                    listener.onCheckedChanged(buttonView, isChecked);
            }
        });
    }

    private void runToggleAnimation() {
        if (!ready)
            return;

        // Full travel between the end centers: for a 112x64 px view, canvasRadius 32 gives centers
        // at 32 and 80, so len is 48.
        float len = rightCenter.x - leftCenter.x;
        float restDistance;
        final int duration = 200;
        if (isChecked()) {
            // Starting from the ball's current x lets a toggle reverse mid-slide without a jump.
            valueAnimator.setFloatValues(ballCenter.x, rightCenter.x);
            restDistance = rightCenter.x - ballCenter.x;
        } else {
            valueAnimator.setFloatValues(ballCenter.x, leftCenter.x);
            restDistance = ballCenter.x - leftCenter.x;
        }
        // Scale the duration by the distance left to travel
        int computedDuration = (int) (duration * restDistance / len);
        // Clearing earlier listeners keeps one update listener per run instead of adding one more
        // on each toggle.
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ballCenter.x = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.setDuration(computedDuration);
        valueAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 56 by 32 dp. EXACTLY takes the given size, AT_MOST caps the default
        // at the limit, and UNSPECIFIED keeps the default.
        int minw = (int) (56 * DimensionHelper.getDP());
        int minh = (int) (32 * DimensionHelper.getDP());

        int w = minw, h = minh;

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        if (wMode == MeasureSpec.EXACTLY) {
            w = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            w = Math.min(minw, wSize);
        }

        if (hMode == MeasureSpec.EXACTLY) {
            h = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            h = Math.min(minh, hSize);
        }

        // The ends are half circles of the height, so with h = 64 canvasRadius is 32 and
        // ballRadius is 32*5/6 = 26 after integer division.
        canvasRadius = h / 2; // Radius of the collar circles
        ballRadius = canvasRadius * 5 / 6;

        leftCenter.set(canvasRadius, canvasRadius);
        rightCenter.set(w - canvasRadius, canvasRadius);
        // The geometry is rebuilt on every measure, and the ball snaps to the end that matches the
        // current state.
        if (isChecked())
            ballCenter.set(rightCenter.x, rightCenter.y);
        else
            ballCenter.set(leftCenter.x, leftCenter.y);

        paintStroke.setStrokeWidth(h / 12.f);
        paintStroke.setStrokeWidth(0);
        cross.moveTo(rightCenter.x - h / 6.f, rightCenter.y - h / 6.f);
        cross.lineTo(rightCenter.x + h / 6.f, rightCenter.y + h / 6.f);
        cross.moveTo(rightCenter.x - h / 6.f, rightCenter.y + h / 6.f);
        cross.lineTo(rightCenter.x + h / 6.f, rightCenter.y - h / 6.f);

        tic.moveTo(leftCenter.x - h / 6.f, leftCenter.y);
        tic.lineTo(leftCenter.x - h / 18.f, leftCenter.y + h / 8.f);
        tic.lineTo(leftCenter.x + h / 6.f, leftCenter.y - h / 8.f);

        // From here on, check changes animate.
        ready = true;

        setMeasuredDimension(w, h);
    }
}
