package com.sellenor.afriquelive.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * Holds the Picasso instance shared by the whole process.
 */
public class ImageHandler {

    private static Picasso sPicasso;

    public static synchronized Picasso getSharedInstance(Context context) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return sPicasso;
    }
}
