package com.calnolin.bestbetvideopoker;

import android.os.Bundle;
import android.view.View;

import com.bradaza.cywjavalib.CYWActivity;

/**
 * The game's main activity. The engine draws on its own surface; the Java overlays go into
 * android.R.id.content.
 */
public class BestBetVideoPoker extends CYWActivity {
    /**
     * Latest created instance. setStatusBarVisibility throws a NullPointerException if called
     * before onCreate has run.
     */
    static BestBetVideoPoker this_class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this_class = this;
    }

    // Hides the status bar again, e.g. after the soft keyboard of a web view has shown it
    static void setStatusBarVisibility() {
        // Window flags may only change on the UI thread, and callers may be on any thread.
        this_class.runOnUiThread(new Runnable() {
            public void run() {
                this_class.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }
}
