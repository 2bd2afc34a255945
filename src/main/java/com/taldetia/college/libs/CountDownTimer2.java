/*
 * Counts down on the main looper using elapsed real time. start sets an end time, and the tick
 * runnable calls onTick with the time remaining until that reaches zero, then calls onFinish once.
 * pause saves the remaining time and removes the pending tick; resume turns that time into a new
 * end time, so time spent paused is not counted.
 */
package com.taldetia.college.libs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A CountDownTimer that can be paused and resumed; callbacks run on the main thread.
 */
public abstract class CountDownTimer2 {

    private final long millisInFuture;
    private final long countdownInterval;
    private long stopTimeInFuture;
    private long millisLeftWhenPaused;
    private boolean paused;
    private boolean cancelled;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (cancelled || paused)
                return;
            // Reading the clock on each tick, instead of subtracting the interval, keeps late
            // ticks from making the countdown drift.
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                // Marking the timer cancelled makes later pause and resume calls do nothing once
                // it has finished.
                cancelled = true;
                onFinish();
                return;
            }
            long tickStart = SystemClock.elapsedRealtime();
            onTick(millisLeft);
            // the next tick keeps to the interval, less the time onTick took
            long delay = Math.min(millisLeft, Math.max(0, countdownInterval - (SystemClock.elapsedRealtime() - tickStart)));
            handler.postDelayed(this, delay);
        }
    };

    public CountDownTimer2(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized CountDownTimer2 start() {
        cancelled = false;
        paused = false;
        // Each start counts again from the full duration, even after a pause.
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        handler.removeCallbacks(tick);
        handler.post(tick);
        return this;
    }

    public synchronized void pause() {
        if (!paused && !cancelled) {
            paused = true;
            millisLeftWhenPaused = stopTimeInFuture - SystemClock.elapsedRealtime();
            handler.removeCallbacks(tick);
        }
    }

    public synchronized void resume() {
        if (paused && !cancelled) {
            paused = false;
            stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeftWhenPaused;
            handler.post(tick);
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
