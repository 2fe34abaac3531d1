package com.sellenor.afriquelive.uiutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web page outside the app, in the browser. Throws when no browser can open it.
 */
public class CustomTabs {

    public static void openTab(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
