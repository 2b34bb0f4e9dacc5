/*
 * Slides a robot picture in from the left edge and back out, showing one of three pose pictures
 * along the bottom of the view. setState posts its work to the UI thread. There it reloads the
 * pose bitmap when the mode changes, positions the picture for HIDE or SHOW, resets progess for
 * the fading states and notifies the listener. runStep turns the time spent in FADE_IN or FADE_OUT
 * into a 0 to 1 slide ratio and calls setState again when the 500 ms slide ends. Matrix and bitmap
 * changes share the drawer's lock with draw.
 */
package com.cyvetro.mip.drawer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.R;

public class StackRobotDrawer extends AnimationDrawer{
    public static enum STATE{
        HIDE,
        FADE_IN,
        SHOW,
        FADE_OUT
    }


    public static enum MODE{
        READY(R.drawable.img_stack_robot_ready),
        ITEMS_ON_TRAY(R.drawable.img_stack_robot_items_on_tray),
        FALLEN(R.drawable.img_stack_robot_fallen);

        public final int drawableId;

        MODE(int drawableId){
            this.drawableId = drawableId;
        }

    }

    public interface OnChangeStateListener{
        public void OnChangeState(STATE state);
    }

    private Activity activity;
    private Matrix matrix;
    private BitmapFactory.Options bitmapFactoryOptions;
    private Bitmap bitmap;
    private Resources res;
    private Rect viewRect;
    private float drawRatio;

    private final float WIDTH = 0.2f;
    private final float INIT_X = 0.25f;
    private final float INIT_Y = 1.0f;

    private MODE mode = null;
    /**
     * Both start as null, so the constructor's setState always loads a bitmap and records a
     * change.
     */
    private STATE state = null;



    private OnChangeStateListener listener;

    private final long FADING_DURATION = 500;


    /**
     * Until the posted setState runs, bitmap is null and draw draws nothing.
     */
    public StackRobotDrawer(Resources res, MODE mode, Rect viewRect, Activity activity){
        super(0);
        this.activity = activity;
        this.res = res;
        this.viewRect = viewRect;

        bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inScaled = false;
        matrix = new Matrix();

        setState(STATE.SHOW, mode);
    }

    @Override
    public void destroy(){
        super.destroy();
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public void runStep(long deltaTime) {
        if(state == STATE.FADE_IN){
            progess += deltaTime;
            // Past 500 ms the slide is finished, and runProgess(1.0f) puts the picture at its end
            // position.
            if(progess > FADING_DURATION){
                setState(STATE.SHOW, mode);
                runProgess(1.0f);
            }
            else{
                runProgess(progess / (float)FADING_DURATION);
            }
        }
        else if(state == STATE.FADE_OUT){
            progess += deltaTime;
            if(progess > FADING_DURATION){
                setState(STATE.HIDE, mode);
                runProgess(0.0f);
            }
            else{
                // Reverses the ratio so the picture slides from shown to hidden.
                runProgess(1.0f - progess / (float)FADING_DURATION);
            }
        }
    }

    @Override
    public void runProgess(float ratio){
        setPositionX(ratio);
    }

    @Override
    public synchronized void draw(Canvas canvas){
        if(bitmap != null){
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }


    public void setState(final STATE state, final MODE mode){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(StackRobotDrawer.this.mode != mode){
                    StackRobotDrawer.this.mode = mode;

                    // Swapped under the drawer's lock, so the timer thread never draws or moves a
                    // recycled bitmap or a half-built matrix.
                    synchronized (StackRobotDrawer.this) {
                        if(bitmap != null){
                            bitmap.recycle();
                            bitmap = null;
                        }

                        bitmap = BitmapFactory.decodeResource(res, mode.drawableId, bitmapFactoryOptions);

                        drawRatio =  (viewRect.width() * WIDTH) / bitmap.getWidth();
                        // Keeps the new pose where the old one was: a hidden robot stays off
                        // screen, and any other state, including the null state at construction,
                        // is shown.
                        setPositionX(StackRobotDrawer.this.state == STATE.HIDE ? 0 : 1);
                    }
                }

                // The listener is told only of real changes, and is called on the UI thread.
                if(StackRobotDrawer.this.state != state){
                    StackRobotDrawer.this.state = state;
                    if(listener != null){
                        listener.OnChangeState(state);
                    }

                    if(state == STATE.HIDE){
                        setPositionX(0);
                    }
                    else if(state == STATE.SHOW){
                        setPositionX(1);
                    }
                    else{
                        // The fading states restart the clock that runStep advances.
                        progess = 0;
                    }
                }
            }
        });
    }

    /**
     * percent 0 puts the picture's right edge on the view's left edge; percent 1 centres it at 25%
     * of the view width. With a view 1000 wide and a bitmap 100 px wide, drawRatio is 2 and x goes
     * from -200 to 150. The picture's bottom sits on the view's bottom edge.
     */
    private synchronized void setPositionX(float percent){
        matrix.reset();

        matrix.postScale(drawRatio, drawRatio);
        matrix.postTranslate( - bitmap.getWidth()*drawRatio + (viewRect.width() * INIT_X + bitmap.getWidth() * drawRatio / 2.0f) * percent,
                viewRect.height() * INIT_Y  - bitmap.getHeight() * drawRatio);
    }

    public void setOnChangeStateListener(OnChangeStateListener listener){
        this.listener = listener;
    }

}
