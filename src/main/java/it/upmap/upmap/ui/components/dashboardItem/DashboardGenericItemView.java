/*
 * Draws one labelled dashboard reading: a title line across the top, a centred number, and an
 * optional unit at the bottom right, all inside a rounded border. Rectangles, text origins and
 * paints are built once, on the first onDraw after the base class's onMeasure has set x, y, width
 * and height, and later draws reuse them. refreshData stores a new value and asks for a redraw.
 * makeValue then shows it as '-' when out of range, as a one-decimal string, as an integer, or as
 * 'N' for a neutral gear. Setters that shape the layout, setHasUnit and setValueSize, only matter
 * if called before that first draw.
 */
package it.upmap.upmap.ui.components.dashboardItem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import it.upmap.upmap.R;
import it.upmap.upmap.core.Utility;

import java.util.Locale;

public class DashboardGenericItemView extends DashboardItemView {

    private Paint mBackgroundPaint;
    private Paint mBorderPaint;
    private Paint mTitlePaint;
    private Paint mValuePaint;
    private Paint mUnitPaint;

    private RectF mBorderRect;
    private RectF mTitleRect;
    private RectF mValueRect;
    private RectF mUnitRect;

    private PointF mTitleTextOrigin;
    private PointF mValueTextOrigin;
    private PointF mUnitTextOrigin;

    private boolean mIsDecimal = false;
    private boolean mHasUnit = false;
    /**
     * Zero means the value text size is derived from the value rectangle when the paints are
     * built; setValueSize stores a size that is used instead.
     */
    private float mValueSize = 0f;
    private boolean mShowNeutral = false;
    private boolean mShowIconGPS = false;

    private String mTitle;
    private String mUnit;

    private Paint paint;

    private ShapeDrawable mDrawable;
    private ShapeDrawable mCircleShapeDrawable;

    private ImageView mIconGPS;

    /**
     * Treated as a missing reading only when mShowNeutral is on; see notValid.
     */
    private static final int INVALID_VALUE_GEAR = 255;
    /**
     * Treated as a missing reading in every mode; it is also the starting value before any data or
     * attribute arrives.
     */
    private static final int INVALID_VALUE_GENERIC = 65535;
    private static final float SIZE_COEF = 0.9f;








///////////////////////////////////////////
// INITIALIZATION METHODS
//////////////////////////////////////////
public DashboardGenericItemView (Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initialize();
    // Attributes are read after initialize, so values set in XML replace its defaults; getString
    // gives null for an absent title or unit, which checkValue later turns into an empty string.
    TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DashboardGenericItemView);
    mTitle = typedArray.getString(R.styleable.DashboardGenericItemView_gi_title);
    // The XML value is an integer; when absent, the missing-reading marker is kept, which draws as
    // '-'.
    mValue = typedArray.getInt(R.styleable.DashboardGenericItemView_gi_value, INVALID_VALUE_GENERIC);
    mUnit = typedArray.getString(R.styleable.DashboardGenericItemView_gi_unit);
    typedArray.recycle();
}

private void initialize() {
    mTitle = "";
    mValue = INVALID_VALUE_GENERIC;
    mUnit = "";
}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Geometry is built lazily here, once onMeasure has supplied the size, and is never
        // rebuilt, so a later size change keeps the first geometry.
        if (mBorderRect == null) {
            makeObjectRect();
        }
        // The border and fill go first so the texts draw over them, and checkValue must run before
        // makeValue draws mTitle and mUnit.
        makeInitialStructure(canvas);
        checkValue();
        makeValue(canvas);
    }





///////////////////////////////////////////
// METHODS
//////////////////////////////////////////



    @Override
    public void refreshData(float val) {
        // No clamping here; notValid catches out-of-range values at draw time. postInvalidate
        // allows this to be called off the UI thread.
        mValue = val;
        postInvalidate();
    }




    private void checkValue() {
        //replace missing texts with empty strings
        if(mTitle == null) {
            mTitle = "";
        }
        if(mUnit == null) {
            mUnit = "";
        }
    }

    /**
     * Worked example with width 200 and height 100, so x 10 and y 5: border (10,5,190,95); title
     * (10,5,190,20), 15 tall; value (10,20,190,90) with a unit, or bottom 100 without; unit
     * (10,78,190,95). Title and unit bottoms are absolute fractions of the height, not offsets
     * from y.
     */
    private void makeObjectRect() {
        mBorderRect = new RectF(
                x,
                y,
                x + (width * SIZE_COEF),
                y + (height * SIZE_COEF)
        );
        mTitleRect = new RectF(
                x,
                y,
                x + (width * SIZE_COEF),
                height * 0.2f
        );
        mValueRect = new RectF(
                x,
                y + mTitleRect.height(),
                width - x,
                height * (mHasUnit ? SIZE_COEF : 1f)
        );
        mUnitRect = new RectF(
                x,
                height - (height * 0.22f),
                x + (width * SIZE_COEF),
                y + (height * SIZE_COEF)
        );

        //gps icon
        mIconGPS = new ImageView(getContext());
        mIconGPS.setImageResource(R.drawable.gps_icon);
        mIconGPS.setVisibility(View.VISIBLE);
        // the view has no children, so makeValue draws the icon's picture at the title's right end
        mIconGPS.getDrawable().setBounds((int) (mTitleRect.right - mTitleRect.height()), (int) mTitleRect.top,
                (int) mTitleRect.right, (int) mTitleRect.bottom);

        //background
        mBackgroundPaint = new Paint();
        // The fill color is read only here, so a later setBackgroundColor only decides, in
        // makeInitialStructure, whether the fill is drawn at all.
        mBackgroundPaint.setColor(getBackgroundColor());
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        // Set after setColor, so the fill is drawn at 150 of 255 whatever alpha the background
        // color had.
        mBackgroundPaint.setAlpha(150);

        //border
        mBorderPaint = new Paint();
        mBorderPaint.setColor(getDashboardStructureBorderColor());
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(DASHBOARD_STRUCTURE_BORDER_WIDTH);
        mBorderPaint.setAlpha(DASHBOARD_STRUCTURE_BORDER_ALPHA);

        //title
        float textSize = (mTitleRect.height() * 0.9f);
        if(mTitleRect.width() < mTitleRect.height ()) {
            textSize = (mTitleRect.width() * 0.9f);
        }
        // Baseline is half a text height below the band's centre, 12.5 + 6.75 = 19.25, and the
        // text starts 10% in from the left, at x 28.
        mTitleTextOrigin = new PointF(
                mTitleRect.left + (mTitleRect.width() * 0.1f),
                mTitleRect.centerY() + (textSize / 2)
        );
        mTitlePaint = new Paint();
        mTitlePaint.setColor(getTextColor());
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setTextAlign(Paint.Align.LEFT);
        mTitlePaint.setTextSize(textSize);
        // Setting alpha after setColor makes the text opaque even though the default text color
        // constant has no alpha bits.
        mTitlePaint.setAlpha(255);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTypeface(Utility.getFontConthrax(getContext()));

        //value
        if(mValueSize == 0) {
            Log.d("GenericItem", "Width: " + (mValueRect.width() * 0.7f) + " Height: " + (mValueRect.height()));
            mValueSize = (mValueRect.height() * 0.9f * 0.4f);
            if((mValueRect.width() * 0.7f) <= mValueRect.height ()) {
                mValueSize = (mValueRect.width() * 0.9f * 0.3f);
            }
        }
        // Centre-aligned at x plus half the value width, using the rect's vertical centre as
        // baseline; in the example that is (100, 55).
        mValueTextOrigin = new PointF(
                x + ((mValueRect.width()) / 2),
                mValueRect.centerY()
        );
        mValuePaint = new Paint();
        mValuePaint.setColor(getTextColor());
        mValuePaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextSize(mValueSize);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setAlpha(255);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setTypeface(Utility.getFontConthrax(getContext()));

        //unit
        textSize = (mUnitRect.height() * 0.9f);
        if(mUnitRect.width() < mUnitRect.height ()) {
            textSize = (mUnitRect.width() * 0.9f);
        }
        // Right-aligned at 90% across the unit band, with the baseline half a text height above
        // its bottom; a band 180 by 17 gives size 15.3 and origin (172, 87.35).
        mUnitTextOrigin = new PointF(
                mUnitRect.left + (mUnitRect.width() * 0.9f),
                mUnitRect.bottom - (textSize / 2)
        );
        mUnitPaint = new Paint();
        // The unit uses the fixed structure text color, not getTextColor; its zero alpha bits are
        // overridden by setAlpha below, giving opaque white.
        mUnitPaint.setColor(DASHBOARD_STRUCTURE_TEXT_COLOR);
        mUnitPaint.setStyle(Paint.Style.FILL);
        mUnitPaint.setTextAlign(Paint.Align.RIGHT);

        mUnitPaint.setTextSize(textSize);
        mUnitPaint.setAlpha(255);
        mUnitPaint.setAntiAlias(true);
        mUnitPaint.setTypeface(Utility.getFontConthrax(getContext()));




    }





    private void makeInitialStructure(Canvas canvas) {
        //clear background
        canvas.drawColor(Color.TRANSPARENT);
        //border color
        mBorderPaint.setColor(getDashboardStructureBorderColor());
        // The fill is skipped only when the background color is exactly Color.TRANSPARENT, the
        // base default.
        if(getBackgroundColor() != Color.TRANSPARENT) {
            canvas.drawRoundRect(mBorderRect, DASHBOARD_STRUCTURE_BORDER_CORNER, DASHBOARD_STRUCTURE_BORDER_CORNER, mBackgroundPaint);
        }
        canvas.drawRoundRect(mBorderRect, DASHBOARD_STRUCTURE_BORDER_CORNER, DASHBOARD_STRUCTURE_BORDER_CORNER, mBorderPaint);


    }

    /**
     * Gets the reading truncated to long, so -0.5 becomes 0 and passes, while 65535.7 becomes
     * 65535 and fails. The gear marker counts as invalid only in neutral-gear mode.
     */
    private boolean notValid(long value) {
        if(value < 0) {
            return true;
        }
        if(value == INVALID_VALUE_GENERIC) {
            return true;
        }
        if(value == INVALID_VALUE_GEAR && mShowNeutral) {
            return true;
        }
        return false;
    }


    private void makeValue(Canvas canvas) {
        String textToShow;
        if(notValid((long)mValue)) {
            textToShow = String.format("-");
        } else {
            if(mIsDecimal) {
                // Locale.ENGLISH keeps a dot as separator; 12.34 shows as 12.3.
                textToShow = String.format(Locale.ENGLISH, "%.1f", mValue);
            } else {
                // The cast truncates, so 7.9 shows as 7.
                textToShow = String.valueOf((int) mValue);
                //only for gear: the neutral value is "N"
                if(mShowNeutral && mValue == 0f) {
                    textToShow = String.format("N");
                }
            }
        }

        // Only the value paint picks up setTextColor on each draw; title and unit keep the colors
        // they had when the paints were built.
        mValuePaint.setColor(getTextColor());
        canvas.drawText(mTitle, mTitleTextOrigin.x, mTitleTextOrigin.y, mTitlePaint);
        canvas.drawText(textToShow, mValueTextOrigin.x, mValueTextOrigin.y, mValuePaint);
        canvas.drawText(mUnit, mUnitTextOrigin.x, mUnitTextOrigin.y, mUnitPaint);
        if(mShowIconGPS) {
            mIconGPS.setVisibility(View.VISIBLE);
            // The icon is painted through its drawable, using the bounds set in makeObjectRect.
            mIconGPS.getDrawable().draw(canvas);
        } else {
            mIconGPS.setVisibility(View.GONE);
        }



    }



///////////////////////////////////////////
// GETTER & SETTER
//////////////////////////////////////////


    public void setTitle(String title) {
        // No redraw is requested; the change shows on the next draw, where null becomes an empty
        // string.
        mTitle = title;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setValueSize(float valueSize) {
        // Goes through Utility.getPxFromDp before being stored; mValueSize is read only when the
        // paints are first built, so calls after the first draw have no visible effect.
        this.mValueSize = Utility.getPxFromDp(getContext(), valueSize);
    }

    public void setIsDecimal (boolean decimal) {this.mIsDecimal = decimal; }

    /**
     * Read only when the rects are first built: with a unit, the value rect stops at 90% of the
     * height, leaving room for the unit line.
     */
    public void setHasUnit (boolean hasUnit) {this.mHasUnit = hasUnit;}

    public void setShowNeutral (boolean neutral) {this.mShowNeutral = neutral;}

    public void setShowIconGPS(boolean showIconGPS) {
        this.mShowIconGPS = showIconGPS;
    }

    public float getValueSize() {
        return mValueSize;
    }

    public boolean isIsDecimal() {
        return mIsDecimal;
    }

    public boolean getHasUnit() { return mHasUnit;}

    public boolean getShowNeutral() { return mShowNeutral;}

    public String getTitle() {
        return mTitle;
    }


}
