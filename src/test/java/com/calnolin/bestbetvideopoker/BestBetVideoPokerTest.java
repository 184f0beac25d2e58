/*
 * Launches the activity under Robolectric and checks three things: start-up registers it as the
 * CYW library's context and activity, start-up sets FLAG_FULLSCREEN on its window, and
 * setStatusBarVisibility hides the status bar again once the main looper has run.
 */
package com.calnolin.bestbetvideopoker;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.bradaza.cywjavalib.CYWActivity;
import com.bradaza.cywjavalib.CYWUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BestBetVideoPokerTest {

    @Test
    public void startHandsTheActivityOnFullScreenAndHidesTheStatusBarAgain() {
        BestBetVideoPoker activity = Robolectric.buildActivity(BestBetVideoPoker.class).setup().get();
        assertSame(activity, CYWUtil.GetInstance().GetContext());
        assertSame(activity, CYWActivity._activity);
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first means the later check can only pass if setStatusBarVisibility
        // sets SYSTEM_UI_FLAG_FULLSCREEN itself.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        BestBetVideoPoker.setStatusBarVisibility();
        // Idling lets work posted to the main looper finish before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
