package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.PopupMenu;

/**
 * Small view helpers shared by activities, fragments and adapters.
 */
public class ViewUtilities {

    /** Gives the status bar the theme's dark primary colour. */
    public static void updateStatusBarColor(Activity activity) {
        TypedValue value = new TypedValue();
        if (!activity.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(value.data);
    }

    /** Shows menuRes as a popup on anchor; picked items go to listener. */
    public static void showSectionMenu(Context context, View anchor, int menuRes,
                                       PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }
}
