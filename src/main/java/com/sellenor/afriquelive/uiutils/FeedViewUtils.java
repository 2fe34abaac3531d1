package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.sellenor.afriquelive.premium.R;

/**
 * View helpers of a screen: its section menu and sharing the app.
 */
public class FeedViewUtils {

    private final Context mContext;

    // context may be null when a fragment builds this before it has one.
    public FeedViewUtils(Context context) {
        mContext = context;
    }

    public void showSectionMenu(View anchor, int menuRes, PopupMenu.OnMenuItemClickListener listener) {
        ViewUtilities.showSectionMenu(mContext != null ? mContext : anchor.getContext(), anchor, menuRes, listener);
    }

    /** Opens a share chooser with the app name and its store link. */
    public void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_with)));
    }
}
