/*
 * Draws a boxing robot whose picture and health bar follow its HP. setDamage and reset change hp
 * and then call updateState, which picks the first STATE whose lower limit hp reaches. updateState
 * loads that state's first image through upateFrameBitmap and then rebuilds the bar paths in
 * updateHPBar, which reads the new bitmap's size and scale. runStep cycles the current state's
 * images each time FRAME_DURATION of time has built up, and draw paints the image and the bar,
 * shaken for a while after vibrate. isEnd always returns false, so the animation never finishes on
 * its own.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.cyvetro.mip.R;

/**
 * 拳击比赛中，机器人的绘制类
 * 根据HP值绘制对应状态的图片与HP状态条
 */
public class BattleRobotDrawer extends AnimationDrawer {
    // 循环动画绘制两帧的时间间隔
    private static final long FRAME_DURATION = 5 * 60L;

    private final float OFFSET_Y = 0.2f;
    private final float DEFAULT_HP = 100;
    // HP值进度条的粗细，使用图片的高度为基准
    private final float HP_BAR_STROKE_WIDTH_RATIO = 0.1f;
    private final int HP_BAR_BG_COLOR = Color.GRAY;
    // HP值进度条与图片的距离
    private final float HP_BAR_OFFSET_Y = 0.1f;

    private Resources res;
    private Rect viewRect;
    private BitmapFactory.Options bitmapFactoryOption;
    private Bitmap frameBitmap;
    private Matrix frameBitmapMatrix;
    private Path hpBarColorPath;
    private Paint hpBarColorPaint;
    private Path hpBarBgPath;
    private Paint hpBarBgPaint;

    // 当前的HP值
    public float hp = DEFAULT_HP;
    // 当前的HP状态，取决于当前HP的值
    private STATE state = STATE.HP_100;
    // 循环动画，当前帧的序号
    private int frameIndex = 0;
    // 当前图片的Resource ID
    private int frameBitmapDrawableId = -1;

    // 颤抖效果的启用标志
    private boolean isVibrating = false;
    // 颤抖效果，起始位置的偏移量
    private float vibrateMagnitude = 3;
    // 颤抖效果，总时间
    private int vibrateCycleCount = 12;
    // 颤抖效果，当前时间
    private int vibrateCycle = 0;

    // 缩放图片的比例
    private float drawRatio = 1;

    public BattleRobotDrawer(Resources res, Rect viewRect) {
        super(FRAME_DURATION);
        this.res = res;
        this.viewRect = viewRect;

        // 按图片原始大小解码，不根据屏幕密度缩放
        bitmapFactoryOption = new BitmapFactory.Options();
        bitmapFactoryOption.inScaled = false;

        // 图片的坐标变换矩阵
        frameBitmapMatrix = new Matrix();

        // 初始化绘制HP值条
        hpBarColorPath = new Path();
        hpBarColorPaint = new Paint();
        hpBarColorPaint.setStyle(Paint.Style.STROKE);
        hpBarColorPaint.setStrokeJoin(Paint.Join.ROUND);
        hpBarColorPaint.setStrokeCap(Paint.Cap.ROUND);
        hpBarColorPaint.setAntiAlias(true);
        hpBarBgPath = new Path();
        hpBarBgPaint = new Paint();
        hpBarBgPaint.setStyle(Paint.Style.STROKE);
        hpBarBgPaint.setStrokeJoin(Paint.Join.ROUND);
        hpBarBgPaint.setStrokeCap(Paint.Cap.ROUND);
        hpBarBgPaint.setAntiAlias(true);
        hpBarBgPaint.setColor(HP_BAR_BG_COLOR);

        // reset has to come after the matrix and both paints are created, because updateState
        // writes into all three.
        reset();
    }

    @Override
    public void destroy() {
        super.destroy();
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    @Override
    public void runProgess(float progessRatio) {
    }

    @Override
    public void runStep(long timeDelta) {
        // 循环动画，每FRAME_DURATION时间就绘制图片的下一帧
        progess += timeDelta;
        // Once the accumulated progess passes 300, one frame duration is subtracted instead of
        // zeroing it, so leftover time carries into the next frame. The index wraps by the current
        // state's image count, e.g. with three images 0→1→2→0; with one image it stays 0 and
        // upateFrameBitmap skips reloading the same id.
        if (progess > FRAME_DURATION) {
            progess -= FRAME_DURATION;
            frameIndex = (frameIndex + 1) % state.drawableIds.length;
            upateFrameBitmap(state.drawableIds[frameIndex]);
        }
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) {

        // 启用振动动画,其实现是交替绘制不同的位置
        if (isVibrating) {
            // Flipping the sign on every draw alternates the shift between (3, -3) and (-3, 3), so
            // the robot shakes diagonally; save is paired with the restore below so the shift
            // stays off later drawing.
            vibrateMagnitude *= -1;
            canvas.save();
            canvas.translate(vibrateMagnitude, -vibrateMagnitude);
        }

        // 绘制图片
        if (frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, frameBitmapMatrix, null);
        }

        // 绘制HP状态条
        canvas.drawPath(hpBarBgPath, hpBarBgPaint);
        canvas.drawPath(hpBarColorPath, hpBarColorPaint);

        if (isVibrating) {
            canvas.restore();
            // This counts draws, not time: after 12 calls the shake stops, and because 12 is even
            // the magnitude is back to its starting sign.
            vibrateCycle++;
            if (vibrateCycle >= vibrateCycleCount) {
                isVibrating = false;
            }
        }
    }

    // 启用震动动画
    public void vibrate() {
        vibrateCycle = 0;
        isVibrating = true;
    }

    // 减少HP值，同时更新HP状态条
    public void setDamage(float damage) {
        // Clamping at 0 guarantees that HP_0, whose limit is 0, still matches in updateState.
        hp -= damage;
        if (hp < 0) {
            hp = 0;
        }
        updateState();
    }

    // 恢复初始状态
    public void reset() {
        hp = DEFAULT_HP;
        updateState();
    }

    // 根据HP值，更新状态，并及时更新绘制图片与HP状态条
    private void updateState() {
        // This depends on the enum being declared from highest to lowest limit. For example, hp 75
        // skips HP_100 (80.1) and stops at HP_80 (60.1), while hp 0.05 falls past HP_20 (0.1) to
        // HP_0. Each call restarts the loop at frame 0, even when the state stays the same.
        for (STATE s : STATE.values()) {
            if (hp >= s.minLimit) {
                state = s;
                frameIndex = 0;
                upateFrameBitmap(state.drawableIds[frameIndex]);
                break;
            }
        }
        updateHPBar();
    }

    // 根据HP状态，更新状态条的颜色
    private void updateHPBar() {
        // The stroke width is a tenth of the scaled image height, so it uses the drawRatio that
        // upateFrameBitmap has just set.
        hpBarColorPaint.setStrokeWidth(frameBitmap.getHeight() * HP_BAR_STROKE_WIDTH_RATIO * drawRatio);
        hpBarColorPaint.setColor(state.hpBarColor);
        hpBarBgPaint.setStrokeWidth(frameBitmap.getHeight() * HP_BAR_STROKE_WIDTH_RATIO * drawRatio);

        float startX = viewRect.centerX() - frameBitmap.getWidth() * drawRatio / 2;
        // The image's top sits 0.7 of its scaled height above centerY, so its bottom is 0.3 below
        // it; placing the bar at 0.4 leaves a gap of one tenth of the height under the image.
        float y = viewRect.centerY() + frameBitmap.getHeight() * drawRatio * HP_BAR_OFFSET_Y * 4;
        hpBarBgPath.reset();
        hpBarBgPath.moveTo(startX, y);
        hpBarBgPath.lineTo(startX + frameBitmap.getWidth() * drawRatio, y);

        hpBarColorPath.reset();
        hpBarColorPath.moveTo(startX, y);
        // The coloured line starts where the grey one does but covers only hp/DEFAULT_HP of its
        // length, e.g. hp 50 fills half the bar.
        hpBarColorPath.lineTo(startX + frameBitmap.getWidth() * drawRatio * (hp / DEFAULT_HP), y);
    }

    // 根据指定的Resource ID，绘制到View的中心位置，同时设置缩放比例
    private void upateFrameBitmap(int frameBitmapDrawableId) {
        if (this.frameBitmapDrawableId != frameBitmapDrawableId) {
            this.frameBitmapDrawableId = frameBitmapDrawableId;
            if (frameBitmap != null) {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            frameBitmap = BitmapFactory.decodeResource(res, frameBitmapDrawableId, bitmapFactoryOption);
            // This is integer division: a 1080-wide view and a 300-wide image give 3, which is not
            // above 3, so the scale is 0.7. Only images at most a quarter of the view width are
            // drawn at full size.
            drawRatio = viewRect.width() / frameBitmap.getWidth() > 3 ? 1 : 0.7f;

            frameBitmapMatrix.reset();
            frameBitmapMatrix.postScale(drawRatio, drawRatio);
            // The matrix scales first and then translates, which centres the scaled image
            // horizontally and puts 70% of its height above the view's centre line.
            frameBitmapMatrix.postTranslate(viewRect.centerX() - frameBitmap.getWidth() * drawRatio / 2, viewRect.centerY() - frameBitmap.getHeight() * drawRatio * (0.7f));
        }
    }

    /**
     * 定义状态区间
     * 根据状态，定义状态条的颜色，以及需要绘制的图片数组
     *
     */
    public enum STATE {
        /**
         * Each constant holds the lowest hp that selects it, the images looped while it is active,
         * and the bar colour; states with a single image stay still.
         */
        HP_100(80.1f, new int[]{R.drawable.img_battle_health_100_1}, Color.GREEN),
        HP_80(60.1f, new int[]{R.drawable.img_battle_health_80_1}, Color.GREEN),
        HP_60(40.1f, new int[]{R.drawable.img_battle_health_60_1, R.drawable.img_battle_health_60_2, R.drawable.img_battle_health_60_3}, Color.YELLOW),
        HP_40(20.1f, new int[]{R.drawable.img_battle_health_40_1, R.drawable.img_battle_health_40_2, R.drawable.img_battle_health_40_3}, Color.YELLOW),
        HP_20(0.1f, new int[]{R.drawable.img_battle_health_20_1, R.drawable.img_battle_health_20_2, R.drawable.img_battle_health_20_3}, Color.RED),
        HP_0(0.0f, new int[]{R.drawable.img_battle_health_0_1, R.drawable.img_battle_health_0_2, R.drawable.img_battle_health_0_3}, Color.RED);

        public final float minLimit;
        public final int[] drawableIds;
        public final int hpBarColor;

        private STATE(float minLimit, int[] drawableIds, int hpBarColor) {
            this.minLimit = minLimit;
            this.drawableIds = drawableIds;
            this.hpBarColor = hpBarColor;
        }
    }
}
