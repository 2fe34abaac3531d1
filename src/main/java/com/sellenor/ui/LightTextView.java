package com.sellenor.ui;

import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the light font, or the default typeface when the font asset is missing.
 */
public class LightTextView extends AppCompatTextView {

    private static Typeface sTypeface;

    public LightTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        if (sTypeface == null) {
            try {
                sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Light.ttf");
            } catch (Exception e) {
                sTypeface = Typeface.DEFAULT;
            }
        }
        setTypeface(sTypeface);
    }
}
