/*
 * Static helpers for toasts, connectivity checks, share intents, capitalisation, SHA-1 hex
 * digests, YouTube id extraction, content-URI path lookup and title bolding. The methods don't
 * depend on each other, except the two progress-dialog methods, which share one static dialog.
 * Showing a dialog replaces any dialog already up, and hiding dismisses it and forgets it, so at
 * most one is open. Several helpers turn null or failing input into null, an empty string or a
 * no-op instead of throwing.
 */
package com.sellenor.afriquelive.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static final Pattern YOUTUBE_ID =
            Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/)([A-Za-z0-9_-]{6,})");

    /**
     * The one dialog that showProgessDialog and hideProgessDialog work on; null when none is
     * shown.
     */
    private static ProgressDialog sProgressDialog;

    public static String getReleaseVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package can't be found.
            return "";
        }
    }

    /**
     * Bolds the station part of a "station - meta" or "station | title" text; null when there is
     * no separator.
     */
    public static Spannable formatTitle(CharSequence text) {
        if (text == null) return null;
        String s = text.toString();
        int end = s.indexOf(" | ");
        // " | " wins over " - " even when the dash comes first, so "A - B | C" bolds "A - B".
        if (end < 0) end = s.indexOf(" - ");
        // Also rejects a separator at index 0, which would give an empty bold span.
        if (end <= 0) return null;
        SpannableString spannable = new SpannableString(text);
        // The span covers characters 0 to end-1, so for "Radio X - Song" end is 7 and "Radio X" is
        // bold.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static void showInfo(Context context, String message) {
        if (context == null || message == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showInfo(Context context, int resId) {
        if (context == null) return;
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void share(Context context, String chooserTitle, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, chooserTitle);
        // NEW_TASK lets a non-activity context, such as the application, start the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static String capitalizeFirstLetter(String s) {
        if (s == null || s.isEmpty()) return s;
        // Only the first character is upper-cased, using the default locale; the rest is kept
        // unchanged.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static String capitalizeFirst(String s) {
        return capitalizeFirstLetter(s);
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes. */
    public static String getSHA1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            // b & 0xff maps negative bytes to 0..255 so each byte gives two hex digits; -1 gives
            // "ff", and the 20-byte digest gives 40 characters.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Also the result for null text, because getBytes throws inside the try.
            return null;
        }
    }

    public static String getRealSHA1(String text) {
        return getSHA1(text);
    }

    public static String getYoutubeId(String url) {
        if (url == null) return null;
        Matcher m = YOUTUBE_ID.matcher(url);
        // find() takes the first match anywhere in the URL, and group 1 holds only the id
        // characters.
        return m.find() ? m.group(1) : null;
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        if (uri == null) return null;
        // A file: URI already carries its path, so no query is made.
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // A missing DATA column makes getColumnIndexOrThrow throw, and the catch falls
                // through to the URI string below.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            // no file path: the URI itself, read through the ContentResolver
        } finally {
            if (cursor != null) cursor.close();
        }
        // When the query returns no row or fails, the URI's own string stands in for a file path.
        return uri.toString();
    }

    public static void showProgessDialog(Context context, String title, String message, boolean indeterminate) {
        // Dismisses any earlier dialog first, so it is not left on screen with no reference to
        // hide it later.
        hideProgessDialog();
        sProgressDialog = ProgressDialog.show(context, title, message, indeterminate);
    }

    public static void hideProgessDialog() {
        if (sProgressDialog != null) {
            try {
                sProgressDialog.dismiss();
            } catch (Exception e) {
                // The window may already be gone.
            }
            // Cleared even when dismiss throws, so the next call to hide does nothing.
            sProgressDialog = null;
        }
    }
}
