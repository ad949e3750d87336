/*
 * Draws a rev counter as a 40-degree arc across the top of a circle nearly three times the view's
 * width. The arc fills in white up to a limit and in the border color beyond it, with whole-number
 * scale labels. refreshData divides readings by 1000, so every value, limit and label here is in
 * thousands. Geometry and paints are built in onLayout when the layout changes, and each onDraw
 * then paints the frame, the reading and the scale in that order.
 */
package it.upmap.upmap.ui.components.dashboardItem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import it.upmap.upmap.core.Utility;

public class DashboardRpmItemView extends DashboardItemView {

    private Paint mBorderPaint;
    private Paint mBorderBackgroundPaint;
    private Paint mValuePaint;
    private Paint mValueOverLimitPaint;
    private Paint mScaleTextPaint;

    private RectF mBorderRect;
    private RectF mValueRect;
    private Path mScaleTextPath;

    private float mBorderWidth;
    private float mRadius;


    /**
     * Android arcs run clockwise from the 3 o'clock direction, so 250 to 290 degrees is centred on
     * the top of the circle.
     */
    private static final float START_ANGLE = 250f;
    private static final float SWEEP_ANGLE = 40f;

    //rpm limit manager
    private float mStartLimitValue = 8f;
    /**
     * mStartLimitValue above is the reading where the fill turns to the border color, and this is
     * full scale, both in thousands; setStartLimitAndMaxValue replaces the defaults of 8 and 14.
     */
    private float mMaxValue = 14f;




///////////////////////////////////////////
// INITIALIZATION METHODS
//////////////////////////////////////////

    public DashboardRpmItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void initialize() {

    }






///////////////////////////////////////////
// METHODS
//////////////////////////////////////////

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry depends on width and height, so it is rebuilt whenever the layout changes;
        // onDraw relies on this having run at least once.
        if (changed) {
            makeObjectRect();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        makeInitialStructure(canvas);
        makeRpmValue(canvas);
        makeScaleValue(canvas);
    }

    @Override
    public void refreshData(float val) {
        // Stored in thousands, so 9500 becomes 9.5; clamping happens in makeRpmValue.
        mValue = val / 1000f;
        postInvalidate();
    }

    private void makeObjectRect() {
        // Radius is 1.4 times the width; width 100 and height 50 give 140 and rect (-90, 20, 190,
        // 165), so only the top of the oval falls inside the view.
        mRadius = width * 1.4f;
        mBorderRect = new RectF(
                ((width / 2) - mRadius),
                (height * 0.4f),
                ((width / 2) + mRadius),
                ((height / 2) + mRadius)
        );
        mValueRect = new RectF(
                mBorderRect.left + 20f,
                mBorderRect.top + 20f,
                mBorderRect.right,
                mBorderRect.bottom + 40f
        );

        // Stroke width is half the smaller side, 25 in the example; the background and value
        // strokes are 95% and 85% of it, so each sits inside the one drawn before it.
        mBorderWidth = height * 0.5f;
        if(width < height) {
            mBorderWidth = width * 0.5f;
        }

        mBorderPaint = new Paint();
        mBorderPaint.setColor(getDashboardStructureBorderColor());
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAlpha(255);
        mBorderPaint.setStrokeWidth(mBorderWidth);

        mBorderBackgroundPaint = new Paint();
        mBorderBackgroundPaint.setColor(getBackgroundColor());
        mBorderBackgroundPaint.setAntiAlias(true);
        mBorderBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBorderBackgroundPaint.setAlpha(255);
        mBorderBackgroundPaint.setStrokeWidth(mBorderWidth * 0.95f);

        mValuePaint = new Paint();
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setAlpha(255);
        mValuePaint.setStrokeWidth(mBorderWidth * 0.85f);

        mValueOverLimitPaint = new Paint();
        mValueOverLimitPaint.setColor(getDashboardStructureBorderColor());
        mValueOverLimitPaint.setAntiAlias(true);
        mValueOverLimitPaint.setStyle(Paint.Style.STROKE);
        mValueOverLimitPaint.setAlpha(255);
        mValueOverLimitPaint.setStrokeWidth(mBorderWidth * 0.85f);


        mScaleTextPaint = new Paint();
        mScaleTextPaint.setColor(Color.BLACK);
        mScaleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mScaleTextPaint.setTextAlign(Paint.Align.CENTER);
        mScaleTextPaint.setTextSize(mBorderWidth * 0.25f);
        mScaleTextPaint.setAlpha(255);
        mScaleTextPaint.setTypeface(Utility.getFontConthrax(getContext()));


    }


    private void makeInitialStructure(Canvas canvas) {
        //clear background
        canvas.drawColor(Color.TRANSPARENT);
        //border color
        mBorderPaint.setColor(getDashboardStructureBorderColor());
        // Both colors are reread each frame, so a new border color also recolors the over-limit
        // part of the fill.
        mValueOverLimitPaint.setColor(getDashboardStructureBorderColor());
        //outer border arc, then the background arc inside it
        canvas.drawArc(mBorderRect, START_ANGLE, SWEEP_ANGLE, false, mBorderPaint);
        // Starting 0.2 degrees later and ending 0.2 earlier with a narrower stroke leaves a thin
        // border-colored outline around the background.
        canvas.drawArc(mBorderRect, START_ANGLE + 0.2f, SWEEP_ANGLE - 0.4f, false, mBorderBackgroundPaint);

    }

    /**
     * One label for each whole number below full scale: with 14, labels 1 to 13, each 40/14 ≈ 2.86
     * degrees further along. x uses the full radius from the rect's centre, while y uses half the
     * radius plus an offset from the stroke width.
     */
    private void makeScaleValue(Canvas canvas) {
        float maxValue = mMaxValue;
        float startAngle = START_ANGLE;
        float sweepAngle = SWEEP_ANGLE / maxValue;

        //one label per thousand rpm along the arc
        startAngle += sweepAngle;
        for(int i = 1; i < maxValue; i++){
            canvas.drawText(
                    String.valueOf(i),
                    mBorderRect.centerX() + ((float)(1 * mRadius * Math.cos(startAngle * (Math.PI / 180)))),
                    mRadius *0.5f + mBorderWidth * 0.86f + (float) (((mRadius * 0.5f) * Math.sin(startAngle * (Math.PI / 180)))),
                    mScaleTextPaint
            );
            startAngle += sweepAngle;
        }

    }

    private void makeRpmValue(Canvas canvas) {
        float currentStartAngle = START_ANGLE;
        float sweepAngle = SWEEP_ANGLE / mMaxValue;

        //keep the value inside the arc range
        if(mValue > mMaxValue - 0.15f) {
            // The clamp is written back to mValue and holds until the next refreshData; with max
            // 14 the fill stops about 0.43 degrees short of the arc's end.
            mValue = mMaxValue - 0.15f;
        }
        if(mValue < 0) {
            mValue = 0;
        }

        // Degrees per thousand times the reading gives the fill length; 10 with max 14 gives 28.57
        // degrees.
        sweepAngle *= Math.abs(mValue);
        if(mValue < mStartLimitValue) {
            // Readings up to 0.3 draw a fixed 0.3-degree sliver; otherwise the fill starts 0.5
            // degrees in and is shortened by the same amount.
            if(mValue <= 0.3f) {
                canvas.drawArc(mBorderRect, currentStartAngle + 0.5f, 0.3f, false, mValuePaint);
            } else {
                canvas.drawArc(mBorderRect, currentStartAngle + 0.5f, sweepAngle - 0.5f, false, mValuePaint);
            }
        } else if(mValue >= mStartLimitValue) {
            // At or past the limit, the white part ends at the limit angle and the rest uses the
            // border color; 10 with limit 8 and max 14 gives white from 250.5 for 22.36 degrees,
            // then color from 272.86 for 5.71.
            canvas.drawArc(mBorderRect, currentStartAngle + 0.5f, mStartLimitValue * (SWEEP_ANGLE / mMaxValue) - 0.5f, false, mValuePaint);

            currentStartAngle += mStartLimitValue * (SWEEP_ANGLE / mMaxValue);
             sweepAngle -= (mStartLimitValue * (SWEEP_ANGLE / mMaxValue));
            canvas.drawArc(mBorderRect, currentStartAngle, sweepAngle, false, mValueOverLimitPaint);
        }

    }


    public void setStartLimitAndMaxValue(float startLimit, float maxValue) {
        // Both must be positive or the call is ignored, which also keeps the degrees-per-unit
        // divisor non-zero; raw inputs of 9000 and 15000 become 9 and 15.
        if(startLimit > 0 && maxValue > 0) {
            mStartLimitValue = startLimit / 1000f;
            mMaxValue = maxValue / 1000f;
            postInvalidate();
        }
    }


}
