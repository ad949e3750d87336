// Stand-in for Google Play services' SignInButton: a frame holding the button's label as a child
// TextView (the app rewrites that label). A tap anywhere on it goes to the frame's click listener
// with the SignInButton as the view.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Button label = new Button(context);
        label.setText("Sign in with Google");
        label.setGravity(Gravity.CENTER);
        // The label only draws the button; the frame takes the clicks.
        label.setClickable(false);
        label.setFocusable(false);
        label.setDuplicateParentStateEnabled(true);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
        setFocusable(true);
    }
}
