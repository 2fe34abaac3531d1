package com.sellenor.afriquelive.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Draws its text (the channel glyphs) in the glyph font, or the default typeface when the font
 * asset is missing.
 */
public class MusicTextView extends AppCompatTextView {

    private static Typeface sTypeface;

    public MusicTextView(Context context) {
        super(context);
        init(context);
    }

    public MusicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (sTypeface == null) {
            try {
                sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Regular.ttf");
            } catch (Exception e) {
                sTypeface = Typeface.DEFAULT;
            }
        }
        setTypeface(sTypeface);
    }
}
