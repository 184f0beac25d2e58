package com.calnolin.platform.sidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradaza.cywjavalib.CYWActivity;
import com.bradaza.cywjavalib.CYWUtil;

/**
 * All state is static, so there is one slider per process; init must run before any show, move or
 * hide method, since those dereference the views and handler without checks.
 */
public class ProgressSlider {
    public static View progressSliderView;
    static TextView questDescription;
    static ProgressBar progressBar;
    static TextView progressText;
    static TextView messageText;
    static float mSlideMovementLength;
    /**
     * The resource dimension is already in pixels, so this converts a second time, treating the
     * pixel value as dp; the result is not read anywhere else in this class.
     */
    static float mMovementOffset = ConvertToPixels(CYWUtil.GetInstance().GetContext().getResources().getDimension(R.dimen._32sdp));
    public static float progressSliderStartPos;
    public static float progressSliderEndPos;

    public static Handler handler;

    // Converts dp to pixels
    public static float ConvertToPixels(float value) {
        // Scales by the display density, e.g. 32 dp at density 2.0 gives 64 px; needs the context
        // from CYWUtil, so this class must not load before that context exists.
        return TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        value,
                        CYWUtil.GetInstance().GetContext().getResources().getDisplayMetrics());
    }

    // Position progress slider outside the screen initially
    public static void PositionProgressSliderInitial() {
        // Save end position
        progressSliderEndPos = progressSliderView.getX();
        // The very short run snaps the view off screen by the slider width instead of animating
        // visibly; the listener then pins the absolute X so later animations have a fixed start.
        ObjectAnimator animatorProgressSlider =  ObjectAnimator.ofFloat(progressSliderView, "translationX",
            mSlideMovementLength);
        animatorProgressSlider.setDuration(20);
        animatorProgressSlider.setInterpolator(new OvershootInterpolator());
        animatorProgressSlider.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                // Save start position
                progressSliderStartPos = progressSliderEndPos + mSlideMovementLength;
                progressSliderView.setX(progressSliderStartPos);
            }
        });
        animatorProgressSlider.start();
    }

    static void MoveOutProgressSlider() {
        // The move-out and move-in animators run between the two saved positions, so
        // PositionProgressSliderInitial must have finished first; before that, both positions are
        // still 0 and the slider does not move.
        final ObjectAnimator animatorMoveOutProgressSlider =  ObjectAnimator.ofFloat(progressSliderView, "translationX",
            progressSliderStartPos, progressSliderEndPos);
        animatorMoveOutProgressSlider.setDuration(500);
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Raised before the animation starts so that the side menu or other content added
                // later does not cover it while it slides in.
                progressSliderView.bringToFront();
                animatorMoveOutProgressSlider.start();
            }
        });
    }

    static void MoveInProgressSlider() {
        final ObjectAnimator animatorMoveInProgressSlider =  ObjectAnimator.ofFloat(progressSliderView, "translationX",
            progressSliderEndPos, progressSliderStartPos);
        animatorMoveInProgressSlider.setDuration(500);
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity) CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animatorMoveInProgressSlider.start();
            }
        });
    }

    // Reset all view handles
    static void ResetViewHandles() {
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        // Views are only touched on the UI thread; the fields are cleared even when the view was
        // never added, so a following init starts from a blank state. messageText and handler are
        // not cleared here.
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressSliderView != null) {
                    FrameLayout layout = (FrameLayout) ((CYWActivity)CYWUtil.GetInstance().GetContext()).findViewById(android.R.id.content);
                    layout.removeView(progressSliderView);
                }
                progressSliderView = null;
                progressBar = null;
                questDescription = null;
                progressText = null;
            }
        });
    }

    // Create our progress slider here
    public static void init() {
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Inflate progress slider from XML
                FrameLayout layout = (FrameLayout) ((CYWActivity)CYWUtil.GetInstance().GetContext()).findViewById(android.R.id.content);
                // Create handler
                handler = new Handler();
                progressSliderView = CYWActivity._activity.getLayoutInflater().inflate(R.layout.native_progress_bar, null);
                layout.addView(progressSliderView);
                progressBar = (ProgressBar)progressSliderView.findViewById(R.id.quest_progress_meter);
                questDescription = (TextView)progressSliderView.findViewById(R.id.quest_description_text);
                progressText = (TextView)progressSliderView.findViewById(R.id.progress_text);
                messageText = (TextView)progressSliderView.findViewById(R.id.message_text);
                // Hide progress slider till everything is loaded.
                progressSliderView.setAlpha(0.01f);
                // Move out after view is loaded so that onCreate view is called before this.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PositionAfterViewLoad();
                    } }, 80);
            }
        });
    }

    public static void EnableProgressSlider() {
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressSliderView != null) {
                    progressSliderView.setAlpha(1);
                }
            }
        });
    }

    static void PositionAfterViewLoad() {
        // If layout has not produced the background view yet, positioning is skipped for good and
        // nothing retries, so the slider stays at its inflated position.
        if (((CYWActivity)CYWUtil.GetInstance().GetContext()).findViewById(R.id.progress_bar_bg) == null)
            return; //cannot find views yet

        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                mSlideMovementLength = ((CYWActivity)CYWUtil.GetInstance().GetContext()).findViewById(R.id.progress_bar_bg).getWidth();
                PositionProgressSliderInitial();
            }
        });
    }

    // Shows our side menu progress here
    public static void ShowSlideMenuProgress(final String progressMsg, final String maxlimit, final String progress, final float percentage) {
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The null check covers only the alpha; the lines after it still need init to have
                // run.
                if (progressSliderView != null) {
                    progressSliderView.setAlpha(1);
                }
                // Bring to front
                progressSliderView.bringToFront();
                // Set quest description
                questDescription.setText(progressMsg);
                // Show progress
                progressBar.setVisibility(View.VISIBLE);
                // Set progress
                progressBar.setProgress((int)(percentage * 100));
                // Set progress text
                progressText.setText(progress + "/" + maxlimit);
                // Hide side menu
                SideMenu.HideSlideMenu();
                // Move out slider
                MoveOutProgressSlider();
                // Hide after 3 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HideProgress();
                    } }, 3000);
            }
        });
    }

    // Hide our progress
    public static void HideProgress() {
        // Called from the handler on the main thread; the move itself is posted again through
        // runOnUiThread and runs right away there.
        MoveInProgressSlider();
        SideMenu.ShowSlideMenu();
    }

    // Shows our progress slider message box
    public static void ShowSlideMenuMessageBoxWithMsg(final String notification) {
        // Need to start animating UI on main thread
        CYWActivity mainActivity = (CYWActivity)CYWUtil.GetInstance().GetContext();
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Set text
                messageText.setText(notification);
                // Set quest description text empty
                questDescription.setText("");
                // Bring to front
                progressSliderView.bringToFront();
                // Hide progress
                progressBar.setVisibility(View.INVISIBLE);
                // Reset progress text
                progressText.setText("");
                // Move out message slider
                MoveOutProgressSlider();
                // Hide after 3 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HideProgress();
                    } }, 3000);
            }
        });
    }
}
