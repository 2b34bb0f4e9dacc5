/*
 * Animates one fed can in three timed phases, starting at startTime: it comes down to the centre,
 * bobs there, then slides to the bottom while fading out. runStep turns elapsed time into the
 * current phase and a 0..1 fraction within it, runProgess builds the matrix and alpha from them,
 * and draw paints with them. On the first idle frame it starts a chain that sends the entries of
 * its effect list to the robot through the fragment, one after another, each on a new thread that
 * can wait before the next.
 */
package com.cyvetro.mip.drawer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.MipRobotSound;
import com.cyvetro.mip.fragments.CansViewFragment;
import com.cyvetro.mip.utils.EaseUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedEffectCanDrawer extends AnimationDrawer {
	/**
	 * Equals the sum of the phases: 500 + 3500 + 300 = 4300 ms.
	 */
	private static final long TOTAL_DURATION = 4300L;
	private static final long FADE_IN_DURATION = 500;
	private static final long FADE_OUT_DURATION = 300;
	private static final long MOVE_DURATION = 700L;
	private static final long MOVE_TIMES = 5L;
	private static final float CAN_IDLE_WAVE_LENGTH = 0.1f;
	private static final float CAN_IDLE_SCALE = 2f;
	
	private enum STATE {
		FADE_IN(FADE_IN_DURATION),
		IDLE(FADE_IN_DURATION * 7),
		FADE_OUT(FADE_OUT_DURATION),
		END(0);
		
		private STATE(long time) {
			duration  = time;
		}
		
		public final long duration;
		/**
		 * Adds up the phase durations until the total passes time; for example 600 gives IDLE
		 * because 500 is not greater than 600 but 4000 is. At 4300 or later the result is END.
		 */
		public static STATE getStateByTime(long time) { 
			STATE[] states = STATE.values();
			long t = 0;
			for (STATE state : states) {
				t += state.duration;
				if (t > time) {
					return state;
				}
			}
			return END;
		}
		
		/**
		 * Subtracts the durations of the earlier phases; for example time 600 with IDLE gives 100
		 * / 3500 ≈ 0.029.
		 */
		public static float getTimePercentageOnState(long time, STATE s) {
			STATE[] states = STATE.values();
			for (STATE state : states) {
				if (state == s) {
					break;
				}
				time -= state.duration;
			}
			return time / (float)s.duration;
		}

	}
	
	private STATE state = STATE.FADE_IN;
	private Bitmap bitmap;
	private Paint paint;
	private Rect viewRect;
	private Matrix matrix;
	private boolean playedMipCommands = false;
	private ArrayList<HashMap<String, String>> effectList;
	private CansViewFragment cansViewFragment;
	private int currentEffectIndex=0;
	
	public FeedEffectCanDrawer(CansViewFragment.TYPE type, long startTime, Resources res , Rect viewRect, ArrayList<HashMap<String, String>> effectList, CansViewFragment fragment) {
		super(TOTAL_DURATION, startTime);
		this.viewRect = viewRect;
		this.effectList = effectList;
		this.cansViewFragment = fragment;
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
		bitmap = BitmapFactory.decodeResource(res, type.canDrawableId, options);
		paint = new Paint();
	}
	
	
	@Override
	public void destroy() {
		super.destroy();
		// After destroy the bitmap is null, and draw checks for that.
		bitmap.recycle();
		bitmap = null;
	}
	
	@Override
	public void runStep(long step) {
		progess += step;
		// Before startTime nothing changes, and the state stays FADE_IN.
		if (progess > startTime) {
			STATE s = STATE.getStateByTime(progess - startTime);
			state = s;
			runProgess(STATE.getTimePercentageOnState(progess - startTime ,s));
		}
	}

	@Override
	public void runProgess(float p) {
		matrix = new Matrix();
		int alpha = 255;
		float posY = 0;
		if (state == STATE.FADE_IN) {
			posY = EaseUtil.linear(p, 0, viewRect.centerY());
		} else if (state == STATE.IDLE) {
			// idle: start the robot commands once, and let the can bob up and down
			if (!playedMipCommands) {
				// The flag makes the command chain start only once, on the first idle frame.
				playedMipCommands = true;
				currentEffectIndex=0;
				playNextMipCommand();
				
			}
			// MOVE_TIMES*p % MOVE_TIMES equals 5p for p below 1, which gives five sine cycles over
			// the 3500 ms idle phase (700 ms each, as in MOVE_DURATION), with an amplitude of 10%
			// of the bitmap height.
			posY = (float)(viewRect.centerY() + Math.sin(2 * Math.PI * (MOVE_TIMES * p  % MOVE_TIMES)) * bitmap.getHeight() * CAN_IDLE_WAVE_LENGTH);
		} else if (state == STATE.FADE_OUT) {
			posY = EaseUtil.linear(p, viewRect.centerY(), viewRect.bottom);
			alpha = (int)EaseUtil.linear(p, 255, 0);
		}
		// scale
		matrix.postScale(CAN_IDLE_SCALE, CAN_IDLE_SCALE, bitmap.getWidth()/2, bitmap.getHeight()/2);
		matrix.postTranslate(viewRect.centerX() - bitmap.getWidth()/2, posY - bitmap.getHeight()/2);
		//alpha
		paint.setAlpha(alpha);
	}

	/**
	 * Reads the "Type" and "Data" strings of the current entry and sends the matching robot
	 * command. It then starts a thread that sleeps (only a pause entry sets a nonzero wait) and
	 * calls this method again. Past the last entry it drops the fragment, which ends the chain,
	 * and a null fragment also stops it.
	 */
	public void playNextMipCommand(){
		
		if(currentEffectIndex>=this.effectList.size()){
			cansViewFragment = null;
			return;
		}
		HashMap<String, String> effect= effectList.get(currentEffectIndex);
		String type = effect.get("Type");
		String data = effect.get("Data");
		String commandType = type.toLowerCase();
		long waitDuration=0;
		Log.d("Cans","PlayMipCommand: "+commandType);
		if(cansViewFragment!= null){
			
			if(commandType.equalsIgnoreCase("mipsound")){
				// Data is parsed as a decimal integer and cast to a byte for the sound.
				cansViewFragment.mipPlaySound(MipRobotSound.create((byte) Integer.parseInt(data)));
			}
			else if(commandType.equalsIgnoreCase("mipfallover")){
				// only the last command of the list may make the robot fall over
				if(currentEffectIndex==effectList.size() -1)
					cansViewFragment.mipFalloverWithStyle((byte) Integer.parseInt(data));
			}
			else if(commandType.equalsIgnoreCase("appsound")){
				// nothing is sent to the robot for app sounds
			}
			else if(commandType.equalsIgnoreCase("turn")){
				int degree = Integer.parseInt(data);
				// Negative degrees turn left by the absolute value and positive degrees turn
				// right, both at speed 24.
				if(degree<0){
					cansViewFragment.mipTurnLeftByDegrees((-degree), 24);
				}
				else{
					cansViewFragment.mipTurnRightByDegrees(degree, 24);
				}
			}
			else if(commandType.equalsIgnoreCase("drive")){
				float duration = Float.parseFloat(data);
				// Data is in seconds; for example "-1.5" becomes -1500, which drives backward for
				// 1500 ms.
				int durationMs = (int)(duration*1000);
				if(durationMs<0){
					cansViewFragment.mipDriveBackwardForMilliseconds(-durationMs, 20);
				}
				else{
					cansViewFragment.mipDriveForwardForMilliseconds(durationMs, 20);
				}
			}
			else if(commandType.equalsIgnoreCase("pause")){
				float duration = Float.parseFloat(data);
				// For example "0.5" makes the next command wait 500 ms.
				waitDuration = (long)(duration*1000);
			}
			// The index moves forward before the thread starts, so the next call reads the
			// following entry.
			currentEffectIndex++;
			final long finalDelay = waitDuration;
			Runnable runnableWait = new Runnable() {
				
				@Override
				public void run() {
					try {	
						Thread.sleep(finalDelay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					playNextMipCommand();
				}
			};
			Thread threadWait = new Thread(runnableWait);

			threadWait.start();
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Nothing is drawn before startTime or in the END state.
		if (progess > startTime) {
			switch (state) {
				case FADE_IN:
				case IDLE:
				case FADE_OUT:
				if (bitmap != null) {
					canvas.drawBitmap(bitmap, matrix, paint);
				}
			}
		}
	}
	
}
