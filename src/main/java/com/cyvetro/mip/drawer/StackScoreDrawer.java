/*
 * Draws a score plaque: a stone bitmap with a title and a number centred on it, placed at a fixed
 * fraction of the view for each TYPE. setPosition works out the stone matrix and both text
 * baselines from one anchor point, and draw renders them. For the BEST type, a record badge can
 * also be shown while setIsHighScore is true. It pulses in size, moving one step through a
 * 16-entry table on each draw call.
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
import android.graphics.Typeface;

import com.cyvetro.mip.R;

public class StackScoreDrawer extends BitmapAnimationDrawer{

    private final float WIDTH = 0.167f;
    /**
     * Scale that makes the stone 16.7% of the view width; both text sizes follow from it.
     */
    private float drawRatio = 1.0f;

    private float posX;
    private float posY;
    private float titleX;
    private float titleY;
    private float scoreX;
    private float scoreY;

    private final int TEXT_COLOR = Color.WHITE;

    private final float TITLE_TEXT_WIDTH = 0.15f;
    private final float SCORE_TEXT_WIDTH = 0.25f;
    private final float TITLE_TEXT_POS_Y = 0.48f;
    private final float SCORE_TEXT_POS_Y = 0.65f;

    private String title;
    private Paint titlePaint;
    private Paint scorePaint;

    private int score = 0;

    private Bitmap highscoreBitmap = null;
    protected Matrix highscoreMatrix;

    private boolean isHighScore = false;

    /**
     * Scale factors for the badge pulse: up to 1.04, back to 1.0, down to 0.96 and back, one entry
     * per frame.
     */
    private float[] drawRatioEffectList = new float[]{1.01f,1.02f,1.03f,1.04f,
            1.03f,1.02f,1.01f,1.0f,
            0.99f,0.98f,0.97f,0.96f,
            0.97f,0.98f,0.99f,1.0f};

    private int drawRatioEffectIndex = 0;

    public enum TYPE {
        /**
         * The stones sit at 35% and 65% of the view width, both at 70% of its height.
         */
        CURRENT(R.drawable.img_stack_stone_1, 0.35f, 0.7f, R.string.stack_score),
        BEST(R.drawable.img_stack_stone_2, 0.65f, 0.7f, R.string.stack_best_score);


        public final int drawableId;
        public final float posX;
        public final float posY;
        public final int stringId;
        private TYPE(int drawableId, float posX, float posY, int stringId){
            this.drawableId = drawableId;
            this.posX = posX;
            this.posY = posY;
            this.stringId = stringId;
        }

    }
    public StackScoreDrawer(Resources res, TYPE type, Rect viewRect){
        super(res, type.drawableId);

        title = res.getString(type.stringId);

        drawRatio = (viewRect.width() * WIDTH) /  bitmap.getWidth();

        // Only BEST loads the badge, so a CURRENT plaque never shows it.
        if(type ==TYPE.BEST){
            bitmapFactoryOption = new BitmapFactory.Options();
            bitmapFactoryOption.inScaled = false;

            highscoreBitmap = BitmapFactory.decodeResource(res, R.drawable.img_stack_new_record, bitmapFactoryOption);
        }

        titlePaint = new Paint();
        titlePaint.setColor(TEXT_COLOR);
        // The title text is 15% and the score text 25% of the drawn stone width.
        titlePaint.setTextSize(bitmap.getWidth() * TITLE_TEXT_WIDTH * drawRatio);
		titlePaint.setTextAlign(Paint.Align.CENTER);

        scorePaint = new Paint();
        scorePaint.setColor(TEXT_COLOR);
        scorePaint.setTextSize(bitmap.getWidth() * SCORE_TEXT_WIDTH * drawRatio);
        scorePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        scorePaint.setTextAlign(Paint.Align.CENTER);

        highscoreMatrix = new Matrix();

        setPosition(viewRect.width()*type.posX, viewRect.height() * type.posY);
    }

    @Override
    public void destroy(){
        super.destroy();

        if(highscoreBitmap != null){
            highscoreBitmap.recycle();
            highscoreBitmap = null;
        }
    }

    @Override
    public void setPosition(float x, float y){
        matrix.reset();
        matrix.postScale(drawRatio, drawRatio);
        // The stone is centred horizontally on the anchor, with the anchor two thirds of the way
        // down the stone.
        matrix.postTranslate(x - bitmap.getWidth() * drawRatio / 2.0f , y - 2*bitmap.getHeight() * drawRatio/ 3.0f);

        titleX = x;
		// Each baseline is offset from the anchor by (0.5 minus its fraction) of the drawn stone
		// height. For a stone drawn 300 px tall, the title sits 6 px above the anchor and the
		// score 45 px below it.
		titleY = y - bitmap.getHeight() * (0.5f - TITLE_TEXT_POS_Y) * drawRatio;
        scoreX = x;
		scoreY = y - bitmap.getHeight() * ( 0.5f - SCORE_TEXT_POS_Y) * drawRatio;

        posX = x;
        posY = y;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        canvas.drawText(title, titleX, titleY, titlePaint);
        // The score is shown as its decimal text.
        canvas.drawText("" + score, scoreX, scoreY, scorePaint);

        if(highscoreBitmap != null && isHighScore){

            // Reads the entry, then advances the index and wraps after the 16th entry, so the
            // pulse speed follows the draw rate.
            float currentDrawRatioEffect = drawRatioEffectList[drawRatioEffectIndex];
            

            drawRatioEffectIndex++;
            if(drawRatioEffectIndex >= drawRatioEffectList.length){
                drawRatioEffectIndex = 0;
            }
            
            highscoreMatrix.reset();
            // The pulse scale is applied about the badge's centre in bitmap pixels, then the
            // translation places it relative to the stone's top edge.
            highscoreMatrix.postScale(drawRatio * currentDrawRatioEffect, drawRatio * currentDrawRatioEffect, highscoreBitmap.getWidth()/2, highscoreBitmap.getHeight()/2);
            
            highscoreMatrix.postTranslate(
                posX - highscoreBitmap.getWidth() * drawRatio / 2.0f * 1.1f, 
                posY - 2*bitmap.getHeight() * drawRatio/ 3.0f - 10 + highscoreBitmap.getHeight() * drawRatio * 1.2f);

            canvas.drawBitmap(highscoreBitmap, highscoreMatrix, null);

            
        }

    }

    public void setScore(int score){
        this.score = score;
    }

    public void setIsHighScore(boolean isHighScore){
        this.isHighScore = isHighScore;
    }

}
