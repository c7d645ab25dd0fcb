/*
 * Holds a static bitmap helper that rounds corners by masking: it paints an opaque rounded
 * rectangle onto a blank ARGB copy, then draws the source through it.
 */
package com.brireria.walletapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class Constant {

    /**
     * Copies the bitmap with its corners rounded by ratio times half the shorter side; 1.0 gives a
     * circle (or a stadium for a non-square bitmap).
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, float ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        // Worked example: a 200x100 bitmap with ratio 0.5 gives 0.5 * 100 / 2 = 25 pixels of
        // corner radius; ratio 1.0 gives 50, which is half the height.
        float radius = ratio * Math.min(width, height) / 2f;
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps source pixels only where the mask is already opaque, so the rounded
        // rectangle must be drawn first.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
