package com.sellenor.afriquelive.uiutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Puts a mirrored copy of the lower part of the image below it, fading out downwards.
 */
public class ReflectionTransform implements Transformation {

    private static final int GAP = 4;

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int reflectionHeight = height / 3;

        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(source, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

        Bitmap result = Bitmap.createBitmap(width, height + GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height + GAP, null);

        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, height + GAP, 0, result.getHeight(),
                0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height + GAP, width, result.getHeight(), fade);

        reflection.recycle();
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "reflection()";
    }
}
