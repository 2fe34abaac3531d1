/*
 * Reports taps on its compound drawables to one listener. On finger lift it finds which drawable,
 * if any, sits under the touch, by comparing the point with the padding and drawable sizes. A hit
 * is reported and consumed; any other touch goes on to normal EditText handling.
 */
package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose compound drawables (left, top, right, bottom) can be tapped.
 */
public class CustomEditText extends AppCompatEditText {

    private DrawableClickListener mClickListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is checked; down and move events always reach the EditText, so the
        // caret still moves on press.
        if (event.getAction() == MotionEvent.ACTION_UP && mClickListener != null) {
            DrawableClickListener.DrawablePosition target = drawableAt((int) event.getX(), (int) event.getY());
            if (target != null) {
                mClickListener.onClick(target);
                // Returning true consumes the lift, so the EditText does not handle it as a normal
                // tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Sides are tested in the order left, right, top, bottom by one coordinate only. With a left
     * padding of 8 and a drawable 24 wide, any x up to 32 counts as LEFT at any height.
     */
    private DrawableClickListener.DrawablePosition drawableAt(int x, int y) {
        // left, top, right, bottom
        Drawable[] d = getCompoundDrawables();
        if (d[0] != null && x <= getPaddingLeft() + d[0].getBounds().width()) {
            return DrawableClickListener.DrawablePosition.LEFT;
        }
        if (d[2] != null && x >= getWidth() - getPaddingRight() - d[2].getBounds().width()) {
            return DrawableClickListener.DrawablePosition.RIGHT;
        }
        if (d[1] != null && y <= getPaddingTop() + d[1].getBounds().height()) {
            return DrawableClickListener.DrawablePosition.TOP;
        }
        if (d[3] != null && y >= getHeight() - getPaddingBottom() - d[3].getBounds().height()) {
            return DrawableClickListener.DrawablePosition.BOTTOM;
        }
        // Null means the tap missed every drawable, and normal editing handles it.
        return null;
    }
}
