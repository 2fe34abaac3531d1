package com.sellenor.afriquelive.uiutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.sellenor.afriquelive.utils.ImageHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

/**
 * Loads images by URL into image views through the shared Picasso. Each loaded image is also kept
 * here by URL, so a known logo can be shown at once without a request.
 */
public class ImageLoader {

    private static final LruCache<String, Bitmap> sBitmaps =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };

    private final Context mContext;
    private final int mDefaultResId;

    public ImageLoader(Context context) {
        this(context, 0);
    }

    public ImageLoader(Context context, int defaultResId) {
        mContext = context.getApplicationContext();
        mDefaultResId = defaultResId;
    }

    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        DisplayImage(url, activity, imageView, mDefaultResId);
    }

    /**
     * A null or empty URL shows the stub. Picasso drops an earlier request for the same view, so a
     * late image never replaces a newer one.
     */
    public void DisplayImage(final String url, Activity activity, final ImageView imageView, int stubResId) {
        if (imageView == null) {
            return;
        }
        RequestCreator request = ImageHandler.getSharedInstance(activity)
                .load(url == null || url.trim().equals("") ? null : url.trim());
        if (stubResId != 0) {
            request.placeholder(stubResId).error(stubResId);
        }
        request.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                Drawable drawable = imageView.getDrawable();
                if (url != null && drawable instanceof BitmapDrawable) {
                    sBitmaps.put(url, ((BitmapDrawable) drawable).getBitmap());
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /** The drawable kept for this URL, or null when it was never loaded. */
    public Drawable getDrawableFromUrl(String url) {
        Bitmap bitmap = url == null ? null : sBitmaps.get(url);
        return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /** The drawable kept for this URL, or else the default image. */
    public Drawable getUrlDrawable(String url) {
        Drawable drawable = getDrawableFromUrl(url);
        if (drawable == null && mDefaultResId != 0) {
            drawable = mContext.getResources().getDrawable(mDefaultResId);
        }
        return drawable;
    }
}
