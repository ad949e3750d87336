/*
 * Shared base for the dashboard gauges. It holds the measured size, an origin inset by 5%, the
 * current reading, and the border, background and text colors. Subclasses read these when building
 * and drawing their paints, and implement refreshData to convert and store a reading.
 */
package it.upmap.upmap.ui.components.dashboardItem;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public abstract class DashboardItemView extends View {

    protected static final int DASHBOARD_STRUCTURE_BACKGROUND_COLOR = 0x383838;

    protected static final int DASHBOARD_STRUCTURE_BORDER_COLOR_RED = 0xFF0000;
    protected static final int DASHBOARD_STRUCTURE_BORDER_COLOR_BLUE = 0x2962FF;
    protected static final int DASHBOARD_STRUCTURE_BORDER_COLOR_GREEN = 0x00C853;
    protected static final int DASHBOARD_STRUCTURE_BORDER_COLOR_YELLOW = 0xFFD600;

    protected static final int DASHBOARD_STRUCTURE_TEXT_COLOR = 0xFFFFFF;

    protected static final float DASHBOARD_STRUCTURE_BORDER_WIDTH = 4f;
    protected static final int DASHBOARD_STRUCTURE_BORDER_CORNER = 10;
    protected static final int DASHBOARD_STRUCTURE_BORDER_ALPHA = 255; //0-255

    protected static final String DASHBOARD_FONT_REGULAR = "sans-serif-regular";
    protected static final String DASHBOARD_FONT_BOLD = "sans-serif-bold";
    protected static final String DASHBOARD_FONT_LIGHT = "sans-serif-light";
    protected static final String DASHBOARD_FONT_CONTHRAX = "ConthraxSb-Regular";




    /**
     * The inset origin and measured size, set in onMeasure and read by subclasses to place their
     * shapes.
     */
    protected float x;
    protected float y;
    protected float width;
    protected float height;

    /**
     * Latest reading, in whatever scale the subclass stores; the rev counter keeps thousands.
     */
    protected float mValue = 0f;

    private int mDashboardStructureBorderColor = Color.RED;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mTextColor = DASHBOARD_STRUCTURE_TEXT_COLOR;

    ///////////////////////////
    // INITIALIZATION METHODS
    //////////////////////////

    public DashboardItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // The inset is 5% of each side; 200 by 100 gives x 10 and y 5.
        x = width * 0.05f;
        y = height * 0.05f;
        // The sizes of the measure specs, without their mode bits, are the measured dimensions.
        setMeasuredDimension((int) width, (int) height);
    }

    /**
     * The view has no children, so nothing is placed here; the arc gauges build their geometry in
     * their own overrides.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {}







    //////////////////////////
    // METHODS
    //////////////////////////
    public abstract void refreshData(float val);

    //////////////////////////
    // GETTERS AND SETTERS
    //////////////////////////
    public void setDashboardStructureBorderColor(int borderColor) {
        this.mDashboardStructureBorderColor = borderColor;
        // Of these setters, only this one requests a redraw; the others show at the next draw
        // caused elsewhere.
        postInvalidate();
    }

    /**
     * Replaces View.setBackgroundColor without calling it, so the view's own background stays
     * unchanged and only the stored value read by subclasses changes.
     */
    public void setBackgroundColor (int backgroundColor) {
        this.mBackgroundColor = backgroundColor;
    }

    public void setTextColor (int textColor) {
        this.mTextColor = textColor;
    }

    public int getDashboardStructureBorderColor() {
        return mDashboardStructureBorderColor;
    }

    public int getBackgroundColor () {
        return mBackgroundColor;
    }

    public int getTextColor () {
        return mTextColor;
    }




}
