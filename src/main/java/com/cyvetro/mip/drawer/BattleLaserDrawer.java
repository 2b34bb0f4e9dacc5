/*
 * Animates one of two laser fire buttons with a three-state machine: IDLE; FIRE, which shows a
 * fading beam for 300 ms; and OVER_HEAT, a 4000 ms shaking cooldown entered when presses come too
 * fast. setPressed starts a shot or an overheat and resets progess and duration. runStep then
 * advances time only while firing or overheating, and runProgess turns that time into beam alpha,
 * shake offsets and the return to IDLE. draw reads the state to pick a bitmap and mirrors the
 * layout for the RIGHT button. syncWith lets two instances share one cooldown.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.cyvetro.mip.R;
import com.cyvetro.mip.utils.EaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BattleLaserDrawer extends AnimationDrawer {
    public interface BattleLaserDrawerListener {
        public void battleLaserRecharged();

        public void battleLaserOverheat();

        public void battleLaserOverheatShoot();

    }

    public enum STATE {
        IDLE, FIRE, OVER_HEAT
    }

    public enum BITMAP {
        IDLE(R.drawable.btn_battle_laser_idle),
        FIRE(R.drawable.btn_battle_laser_fire),
        OVER_HEAT(R.drawable.btn_battle_laser_over_heat),
        BEAM(R.drawable.img_battle_laser_beam),
        SMOKE(R.drawable.img_battle_smoke);

        public final int drawableId;

        private BITMAP(int id) {
            this.drawableId = id;
        }
    }

    public enum TYPE {LEFT, RIGHT}

    private final float LASER_OFFSET_X = 0.05f;
    private final float LASER_OFFSET_Y = 0.05f;
    private final float BEAM_OFFSET_X = 0.4f;
    private final float BEAM_OFFSET_Y = 0.4f;
    private final int FIRE_DURATION = 300;
    private final int OVER_HEAT_DURATION = 4000;
    private final int OVER_HEAT_VIBRATE_COUNT = 20;
    private final int MIN_PRESS_DURATION = 100;
    /**
     * pressedTimes grows to PRESSED_RECORD_COUNT + 1, that is 10 timestamps, before any overheat
     * check is made.
     */
    private final int PRESSED_RECORD_COUNT = 9;
    /**
     * Overheat triggers when the 10 recorded presses span less than this many milliseconds.
     */
    private final int OVER_HEAT_RECORD_PERIOD = 2000;


    private STATE state = STATE.IDLE;


    private final float OVER_HEAT_OFFSET_X = 0.03f;
    private final float OVER_HEAT_OFFSET_Y = 0.03f;
    private float overheatOffsetX = 0;
    private float overheatOffsetY = 0;

    private HashMap<BITMAP, Bitmap> bitmaps;
    private Paint beamPaint;
    private Rect viewRect;
    private TYPE type;
    private List<Long> pressedTimes;
    private float drawRatio;

    public BattleLaserDrawer(Rect viewRect, TYPE type, HashMap<BITMAP, Bitmap> bitmaps, float drawRatio) {
        // Duration 0 is never divided by: runStep only divides in FIRE or OVER_HEAT, and
        // setPressed or syncWith set a real duration before entering those states.
        super(0);
        this.viewRect = viewRect;
        this.type = type;
        this.bitmaps = bitmaps;
        this.beamPaint = new Paint();
        this.pressedTimes = new ArrayList<>();
        this.drawRatio = drawRatio;
    }

    @Override
    public void runStep(long passTime) {
        // Time accumulates only while firing or overheating, so an idle laser keeps its old
        // progess until the next press resets it.
        if (state == STATE.FIRE || state == STATE.OVER_HEAT) {
            progess += passTime;
            runProgess((float) progess / duration);
        }
    }

    @Override
    public void runProgess(float progress) {
        // Offsets are cleared on every call, so the shake never carries into FIRE or into the
        // final frame back at IDLE.
        overheatOffsetX = 0;
        overheatOffsetY = 0;

        if (state == STATE.FIRE) {
            if (progress > 1) {
                state = STATE.IDLE;
            } else {
                float progressReverse = 1 - progress;
                // The beam fades linearly: at progress 0.25, 255 × 0.75 gives alpha 191.
                int beamAlpha = (int) (255 * progressReverse);
                beamPaint.setAlpha(beamAlpha);
            }
        } else if (state == STATE.OVER_HEAT) {
            if (progress > 1) {
                state = STATE.IDLE;
                // This fires once, because runStep stops stepping after the state becomes IDLE.
                if (battleLaserDrawerListener != null) battleLaserDrawerListener.battleLaserRecharged();
            } else {
                Bitmap bitmap = bitmaps.get(BITMAP.OVER_HEAT);
                // Gives twenty shake cycles over the cooldown, one per 200 ms. For example,
                // progress 0.51 gives 10.2 % 1 = 0.2.
                float timeProgess = progress * OVER_HEAT_VIBRATE_COUNT % 1;
                // The shake inputs are 3 % of the overheat bitmap's size, then multiplied by
                // drawRatio.
                overheatOffsetX = EaseUtil.sin(timeProgess, 0, bitmap.getWidth() * OVER_HEAT_OFFSET_X) * drawRatio;
                overheatOffsetY = EaseUtil.sin(timeProgess, 0, bitmap.getHeight() * OVER_HEAT_OFFSET_Y) * drawRatio;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Scaling is applied before any translation, so the translations below are in screen
        // pixels.
        Matrix matrix = new Matrix();
        Matrix beamMatrix = new Matrix();
        matrix.postScale(drawRatio, drawRatio);
        beamMatrix.postScale(drawRatio, drawRatio);
        Bitmap beamBitmap = bitmaps.get(BITMAP.BEAM);
        Bitmap drawBitmap;

        if (state == STATE.FIRE) {
            drawBitmap = bitmaps.get(BITMAP.FIRE);
        } else if (state == STATE.OVER_HEAT) {
            drawBitmap = bitmaps.get(BITMAP.OVER_HEAT);
        } else {
            drawBitmap = bitmaps.get(BITMAP.IDLE);
        }

        if (type == TYPE.LEFT) {
            // The LEFT button hangs past the bottom-left corner by 5 % of its size. With view
            // height 1000, bitmap height 200 and drawRatio 1, y = 1000 − 200 + 10 = 810.
            float drawTranslateX = -drawBitmap.getWidth() * LASER_OFFSET_X * drawRatio;
            float drawTranslateY = viewRect.height() - drawBitmap.getHeight() * drawRatio + drawBitmap.getHeight() * LASER_OFFSET_Y * drawRatio;

            matrix.postTranslate(drawTranslateX - overheatOffsetX,
                    drawTranslateY + overheatOffsetY);

            // The beam starts 40 % of the button width in and sits 1.4 button heights higher. In
            // the example above, y = 810 − 280 = 530.
            float beamTranslateX = drawTranslateX + drawBitmap.getWidth() * BEAM_OFFSET_X * drawRatio;
            float beamTranslateY = drawTranslateY - drawBitmap.getHeight() * (1 + BEAM_OFFSET_Y) * drawRatio;
            beamMatrix.postTranslate(beamTranslateX, beamTranslateY);
        } else {
            float drawTranslateX = viewRect.width() + drawBitmap.getWidth() * LASER_OFFSET_X * drawRatio;
            float drawTranslateY = viewRect.height() - drawBitmap.getHeight() * drawRatio + drawBitmap.getHeight() * LASER_OFFSET_Y * drawRatio;
            // Flipping after scaling mirrors the bitmap around x 0, so it extends leftwards from
            // drawTranslateX, which lies 5 % of the width past the right edge.
            matrix.postScale(-1, 1);
            // The shake is added here but subtracted on the LEFT side, so the two buttons shake as
            // mirror images horizontally.
            matrix.postTranslate(drawTranslateX + overheatOffsetX, drawTranslateY + overheatOffsetY);

            float beamTranslateX = drawTranslateX - drawBitmap.getWidth() * BEAM_OFFSET_X * drawRatio;
            float beamTranslateY = drawTranslateY - drawBitmap.getHeight() * (1 + BEAM_OFFSET_Y) * drawRatio;
            beamMatrix.postScale(-1, 1);
            beamMatrix.postTranslate(beamTranslateX, beamTranslateY);
        }

        // The beam is painted first, so the button covers its base.
        if (state == STATE.FIRE) canvas.drawBitmap(beamBitmap, beamMatrix, beamPaint);
        canvas.drawBitmap(drawBitmap, matrix, null);
    }

    public boolean setPressed(boolean isPressed) {
        // Releases are ignored; a shot only starts on a press.
        if (!isPressed) return false;

        if (state == STATE.OVER_HEAT) {
            if (battleLaserDrawerListener != null) battleLaserDrawerListener.battleLaserOverheatShoot();
            return false;
        }

        // In FIRE, progess counts milliseconds since the shot began, so presses in the first 100
        // ms are dropped without being recorded toward overheat.
        if (state == STATE.FIRE && progess < MIN_PRESS_DURATION) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // Once 10 timestamps are held, each press drops the oldest, appends the new one and
        // compares against the new oldest, so the first check comes on the 11th press. Presses
        // every 150 ms span 1350 ms over 10 entries, which is under 2000, and so they overheat.
        if (pressedTimes.size() > PRESSED_RECORD_COUNT) {
            pressedTimes.remove(0);
            pressedTimes.add(currentTime);

            if (currentTime - pressedTimes.get(0) < OVER_HEAT_RECORD_PERIOD) {
                state = STATE.OVER_HEAT;
                if (battleLaserDrawerListener != null) battleLaserDrawerListener.battleLaserOverheat();
                progess = 0;
                duration = OVER_HEAT_DURATION;
                // An overheating press does not fire.
                return false;
            }
        } else {
            pressedTimes.add(currentTime);
        }

        // Every accepted press restarts the 300 ms shot, even one made mid-fire.
        this.state = STATE.FIRE;
        progess = 0;
        duration = FIRE_DURATION;
        return true;
    }

    /**
     * The overheating side copies its state, progess and duration to the other, so both cooldowns
     * end together. If both are overheating, this instance wins; if neither is, nothing changes.
     */
    public void syncWith(BattleLaserDrawer drawer) {
        if (this.state == STATE.OVER_HEAT) {
            drawer.state = this.state;
            drawer.progess = this.progess;
            drawer.duration = this.duration;
        } else if (drawer.state == STATE.OVER_HEAT) {
            this.state = drawer.state;
            this.progess = drawer.progess;
            this.duration = drawer.duration;
        }
    }

    private BattleLaserDrawerListener battleLaserDrawerListener = null;

    public void setBattleLaserDrawerListener(BattleLaserDrawerListener l) {
        battleLaserDrawerListener = l;
    }

    @Override
    public boolean isEnd() {
        return false;
    }
}
