/*
 * Draws a gauge whose scale runs from 0 to 100 on a 40-degree arc across the top of a circle wider
 * than the view. Labels 0, 50 and 100 mark the arc's start, middle and end, and a white fill grows
 * with the reading. refreshData stores the reading unchanged. Geometry and paints are built in
 * onLayout when the layout changes, and onDraw paints the frame and labels, then the fill.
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

public class DashboardTpsItemView extends DashboardItemView {

    private Paint mBorderPaint;
    private Paint mBorderBackgroundPaint;
    private Paint mValuePaint;
    private Paint mScaleTextPaint;

    private RectF mBorderRect;
    private Path mScaleTextPath;

    private float mBorderWidth;
    private float mRadius;

    /**
     * Clockwise from 3 o'clock, 250 to 290 degrees is centred on the top of the circle.
     */
    private static final float START_ANGLE = 250f;
    private static final float SWEEP_ANGLE = 40f;

///////////////////////////////////////////
// INITIALIZATION METHODS
//////////////////////////////////////////

public DashboardTpsItemView(Context context, @Nullable AttributeSet attrs) {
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
        makeTpsValue(canvas);
    }

    @Override
    public void refreshData(float val) {
        // Stored unscaled; makeTpsValue clamps it to 0 to 99 when drawing.
        mValue = val;
        postInvalidate();
    }

    private void makeObjectRect() {
        // Radius is 0.9 times the width; width 100 and height 50 give 90 and rect (-40, 10, 140,
        // 112.5).
        mRadius = width * 0.9f;
        mBorderRect = new RectF(
                ((width / 2) - mRadius),
                height * 0.2f,
                ((width / 2) + mRadius),
                (height * 0.9f / 2) + mRadius
        );
        // Stroke width is 30% of the smaller side, 15 in the example; the background, value stroke
        // and label size all scale from it.
        mBorderWidth = height * 0.3f;
        if(width < height) {
            mBorderWidth = width * 0.3f;
        }

        mBorderPaint = new Paint();
        mBorderPaint.setColor(getDashboardStructureBorderColor());
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setAlpha(255);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        // The draw pass sets this paint's color from getDashboardStructureBorderColor on every
        // frame, replacing the color set here.
        mBorderPaint.setColor(Color.RED);

        mBorderBackgroundPaint = new Paint();
        mBorderBackgroundPaint.setColor(getBackgroundColor());
        mBorderBackgroundPaint.setAntiAlias(true);
        mBorderBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBorderBackgroundPaint.setAlpha(255);
        mBorderBackgroundPaint.setStrokeWidth(mBorderWidth * 0.9f);

        mValuePaint = new Paint();
        mValuePaint.setColor(Color.WHITE);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setAlpha(255);
        mValuePaint.setStrokeWidth(mBorderWidth * 0.8f);

        mScaleTextPaint = new Paint();
        mScaleTextPaint.setColor(Color.WHITE);
        mScaleTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mScaleTextPaint.setTextAlign(Paint.Align.CENTER);
        mScaleTextPaint.setTextSize(mBorderWidth * 0.6f);
        mScaleTextPaint.setAlpha(255);
        mScaleTextPaint.setTypeface(Utility.getFontConthrax(getContext()));


    }




    private void makeInitialStructure(Canvas canvas) {
        //clear background
        canvas.drawColor(Color.TRANSPARENT);
        //border color
        mBorderPaint.setColor(getDashboardStructureBorderColor());
        // First the full-width arc, then a background arc 0.2 degrees shorter at each end with a
        // 90% stroke, leaving an outline.
        canvas.drawArc(mBorderRect, START_ANGLE, SWEEP_ANGLE, false, mBorderPaint);
        canvas.drawArc(mBorderRect, START_ANGLE + 0.2f, SWEEP_ANGLE - 0.4f, false, mBorderBackgroundPaint);

        //scale labels at the start, middle and end of the arc
        canvas.drawText(
                "0",
                mBorderRect.centerX() + ((float)(1 * mRadius * Math.cos(START_ANGLE * (Math.PI/ 180)))) + mScaleTextPaint.getTextSize() / 2,
                mRadius  + mBorderWidth + (float)((1 * mRadius * Math.sin(START_ANGLE * (Math.PI/ 180)))) + (mScaleTextPaint.getTextSize() *  0.7f),
                mScaleTextPaint
        );
        // Each label sits at the radius-length point for its angle, with x taken from the rect's
        // centre but y from the radius plus the stroke width; the middle label is nudged a quarter
        // text size right and 1.5 sizes down.
        canvas.drawText(
                "50",
                mBorderRect.centerX() + ((float)(1 * mRadius * Math.cos((START_ANGLE + SWEEP_ANGLE / 2) * (Math.PI/ 180)))) + mScaleTextPaint.getTextSize() / 4,
                mRadius + mBorderWidth + (float)((1 * mRadius * Math.sin((START_ANGLE + SWEEP_ANGLE / 2) * (Math.PI/ 180)))) + (mScaleTextPaint.getTextSize() * 1.5f),
                mScaleTextPaint
        );
        // The end label gets no horizontal nudge, while the start label is moved half a text size
        // right.
        canvas.drawText(
                "100",
                mBorderRect.centerX() + ((float)(1 * mRadius * Math.cos((START_ANGLE + SWEEP_ANGLE) * (Math.PI/ 180)))),
                mRadius  + mBorderWidth + (float)((1 * mRadius * Math.sin((START_ANGLE + SWEEP_ANGLE) * (Math.PI/ 180)))) + (mScaleTextPaint.getTextSize() *  0.7f),
                mScaleTextPaint
        );

    }

    private void makeTpsValue(Canvas canvas) {
        if(mValue > 99) {
            // The clamp is written back to mValue; capping at 99 ends the fill at 289.6 degrees,
            // short of the arc's end at 290.
            mValue = 99;
        }
        if(mValue < 0) {
            mValue = 0;
        }
        // 0.4 degrees per unit maps 0 to 100 onto the 40-degree arc; 50 gives 20 degrees, so the
        // fill ends at the top, 270 degrees.
        float sweepAngle = 0.4f;
        sweepAngle *= Math.abs(mValue);

        // Readings up to 2 draw only a fixed 0.3-degree sliver; larger ones start 0.5 degrees in
        // and are shortened to match.
        if(mValue <= 2) {
            canvas.drawArc(mBorderRect, START_ANGLE + 0.5f, 0.3f, false, mValuePaint);
        } else {
            canvas.drawArc(mBorderRect, START_ANGLE + 0.5f, sweepAngle - 0.5f, false, mValuePaint);
        }

    }


}
