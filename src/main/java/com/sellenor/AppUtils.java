/*
 * Builds the icon and title lists for a navigation drawer from Android resources. Icons and titles
 * are produced by separate methods, and each returns null when no Context is given.
 */
package com.sellenor;

import android.content.Context;

import com.sellenor.afriquelive.premium.R;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {
   public static List<Integer> getDrawerItems(Context context, String icon) {
        if (context == null) return null;
        List<Integer> row = new ArrayList<>();

        // The first icon is looked up at runtime by its lowercased name as a mipmap in the app's
        // own package. getIdentifier yields 0 when no such resource exists, and a null icon name
        // throws.
        row.add(context.getResources().getIdentifier(context.getPackageName() + ":mipmap/" + icon.toLowerCase(), null, null));
        // The other nine icons are fixed, so the list always has ten entries.
        row.add(R.mipmap.ic_action_comment_red);
        row.add(R.mipmap.ic_envelope);
        row.add(R.mipmap.ic_action_star_10_pressed);
        row.add(R.mipmap.ic_history);
        row.add(R.mipmap.ic_action_share_dark);
        row.add(R.mipmap.ic_action_settings_dark);
        row.add(R.mipmap.ic_lock);
        row.add(R.mipmap.ic_action_info);
        row.add(R.mipmap.ic_action_exit);

        return row;
    }

    public static ArrayList<String> getDrawerTitles(Context context) {
       if (context == null) return null;
        ArrayList<String> row = new ArrayList<>();
        // Titles are copied in the order of the drawer_menu string array.
        String[] arr = context.getResources().getStringArray(R.array.drawer_menu);
        for (int cnt = 0; cnt < arr.length; cnt++) {
            row.add(arr[cnt]);
        }
        return row;
    }


    public static String getMainButton(Context context) {
        return null;
    }
}
