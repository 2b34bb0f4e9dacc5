/*
 * Animates the burst shown when a fist is pressed. Over PUNCH_EFFECT_DURATION, the progress ratio
 * passed to runProgess sets a drift offset and a fading alpha. draw places the image near the
 * lower corner on the data's side and applies both. Successive instances take turns through the
 * supplied images using a counter shared by the whole class.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.cyvetro.mip.data.BoxingPunchData;

/**
 * 按下拳头时候，绘制拳头的效果
 * 效果包含一个透明度的变化，位置的变化
 */
public class BoxingPunchEffectDrawer extends AnimationDrawer {

    protected final float START_POS_X_RATIO = 0.2f;
    protected final float START_POS_Y_RATIO = START_POS_X_RATIO;
    protected final float END_POS_X_RATIO = 0.4f;
    protected final float END_POS_Y_RATIO = END_POS_X_RATIO;

    protected static final long PUNCH_EFFECT_DURATION = 500;

    protected BoxingPunchData data;
    protected float drawRatio;
    protected Bitmap[] effectBitmaps;

    protected Point offset = new Point();

    protected int currentEffectIndex = 0;
    static protected int nextEffectIndex = 0;

    protected Paint paint = new Paint();
    protected final int START_ALPHA = 255;
    protected final int END_ALPHA = 0;

    protected final float POS_ANIMATION_FACTOR = 0.75f;
    protected final float ALPHA_ANIMATION_FACTOR = 1.5f;

    public BoxingPunchEffectDrawer(BoxingPunchData data, Bitmap[] bitmaps, float ratio) {
        super(PUNCH_EFFECT_DURATION);

        this.data = data;
        this.effectBitmaps = bitmaps;
        this.drawRatio = ratio;

        // The static counter gives each new effect the next image, e.g. 0, 1, 2, 0 with three
        // bitmaps; the array must be non-empty, or the modulo throws.
        currentEffectIndex = nextEffectIndex;
        nextEffectIndex = (nextEffectIndex + 1) % bitmaps.length;
    }

    @Override
    public void runProgess(float progessRatio) {

        // 根据进度，更新坐标位置
        float ratio = (float) Math.pow(progessRatio, POS_ANIMATION_FACTOR);
        offset.x = (int) (effectBitmaps[currentEffectIndex].getWidth() * drawRatio * START_POS_X_RATIO * ratio);
        offset.y = (int) (effectBitmaps[currentEffectIndex].getHeight() * drawRatio * START_POS_Y_RATIO * ratio);

        // 根据进度，更新透明度
        ratio = (float) Math.pow(progessRatio, ALPHA_ANIMATION_FACTOR);
        int alpha = START_ALPHA + (int) ((END_ALPHA - START_ALPHA) * ratio);
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix matrix = new Matrix();
        matrix.postScale(drawRatio, drawRatio);

        // 绘制效果在左下角
        if (data.type == BoxingPunchData.TYPE.LEFT) {
            Point startPos = new Point(0, canvas.getHeight());
            startPos.x += effectBitmaps[currentEffectIndex].getWidth() * drawRatio * START_POS_X_RATIO;
            startPos.y -= effectBitmaps[currentEffectIndex].getHeight() * drawRatio * 1.2f;
            // The left effect drifts right and up from its start point and the right one drifts
            // left and up, so both move toward the middle of the screen.
            matrix.postTranslate(startPos.x + offset.x, startPos.y - offset.y);
        } else {// 绘制效果在右下角
            Point startPos = new Point(canvas.getWidth(), canvas.getHeight());
            startPos.x -= effectBitmaps[currentEffectIndex].getWidth() * drawRatio * 1.2f;
            startPos.y -= effectBitmaps[currentEffectIndex].getHeight() * drawRatio * 1.2f;
            matrix.postTranslate(startPos.x - offset.x, startPos.y - offset.y);
        }
        canvas.drawBitmap(effectBitmaps[currentEffectIndex], matrix, paint);
    }

}
