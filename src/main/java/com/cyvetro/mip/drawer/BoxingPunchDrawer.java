/*
 * Places a punch-button fist at the bottom left or bottom right of the given bounds, depending on
 * the data's type. The image is scaled by drawRatio and pushed partly past the edges. In the
 * pressed state more of the fist is visible, so it appears to move inward and up.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.cyvetro.mip.data.BoxingPunchData;

/**
 * 对应拳击比赛中的拳头按键的绘制
 * 左手拳头/右手拳头
 * 未按下/按下的状态
 */
public class BoxingPunchDrawer {

    private final float PUNCH_OFFSET_X = 0.4f;
    private final float PUNCH_OFFSET_Y = 0.5f;
    private final float PUNCH_PRESSED_OFFSET_X = 0.25f;
    private final float PUNCH_PRESSED_OFFSET_Y = 0.7f;

    private Bitmap punchBitmp;// 资源图片
    protected float drawRatio;// 图片的缩放比例，根据屏幕自适应


    public BoxingPunchDrawer(Bitmap bitmap, float radio) {
        punchBitmp = bitmap;
        drawRatio = radio;
    }

    public void drawPunch(Canvas canvas, BoxingPunchData data, Rect bounds) {
        // 准备绘制图片的坐标变换矩阵
        Matrix matrix = new Matrix();
        matrix.postScale(drawRatio, drawRatio);

        // 左手坐标变换
        if (data.type == BoxingPunchData.TYPE.LEFT) {
            if (data.isPressed) {
                // With a 400-pixel-wide image at ratio 1, the left fist sits at x = -100 when
                // pressed and x = -160 when released. Pressed, 70% of its height shows above the
                // bottom instead of 50%.
                matrix.postTranslate(-punchBitmp.getWidth() * PUNCH_PRESSED_OFFSET_X * drawRatio
                        , bounds.height() - punchBitmp.getHeight() * PUNCH_PRESSED_OFFSET_Y * drawRatio);
            } else {
                matrix.postTranslate(-punchBitmp.getWidth() * PUNCH_OFFSET_X * drawRatio
                        , bounds.height() - punchBitmp.getHeight() * PUNCH_OFFSET_Y * drawRatio);
            }
        } else {// 右手坐标变换
            if (data.isPressed) {
                // This mirrors the left case: keeping 1 minus the offset of the width inside the
                // bounds leaves 25% (pressed) or 40% (released) of the fist past the right edge.
                matrix.postTranslate((bounds.width() - punchBitmp.getWidth() * (1 - PUNCH_PRESSED_OFFSET_X) * drawRatio)
                        , (bounds.height() - punchBitmp.getHeight() * PUNCH_PRESSED_OFFSET_Y * drawRatio));
            } else {
                matrix.postTranslate((bounds.width() - punchBitmp.getWidth() * (1 - PUNCH_OFFSET_X) * drawRatio)
                        , (bounds.height() - punchBitmp.getHeight() * PUNCH_OFFSET_Y * drawRatio));
            }
        }
        canvas.drawBitmap(punchBitmp, matrix, null);
    }


}
