/*
 * Draws the dance beat indicator: a background and one of seven signal frames, each drawn as a
 * mirrored pair around a point just below the view centre, with a drifting robot image on top.
 * setBpmValue turns the beat into two cycle lengths. runStep uses them to advance the signal frame
 * and the robot's movement, and draw paints the result. isTouched hit-tests the mirrored
 * background area.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.R;
import com.cyvetro.mip.fragments.DanceViewFragment;
import com.cyvetro.mip.utils.EaseUtil;

import java.util.Random;

public class DanceBpmDrawer extends AnimationDrawer {

    // 背景图片在整个屏幕上占的比例
    private final float BG_WIDTH_RATIO = 0.3f;
    private final float ROBOT_RATIO = 0.8f;

    private Resources res;
    private Rect viewRect = null;

    private DanceViewFragment.DANCE_TYPE type = null;
    private Bitmap[] effectBitmaps = new Bitmap[7];
    private Bitmap bgBitmap;
    private Bitmap robotBitmap;
    private BitmapFactory.Options bitmapFactoryOption;

    private float drawRatio = 1;
    private int effectId = -1;

    // 绘制效果的每帧时间
    private final long EFFECT_DURATION_RATIO = 4 * 30;
    private long effectDuration = 0;
    private long effectProgess = 0;

    // 绘制机器人移动的每帧时间
    private final long ROBOT_DURATION_RATIO = 1 * 30;
    private long robotDuration = 0;
    private long robotProgess = 0;

    // 机器人移动的范围
    private final float ROBOT_OFFSET_RATIO = 0.1f;
    private int robotOffsetX = 0;
    private int robotOffsetY = 0;
    private int robotStartX = 0;
    private int robotStartY = 0;
    private int robotEndX;
    private int robotEndY;

    private Random rand = new Random();


    private Rect touchRect;

    public DanceBpmDrawer(Resources res, Rect viewRect, DanceViewFragment.DANCE_TYPE type) {
        super(0);
        this.res = res;
        this.viewRect = viewRect;

        bitmapFactoryOption = new BitmapFactory.Options();
        bitmapFactoryOption.inScaled = false;
        bgBitmap = BitmapFactory.decodeResource(res, R.drawable.img_dance_signal_bg, bitmapFactoryOption);
        int[] bitmapIds = new int[]{R.drawable.img_dance_signal_1, R.drawable.img_dance_signal_2, R.drawable.img_dance_signal_3,
                R.drawable.img_dance_signal_4, R.drawable.img_dance_signal_5, R.drawable.img_dance_signal_6,
                R.drawable.img_dance_signal_7};
        for (int i = 0; i < bitmapIds.length; i++) {
            effectBitmaps[i] = BitmapFactory.decodeResource(res, bitmapIds[i], bitmapFactoryOption);
        }
        setType(type);
        // This ratio makes the mirrored background pair span 30% of the view width: a 1080-wide
        // view and a 200-wide background give 324 / 400 = 0.81.
        drawRatio = viewRect.width() * BG_WIDTH_RATIO / (bgBitmap.getWidth() * 2);

        touchRect = new Rect();
        // The rectangle covers the whole mirrored pair across and the scaled background height
        // centred on centerY, while draw places the images a fifth of that height lower.
        touchRect.left = (int) (viewRect.centerX() - bgBitmap.getWidth() * drawRatio);
        touchRect.right = (int) (viewRect.centerX() + bgBitmap.getWidth() * drawRatio);
        touchRect.top = (int) (viewRect.centerY() - bgBitmap.getHeight() * drawRatio / 2);
        touchRect.bottom = (int) (viewRect.centerY() + bgBitmap.getHeight() * drawRatio / 2);
    }


    @Override
    public void destroy() {
        super.destroy();
        bgBitmap.recycle();
        bgBitmap = null;
        for (Bitmap b : effectBitmaps) {
            b.recycle();
        }
        // Setting the array to null is what the effectBitmaps checks in runStep and draw test for.
        effectBitmaps = null;
        robotBitmap.recycle();
        robotBitmap = null;
    }

    @Override
    public void runProgess(float progessRatio) {

    }

    @Override
    public void runStep(long timeDelta) {

        if (effectDuration > 0) {
            effectProgess += timeDelta;
            if (effectProgess > effectDuration) {
                effectProgess -= effectDuration;
            }
            if (effectBitmaps != null) {
                // Frames run backwards: with effectDuration 1000 and progress 300, 300 * 7 / 1000
                // = 2 becomes index 4. The min keeps the index at 6 or below when a large step
                // leaves progress past the duration even after one subtraction.
                effectId = (int) Math.min(effectProgess * effectBitmaps.length / effectDuration, effectBitmaps.length - 1);
                effectId = effectBitmaps.length - 1 - effectId;
            }
        }

        if (robotDuration > 0) {
            robotProgess += timeDelta;
            if (robotProgess > robotDuration) {
                robotProgess -= robotDuration;
                // On each wrap the robot picks a new target and then moves from its previous
                // target toward it during the next robot cycle.
                randomRobotMove();
            }
            float ratio = Math.min((float) robotProgess / robotDuration, 1);
            robotOffsetX = (int) EaseUtil.linear(ratio, robotStartX, robotEndX);
            robotOffsetY = (int) EaseUtil.linear(ratio, robotStartY, robotEndY);
        }
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        int offsetX = viewRect.centerX();
        // The cast comes before the integer division by 5, which puts the centre a fifth of the
        // scaled background height below the view centre.
        int offsetY = viewRect.centerY() + (int) (bgBitmap.getHeight() * drawRatio) / 5;
        if (bgBitmap != null) {
            drawBitmap(canvas, bgBitmap, offsetX, offsetY, drawRatio);
        }
        if (effectId >= 0 && effectBitmaps != null) {
            drawBitmap(canvas, effectBitmaps[effectId], offsetX, offsetY, drawRatio);
        }

        float scale = drawRatio * ROBOT_RATIO;
        if (robotBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(offsetX + robotOffsetX - robotBitmap.getWidth() / 2 * scale
                    , offsetY + robotOffsetY - robotBitmap.getHeight() / 2 * scale);
            canvas.drawBitmap(robotBitmap, matrix, null);
        }

    }

    public void setType(DanceViewFragment.DANCE_TYPE type) {
        if (this.type != type) {
            if (robotBitmap != null) {
                robotBitmap.recycle();
                robotBitmap = null;
            }
            robotBitmap = BitmapFactory.decodeResource(res, type.drawableId, bitmapFactoryOption);
        }
    }

    public void setBpmValue(int bpm) {
        if (bpm == 0) {
            effectDuration = 0;
            robotDuration = 0;
            effectId = 0;
        } else {
            // At 120 bpm the signal cycle is 120 * 1000 / 120 = 1000 and the robot cycle is 30000
            // / 120 = 250, so the robot moves four times per signal loop; bpm 0 stops both and
            // leaves frame 0 showing.
            effectDuration = EFFECT_DURATION_RATIO * 1000 / bpm;
            robotDuration = ROBOT_DURATION_RATIO * 1000 / bpm;
        }
    }

    public boolean isTouched(float x, float y) {
        return touchRect.contains((int) x, (int) y);
    }

    // 左右对称地绘制图片，右半边为左半边的镜像
    private void drawBitmap(Canvas canvas, Bitmap b, float offsetX, float offsetY, float drawRatio) {
        Matrix matrix = new Matrix();
        matrix.postScale(drawRatio, drawRatio);
        // The first copy ends at offsetX. The second is scaled by -drawRatio in x, which maps
        // pixel 0 to offsetX + width and the last pixel to offsetX, so it sits on the right as a
        // mirror image.
        matrix.postTranslate(offsetX - b.getWidth() * drawRatio, offsetY - b.getHeight() * drawRatio / 2);
        canvas.drawBitmap(b, matrix, null);
        matrix.reset();
        matrix.postScale(-drawRatio, drawRatio);
        matrix.postTranslate(offsetX + b.getWidth() * drawRatio, offsetY - b.getHeight() * drawRatio / 2);
        canvas.drawBitmap(b, matrix, null);
    }

    private void randomRobotMove() {
        robotStartX = robotEndX;
        robotStartY = robotEndY;
        float w = bgBitmap.getWidth() * drawRatio;
        // The step length is the background width times √2 times a random fraction below 0.1, e.g.
        // under 22.9 for a 162-wide background. Its direction is uniformly random, and it is
        // measured from the drawing centre, not from the current position.
        float distance = (float) Math.sqrt(w * 2 * w) * (rand.nextFloat() * ROBOT_OFFSET_RATIO);

        float angle = (float) (rand.nextFloat() * 2 * Math.PI);
        robotEndX = (int) (distance * Math.cos(angle));
        robotEndY = (int) (distance * Math.sin(angle));
    }
}
