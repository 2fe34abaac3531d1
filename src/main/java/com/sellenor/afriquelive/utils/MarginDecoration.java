/*
 * Gives each RecyclerView item the same inset on all four sides: a fixed dp margin, converted to
 * pixels once when the decoration is constructed.
 */
package com.sellenor.afriquelive.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same small margin around every item.
 */
public class MarginDecoration extends RecyclerView.ItemDecoration {

    private static final int MARGIN_DP = 4;

    private final int mMargin;

    public MarginDecoration(Context context) {
        // The dp value is scaled by the screen density and rounded, so at density 2.75, 4 dp gives
        // 11 px.
        mMargin = Math.round(MARGIN_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mMargin, mMargin, mMargin, mMargin);
    }
}
