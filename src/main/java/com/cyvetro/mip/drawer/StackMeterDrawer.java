/*
 * Draws a vertical fill meter inside a pillar mask, with an animated sprite riding the top of the
 * fill and two side angel drawers that fade in at higher tiers. The owner sets a target with
 * setAnimatedToValue, and each runStep moves the shown value toward it by a fixed step and cycles
 * the current tier's sprite frames. setValue picks the tier from value/maxValue, swaps the sprite
 * bitmap, recomputes the meter rectangle and sprite matrix, and plays a pop sound whose pitch
 * rises with the fill. reachMax freezes that animation at the full value until restart.
 * setSoundPoolSfx must come before any changed value reaches the sound player.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;

import com.cyvetro.mip.R;

import java.util.Timer;
import java.util.TimerTask;

public class StackMeterDrawer extends AnimationDrawer {
    /**
     * Fill tiers in falling threshold order; getMipType relies on this order because it returns
     * the first tier whose reachValue the ratio meets. Each tier lists the sprite frames cycled at
     * that level, and whether and how many angels appear.
     */
    public static enum MIP_TYPE {
        PROGESS_100(0.99f, new int[]{R.drawable.img_stack_progess_100_1, R.drawable.img_stack_progess_100_2, R.drawable.img_stack_progess_100_3},true, 3),
        PROGESS_90(0.89f, new int[]{R.drawable.img_stack_progess_90_1, R.drawable.img_stack_progess_90_2, R.drawable.img_stack_progess_90_3},true, 2),
        PROGESS_80(0.79f, new int[]{R.drawable.img_stack_progess_80_1, R.drawable.img_stack_progess_80_2},true, 2),
        PROGESS_70(0.69f, new int[]{R.drawable.img_stack_progess_70_1, R.drawable.img_stack_progess_70_2},true, 1),
        PROGESS_60(0.59f, new int[]{R.drawable.img_stack_progess_60_1, R.drawable.img_stack_progess_60_2},true, 1),
        PROGESS_50(0.49f, new int[]{R.drawable.img_stack_progess_50_1, R.drawable.img_stack_progess_50_2},true, 1),
        PROGESS_25(0.25f, new int[]{R.drawable.img_stack_progess_25_1},false, 0),
        PROGESS_0(0f, new int[]{R.drawable.img_stack_progess_0_1}, false, 0);

        public final float reachValue;
        public final int[] drawableIds;
        public final boolean showAngel;
        public final int numOfAngel;

        private MIP_TYPE(float value, int[] drawableIds, boolean showAngel, int numOfAngel){
            this.reachValue = value;
            this.drawableIds = drawableIds;
            this.showAngel = showAngel;
            this.numOfAngel = numOfAngel;
        }

        /**
         * Example: a ratio of 0.85 fails 0.99 and 0.89 and stops at 0.79, giving PROGESS_80. Any
         * ratio of 0 or more matches at least PROGESS_0; a negative ratio matches none and returns
         * null.
         */
        public static MIP_TYPE getMipType(float ratio){
            for(MIP_TYPE mipType : values()){
                if(ratio >= mipType.reachValue){
                    return mipType;
                }
            }
            return null;
        }

    }

    private Resources res;
    /**
     * Scale shared by the mask and the sprite, set so that the constructor's bitmap argument spans
     * half the view width.
     */
    private float drawRatio;
    private Matrix maskMatrix;
    private Matrix mipMatrix;
    private BitmapFactory.Options bitmapFactoryOption;
    private Paint meterPaint;
    private Rect meterRect;

    private Bitmap maskBitmap;
    private Bitmap mipBitmap;

    private final float maxValue;
    private float value;
    private float targetValue;
    /**
     * Value units added or removed per runStep call, regardless of deltaTime.
     */
    private float VALUE_UPDATE_SPEED = 10f;
    private MIP_TYPE mipType = null;

    private long MIP_FRAME_DURATION = 200;
    /**
     * Index into the current tier's drawableIds; reset to 0 whenever the tier changes.
     */
    private int mipCurrentFrame= 0;

    /**
     * Fractions of the mask's size: the meter's width, and the top and bottom of the fillable band
     * measured down from the mask's top edge.
     */
    private final float METER_WIDTH = 0.4375f;
    private final float MIP_MIN_Y = 0.26923078f;
    private final float MIP_MAX_Y = 0.87115383f;
    private final float MIP_OFFSET_Y = 0.2f;

    private Rect viewRect;

    private int METER_COLOR = Color.GREEN;

    private StackAngelDrawer leftAngelDrawer;
    private StackAngelDrawer rightAngelDrawer;

    private SoundPool sfxSound = null;
    private int sfxStackPopId;
    private AudioManager audioManager;
    /**
     * Lets the sound play at most once per 100 ms window; it is cleared from the timer thread.
     */
    private boolean isSfxPlaying= false;



    private Timer resetSfxPlayingTimer = new Timer();

    /**
     * While true, runStep stops frame cycling and value tweening, so the meter stays at the full
     * value.
     */
    public boolean isReachMax = false;

    private TimerTask resetPlaySoundTask = new TimerTask() {
        @Override
        public void run() {
            isSfxPlaying = false;
        }
    };


    /**
     * The bitmap argument only sets the scale; the shown sprite is decoded from the tier
     * resources. setValue(0) runs last because it needs maskBitmap, the matrices and both angel
     * drawers. With value already 0, it loads the PROGESS_0 sprite without playing a sound.
     */
    public StackMeterDrawer(Resources res, float maxValue, Bitmap mipBitmap, Rect viewRect){
        super(0);
        this.res = res;
        this.maxValue = maxValue;
        this.viewRect = viewRect;
        bitmapFactoryOption = new BitmapFactory.Options();
        bitmapFactoryOption.inScaled = false;

        drawRatio = (viewRect.width()) / (2.0f * mipBitmap.getWidth());
        maskBitmap = BitmapFactory.decodeResource(res, R.drawable.img_stack_pillar_mask, bitmapFactoryOption);

        maskMatrix = new Matrix();
        maskMatrix.postScale(drawRatio, drawRatio);
        maskMatrix.postTranslate( viewRect.centerX() - maskBitmap.getWidth() * drawRatio / 2.0f, viewRect.centerY() - maskBitmap.getHeight()  * drawRatio /2.0f);

        mipMatrix = new Matrix();

        meterPaint = new Paint();
        meterPaint.setColor(METER_COLOR);
        meterRect = new Rect();

        leftAngelDrawer = new StackAngelDrawer(res, StackAngelDrawer.TYPE.LEFT, viewRect);
        rightAngelDrawer = new StackAngelDrawer(res, StackAngelDrawer.TYPE.RIGHT, viewRect);

        setValue(0);
    }

    private void playStackPopSfx(){
        if(!isSfxPlaying){
            isSfxPlaying = true;
            // Volume is the music stream's level as a fraction of its maximum, used for both
            // channels.
            float volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            float sfxPlaybackRate = value / maxValue;

            // The rate runs from 0.6 when empty to 1.6 when full; at value 50 of 100 it is 0.5 +
            // 0.6 = 1.1.
            sfxPlaybackRate = Math.min(1.0f, sfxPlaybackRate) + 0.6f;

            sfxSound.play(sfxStackPopId, volume, volume, 1, 0, sfxPlaybackRate);
            // A new task is made on each call, because a TimerTask that has already been scheduled
            // cannot be scheduled again.
            resetSfxPlayingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isSfxPlaying = false;
                }
            }, 100);
        }
    }

    @Override
    public void destroy(){
        super.destroy();

        if(maskBitmap != null){
            maskBitmap.recycle();
            maskBitmap = null;
        }

        if(mipBitmap != null){
            mipBitmap.recycle();
            mipBitmap = null;
        }

        leftAngelDrawer.destroy();
        rightAngelDrawer.destroy();
        // Cancelling the timer ends its thread and drops any pending reset of isSfxPlaying.
        resetSfxPlayingTimer.cancel();
    }


    @Override
    public void runStep(long deltaTime) {
        if(!isReachMax){
            if(mipType != null){
                // progess keeps the leftover time. With 250 ms of delta from 0, the frame advances
                // once and 50 ms carry into the next 200 ms frame; at most one frame advances per
                // call.
                progess += deltaTime;
                if(progess > MIP_FRAME_DURATION){
                    progess -= MIP_FRAME_DURATION;

                    // Wraps through the tier's frames, for example 0, 1, 2, 0 for a three-frame
                    // tier.
                    mipCurrentFrame = (mipCurrentFrame+1) % mipType.drawableIds.length;
                    if(mipBitmap != null){
                        mipBitmap.recycle();
                        mipBitmap = null;
                    }
                    mipBitmap = BitmapFactory.decodeResource(res, mipType.drawableIds[mipCurrentFrame] , bitmapFactoryOption);
                }
            }

            // The value moves at most VALUE_UPDATE_SPEED per call and clamps at the target, so
            // going from 0 to 25 it passes 10, 20 and 25, each step running setValue.
            if (targetValue != value) {

                if (targetValue > value) {
                    setValue(Math.min(targetValue, value + VALUE_UPDATE_SPEED));
                } else {
                    setValue(Math.max(targetValue, value - VALUE_UPDATE_SPEED));
                }
            }
        }
        // The angels keep animating even after reachMax.
        leftAngelDrawer.runStep(deltaTime);
        rightAngelDrawer.runStep(deltaTime);
    }

    @Override
    public void draw(Canvas canvas){
        // The meter is drawn first so the mask bitmap covers its edges, then the sprite and angels
        // go on top.
        canvas.drawRect(meterRect, meterPaint);

        if(maskBitmap != null){
            canvas.drawBitmap(maskBitmap, maskMatrix, null);
        }

        if(mipBitmap != null){
            canvas.drawBitmap(mipBitmap, mipMatrix, null);
        }

        leftAngelDrawer.draw(canvas);
        rightAngelDrawer.draw(canvas);
    }

    @Override
    public void runProgess(float ratio){
    }

    public void setSoundPoolSfx(SoundPool sfxSound, int sfxStackPopId, AudioManager audioManager){
        this.sfxSound = sfxSound;
        this.sfxStackPopId = sfxStackPopId;
        this.audioManager = audioManager;
    }

    /**
     * Only clamps at maxValue; runStep does the gradual move.
     */
    public void setAnimatedToValue(float value){
        targetValue = Math.min(value, maxValue);
    }

    public void setValue(float value){
        // A tier change reloads frame 0 of the new tier, so the frame cycle restarts at each
        // boundary.
        MIP_TYPE mipType = MIP_TYPE.getMipType(value / maxValue);
        if(this.mipType != mipType){
            this.mipType = mipType;

            if(mipBitmap != null){
                mipBitmap.recycle();
                mipBitmap = null;
            }
            mipCurrentFrame = 0;
            mipBitmap = BitmapFactory.decodeResource(res, this.mipType.drawableIds[mipCurrentFrame], bitmapFactoryOption);
        }

        // Checked before the field is updated, so setting the same value makes no sound.
        if (this.value != value) {
            playStackPopSfx();
        }

        this.value = value;

        // Fill height as a fraction of the mask height, from 0 when empty up to about 0.602 when
        // full.
        float meterHeightYPercent = (MIP_MAX_Y - MIP_MIN_Y) * value / maxValue;

        // Offsets are measured from the centre of the mask, hence the 0.5f
        mipMatrix.reset();
        mipMatrix.postScale(drawRatio, drawRatio);
        // The sprite is centred horizontally, with 70% of its scaled height above the meter's top
        // edge, so it sits on the fill.
        mipMatrix.postTranslate(viewRect.centerX() - mipBitmap.getWidth() * drawRatio / 2.0f, viewRect.centerY() - mipBitmap.getHeight() * drawRatio * 0.7f + maskBitmap.getHeight() * drawRatio * (MIP_MAX_Y - 0.5f - meterHeightYPercent));
        // The meter's bottom is fixed at MIP_MAX_Y of the mask and its top rises with the fill,
        // reaching MIP_MIN_Y when full. For a scaled mask 1000 px tall at half fill, the top is
        // about 301 px above the bottom.
        meterRect.set( (int)(viewRect.centerX() - maskBitmap.getWidth() * drawRatio * METER_WIDTH / 2.0f),
                (int)(viewRect.centerY() + maskBitmap.getHeight() * drawRatio * (MIP_MAX_Y - 0.5f - meterHeightYPercent)),
                (int)(viewRect.centerX() + maskBitmap.getWidth() * drawRatio * METER_WIDTH / 2.0f),
                (int)(viewRect.centerY() + maskBitmap.getHeight() * drawRatio * (MIP_MAX_Y - 0.5f)) );

        // Only the left drawer's state is checked, and both drawers are started together with the
        // tier's angel count.
        if(this.mipType.showAngel){
            if(leftAngelDrawer.getState() == StackAngelDrawer.STATE.IDLE){
                leftAngelDrawer.setState(StackAngelDrawer.STATE.FADE_IN);
                leftAngelDrawer.SetNumOfAngle(this.mipType.numOfAngel);
                rightAngelDrawer.setState(StackAngelDrawer.STATE.FADE_IN);
                rightAngelDrawer.SetNumOfAngle(this.mipType.numOfAngel);
            }
        }

    }

    public MIP_TYPE getMipType(){
        return mipType;
    }

    /**
     * The flag is set first so runStep stops tweening, then the meter snaps to maxValue.
     */
    public void reachMax(){
        isReachMax = true;
        setValue(maxValue);
    }

    /**
     * setValue(0) runs while isReachMax may still be true; targetValue is reset as well so that
     * runStep does not climb back.
     */
    public void restart() {
        setValue(0);
        targetValue = 0;
        isReachMax = false;

        leftAngelDrawer.restart();
        rightAngelDrawer.restart();

        progess = 0;
    }

    @Override
    public boolean isEnd() {
        return false;
    }
}
