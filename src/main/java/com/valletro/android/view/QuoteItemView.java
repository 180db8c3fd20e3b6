/*
 * Lays out its two single-line text views in code from both constructors, so each setter, which
 * only forwards a text or colour to one side, works right after construction without any layout
 * file.
 */
package com.valletro.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One label/value row of the quote fields: a label on the left and its value on the right.
 */
public class QuoteItemView extends LinearLayout {

    private TextView leftText;
    private TextView rightText;

    public QuoteItemView(Context context) {
        super(context);
        init(context);
    }

    public QuoteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        leftText = new TextView(context);
        leftText.setSingleLine(true);
        // Width zero with weight 1 gives the left text only the space that the wrap-content right
        // text leaves, so a long value narrows the label instead of pushing itself off the row.
        addView(leftText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        rightText = new TextView(context);
        rightText.setSingleLine(true);
        rightText.setGravity(Gravity.END);
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextLeft(String text) {
        leftText.setText(text);
    }

    public void setTextRight(String text) {
        rightText.setText(text);
    }

    public void setTextColorLeft(int color) {
        leftText.setTextColor(color);
    }

    public void setTextColorRight(int color) {
        rightText.setTextColor(color);
    }
}
