package com.bradaza.cywjavalib;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of an AnimationDrawable once and calls onAnimationFinish on the UI thread when
 * all of them have played.
 */
public abstract class CustomAnimationDrawable {
    private final AnimationDrawable frames;

    public CustomAnimationDrawable(AnimationDrawable frames) {
        this.frames = frames;
    }

    public void start() {
        // One-shot, so the drawable stops on its last frame instead of looping.
        frames.setOneShot(true);
        frames.start();
        long duration = 0;
        // The delay is the sum of the frame durations: three 100 ms frames give 300 ms, and no
        // frames give no delay.
        for (int i = 0; i < frames.getNumberOfFrames(); i++)
            duration += frames.getDuration(i);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                onAnimationFinish();
            }
        }, duration);
    }

    public abstract void onAnimationFinish();
}
