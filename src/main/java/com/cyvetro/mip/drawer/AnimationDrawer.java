/*
 * Base for timed animations: a driver feeds elapsed milliseconds to runStep, which turns them into
 * a 0 to 1 fraction for the subclass's runProgess, while draw paints the current frame. Nothing
 * advances until startTime has passed, and isEnd reports completion.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Canvas;

public abstract class AnimationDrawer {
    protected long progess;
    protected long duration;
    protected long startTime;

    public AnimationDrawer(long duration) {
        this(duration, 0);
    }

    public AnimationDrawer(long duration, long startTime) {
        this.duration = duration;
        this.startTime = startTime;
        this.progess = 0;
    }

    public abstract void draw(Canvas c);

    public void runStep(long passTime) {
        progess += passTime;

        // With duration 0, runProgess is never called. With startTime 100, duration 400 and
        // progess 300, the fraction is 200 / 400 = 0.5.
        if (progess > startTime && duration > 0) {
            // Once past startTime + duration, runProgess gets exactly 1 instead of a fraction
            // above 1.
            if (isEnd()) {
                runProgess(1);
            } else {
                runProgess((float) (progess - startTime) / duration);
            }
        }
    }

    public abstract void runProgess(float progess);

    public boolean isEnd() {
        return progess > startTime + duration;
    }

    public long getDuration() {
        return duration;
    }

    public void destroy() {
    }

}
