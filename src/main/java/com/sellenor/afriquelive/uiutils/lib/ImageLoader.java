package com.sellenor.afriquelive.uiutils.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sellenor.afriquelive.config.Cache;
import com.sellenor.afriquelive.uiutils.DeepImageLoader;
import com.sellenor.afriquelive.utils.ImageHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a picture for an article that came without one: the picture is found in the article page,
 * its URL is kept in Cache under the article title, and the bitmap is kept by DeepImageLoader.
 */
public class ImageLoader {

    private static ImageLoader sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

    private ImageLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ImageLoader(context);
        }
        return sInstance;
    }

    /**
     * The picture is shown only while imageView is still tagged with link. The block then becomes
     * visible and its sibling tagged with the same link is hidden. mode, extra and flag are not
     * needed for the article lookup.
     */
    public void DisplayImageFromActicle(final String link, final String title, final ImageView imageView,
                                        String mode, Object extra, final View block, boolean flag) {
        if (link == null || link.equals("")) {
            return;
        }
        Bitmap bitmap = DeepImageLoader.getBitmap(link);
        if (bitmap != null) {
            show(link, bitmap, imageView, block);
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Cache cache = Cache.getInstance(mContext);
                String image = cache.getString(title);
                if (image == null || image.equals("")) {
                    image = DeepImageLoader.findImageUrl(link);
                    if (image == null) {
                        return;
                    }
                    cache.putString(title, image);
                }
                final Bitmap found;
                try {
                    found = ImageHandler.getSharedInstance(mContext).load(image)
                            .resize(0, 400).onlyScaleDown().get();
                } catch (Exception e) {
                    return;
                }
                if (found == null) {
                    return;
                }
                DeepImageLoader.putBitmap(link, found);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(link, found, imageView, block);
                    }
                });
            }
        });
    }

    private void show(String link, Bitmap bitmap, ImageView imageView, View block) {
        if (!link.equals(imageView.getTag())) {
            return;
        }
        imageView.setImageBitmap(bitmap);
        if (block == null) {
            return;
        }
        block.setVisibility(View.VISIBLE);
        if (block.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) block.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != block && link.equals(child.getTag())) {
                    child.setVisibility(View.GONE);
                }
            }
        }
    }
}
