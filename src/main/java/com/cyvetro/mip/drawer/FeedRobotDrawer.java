/*
 * Animates a feeding robot on a canvas and runs a can-feeding sequence on top of it. Each step,
 * runStep advances the robot's frame through the ROBOT_STATE sequences and moves its can and
 * bubble timers along. While the robot is OPENED, a collider rectangle exists, and feedCan accepts
 * a dropped can inside it. The can then flies BACK_TO_TRACK, then INSERT_INTO_ROBOT, and joins a
 * speech bubble. If no new can arrives while the bubble shows cans, it turns OK, the robot closes
 * and the listener gets the collected can types; cancelFeed pops the bubble instead.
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
import com.cyvetro.mip.fragments.CansViewFragment;
import com.cyvetro.mip.utils.EaseUtil;

import java.util.ArrayList;
import java.util.List;

public class FeedRobotDrawer extends AnimationDrawer {
	//fps
	private static final float FPS=15;
	/**
	 * Cap on cans shown in the bubble; once five are held, further cans still animate but are not
	 * added to the bubble lists.
	 */
	private static final int MAX_CAN_COUNT=5;
	private static final float BASE_POS_Y=0.35f;
	private static final float CAN_OFFSET_Y=0.15f;
	/**
	 * Fraction of view width covered by the collider, centred horizontally: a 1000-wide view gives
	 * x from 350 to 650.
	 */
	private static final float COLLIDER_WIDTH=0.3f;
	private static final float BUBBLE_POS_Y=0.25f;
	private static final float CAN_DRAW_SCALE_IN_BUBBLE=0.5f;
	/**
	 * Unscaled pixel offsets from the bubble's origin: the first can is centred at (62, 126), and
	 * each further can sits 57 px to the right.
	 */
	private static final int CAN_INIT_POS_X_IN_BUBBLE=62;
	private static final int CAN_INIT_POS_Y_IN_BUBBLE=126;
	private static final int CAN_OFFSET_X_IN_BUBBLE=57;
		
	private float drawScale;	
	/**
	 * Either 1 or 0.6, chosen in the constructor; drawScale is the caller's scale multiplied by
	 * this.
	 */
	private float drawRatio;
		
	private Activity activity;
	private Resources res;
	private Rect viewRect;
	private BitmapFactory.Options bitmapFactoryOption;
	private Bitmap baseBitmap;
	private Matrix baseBitmapMatrix;
	private Bitmap animateBitmap=null;
	/**
	 * Id of the frame held in animateBitmap, or 0 before any load; comparing against it avoids
	 * re-decoding an unchanged frame.
	 */
	private int animateBitmapDrawableId=0;
	private Matrix animateBitmapMatrixForLeft;
	private Matrix animateBitmapMatrixForRight;
	//state
	public enum ROBOT_STATE{

		/**
		 * Each constant holds a frame sequence, the state to enter after its last frame (null
		 * means stay) and whether it loops. OPENED loops 21 frames, OPENING leads to OPENED,
		 * CLOSING leads to IDLE.
		 */
		IDLE(new int[]{R.drawable.img_feed_robot_open_1},null,false)
		,OPENED(new int[]{	R.drawable.img_feed_robot_hold_1
							,R.drawable.img_feed_robot_hold_2
							,R.drawable.img_feed_robot_hold_3
							,R.drawable.img_feed_robot_hold_4
							,R.drawable.img_feed_robot_hold_5
							,R.drawable.img_feed_robot_hold_6
							,R.drawable.img_feed_robot_hold_7
							,R.drawable.img_feed_robot_hold_8
							,R.drawable.img_feed_robot_hold_9
							,R.drawable.img_feed_robot_hold_10
							,R.drawable.img_feed_robot_hold_11
							,R.drawable.img_feed_robot_hold_12
							,R.drawable.img_feed_robot_hold_13
							,R.drawable.img_feed_robot_hold_14
							,R.drawable.img_feed_robot_hold_15
							,R.drawable.img_feed_robot_hold_16
							,R.drawable.img_feed_robot_hold_17
							,R.drawable.img_feed_robot_hold_18
							,R.drawable.img_feed_robot_hold_19
							,R.drawable.img_feed_robot_hold_20
							,R.drawable.img_feed_robot_hold_1},null,true)
		,OPENING(new int[]{	R.drawable.img_feed_robot_open_1
							,R.drawable.img_feed_robot_open_2
							,R.drawable.img_feed_robot_open_3
							,R.drawable.img_feed_robot_open_4
							,R.drawable.img_feed_robot_open_5
							,R.drawable.img_feed_robot_open_6},OPENED,false)
		,CLOSING(new int[]{	R.drawable.img_feed_robot_open_5
							,R.drawable.img_feed_robot_open_4
							,R.drawable.img_feed_robot_open_3
							,R.drawable.img_feed_robot_open_2
							,R.drawable.img_feed_robot_open_1},IDLE,false);
		//drawable
		private final int[] drawableSequence;
		private final ROBOT_STATE nextState;
		private final boolean loopable;
		/**
		 * Mutable state on an enum constant is shared by every user of that constant, so two
		 * drawers would advance the same index.
		 */
		private int sequenceIndex;

		private ROBOT_STATE(int[] _sequence,ROBOT_STATE _nextState,boolean _loopable){
			drawableSequence=_sequence;
			nextState=_nextState;
			loopable=_loopable;
			
			// Starting at -1 makes the first getNextDrawableId call return element 0.
			reset();
		}
		public void reset(){
			sequenceIndex=-1;
		}
		/**
		 * Pre-increments and then clamps. For OPENING's six frames, calls return open_1 to open_6,
		 * and after that open_6 again on every call.
		 */
		public int getNextDrawableId(){
			sequenceIndex++;
			// past the end: loop back or hold on the last frame
			if(sequenceIndex>=drawableSequence.length){
				if(loopable){
					sequenceIndex=0;
				}else{
					sequenceIndex=drawableSequence.length-1;
				}
			}
			
			return drawableSequence[sequenceIndex];
		}
		public ROBOT_STATE getNextState(){
			// Null until the last frame has been handed out. A looping state has a null nextState
			// anyway, so it never leaves by itself.
			if(sequenceIndex<drawableSequence.length-1){
				return null;
			}
			
			return nextState;
		
		}
		public boolean canBeReplace(ROBOT_STATE _another){
			// Rejects null, the same state, and a state that leads into this one. So while OPENED,
			// a request for OPENING is ignored, and while IDLE, a request for CLOSING is ignored.
			if(_another==null || _another==this || _another.nextState==this){
				return false;
			}
			
			return true;
		}

	}
	private ROBOT_STATE currentState=ROBOT_STATE.IDLE;
	private Rect collider=null;
		
	private Bitmap feedCanBitmap=null;
	private Matrix feedCanBitmapMatrix;

	/**
	 * Durations are in milliseconds. Each constant carries its own segment of the can's path and
	 * its own timer, so the two constants together describe one flight.
	 */
	private enum CAN_STATE{
		NONE(0)
		,BACK_TO_TRACK(500)
		,INSERT_INTO_ROBOT(1000);

		CAN_STATE(long _duration){
			duration=_duration;
		}

		public final long duration;
		public long progess;

		public CansViewFragment.TYPE canType;
		public float startX;
		public float startY;
		public float endX;
		public float endY;
	}
	private CAN_STATE canState=CAN_STATE.NONE;
	/**
	 * Aliases of the enum singletons, not separate instances.
	 */
	private CAN_STATE _canStateForBack=CAN_STATE.BACK_TO_TRACK;
	private CAN_STATE _canStateForInsert=CAN_STATE.INSERT_INTO_ROBOT;
	
	private Bitmap bubbleBitmap;
	private Matrix bubbleBitmapMatrix;
	/**
	 * Parallel lists, kept the same length: both grow together in runStep and are emptied
	 * together.
	 */
	private List<CansViewFragment.TYPE> cansInBubble=new ArrayList<CansViewFragment.TYPE>();
	private List<Bitmap> canInBubbleBitmaps=new ArrayList<Bitmap>();

	/**
	 * SHOW_CANS is the 2000 ms wait for more cans before the robot accepts. OK and POP are 1000 ms
	 * display phases.
	 */
	private enum BUBBLE_STATE{
		NONE(0)
		,SHOW_CANS(2000)
		,OK(1000)
		,POP(1000);

		BUBBLE_STATE(long _duration){
			duration=_duration;
		}

		public final long duration;
		public long progess;
	}
	private BUBBLE_STATE bubbleState=BUBBLE_STATE.NONE;

	public FeedRobotDrawer(Resources _res,Rect _viewRect,float _scale,Activity _activity){
		// 1000/15f is 66.67, which the cast truncates to a 66 ms frame interval.
		super((long)(1000/FPS));

		activity=_activity;
		res=_res;
		viewRect=_viewRect;
		drawScale=_scale;
		drawRatio=1;
		
		bitmapFactoryOption=new BitmapFactory.Options();
		bitmapFactoryOption.inScaled=false;
		
		baseBitmap=BitmapFactory.decodeResource(_res, R.drawable.img_feed_robot_mask,bitmapFactoryOption);		
		// A view more than three mask-widths wide draws at full size; otherwise 0.6. For example,
		// a 1080-wide view with a 400-wide mask gives 2.7, so 0.6.
		if(_viewRect.width()/(float)baseBitmap.getWidth()>3f){
			drawRatio=1;
		}else{
			drawRatio=0.6f;
		}
		drawScale*=drawRatio;

		baseBitmapMatrix=new Matrix();
		// Scales first, then translates, so the scaled mask is centred horizontally with its
		// middle at 35% of the view height.
		baseBitmapMatrix.postScale(drawScale, drawScale);
		baseBitmapMatrix.postTranslate(_viewRect.centerX()-drawScale*baseBitmap.getWidth()/2,_viewRect.height()*BASE_POS_Y-drawScale*baseBitmap.getHeight()/2);

		animateBitmapMatrixForLeft=new Matrix();
		animateBitmapMatrixForRight=new Matrix();		
		
		feedCanBitmapMatrix=new Matrix();
		
		bubbleBitmapMatrix=new Matrix();
		// The bubble is drawn unscaled, just right of the mask's right edge, with its top at 25%
		// of the view height.
		bubbleBitmapMatrix.postTranslate(viewRect.centerX()+drawScale*baseBitmap.getWidth()/2,_viewRect.height()*BUBBLE_POS_Y);
		
		// Loads IDLE's first frame so the robot halves are drawable before the first step.
		loadNextAnimateBitmap();
	}
	/**
	 * Returns drawRatio, not the combined drawScale.
	 */
	public float getScale(){
		return drawRatio;
	}
	
	@Override
	public void destroy(){
		baseBitmap.recycle();
		baseBitmap=null;
		
		if(animateBitmap!=null){
			animateBitmap.recycle();
			animateBitmap=null;
		}
		if(feedCanBitmap!=null){
			feedCanBitmap.recycle();
			feedCanBitmap=null;
		}
		if(bubbleBitmap!=null){
			bubbleBitmap.recycle();
			bubbleBitmap=null;
		}
		for(Bitmap _canInBubbleBitmap:canInBubbleBitmaps){
			_canInBubbleBitmap.recycle();
		}
		canInBubbleBitmaps.clear();
	}
		
	@Override
	public boolean isEnd(){
		// The drawer never finishes by itself.
		return false;
	}
	@Override
	public void runStep(long _timeStep){
		progess+=_timeStep;

		// At most one frame advances per call. The next frame is loaded before asking
		// getNextState, because that check relies on the index the load has just advanced.
		if(progess-startTime>duration){
			progess-=duration;
			loadNextAnimateBitmap();
			ROBOT_STATE nextState=currentState.getNextState();
			setState(nextState);
		}
		
		if(canState!=CAN_STATE.NONE){
			canState.progess+=_timeStep;
			// Holds the bubble's wait timer at zero while a can is in flight, so SHOW_CANS cannot
			// expire mid-flight.
			bubbleState.progess=0;
			if(canState.progess>canState.duration){
				if(canState==CAN_STATE.BACK_TO_TRACK){
					// The type stored by feedCan on the insert constant is read here, once the
					// first leg ends.
					_canStateForInsert.progess=0;
					canState=_canStateForInsert;

					if(cansInBubble.size()<MAX_CAN_COUNT){
						cansInBubble.add(canState.canType);

						Bitmap canInBubbleBitmap=BitmapFactory.decodeResource(res, canState.canType.canDrawableId,bitmapFactoryOption);
						canInBubbleBitmaps.add(canInBubbleBitmap);
					}				
				}else if(canState==CAN_STATE.INSERT_INTO_ROBOT){
					//bubble
					if(bubbleState==BUBBLE_STATE.NONE){
						bubbleState=BUBBLE_STATE.SHOW_CANS;
						if(bubbleBitmap!=null){
							bubbleBitmap.recycle();
							bubbleBitmap=null;
						}
						
						bubbleBitmap=BitmapFactory.decodeResource(res, R.drawable.img_feed_robot_bubble,bitmapFactoryOption);
					}
					// Every inserted can restarts the bubble timer, giving the user a fresh 2000
					// ms to add another.
					bubbleState.progess=0;

					canState=CAN_STATE.NONE;
				}	
			}else{
				float percentage=(float)canState.progess/canState.duration;
				runProgess(percentage);
			}
		}
		if(bubbleState!=BUBBLE_STATE.NONE){
			bubbleState.progess+=_timeStep;
			if(bubbleState.progess>bubbleState.duration){
				if(bubbleState==BUBBLE_STATE.SHOW_CANS){
					bubbleState=BUBBLE_STATE.OK;
					bubbleState.progess=0;
					
					if(bubbleBitmap!=null){
						bubbleBitmap.recycle();
						bubbleBitmap=null;
					}
					bubbleBitmap=BitmapFactory.decodeResource(res, R.drawable.img_feed_robot_bubble_ok,bitmapFactoryOption);

					// Assigned directly, so setState's check and the reset of the state being left
					// are not applied here.
					currentState=ROBOT_STATE.CLOSING;
				}else if(bubbleState==BUBBLE_STATE.OK){
					bubbleState=BUBBLE_STATE.NONE;

					if(feedCansListener!=null){
						// The listener receives the types in the order the cans were inserted; the
						// lists are cleared only after the call.
						feedCansListener.feedCans(cansInBubble.toArray(new CansViewFragment.TYPE[cansInBubble.size()]));
					}

					_clearCansInBubble();
				}else if(bubbleState==BUBBLE_STATE.POP){
					bubbleState=BUBBLE_STATE.NONE;
				}
			}
		}
	}
	@Override
	public void runProgess(final float _percentage){
		if(canState!=CAN_STATE.NONE){	
			// Posts the position update to the UI thread. canState is read when the runnable runs,
			// not when it is posted. For example, 250 of 500 ms passes 0.5 to EaseUtil.linear.
			activity.runOnUiThread(new Runnable(){
				
				@Override
				public void run(){
					_setCanPosition(EaseUtil.linear(_percentage, canState.startX, canState.endX)
							,EaseUtil.linear(_percentage, canState.startY, canState.endY));	
				}
			});
		}
	}
			
	@Override
	public void draw(Canvas _canvas){
		
		// Both robot halves come from the same frame bitmap, one through each matrix.
		if(animateBitmap!=null && animateBitmapMatrixForLeft!=null && animateBitmapMatrixForRight!=null){
			_canvas.drawBitmap(animateBitmap, animateBitmapMatrixForLeft, null);
			_canvas.drawBitmap(animateBitmap, animateBitmapMatrixForRight, null);
		}
				
		
		// The inserting can is drawn before the mask so the mask covers it; the can flying back to
		// the track is drawn last, over everything.
		if(feedCanBitmap!=null && canState==CAN_STATE.INSERT_INTO_ROBOT){
			_canvas.drawBitmap(feedCanBitmap, feedCanBitmapMatrix, null);
		}

		if(baseBitmap!=null){
			_canvas.drawBitmap(baseBitmap, baseBitmapMatrix, null);
		}

		if(bubbleBitmap!=null && bubbleState!=BUBBLE_STATE.NONE){
			_canvas.drawBitmap(bubbleBitmap, bubbleBitmapMatrix, null);
			if(canInBubbleBitmaps.size()>0 && bubbleState==BUBBLE_STATE.SHOW_CANS){
				// Layout uses the first can's size for every can. With a 100-wide can, the first
				// left edge is bubbleX + 62 - 25 = bubbleX + 37, and each next one is 57 px
				// further right.
				Bitmap sampleCanInBublbeBitmap=canInBubbleBitmaps.get(0);
				float startX=viewRect.centerX()+drawScale*baseBitmap.getWidth()/2+CAN_INIT_POS_X_IN_BUBBLE-CAN_DRAW_SCALE_IN_BUBBLE*sampleCanInBublbeBitmap.getWidth()/2;
				float startY=viewRect.height()*BUBBLE_POS_Y+CAN_INIT_POS_Y_IN_BUBBLE-CAN_DRAW_SCALE_IN_BUBBLE*sampleCanInBublbeBitmap.getHeight()/2;
				for(Bitmap _canInBubbleBitmap:canInBubbleBitmaps){
					Matrix _matrix=new Matrix();					
					_matrix.postScale(CAN_DRAW_SCALE_IN_BUBBLE, CAN_DRAW_SCALE_IN_BUBBLE);
					_matrix.postTranslate(startX,startY);
					_canvas.drawBitmap(_canInBubbleBitmap, _matrix, null);

					startX+=CAN_OFFSET_X_IN_BUBBLE;
				}
			}
		}
		

		if(feedCanBitmap!=null && canState==CAN_STATE.BACK_TO_TRACK){
			_canvas.drawBitmap(feedCanBitmap, feedCanBitmapMatrix, null);
		}
	}
	public void setState(ROBOT_STATE _state){
		// A rejected state is silently ignored. The state being left is reset, so it restarts from
		// its first frame when entered again.
		if(currentState.canBeReplace(_state)){
			currentState.reset();
			currentState=_state;	
		}
	}

	public void resetBubbleWaitTime(){
		// Restarts the timer of whichever bubble phase is current.
		bubbleState.progess=0;
	}
	private void loadNextAnimateBitmap(){
		int focusDrawableId=currentState.getNextDrawableId();
		// IDLE's single frame returns the same id on every step, so it is decoded only once.
		if(focusDrawableId!=animateBitmapDrawableId){
			animateBitmapDrawableId=focusDrawableId;
			if(animateBitmap!=null){
				animateBitmap.recycle();
				animateBitmap=null;
			}
			animateBitmap=BitmapFactory.decodeResource(res, animateBitmapDrawableId,bitmapFactoryOption);
			
			if(currentState==ROBOT_STATE.OPENED){
				//set collider
				collider=new Rect((int)(viewRect.centerX()-COLLIDER_WIDTH*viewRect.width()/2)
					,0
					,(int)(viewRect.centerX()+COLLIDER_WIDTH*viewRect.width()/2)
					,(int)(viewRect.height()*BASE_POS_Y-drawScale*baseBitmap.getHeight()/2+drawScale*animateBitmap.getHeight()));
				//if in drawing can
				if(canState!=CAN_STATE.NONE){
					// While a can is in flight, its path is recomputed from the current frame: the
					// first leg ends at the frame's vertical middle, and the second goes straight
					// down to the frame's bottom plus half the can's unscaled height.
					_canStateForBack.endX=viewRect.centerX();
					_canStateForBack.endY=viewRect.height()*BASE_POS_Y-drawScale*baseBitmap.getHeight()/2+drawScale*animateBitmap.getHeight()/2;

					_canStateForInsert.startX=_canStateForBack.endX;
					_canStateForInsert.startY=_canStateForBack.endY;
					_canStateForInsert.endX=_canStateForInsert.startX;
					if(feedCanBitmap!=null){
						_canStateForInsert.endY=viewRect.height()*BASE_POS_Y-drawScale*baseBitmap.getHeight()/2+drawScale*animateBitmap.getHeight()+feedCanBitmap.getHeight()/2;
					}
				}
			}else{
				collider=null;
			}
		}
		if(animateBitmap!=null){
			animateBitmapMatrixForLeft.reset();
			animateBitmapMatrixForLeft.postScale(drawScale, drawScale);
			animateBitmapMatrixForLeft.postTranslate(viewRect.centerX()-drawScale*animateBitmap.getWidth(), viewRect.height()*BASE_POS_Y-drawScale*baseBitmap.getHeight()/2);
			// mirrored copy for the right half
			animateBitmapMatrixForRight.reset();
			// A negative x scale mirrors the frame. Source x=0 maps to centreX + scaled width and
			// x=width maps to centreX, so this copy fills the area just right of centre.
			animateBitmapMatrixForRight.postScale(-drawScale, drawScale);
			animateBitmapMatrixForRight.postTranslate(viewRect.centerX()+drawScale*animateBitmap.getWidth(), viewRect.height()*BASE_POS_Y-drawScale*baseBitmap.getHeight()/2);
		}
	}

	public boolean isCollided(float _x, float _y){
		if(collider!=null){
			// Coordinates are truncated to int before the test.
			return collider.contains((int)_x, (int)_y);
		}
		return false;
	}

	public boolean feedCan(final float _x, final float _y,final CansViewFragment.TYPE _type){
		// The hit test runs on the calling thread and returns at once; the flight is set up later
		// on the UI thread.
		if(collider!=null && collider.contains((int)_x, (int)_y)){
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					//set can draw
					if(feedCanBitmap!=null){
						// A can fed while another is in flight replaces the first can's bitmap and
						// restarts the first leg.
						feedCanBitmap.recycle();
						feedCanBitmap=null;
					}			

					feedCanBitmap=BitmapFactory.decodeResource(res, _type.canDrawableId,bitmapFactoryOption);
					canState=_canStateForBack;
					canState.progess=0;

					canState.startX=_x;
					canState.startY=_y;

					_canStateForInsert.canType=_type;

					_setCanPosition(_x,_y);
				}
			});
			
			return true;
		}
		
		return false;
	}
	private void _setCanPosition(float _x,float _y){
		if(feedCanBitmap!=null){
			feedCanBitmapMatrix.reset();
			feedCanBitmapMatrix.postScale(drawRatio,drawRatio);
			// Scales by drawRatio only. The point (x, y) ends up centred horizontally and 35% down
			// the can: a 100x200 can at 0.6 has its left edge at x-30 and its top at y-42.
			feedCanBitmapMatrix.postTranslate(_x-drawRatio*feedCanBitmap.getWidth()/2,_y-drawRatio*feedCanBitmap.getHeight()*0.35f);
		}	
	}

	private FeedCansListener feedCansListener;
	public interface FeedCansListener{
		void feedCans(CansViewFragment.TYPE[] _cans);
	}
	
	public void setFeedCansListener(FeedCansListener _listener){
		feedCansListener=_listener;
	}
	
	public void cancelFeed(){
		// Only acts while cans are shown. The cans are discarded without calling the listener, and
		// the robot state is left unchanged.
		if(bubbleState==BUBBLE_STATE.SHOW_CANS){
			bubbleState=BUBBLE_STATE.POP;
			bubbleState.progess=0;
			if(bubbleBitmap!=null){
				bubbleBitmap.recycle();
				bubbleBitmap=null;
			}
			bubbleBitmap=BitmapFactory.decodeResource(res, R.drawable.img_feed_robot_bubble_pop,bitmapFactoryOption);

			_clearCansInBubble();
		}
	}
	private void _clearCansInBubble(){
		cansInBubble.clear();
		// Recycles the bitmaps before clearing so both lists empty together and keep matching
		// lengths.
		for(Bitmap _canInBubbleBitmap:canInBubbleBitmaps){
			_canInBubbleBitmap.recycle();
		}
		canInBubbleBitmaps.clear();
	}
}
