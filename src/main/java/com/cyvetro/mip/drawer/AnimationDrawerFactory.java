/*
 * Runs a set of AnimationDrawer instances on a java.util.Timer: each tick measures the wall-clock
 * time since the previous tick and passes it to every drawer's runStep, then calls the optional
 * OnRunListener. drawAll paints every drawer onto a canvas, then destroys and removes those whose
 * isEnd is true. The list is shared between the timer thread and callers, so every access locks on
 * drawers. start must run for time to advance, and stop or destroy ends the timer thread.
 */
package com.cyvetro.mip.drawer;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AnimationDrawerFactory {
    /**
     * Tick period in milliseconds, also used as the delay before the first tick; java.util.Timer
     * rejects a period of zero or less.
     */
    protected final long delay;
    protected final int maxDrawerCount;
    protected List<AnimationDrawer> drawers;
    protected List<AnimationDrawer> drawersBack;
    /**
     * Scratch list reused by drawAll, so that ended drawers are removed after iteration rather
     * than during it, which would throw ConcurrentModificationException.
     */
    protected ArrayList<AnimationDrawer> clearDrawersList = new ArrayList<AnimationDrawer>();
    protected long lastStepTime = 0;
    protected Timer timer;
    private OnRunListener onRunListener;

    public AnimationDrawerFactory(long delay, int maxDrawerCount) {
        this.delay = delay;
        this.maxDrawerCount = maxDrawerCount;
        this.drawersBack = new ArrayList<AnimationDrawer>();
        // drawers is a synchronized wrapper over drawersBack, so both names refer to the same
        // elements.
        this.drawers = Collections.synchronizedList(drawersBack);
    }

    public void destroy() {
        stop();
        // Unlike clear, this also stops the timer first, so no tick can step a drawer while it is
        // being destroyed.
        synchronized (drawers) {
            for (AnimationDrawer d : drawers) {
                d.destroy();
            }
            drawers.clear();
            drawersBack.clear();
        }
    }

    public void clear() {
        synchronized (drawers) {
            for (AnimationDrawer d : drawers) {
                d.destroy();
            }
            drawers.clear();
            drawersBack.clear();
        }
    }

    public interface OnRunListener {
        void onRun();
    }

    public void setOnRunListener(OnRunListener onRunListener) {
        this.onRunListener = onRunListener;
    }

    public void start() {
        // Cancelling any earlier timer keeps a single tick loop running after repeated start
        // calls.
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // The first tick's passTime is roughly delay, because lastStepTime is set right
                // after scheduling.
                long passTime = now - lastStepTime;

                synchronized (drawers) {
                    for (AnimationDrawer d : drawers) {
                        d.runStep(passTime);
                    }
                }

                // Called on the timer thread after the lock is released and every drawer has
                // stepped.
                if (onRunListener != null) {
                    onRunListener.onRun();
                }

                lastStepTime = now;
            }
        };
        timer.schedule(task, delay, delay);
        lastStepTime = System.currentTimeMillis();
    }

    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            // purge drops cancelled tasks, and the null lets isStopped report true.
            this.timer.purge();
            this.timer = null;
        }
    }

    public boolean isStopped() {
        return this.timer == null;
    }

    public boolean addAnimationDrawer(AnimationDrawer drawer) {
        synchronized (drawers) {
            // Adding is refused only when size is already above maxDrawerCount. With
            // maxDrawerCount 5, an add at size 5 still succeeds, so the list can reach 6.
            // Duplicates are refused.
            if (drawers.size() > maxDrawerCount) return false;
            if (drawers.contains(drawer)) return false;
            if (!drawers.contains(drawer)) {
                drawers.add(drawer);
                return true;
            }
        }

        return false;
    }

    public boolean addAnimationDrawer(AnimationDrawer drawer, int location) {
        synchronized (drawers) {
            if (drawers.size() > maxDrawerCount) return false;
            if (drawers.contains(drawer)) return false;
            else {
                // location follows List.add(int, E), so an index outside 0..size throws
                // IndexOutOfBoundsException.
                drawers.add(location, drawer);
                return true;
            }
        }
    }

    public void removeAnimationDrawer(AnimationDrawer drawer) {
        synchronized (drawers) {
            drawers.remove(drawer);
        }
    }

    public void drawAll(Canvas drawCanvas) {
        synchronized (drawers) {
            clearDrawersList.clear();
            for (AnimationDrawer d : drawers) {
                d.draw(drawCanvas);
                // Ended drawers are drawn one last time before being destroyed and queued for
                // removal.
                if (d.isEnd()) {
                    d.destroy();
                    clearDrawersList.add(d);
                }
            }

            for (AnimationDrawer d : clearDrawersList) {
                drawers.remove(d);
            }
            clearDrawersList.clear();
        }
    }

}
