/*
 * Boxing screen built on the drive screen: besides the joysticks it adds left and right punch
 * touch areas whose presses send punch commands and sounds to the robot and start short
 * punch-effect animations. Between onResume and onPause an AnimationDrawerFactory calls back
 * repeatedly, and each callback redraws the joysticks, the running effects and both punch buttons
 * onto the surface of touchArea. extraDrawForOnTouch serves both that loop, called with no view or
 * event, and touches, where it also handles the punch areas. Showing a mode or setting overlay
 * stops the loop and clears the surface, and hiding it starts the loop again.
 */
package com.cyvetro.mip.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.cyvetro.bluetoothrobotcontrollib.MipCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.data.BoxingPunchData;
import com.cyvetro.mip.drawer.AnimationDrawerFactory;
import com.cyvetro.mip.drawer.BoxingPunchDrawer;
import com.cyvetro.mip.drawer.BoxingPunchEffectDrawer;

import java.util.Random;

public class BoxingViewFragment extends DriveViewFragment {
    /**
     * Speed value passed to both punch commands.
     */
    private final int kMipBoxingSpeed = 10;
    /**
     * Passed with MAX_EFFECT_DRAWER to the AnimationDrawerFactory as its delay and its limit on
     * effect drawers.
     */
    private final long ANIMATION_DELAY = 66;
    private final int MAX_EFFECT_DRAWER = 5;

    private Bitmap punchLeftBitmap;
    private BoxingPunchDrawer punchLeftDrawer;
    private BoxingPunchData punchLeftData;
    private FrameLayout punchLeftTouchArea;

    private Bitmap punchRightBitmap;
    private BoxingPunchDrawer punchRightDrawer;
    private BoxingPunchData punchRightData;
    private FrameLayout punchRightTouchArea;

    /**
     * Frames of the punch-effect animation in the order of the resource ids in onCreateView; each
     * BoxingPunchEffectDrawer gets the whole array.
     */
    private Bitmap[] punchEffect;
    /**
     * Either 0.5 or 1, shared by both punch drawers and every effect drawer.
     */
    private float punchEffectDrawRatio;

    private AnimationDrawerFactory animationDrawerFactory;

    private Random random = new Random();

    public BoxingViewFragment() {
        super(R.layout.boxing_view);

        Log.i(BoxingViewFragment.class.getName(), "constructor");
        // Replaces the joystick images of the drive screen; set in the constructor so they are in
        // place before onCreateView.
        leftJoystickDrawableId = R.drawable.img_boxing_joystick_left;
        rightJoystickDrawableId = R.drawable.img_boxing_joystick_right;
        outerRingDrawableId = R.drawable.img_boxing_joystick_outer_ring;
        singleJoystickDrawableId = R.drawable.img_boxing_joystick_single;

        animationDrawerFactory = new AnimationDrawerFactory(ANIMATION_DELAY, MAX_EFFECT_DRAWER);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Frees the pixel memory of the bitmaps decoded in onCreateView; each onCreateView decodes
        // fresh ones.
        punchLeftBitmap.recycle();
        punchLeftBitmap = null;

        punchRightBitmap.recycle();
        punchRightBitmap = null;

        for (Bitmap bitmap : punchEffect) {
            bitmap.recycle();
        }
        punchEffect = null;

        animationDrawerFactory.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Log.i(BoxingViewFragment.class.getName(), "onCreateView start");

        punchLeftTouchArea = (FrameLayout) view.findViewById(R.id.view_id_punch_left);
        punchLeftTouchArea.setOnTouchListener(this);
        punchRightTouchArea = (FrameLayout) view.findViewById(R.id.view_id_punch_right);
        punchRightTouchArea.setOnTouchListener(this);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // With inScaled off the images are decoded at the pixel size of the file, without density
        // scaling, so the width check below compares the file's own widths.
        bitmapOptions.inScaled = false;
        punchLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_punch_left, bitmapOptions);
        punchRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_punch_right, bitmapOptions);

        punchLeftData = new BoxingPunchData(BoxingPunchData.TYPE.LEFT);
        punchRightData = new BoxingPunchData(BoxingPunchData.TYPE.RIGHT);

        final int[] punchEffectId = { R.drawable.img_punch_effect_1, R.drawable.img_punch_effect_2
                , R.drawable.img_punch_effect_3, R.drawable.img_punch_effect_4, R.drawable.img_punch_effect_5 };
        punchEffect = new Bitmap[punchEffectId.length];
        for (int i = 0; i < punchEffect.length; i++) {
            punchEffect[i] = BitmapFactory.decodeResource(getResources(), punchEffectId[i], bitmapOptions);
        }

        // Halves the punch and effect drawing when half the view is narrower than the first effect
        // frame: a 400-pixel viewRect with a 256-pixel frame gives 200 < 256 and 0.5, while a
        // 600-pixel viewRect gives 300 >= 256 and 1. Relies on viewRect being set by the base
        // onCreateView above.
        punchEffectDrawRatio = viewRect.width() / 2f < punchEffect[0].getWidth() ? 0.5f : 1f;

        punchLeftDrawer = new BoxingPunchDrawer(punchLeftBitmap, punchEffectDrawRatio);
        punchRightDrawer = new BoxingPunchDrawer(punchRightBitmap, punchEffectDrawRatio);

        Log.i(BoxingViewFragment.class.getName(), "onCreateView end");

        setDriveEnabled(true);

        // The screen-view analytics event is sent only outside debug builds.
        if(!Settings.isDebug()) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "BoxingViewController");
            FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        }

        return view;
    }

    @Override
    public void playGameSound() {
        MipRobotSound sound = MipRobotSound.create(MipCommandValues.kMipSoundFile_MIP_FIGHT);

        mipPlaySound(sound);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loop and its listener are set up on every resume and torn down again in onPause.
        animationDrawerFactory.start();
        animationDrawerFactory.setOnRunListener(new AnimationDrawerFactory.OnRunListener() {
            @Override
            public void onRun() {
                // A frame is skipped while the surface is being created, and also when lockCanvas
                // returns null because no surface is available.
                if(touchArea.getHolder().isCreating()) return;
                Canvas canvas = touchArea.getHolder().lockCanvas();
                if (canvas != null) {
                    // Clearing with CLEAR mode wipes the previous frame's pixels, so moving
                    // joysticks and effects leave no trails.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    leftJoystickDrawer.drawJoystick(canvas, leftJoystickData);
                    rightJoystickDrawer.drawJoystick(canvas, rightJoystickData);

                    // While an overlay is shown, only the joysticks are drawn, not the effects or
                    // punch buttons.
                    if (!isOverlayShown) {
                        extraDrawForOnTouch(canvas, null, null);
                    }

                    touchArea.getHolder().unlockCanvasAndPost(canvas);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        animationDrawerFactory.stop();
        animationDrawerFactory.setOnRunListener(null);
    }

    @Override
    public void showModeViewFragment() {
        super.showModeViewFragment();

        // Stops the loop, waits in 100 ms steps while the surface is still being created, then
        // posts one cleared frame so nothing stays drawn under the overlay.
        animationDrawerFactory.stop();

        while(touchArea.getHolder().isCreating()){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Canvas canvas = touchArea.getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            touchArea.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void hideModeViewFragment() {
        super.hideModeViewFragment();
        animationDrawerFactory.start();
    }

    @Override
    public void showSettingViewFragment() {
        super.showSettingViewFragment();
        // Setting overlays reuse this class's mode-overlay handling, so the base mode-overlay code
        // and the stop-and-clear both run as well.
        showModeViewFragment();
    }

    @Override
    public void hideSettingViewFragment() {
        super.hideSettingViewFragment();
        hideModeViewFragment();
    }

    @Override
    protected void extraDrawForOnTouch(Canvas canvas, View v, MotionEvent event) {
        // A null event counts as ACTION_DOWN, but with a null view neither punch branch runs, so
        // the loop's calls only draw.
        int action = event != null ? event.getAction() : MotionEvent.ACTION_DOWN;

        // Effects are drawn before the punch buttons, so the buttons appear on top.
        animationDrawerFactory.drawAll(canvas);

        if (v == punchLeftTouchArea) {
            // Pressed holds for DOWN and MOVE; UP, CANCEL and every other action release it.
            punchLeftData.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
            if(action==MotionEvent.ACTION_DOWN) {
                // The punch command and sound are sent only when addAnimationDrawer accepts the
                // new effect; when it returns false, no punch is sent to the robot.
                if(animationDrawerFactory.addAnimationDrawer(new BoxingPunchEffectDrawer(punchLeftData, punchEffect, punchEffectDrawRatio)))
                {
                    mipPunchLeftWithSpeed(kMipBoxingSpeed);
                    // nextInt(3) yields 0, 1 or 2, picking one of three consecutive sound ids
                    // starting at kMipSoundFile_BOXING_PUNCHCONNECT_1; index 2 gives that id plus
                    // 2, cast to byte for MipRobotSound.create.
                    int soundIndex=random.nextInt(3);
                    MipRobotSound sound = MipRobotSound.create((byte)(MipCommandValues.kMipSoundFile_BOXING_PUNCHCONNECT_1+soundIndex));
                    mipPlaySound(sound);
                }
            }
        }
        // Drawn on every call whatever the view, so the left punch stays on screen in each loop
        // frame.
        punchLeftDrawer.drawPunch(canvas, punchLeftData, viewRect);

        if (v == punchRightTouchArea) {
            // Same handling as the left punch, sending the right punch command instead.
            punchRightData.setPressed(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
            if(action==MotionEvent.ACTION_DOWN) {
                if(animationDrawerFactory.addAnimationDrawer(new BoxingPunchEffectDrawer(punchRightData, punchEffect, punchEffectDrawRatio)))
                {
                    mipPunchRightWithSpeed(kMipBoxingSpeed);
                    int soundIndex=random.nextInt(3);
                    MipRobotSound sound = MipRobotSound.create((byte)(MipCommandValues.kMipSoundFile_BOXING_PUNCHCONNECT_1+soundIndex));
                    mipPlaySound(sound);
                }
            }
        }
        punchRightDrawer.drawPunch(canvas, punchRightData, viewRect);
    }
}
