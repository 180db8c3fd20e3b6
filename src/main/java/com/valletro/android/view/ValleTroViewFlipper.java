/*
 * Adds nothing to ViewFlipper; both constructors pass straight through, the second being the one
 * that layout inflation calls with XML attributes.
 */
package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The app's view flipper: its pages are turned by the screen that holds it (the portfolio's cash
 * pages turn on a sideways swipe) with the animations that screen sets.
 */
public class ValleTroViewFlipper extends ViewFlipper {

    public ValleTroViewFlipper(Context context) {
        super(context);
    }

    public ValleTroViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
