/*
 * Draws a progress ring inside the padded content area, shrunk by the stroke width so the stroke
 * is never cut off. init applies the default colour and width through the public setters, and
 * every setter changes the shared Paint objects and redraws. onDraw paints a translucent full
 * circle as the track, then an arc from twelve o'clock whose sweep is proportional to the clamped
 * progress, then, if enabled, the percentage text. The progress is volatile and is set with
 * postInvalidate, so a worker thread can feed it while drawing stays on the UI thread.
 */
package it.upmap.upmap.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A ring that fills clockwise from the top with the progress (0..100), over a faint full ring, and
 * optionally shows the percentage in its centre (the diagnosis transfer progress).
 * setProgress may be called from any thread.
 */
public class CircularProgressBar extends View {

    /**
     * Upper bound used by setProgress to clamp the value and by onDraw to turn it into an angle.
     */
    private static final int MAX_PROGRESS = 100;
    /**
     * Alpha out of 255 applied to the track, so the full circle shows as a faint copy of the
     * progress colour.
     */
    private static final int TRACK_ALPHA = 0x40;
    private static final int DEFAULT_COLOR = Color.RED;
    /**
     * Ring width in pixels, used until setProgressWidth is called.
     */
    private static final int DEFAULT_WIDTH = 10;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();

    /**
     * Volatile because setProgress may run on another thread while onDraw reads the value on the
     * UI thread.
     */
    private volatile int mProgress = 0;
    private boolean mShowProgressText = false;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setProgressColor(DEFAULT_COLOR);
        setProgressWidth(DEFAULT_WIDTH);
        setTextColor(DEFAULT_COLOR);
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        mTrackPaint.setColor(color);
        // setColor also replaces the paint's alpha with the colour's own, so the track alpha has
        // to be set again after it.
        mTrackPaint.setAlpha(TRACK_ALPHA);
        invalidate();
    }

    /**
     * Width of the ring, in pixels.
     */
    public void setProgressWidth(int width) {
        mProgressPaint.setStrokeWidth(width);
        mTrackPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Rounds the ends of the progress arc.
     */
    public void useRoundedCorners(boolean roundedCorners) {
        mProgressPaint.setStrokeCap(roundedCorners ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    /**
     * Shows the progress as "NN%" in the centre of the ring.
     */
    public void showProgressText(boolean show) {
        mShowProgressText = show;
        invalidate();
    }

    /**
     * Sets the progress, clamped to 0..100, and redraws.
     */
    public void setProgress(int progress) {
        // Example: 130 becomes 100 and -5 becomes 0, so the sweep angle always stays between 0 and
        // 360 degrees.
        mProgress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        // postInvalidate, unlike invalidate, can be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float strokeWidth = mProgressPaint.getStrokeWidth();
        // The stroke is centred on the oval, so half its width lies outside it. Example: a 200x150
        // content area with a 10 px stroke gives a diameter of 140, and the outer edge of the ring
        // reaches exactly 75 from the centre.
        float diameter = Math.min(contentWidth, contentHeight) - strokeWidth;
        if (diameter <= 0) {
            return;
        }

        float centerX = getPaddingLeft() + contentWidth / 2f;
        float centerY = getPaddingTop() + contentHeight / 2f;
        float radius = diameter / 2f;
        mRingBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawOval(mRingBounds, mTrackPaint);

        // Read once, so the arc and the text use the same value even if setProgress runs during
        // drawing.
        int progress = mProgress;
        if (progress > 0) {
            // Angle -90 is twelve o'clock and positive sweeps go clockwise. Example: progress 25
            // gives a 90 degree sweep, ending at three o'clock.
            float sweepAngle = 360f * progress / MAX_PROGRESS;
            canvas.drawArc(mRingBounds, -90f, sweepAngle, false, mProgressPaint);
        }

        if (mShowProgressText) {
            // The text scales with the ring: a radius of 70 gives 35 px text.
            mTextPaint.setTextSize(radius * 0.5f);
            // Centre the text vertically on the ring's centre
            float textY = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            // %% prints a literal percent sign, and Locale.ROOT keeps the digits ASCII.
            canvas.drawText(String.format(Locale.ROOT, "%d%%", progress), centerX, textY, mTextPaint);
        }
    }
}
