package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button made of an icon and a label. In layouts the icon comes from android:src and the label
 * from android:text; either may be left out.
 */
public class FancyButton extends LinearLayout {

    // Sorted by attribute id, as obtainStyledAttributes needs.
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private final ImageView mIcon;
    private final TextView mText;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        mIcon = new ImageView(context);
        addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mText = new TextView(context);
        addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        setIconResource(a.getResourceId(0, 0));
        CharSequence text = a.getText(1);
        setText(text == null ? null : text.toString());
        a.recycle();
    }

    public void setIconResource(int resId) {
        mIcon.setImageResource(resId);
        mIcon.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setText(String text) {
        mText.setText(text);
        mText.setVisibility(text == null || text.equals("") ? GONE : VISIBLE);
    }
}
