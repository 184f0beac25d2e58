/*
 * Drives a side menu for a CYWActivity: a layout inflated into the activity's content frame,
 * holding a RecyclerView of feature buttons, left and right arrows that slide it open and shut, a
 * notification badge and a fading toast message. All state lives in static fields shared by every
 * method. CreateSideMenu must run first: it inflates the view, builds sideMenuList from numeric
 * tags and, 80 ms later, measures the slide distance. Features are then copied into
 * enabledSideMenuList by EnableSlideMenuFeatureBtnType, and only that list drives ShowSlideMenu
 * and the badge, text, lock and animation updates, which replace items in place and mirror each
 * change to SidemenuAdapter. Arrow and button taps are reported to JNI code through the two native
 * callbacks.
 */
package com.calnolin.platform.sidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradaza.cywjavalib.CYWActivity;
import com.bradaza.cywjavalib.CYWUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class SideMenu {
  /**
   * Holds one item per tag passed to CreateSideMenu; enabledSideMenuList below holds the enabled
   * subset, which is what the adapter shows and what carries badge counts and progress text.
   */
  static ArrayList<Sidemenuitem> sideMenuList = new ArrayList<Sidemenuitem>();
  static ArrayList<Sidemenuitem> enabledSideMenuList = new ArrayList<Sidemenuitem>();
  /**
   * sideMenuStartPos is the x of the slid-in position, shifted right by mButtonTranslationLength.
   * sideMenuEndPos is the open position, which the left arrow sets to 0.
   */
  static float sideMenuStartPos;
  static float sideMenuEndPos;

  /**
   * Button type tags stored in Sidemenuitem and matched by getindexofbutton; the IntDef below
   * limits annotated parameters to these three values.
   */
  static final int kButtonDailyQuest = 0;
  static final int kButtonTokenticket = 1;
  static final int kButtonOther = -1;

  /**
   * Visibility recorded just before ShowSlideMenu or HideSlideMenu changes it; starts as GONE, so
   * GetSideMenuLastVisibleStatus returns false until HideSlideMenu records VISIBLE.
   */
  static int sideMenuLastVisibleStatus = View.GONE;

  static SidemenuAdapter sidemenuListAdapter = null;
  static Sidemenuitem sidemenuitem = null;
  static RecyclerView sidemenuRecyclerview;
  /**
   * Distance in pixels that hides the menu, read from the layout params width of the
   * sidemenutranslation image by GetSlideMenuSlidingLength.
   */
  static float mButtonTranslationLength = 0;
  /**
   * Set once the menu has been shown. While it is false, RefreshViewPosition places a re-inflated
   * view at x 0 instead of the stored start position.
   */
  static boolean sideMenuShown = false;
  static LinearLayout toasterlayout;
  static LinearLayout buttonholder1;
  static TextView toastmsgtxt;
  /**
   * Created on the UI thread in CreateSideMenu; ShowSlideMenuToasterWithMsg posts to it, so that
   * method needs CreateSideMenu to have run first.
   */
  static Handler handler;
  static RecyclerView.LayoutManager layoutManager;
  static RelativeLayout layout_2 = null;
  static ImageButton sideMenuArrowLeft;
  static ImageButton sideMenuArrowRight;
  static TextView notificationBadge;
  static String viewName = "native_side_menu";
  /**
   * Initial badge count given to each new Sidemenuitem; the badge loops further down declare a
   * local of the same name that shadows it.
   */
  static int notificationcount = 0;
  static View sideMenuView = null;
  // delay before the side menu slides back after a button animation
  public static long durationForHideAfterAnimation = 3000;

  /**
   * Forwards a tap to HandleNativeSideMenuElement, which calls toString on the view's tag, so any
   * view using this listener needs a non-null tag.
   */
  private static View.OnClickListener sideMenuBtnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      HandleNativeSideMenuElement(view);
    }
  };

  /**
   * SOURCE retention means the constraint is checked only by lint and tooling; at runtime the
   * parameters are plain ints.
   */
  @IntDef({kButtonTokenticket, kButtonDailyQuest, kButtonOther})
  @Retention(RetentionPolicy.SOURCE)
  public @interface SideMenuButtonType {
  }

  /**
   * Walks upward from v's parent, applying the same clip flags to each ViewGroup ancestor, and
   * stops at the first parent that is not a ViewGroup. v itself is left unchanged.
   */
  public static void setAllParentsClip(View v, boolean enabled) {
    while (v.getParent() != null && v.getParent() instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) v.getParent();
      viewGroup.setClipChildren(enabled);
      viewGroup.setClipToPadding(enabled);
      v = viewGroup;
    }
  }

  /**
   * Recursive: turns off clipChildren on v if it is a ViewGroup, then repeats on its parent. A
   * view whose parent is null returns before being changed. Unlike setAllParentsClip,
   * clipToPadding is not touched.
   */
  static void disableClipOnParents(View v) {

    if (v.getParent() == null) {
      return;
    }

    if (v instanceof ViewGroup) {
      ((ViewGroup) v).setClipChildren(false);
    }

    if (v.getParent() instanceof View) {
      disableClipOnParents((View) v.getParent());
    }
  }

  /**
   * Requested orientation of the activity, recorded when the menu is created and when it is shown.
   */
  private static int mInitialOrientation = 0;

  /**
   * Pushes the menu right by mButtonTranslationLength with a 20 ms animation, then fixes the
   * closed start position. Example: with offset 120 and the view at x 0, sideMenuEndPos becomes 0,
   * the end condition holds because sideMenuEndPos is 0, and sideMenuStartPos becomes 0 + 120 and
   * is applied through setX.
   */
  public static void PositionSideMenuInitial() {

    final float offset = mButtonTranslationLength;
    if (sideMenuView != null) {

      ObjectAnimator animator = ObjectAnimator.ofFloat(sideMenuView, "translationX", offset);
      animator.setDuration(20);
      animator.setInterpolator(new OvershootInterpolator());
      // Read before start(), so this is the x from before the shift, which is the open position
      // that the start position is measured from.
      sideMenuEndPos = sideMenuView.getX();
      animator.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          super.onAnimationEnd(animation);

          // Recomputes the start position on first placement (end position 0) or when a stored
          // positive start no longer matches. Otherwise the existing start position stays.
          if ((sideMenuStartPos > 0 && sideMenuStartPos != sideMenuEndPos) || sideMenuEndPos == 0) {

            sideMenuStartPos = sideMenuEndPos + offset;
            sideMenuView.setX(sideMenuStartPos);
          }
        }
      });
      animator.start();
    }
  }

  /**
   * Opens the menu. A visible toast is faded first, native code is told about the tap, and then a
   * 500 ms slide runs from the closed position to x 0 with a mild 0.8 overshoot. When it ends, x
   * is pinned to 0, the right arrow replaces the left and the badge is hidden.
   */
  @UiThread
  public static void HandleNativeSideMenuLeftClick() {
    toasterlayout = (LinearLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
        .findViewById(R.id.toasterlayout);
    if (toasterlayout != null) {
      if (toasterlayout.getVisibility() == View.VISIBLE) {
        toasterinvisible();
      }
    }

    nativeSideMenuTapCallback();

    // The open position is always 0; HandleNativeSideMenuRightClick slides back from this value.
    sideMenuEndPos = 0;

    final ObjectAnimator animator = ObjectAnimator.ofFloat(sideMenuView, "translationX",
        sideMenuStartPos, sideMenuEndPos);

    animator.setDuration(500);
    animator.setInterpolator(new OvershootInterpolator(0.8F));
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Pins the final x so the view does not stay at an overshoot value, and so later
        // animations start from a known position.
        sideMenuView.setX(sideMenuEndPos);
        sideMenuArrowLeft.setVisibility(View.INVISIBLE);
        sideMenuArrowRight.setClickable(true);
        sideMenuArrowRight.setVisibility(View.VISIBLE);
        if (notificationBadge != null) {
          notificationBadge.setVisibility(View.INVISIBLE);
        }
      }
    });
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        animator.start();
      }
    });
  }

  /**
   * Shows a message in the toast area. If the toast views were never looked up, the whole menu is
   * rebuilt and shown first. The message appears after 80 ms, stays at full opacity for 10 s and
   * then fades over 9 s before being set INVISIBLE. Example: a call at time 0 shows the text at
   * 0.08 s, starts fading at 10.08 s and finishes at 19.08 s.
   */
  @UiThread
  public static void ShowSlideMenuToasterWithMsg(final String msgfortoast) {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // SideMenu not shown
        if (toasterlayout == null) {
          // Re-inflates the view and looks up toasterlayout again; SetSideMenu then attaches a
          // fresh adapter to the new RecyclerView.
          RefreshViewPosition();
          SetSideMenu(enabledSideMenuList);
          // Show badge if needed --------------------------------------------------
          notificationBadge.setText("0");
          // Any non-zero count overwrites the text, so the badge ends with the last non-zero count
          // in list order.
          for (int i = 0; i < enabledSideMenuList.size(); i++) {
            int notificationcount = enabledSideMenuList.get(i).getButton_notificationbadge();
            if (notificationcount != 0) {
              notificationBadge.setText(String.valueOf(notificationcount));
            }
          }
          // The loop leaves the count of the last enabled item with a count in the badge, as the
          // right arrow does.
          if (Integer.parseInt((String) notificationBadge.getText()) > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
          }
          // ------------------------------------------------------------------------
          sideMenuView.setVisibility(View.VISIBLE);
          sideMenuShown = true;
        }
        // The 80 ms wait gives the re-inflated view a layout pass before the toast is shown.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {

            if (toastmsgtxt != null) {
              toastmsgtxt.setText(msgfortoast);
            }

            // An earlier fade leaves the alpha at 0
            toasterlayout.setAlpha(1f);
            toasterlayout.setVisibility(View.VISIBLE);
            // A new local Handler on the current (main) thread that shadows the static field; it
            // only schedules the fade.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                // With a single value, ObjectAnimator animates from the current alpha (1 here) to
                // 0.
                ObjectAnimator anim = ObjectAnimator.ofFloat(toasterlayout, "alpha", 0f);
                anim.setDuration(9000);
                anim.start();
                anim.setInterpolator(new OvershootInterpolator());
                // The listener is added after start(), which still works because the end is
                // reported 9 s later on a later frame.
                anim.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    toasterlayout.setVisibility(View.INVISIBLE);
                  }
                });
              }
            }, 10000);
          }
        }, 80);
      }
    });
  }

  /**
   * Fades the toast from its current alpha to 0 over 9 s and then sets it INVISIBLE; it reads
   * toasterlayout without a null check, so callers check it first.
   */
  private static void toasterinvisible() {
    ObjectAnimator anim = ObjectAnimator.ofFloat(toasterlayout, "alpha", 0f);
    anim.setDuration(9000);
    anim.start();
    anim.setInterpolator(new OvershootInterpolator());
    anim.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        toasterlayout.setVisibility(View.INVISIBLE);
      }
    });
  }

  /**
   * Closes the menu: re-finds the badge, tells native code, and slides 500 ms from x 0 back to the
   * stored start position with the default overshoot. When it ends, x is pinned there, the left
   * arrow replaces the right and the badge is recomputed.
   */
  @UiThread
  public static void HandleNativeSideMenuRightClick() {

    notificationBadge = (TextView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
        .findViewById(R.id.main_notification_badge);

    nativeSideMenuTapCallback();

    final ObjectAnimator animator = ObjectAnimator.ofFloat(sideMenuView, "translationX",
        sideMenuEndPos, sideMenuStartPos);
    animator.setDuration(500);
    animator.setInterpolator(new OvershootInterpolator());
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        sideMenuView.setX(sideMenuStartPos);
        sideMenuArrowRight.setVisibility(View.INVISIBLE);
        sideMenuArrowLeft.setClickable(true);
        sideMenuArrowLeft.setVisibility(View.VISIBLE);
        // Unlike ShowSlideMenu, the text is not reset to "0" first. If every count is zero, the
        // badge keeps its earlier text, and the visibility check below reads that text.
        if (enabledSideMenuList != null && enabledSideMenuList.size() > 0) {
          // Show badge if needed --------------------------------------------------
          for (int i = 0; i < enabledSideMenuList.size(); i++) {
            int notificationcount = enabledSideMenuList.get(i).getButton_notificationbadge();
            if (notificationcount != 0) {
              if (notificationBadge != null) {
                notificationBadge.setText(String.valueOf(notificationcount));
              }
            }
          }
          // ------------------------------------------------------------------------
        }
        if (notificationBadge != null) {
          // The badge was hidden by the left click; it is shown again only when the text parses to
          // a count above 0.
          if (Integer.parseInt((String) notificationBadge.getText()) > 0) {
            notificationBadge.setVisibility(View.VISIBLE);
          }
        }
      }
    });
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        animator.start();
      }
    });
  }

  /**
   * Handles a button tap: the menu is closed through the right-click path, which sends the tap
   * callback first, and then the button's tag string goes to native code.
   */
  @UiThread
  public static void HandleNativeSideMenuElement(View view) {
    String tag = view.getTag().toString();
    HandleNativeSideMenuRightClick();
    nativeSideMenuButtonCallback(tag);
  }

  /**
   * Builds the menu from scratch on the UI thread. Each tag is parsed with Integer.parseInt, so a
   * non-numeric tag throws NumberFormatException partway through the loop. Items start with empty
   * text and no enabled entries. The view stays INVISIBLE until ShowSlideMenu, and the slide
   * distance is measured 80 ms later.
   */
  @UiThread
  public static void CreateSideMenu(final String[] buttontags, final boolean afterFBReload) {
    Log.v("Side Menu", "CreateSideMenu");
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Clearing both lists first means a repeated create starts with no items instead of
        // appending duplicates; the menu of an earlier create is removed below.
        DestroySideMenu();
        mInitialOrientation = ((CYWActivity) CYWUtil.GetInstance().GetContext())
            .getRequestedOrientation();

        // Turning off clipping on the content frame lets the menu and its overshoot draw outside
        // the frame's bounds.
        FrameLayout content = ((FrameLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
            .findViewById(android.R.id.content));
        content.setClipChildren(false);
        content.setClipToPadding(false);
        {
          handler = new Handler();
          // Drops the view from any earlier create, so only one copy sits in the content frame.
          content.removeView(sideMenuView);
          // Inflated with no parent, so the layout root's layout_ attributes are ignored and
          // addView gives it the frame's default layout params.
          sideMenuView = CYWActivity._activity.getLayoutInflater()
              .inflate(R.layout.native_side_menu, null);
          content.addView(sideMenuView);
          // These activity-wide lookups only find the new views because the menu has just been
          // added to the content frame.
          toasterlayout = (LinearLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
              .findViewById(R.id.toasterlayout);
          toastmsgtxt = (TextView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
              .findViewById(R.id.message_toaster);

          // After an FB reload the existing ProgressSlider is kept; otherwise its view handles are
          // reset and it is initialised again before its parents' clipping is changed.
          if (!afterFBReload) {
            ProgressSlider.ResetViewHandles();
            ProgressSlider.init();
          }
          disableClipOnParents(ProgressSlider.progressSliderView);
        }

        {
          sideMenuArrowLeft = (ImageButton) ((CYWActivity) CYWUtil.GetInstance().GetContext())
              .findViewById(R.id.arrow_left_button);
          sideMenuArrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              HandleNativeSideMenuLeftClick();
            }
          });

          sideMenuArrowRight = (ImageButton) ((CYWActivity) CYWUtil.GetInstance().GetContext())
              .findViewById(R.id.arrow_right_button);
          sideMenuArrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              HandleNativeSideMenuRightClick();
            }
          });

          // The badge starts GONE; later code shows it only when a count above 0 is found.
          notificationBadge = (TextView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
              .findViewById(R.id.main_notification_badge);
          notificationBadge.setVisibility(View.GONE);
        }

        for (int j = 0; j < buttontags.length; j++) {
          int buttontagnameint = Integer.parseInt(buttontags[j]);
          sidemenuitem = new Sidemenuitem(buttontagnameint, "", notificationcount);
          sideMenuList.add(sidemenuitem);
        }
        // ShowSlideMenu acts only on an INVISIBLE or GONE view, so this state is what lets the
        // first show go ahead.
        sideMenuView.setVisibility(View.INVISIBLE);

        // The delay gives the new view a layout pass before the translation image is read and the
        // menu is pushed to its closed position.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            GetSlideMenuSlidingLength();
          }
        }, 80);
      }
    });
  }

  /**
   * Only empties both item lists; the view stays attached, so CreateSideMenu calls this to avoid
   * appending duplicates.
   */
  @UiThread
  public static void DestroySideMenu() {

    if (sideMenuList != null) {

      if (sideMenuList.size() > 0) {
        sideMenuList.clear();
      }
    }

    if (enabledSideMenuList != null) {

      if (enabledSideMenuList.size() > 0) {
        enabledSideMenuList.clear();
      }
    }
  }

  /**
   * Binds a list to the RecyclerView with a new LinearLayoutManager and a new adapter on every
   * call. A null or empty list instead removes the view and nulls sideMenuView through
   * DisableSideMenu. One item gets a transparent holder background and two or more get the
   * recyclerviewbg drawable.
   */
  private static void SetSideMenu(ArrayList<Sidemenuitem> menulist) {

    notificationBadge = (TextView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
        .findViewById(R.id.main_notification_badge);
    if (menulist == null || menulist.size() <= 0) {
      DisableSideMenu();
    } else {
      sidemenuListAdapter = null;
      sidemenuRecyclerview = (RecyclerView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
          .findViewById(R.id.recyclelayout);

      layoutManager = new LinearLayoutManager(CYWUtil.GetInstance().GetContext());
      sidemenuRecyclerview.setLayoutManager(layoutManager);
      sidemenuListAdapter = new SidemenuAdapter(menulist, CYWUtil.GetInstance().GetContext());

      sidemenuRecyclerview.setAdapter(sidemenuListAdapter);

      sidemenuListAdapter.notifyDataSetChanged();

      if (menulist.size() == 1) {
        buttonholder1 = (LinearLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
            .findViewById(R.id.buttonholder_1);
        buttonholder1.setBackgroundResource(android.R.color.transparent);
      } else {
        buttonholder1 = (LinearLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
            .findViewById(R.id.buttonholder_1);
        buttonholder1.setBackgroundResource(R.drawable.recyclerviewbg);
      }
    }
  }

  /**
   * ProgressSlider is enabled on the calling thread. The menu's opacity is restored only when it
   * exists and has enabled items.
   */
  @UiThread
  public static void EnableSideMenu() {
    ProgressSlider.EnableProgressSlider();

    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {
            sideMenuView.setAlpha(1f);
          }
        }
      }
    });
  }

  /**
   * The width comes from layout params rather than a measured size, so it is the declared pixel
   * width of the translation image. Nothing happens if the menu or the image is missing.
   */
  public static void GetSlideMenuSlidingLength() {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {
          ImageView v = (ImageView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
              .findViewById(R.id.sidemenutranslation);
          if (v != null) {
            mButtonTranslationLength = v.getLayoutParams().width;
            PositionSideMenuInitial();
          }
        }
      }
    });
  }

  /**
   * Once sideMenuView is null, the guarded methods in this class return without doing anything
   * until the view is inflated again.
   */
  @UiThread
  public static void DisableSideMenu() {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        FrameLayout content = ((FrameLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
            .findViewById(android.R.id.content));
        content.removeView(sideMenuView);
        sideMenuView = null;
      }
    });
  }

  /**
   * Adds incrementcount to the badge count of the enabled item with the given tag by replacing it
   * with a new item that keeps its text. The badge shows that item's new total, and this method
   * only ever makes it visible. Example: count 2 plus 3 gives a new item with 5 and badge text
   * "5". A negative result parses below 1, so the visibility is left as it is.
   */
  @UiThread
  public static void IncrementNotificationBadge(final int incrementcount,
      final @SideMenuButtonType int buttontagnameint) {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {

            int index = getindexofbutton(enabledSideMenuList, buttontagnameint);

            if (index != -1) {

              String featuretext = enabledSideMenuList.get(index).getFeaturetext();
              int currentcount = enabledSideMenuList.get(index).getButton_notificationbadge();
              int newbuttonbadgeamount = currentcount + incrementcount;

              Sidemenuitem object = new Sidemenuitem(buttontagnameint, featuretext,
                  newbuttonbadgeamount);
              // Replacing at the same index keeps the button order that the adapter shows.
              enabledSideMenuList.remove(index);

              enabledSideMenuList.add(index, object);

              // check and make visible the badge
              if (newbuttonbadgeamount == 0) {
                notificationBadge.setText("0");
              } else {
                notificationBadge.setText(String.valueOf(newbuttonbadgeamount));
              }

              if (Integer.parseInt((String) notificationBadge.getText()) > 0) {
                notificationBadge.setVisibility(View.VISIBLE);
              }

              // The adapter keeps its own state, so it is told the same increment; the trailing 1
              // is passed unchanged on every call in this class.
              sidemenuListAdapter.IncrementNotificationBadge(incrementcount, buttontagnameint, 1);
              sidemenuRecyclerview.setLayoutManager(layoutManager);
              sidemenuListAdapter.notifyDataSetChanged();
            }
          }
        }
      }
    });
  }

  /**
   * Linear scan that returns the index of the last item with the tag, or -1 if none has it; with
   * duplicate tags, the later entry wins. The parameter shadows the static field of the same name.
   */
  private static int getindexofbutton(ArrayList<Sidemenuitem> enabledSideMenuList,
      int buttontag) {

    int updatedlocation = -1;
    for (int i = 0; i < enabledSideMenuList.size(); i++) {

      if (buttontag == enabledSideMenuList.get(i).getButtontagname()) {
        updatedlocation = i;
      }
    }
    return updatedlocation;
  }

  /**
   * Lowers the badge count of the enabled item with the tag, flooring it at 0. Example: 5 minus 2
   * gives 3, shown as "3"; 2 minus 5 matches neither branch and stays 0, which hides the badge.
   * Unlike the increment path, this path can also hide the badge.
   */
  @UiThread
  public static void DecrementSlideMenuBadgeCount(final int decrementcount,
      final @SideMenuButtonType int buttontagnameint) {

    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {
            int index = getindexofbutton(enabledSideMenuList, buttontagnameint);

            if (index != -1) {

              String featuretext = enabledSideMenuList.get(index).getFeaturetext();
              int currentcount = enabledSideMenuList.get(index).getButton_notificationbadge();
              int newbuttonbadgeamount = 0;
              if (currentcount == decrementcount) {
                // If both are equal, the amount should be zero
              } else if (currentcount >= decrementcount) {
                newbuttonbadgeamount = currentcount - decrementcount;
              }

              // check and make invisible the badge
              if (newbuttonbadgeamount == 0) {
                notificationBadge.setText("0");
              } else {
                notificationBadge.setText(String.valueOf(newbuttonbadgeamount));
              }

              if (Integer.parseInt((String) notificationBadge.getText()) > 0) {
                notificationBadge.setVisibility(View.VISIBLE);
              } else {
                notificationBadge.setVisibility(View.INVISIBLE);
              }

              Sidemenuitem object = new Sidemenuitem(buttontagnameint, featuretext,
                  newbuttonbadgeamount);
              enabledSideMenuList.remove(index);
              enabledSideMenuList.add(index, object);

              sidemenuListAdapter.DecrementNotificationBadge(decrementcount, buttontagnameint, 1);
              sidemenuRecyclerview.setLayoutManager(layoutManager);
              sidemenuListAdapter.notifyDataSetChanged();
            }
          }
        }
      }
    });
  }

  /**
   * Opens the menu, asks the adapter to animate the tagged button, and rebinds just that row.
   * After durationForHideAfterAnimation ms (3000 by default) the menu closes again. Opening also
   * fades any visible toast and sends the native tap callback.
   */
  @UiThread
  public static void ShowAnimationInSlideMenu(@SideMenuButtonType final int buttontagnameint) {

    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {

            int index = getindexofbutton(enabledSideMenuList, buttontagnameint);
            if (index != -1) {
              HandleNativeSideMenuLeftClick();
              sidemenuListAdapter.showAnimationinsidemenu(buttontagnameint, false, 1);
              sidemenuRecyclerview.setLayoutManager(layoutManager);
              // The non-null payload makes RecyclerView call the payload form of onBindViewHolder
              // for this row, so the adapter can update it in part instead of rebinding it fully.
              sidemenuListAdapter.notifyItemChanged(index, new Integer(0x11B5));

              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  HandleNativeSideMenuRightClick();
                }
              }, durationForHideAfterAnimation);
            }
          }
        }
      }
    });
  }

  /**
   * Like ShowAnimationInSlideMenu, but duration goes only to the adapter; the menu still closes
   * after durationForHideAfterAnimation ms, whatever duration is.
   */
  @UiThread
  public static void ShowAnimationInSlideMenuWithDuration(@SideMenuButtonType final int tag,
      final float duration) {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {

            int index = getindexofbutton(enabledSideMenuList, tag);
            if (index != -1) {
              HandleNativeSideMenuLeftClick();
              sidemenuListAdapter.showAnimationinSidemenuwithduration(tag, duration, false, 1);
              sidemenuRecyclerview.setLayoutManager(layoutManager);
              sidemenuListAdapter.notifyItemChanged(index, new Integer(0x11B5));
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  HandleNativeSideMenuRightClick();
                }
              }, durationForHideAfterAnimation);
            }
          }
        }
      }
    });
  }

  /**
   * Replaces the menu view with a freshly inflated copy and re-wires every handle: arrows, badge,
   * toast views and ProgressSlider, which is always reset and initialised. The new view is placed
   * at the stored start position, or at 0 if it has never been shown, and is measured and pushed
   * again 80 ms later. The new RecyclerView has no adapter until the caller runs SetSideMenu.
   */
  private static void RefreshViewPosition() {
    sideMenuArrowLeft = null;
    sideMenuArrowRight = null;
    notificationBadge = null;

    FrameLayout content = ((FrameLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
        .findViewById(android.R.id.content));
    content.removeView(sideMenuView);
    sideMenuView = null;
    sideMenuView = CYWActivity._activity.getLayoutInflater()
        .inflate(R.layout.native_side_menu, null);
    content.addView(sideMenuView);

    if (!sideMenuShown) {
      sideMenuStartPos = 0;
    }
    sideMenuView.setX(sideMenuStartPos);
    toasterlayout = (LinearLayout) ((CYWActivity) CYWUtil.GetInstance().GetContext())
        .findViewById(R.id.toasterlayout);
    toastmsgtxt = (TextView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
        .findViewById(R.id.message_toaster);
    ProgressSlider.ResetViewHandles();
    ProgressSlider.init();

    {
      sideMenuArrowLeft = (ImageButton) ((CYWActivity) CYWUtil.GetInstance().GetContext())
          .findViewById(R.id.arrow_left_button);
      sideMenuArrowLeft.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HandleNativeSideMenuLeftClick();
        }
      });

      sideMenuArrowRight = (ImageButton) ((CYWActivity) CYWUtil.GetInstance().GetContext())
          .findViewById(R.id.arrow_right_button);
      sideMenuArrowRight.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          HandleNativeSideMenuRightClick();
        }
      });

      notificationBadge = (TextView) ((CYWActivity) CYWUtil.GetInstance().GetContext())
          .findViewById(R.id.main_notification_badge);
      notificationBadge.setVisibility(View.INVISIBLE);
    }

    if (enabledSideMenuList != null && enabledSideMenuList.size() > 0) {
      sidemenuListAdapter.notifyDataSetChanged();
    }

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        GetSlideMenuSlidingLength();
      }
    }, 80);
  }

  /**
   * Shows the menu only when it exists, has enabled items and is currently INVISIBLE or GONE. It
   * records that earlier visibility, rebuilds the view, binds the enabled list and sets the badge
   * to the last non-zero count or "0".
   */
  @UiThread
  public static void ShowSlideMenu() {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {

            if ((sideMenuView.getVisibility() == View.INVISIBLE)
                || (sideMenuView.getVisibility() == View.GONE)) {
              if (enabledSideMenuList.size() > 0) {
                sideMenuLastVisibleStatus = sideMenuView.getVisibility();

                mInitialOrientation = ((CYWActivity) CYWUtil.GetInstance().GetContext())
                    .getRequestedOrientation();
                // RefreshViewPosition replaces sideMenuView, so the visibility and bringToFront
                // calls below act on the new view.
                RefreshViewPosition();
                SetSideMenu(enabledSideMenuList);

                // Show badge if needed --------------------------------------------------
                notificationBadge.setText("0");
                for (int i = 0; i < enabledSideMenuList.size(); i++) {
                  int notificationcount = enabledSideMenuList.get(i).getButton_notificationbadge();
                  if (notificationcount != 0) {
                    notificationBadge.setText(String.valueOf(notificationcount));
                  }
                }
                if (Integer.parseInt((String) notificationBadge.getText()) > 0) {
                  notificationBadge.setVisibility(View.VISIBLE);
                }
                // ------------------------------------------------------------------------
                sideMenuView.setVisibility(View.VISIBLE);
                if (enabledSideMenuList != null) {
                  // bringToFront reorders the menu above its siblings in the content frame so
                  // other views do not cover it.
                  sideMenuView.bringToFront();
                  sideMenuView.setVisibility(View.VISIBLE);
                }
                sideMenuShown = true;
              }
            }
          }
        }
      }
    });
  }

  /**
   * The checks run on the calling thread and only the visibility change is posted. VISIBLE is
   * recorded as the last status, and the view stays attached with its position unchanged.
   */
  @UiThread
  public static void HideSlideMenu() {
    if (sideMenuView != null) {

      if (enabledSideMenuList.size() > 0) {
        if ((sideMenuView.getVisibility() == View.VISIBLE)) {
          sideMenuLastVisibleStatus = sideMenuView.getVisibility();

          ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (sideMenuView != null) {
                sideMenuView.setVisibility(View.INVISIBLE);
              }
            }
          });
        }
      }
    }
  }

  /**
   * Counterpart used after a feature change leaves no enabled buttons; a menu with buttons is left
   * alone.
   */
  @UiThread
  public static void HideSlideMenuWithEmptyButton() {
    if (sideMenuView != null) {

      if (enabledSideMenuList.size() == 0) {
        if (sideMenuView.getVisibility() == View.VISIBLE) {
          ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              sideMenuView.setVisibility(View.INVISIBLE);
            }
          });
        }
      }
    }
  }

  /**
   * The progress slider is brought forward after the menu, so it ends up drawn above it. The
   * arrows are re-enabled at full opacity; DisableButtonsInSideMenu dims them to half.
   */
  public static void EnableButtonsInSideMenu() {
    if (sideMenuView != null) {
      ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (sideMenuView != null) {
            sideMenuView.bringToFront();
          }
          ProgressSlider.progressSliderView.bringToFront();
          sideMenuArrowLeft.setEnabled(true);
          sideMenuArrowLeft.setAlpha(1f);
          sideMenuArrowRight.setEnabled(true);
          sideMenuArrowRight.setAlpha(1f);
        }
      });
    }
  }

  @UiThread
  public static void DisableButtonsInSideMenu() {
    if (sideMenuView != null) {
      ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          sideMenuArrowLeft.setEnabled(false);
          sideMenuArrowLeft.setAlpha(0.5f);
          sideMenuArrowRight.setEnabled(false);
          sideMenuArrowRight.setAlpha(0.5f);
        }
      });
    }
  }

  /**
   * True only when the last recorded status was VISIBLE, which happens through HideSlideMenu;
   * ShowSlideMenu records INVISIBLE or GONE.
   */
  public static boolean GetSideMenuLastVisibleStatus() {
    return sideMenuLastVisibleStatus == View.VISIBLE;
  }

  /**
   * Implemented through JNI; receives the tapped button's view tag as a string after the menu has
   * started closing.
   */
  public static native void nativeSideMenuButtonCallback(String tappedbutton);

  /**
   * Sent on every arrow tap, and for button taps through the right-click path, before the slide
   * animation starts.
   */
  public static native void nativeSideMenuTapCallback();

  /**
   * Enable the SideMenu Feature which button type is indicated by @param tag.
   */
  @UiThread
  public static void EnableSlideMenuFeatureBtnType(@SideMenuButtonType final int tag) {
    // Does nothing before CreateSideMenu has filled sideMenuList. If the tag is not already
    // enabled, one new item per matching sideMenuList entry is appended with empty text and the
    // initial count. A re-enabled feature therefore loses its earlier badge and text, and the
    // enabled order follows the order of these calls.
    if (sideMenuList != null && sideMenuList.size() > 0) {
      ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
        @Override
        public void run() {

          if (!GetButtonTypeInSideMenu(tag)) {
            for (int i = 0; i < sideMenuList.size(); i++) {
              if (tag == sideMenuList.get(i).getButtontagname()) {
                Sidemenuitem enabledbutton = new Sidemenuitem(tag, "", notificationcount);
                enabledSideMenuList.add(enabledbutton);
              }
            }
            // After an enable attempt the adapter is rebuilt with the whole list; if no tag
            // matched and the list is still empty, the menu is hidden instead.
            if (enabledSideMenuList != null && enabledSideMenuList.size() > 0) {
              SetSideMenu(enabledSideMenuList);
            } else {
              HideSlideMenuWithEmptyButton();
            }
          }
        }
      });
    }
  }

  /**
   * Removes the enabled item with the tag, dropping its count and text, then rebinds the remaining
   * items or hides the menu when none remain. Unlike most updates, it runs without checking
   * sideMenuView.
   */
  @UiThread
  public static void DisableSlideMenuFeature(@SideMenuButtonType final int featuretag) {
    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int index = getindexofbutton(enabledSideMenuList, featuretag);
        if (index != -1) {
          enabledSideMenuList.remove(index);
          if (enabledSideMenuList.size() > 0) {
            SetSideMenu(enabledSideMenuList);
          } else {
            HideSlideMenuWithEmptyButton();
          }
        }
      }
    });
  }

  /**
   * Checks if the button tag is present in the enabled button list.
   *
   * @param buttontag tag of the button
   */
  private static boolean GetButtonTypeInSideMenu(@SideMenuButtonType int buttontag) {
    // Checks every item without stopping early; the result is true if any enabled item has the
    // tag.
    boolean isEqualbuttonType = false;
    if (enabledSideMenuList != null && enabledSideMenuList.size() > 0) {
      for (int i = 0; i < enabledSideMenuList.size(); i++) {
        if (buttontag == enabledSideMenuList.get(i).getButtontagname()) {
          isEqualbuttonType = true;
        }
      }
    }
    return isEqualbuttonType;
  }

  /**
   * Stores new progress text for the tagged enabled item, keeping its badge count. The adapter is
   * then told the same text and refreshed in full.
   */
  @UiThread
  public static void SetProgressTextForFeatureBtnType
      (@SideMenuButtonType final int featuretag, final String featuremsg) {

    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {
            int index = getindexofbutton(enabledSideMenuList, featuretag);
            if (index != -1) {
              int currentcount = enabledSideMenuList.get(index).getButton_notificationbadge();
              Sidemenuitem object = new Sidemenuitem(featuretag, featuremsg,
                  currentcount);
              enabledSideMenuList.remove(index);
              enabledSideMenuList.add(index, object);
              sidemenuListAdapter.SetProgressTextForfeatureButton(
                  featuretag, featuremsg, 1);
              sidemenuRecyclerview.setLayoutManager(layoutManager);
              sidemenuListAdapter.notifyDataSetChanged();

            }
          }
        }
      }
    });
  }

  /**
   * Passes the required and current player levels only to the adapter and rebinds that row with a
   * payload; the item in enabledSideMenuList is not changed.
   */
  @UiThread
  public static void UpdateLockStatusForFeature(@SideMenuButtonType final int featuretag,
                                                final int requiredplayerlevel,
                                                final int thisplayerlevel) {

    ((CYWActivity) CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (sideMenuView != null) {

          if (enabledSideMenuList.size() > 0) {

            int index = getindexofbutton(enabledSideMenuList, featuretag);
            if (index != -1) {
              sidemenuListAdapter.UpdateLockFeature(featuretag, requiredplayerlevel,
                  thisplayerlevel, 1);
              sidemenuRecyclerview.setLayoutManager(layoutManager);
              sidemenuListAdapter.notifyItemChanged(index, new Integer(0x11B5));
            }
          }
        }
      }
    });
  }
}
