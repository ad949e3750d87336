/*
 * TextView that always shows its text in the Anton font from the app assets. It mirrors
 * CustomButton: the plain constructor sets the font at once, and the XML constructors read the
 * styled attributes in parseAttributes before setting it.
 */
package it.upmap.upmap.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import it.upmap.upmap.R;

public class CustomTextView extends TextView {

    private Typeface fontAntonNormal;

    private static final int FONT_ANTON_NORMAL = 0x00;

    public CustomTextView(Context context) {
        super(context);
        // A fresh Typeface is created from the asset file for every view instance.
        fontAntonNormal= Typeface.createFromAsset(context.getAssets(), "fonts/Anton.ttf");
        setTypeface(fontAntonNormal);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontAntonNormal= Typeface.createFromAsset(context.getAssets(), "fonts/Anton.ttf");
        parseAttributes(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        fontAntonNormal= Typeface.createFromAsset(context.getAssets(), "fonts/Anton.ttf");
        parseAttributes(context, attrs);
    }

    private void parseAttributes(Context ctx, AttributeSet attrs){
        TypedArray arr = ctx.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        // the font type attribute is read, but the Anton font is applied in any case
        arr.getInt(FONT_ANTON_NORMAL, FONT_ANTON_NORMAL);
        setTypeface(fontAntonNormal);
        // Recycling hands the TypedArray back to the framework; it must not be used afterwards.
        arr.recycle();
    }
}
