/*
 * Draws one resource image, decoded without density scaling, at its natural size and centred on
 * the point given to setPosition. There is no timed behaviour and isEnd always returns false, so
 * the image stays until destroy recycles the bitmap.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class BitmapAnimationDrawer extends AnimationDrawer {

    protected Resources res;
    protected BitmapFactory.Options bitmapFactoryOption;
    protected Bitmap bitmap;
    protected Matrix matrix;

    public BitmapAnimationDrawer(Resources res, int drawableId) {
        super(0);
        this.res = res;
        bitmapFactoryOption = new BitmapFactory.Options();
        bitmapFactoryOption.inScaled = false;
        bitmap = BitmapFactory.decodeResource(res, drawableId, bitmapFactoryOption);
        matrix = new Matrix();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public void runProgess(float progessRatio) {

    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    public void setPosition(float x, float y) {
        matrix.reset();
        if(bitmap!=null) {
            // The half sizes use integer division, so a 101-pixel-wide image is shifted by 50
            // pixels; when there is no bitmap the matrix stays at identity.
            matrix.postTranslate(x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2);
        }
    }

    @Override
    public boolean isEnd() {
        return false;
    }
}
