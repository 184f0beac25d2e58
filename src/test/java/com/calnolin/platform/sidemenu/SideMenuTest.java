/*
 * Tests the side menu built from a list of feature tags. Each test launches the activity and
 * creates a hidden menu for tags 0 and 1. It then drives the static SideMenu and ProgressSlider
 * calls and checks the views, the enabled list and the callbacks recorded in NativeEngine.calls.
 * Rows appear in the RecyclerView only for enabled tags after ShowSlideMenu. Most changes are
 * posted or animated, so each step is followed by pass, which advances the main looper's clock
 * instead of waiting in real time.
 */
package com.calnolin.platform.sidemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnolin.bestbetvideopoker.BestBetVideoPoker;
import com.calnolin.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    Activity activity;

    @Before
    public void createMenu() {
        NativeEngine.calls.clear();
        activity = Robolectric.buildActivity(BestBetVideoPoker.class).setup().get();
        // The boolean decides whether an existing progress slider is kept: true keeps it and false
        // builds a new one, as the first test shows.
        SideMenu.CreateSideMenu(new String[] {"0", "1"}, false);
        pass(100);
    }

    static void pass(long millis) {
        // idleFor moves the looper's virtual clock forward, running every delayed post and
        // animation frame due within millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void enableAndShow(int... tags) {
        for (int tag : tags)
            SideMenu.EnableSlideMenuFeatureBtnType(tag);
        // Rows exist only once the menu is shown and laid out, hence the 100 ms pass.
        SideMenu.ShowSlideMenu();
        pass(100);
    }

    <T extends View> T find(int id) {
        return activity.findViewById(id);
    }

    SideMenuButton row(int tag) {
        RecyclerView rows = find(R.id.recyclelayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // getTag() holds a boxed int, so equals matches the feature tag; only laid-out
            // children are searched, and null means there is no row for that tag.
            if (rows.getChildAt(i).getTag().equals(tag))
                return (SideMenuButton) rows.getChildAt(i);
        }
        return null;
    }

    <T extends View> T inRow(int tag, int id) {
        return row(tag).findViewById(id);
    }

    static void assertCalls(String... calls) {
        assertEquals(Arrays.asList(calls), NativeEngine.calls);
    }

    @Test
    public void createMakesHiddenMenuWithSliderAndSlideLength() {
        assertEquals(View.INVISIBLE, SideMenu.sideMenuView.getVisibility());
        // A closed menu sits at x = 96, the slide length, and opening moves it to x = 0.
        assertEquals(96, SideMenu.mButtonTranslationLength, 0);
        assertEquals(96, SideMenu.sideMenuView.getX(), 0);
        View slider = ProgressSlider.progressSliderView;
        assertTrue(slider.isAttachedToWindow());
        View menu = SideMenu.sideMenuView;

        // Recreating with true replaces the menu view but leaves the slider untouched.
        SideMenu.CreateSideMenu(new String[] {"1"}, true);
        pass(100);
        assertSame(slider, ProgressSlider.progressSliderView);
        assertEquals(1, SideMenu.sideMenuList.size());
        assertNull(menu.getParent());
        // The arrow found from the activity belongs to the new menu, so the old menu's views are
        // out of the tree.
        assertSame(SideMenu.sideMenuView.findViewById(R.id.arrow_left_button), find(R.id.arrow_left_button));

        // With false, the old slider is detached and a new one is attached.
        SideMenu.CreateSideMenu(new String[] {"1"}, false);
        pass(100);
        assertNull(slider.getParent());
        assertTrue(ProgressSlider.progressSliderView.isAttachedToWindow());
    }

    @Test
    public void enableAddsRowsAndDisableRemovesThemUntilTheMenuHides() {
        enableAndShow(0, 1);
        assertEquals(View.VISIBLE, SideMenu.sideMenuView.getVisibility());
        assertEquals(2, ((RecyclerView) find(R.id.recyclelayout)).getChildCount());

        // Tag 7 is not in the created list and tag 1 is already enabled, so neither call adds an
        // entry.
        SideMenu.EnableSlideMenuFeatureBtnType(7);
        SideMenu.EnableSlideMenuFeatureBtnType(1);
        pass(100);
        assertEquals(2, SideMenu.enabledSideMenuList.size());

        SideMenu.DisableSlideMenuFeature(0);
        pass(100);
        assertNull(row(0));
        assertEquals(1, ((RecyclerView) find(R.id.recyclelayout)).getChildCount());

        // Disabling the last enabled tag hides the whole menu.
        SideMenu.DisableSlideMenuFeature(1);
        pass(100);
        assertEquals(View.INVISIBLE, SideMenu.sideMenuView.getVisibility());
    }

    @Test
    public void showHideEnableDisableAndDestroy() {
        // Before the menu has ever been shown this is false; after a show and a hide it reports
        // true, the state before the hide.
        assertFalse(SideMenu.GetSideMenuLastVisibleStatus());
        enableAndShow(0);
        SideMenu.HideSlideMenu();
        pass(10);
        assertEquals(View.INVISIBLE, SideMenu.sideMenuView.getVisibility());
        assertTrue(SideMenu.GetSideMenuLastVisibleStatus());

        SideMenu.DisableButtonsInSideMenu();
        pass(10);
        assertFalse(find(R.id.arrow_left_button).isEnabled());
        SideMenu.EnableButtonsInSideMenu();
        pass(10);
        assertTrue(find(R.id.arrow_left_button).isEnabled());

        // DisableSideMenu removes the menu view and clears the field, while DestroySideMenu
        // empties both lists.
        SideMenu.DisableSideMenu();
        pass(10);
        assertNull(SideMenu.sideMenuView);
        assertNull(find(R.id.arrow_left_button));
        SideMenu.DestroySideMenu();
        assertTrue(SideMenu.sideMenuList.isEmpty());
        assertTrue(SideMenu.enabledSideMenuList.isEmpty());
    }

    @Test
    public void arrowsOpenAndCloseTheMenuAndSwap() {
        enableAndShow(0, 1);
        // Tag 0's badge is set while the menu is closed, so the main badge can be checked on both
        // sides of an open.
        SideMenu.IncrementNotificationBadge(2, 0);
        pass(10);
        find(R.id.arrow_left_button).performClick();
        pass(600);
        assertEquals(0, SideMenu.sideMenuView.getX(), 0);
        assertEquals(View.INVISIBLE, find(R.id.arrow_left_button).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.arrow_right_button).getVisibility());
        // While the menu is open, the main badge is hidden and the right arrow takes the left
        // arrow's place.
        assertEquals(View.INVISIBLE, find(R.id.main_notification_badge).getVisibility());

        find(R.id.arrow_right_button).performClick();
        pass(600);
        assertEquals(96, SideMenu.sideMenuView.getX(), 0);
        assertEquals(View.VISIBLE, find(R.id.arrow_left_button).getVisibility());
        TextView badge = find(R.id.main_notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Closing brings the main badge back with its count of 2.
        assertEquals("2", badge.getText());
        // Each arrow tap reports exactly one tap callback and nothing else.
        assertCalls("nativeSideMenuTapCallback()", "nativeSideMenuTapCallback()");
    }

    @Test
    public void tapOnRowSendsItsTagAndALockedRowSendsNone() {
        enableAndShow(0, 1);
        inRow(1, R.id.menu_button).performClick();
        pass(600);
        // A row tap sends the tap callback first, then the button callback with the row's tag.
        assertCalls("nativeSideMenuTapCallback()", "nativeSideMenuButtonCallback(1)");

        // With the third value 3 below the second value 5, the row locks and shows 5; with 5 and 5
        // it unlocks.
        SideMenu.UpdateLockStatusForFeature(0, 5, 3);
        pass(10);
        assertTrue(row(0).getLockedStatus());
        assertEquals(View.VISIBLE, inRow(0, R.id.menu_button_locked).getVisibility());
        assertEquals("5", ((TextView) inRow(0, R.id.locked_level)).getText());
        NativeEngine.calls.clear();
        inRow(0, R.id.menu_button).performClick();
        pass(600);
        // A locked row sends only the tap callback, with no button callback.
        assertCalls("nativeSideMenuTapCallback()");

        SideMenu.UpdateLockStatusForFeature(0, 5, 5);
        pass(10);
        assertFalse(row(0).getLockedStatus());

        // a locked row's view recycled for the other button
        SideMenu.UpdateLockStatusForFeature(0, 5, 3);
        pass(10);
        RecyclerView rows = find(R.id.recyclelayout);
        SidemenuAdapter.MyViewHolder holder = (SidemenuAdapter.MyViewHolder) rows.getChildViewHolder(row(0));
        // Binding the locked row's holder to position 1 must clear the lock and hide the level
        // text, so a recycled view does not carry the lock to the unlocked button.
        SideMenu.sidemenuListAdapter.bindViewHolder(holder, 1);
        assertFalse(holder.sideMenuButton.getLockedStatus());
        assertEquals(View.INVISIBLE, holder.locklevelText.getVisibility());
    }

    @Test
    public void badgeCountsGoUpAndDownButNotBelowZero() {
        enableAndShow(1);
        SideMenu.IncrementNotificationBadge(3, 1);
        pass(10);
        TextView badge = find(R.id.main_notification_badge);
        assertEquals("3", badge.getText());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", ((TextView) inRow(1, R.id.notification_badge)).getText());

        SideMenu.DecrementSlideMenuBadgeCount(1, 1);
        pass(10);
        assertEquals("2", badge.getText());
        assertEquals("2", ((TextView) inRow(1, R.id.notification_badge)).getText());

        // 2 - 5 would be -3, so the count stops at 0 and both badges hide.
        SideMenu.DecrementSlideMenuBadgeCount(5, 1);
        pass(10);
        assertEquals("0", badge.getText());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(View.INVISIBLE, inRow(1, R.id.notification_badge).getVisibility());
        // Index 0, since tag 1 is the only enabled entry.
        assertEquals(0, SideMenu.enabledSideMenuList.get(0).getButton_notificationbadge());
    }

    @Test
    public void eachRowAndTheMenuBadgeShowTheirOwnCountsAndTexts() {
        enableAndShow(0, 1);
        SideMenu.IncrementNotificationBadge(2, 0);
        SideMenu.SetProgressTextForFeatureBtnType(0, "1/3");
        SideMenu.SetProgressTextForFeatureBtnType(1, "4/10");
        // Hiding and showing rebinds the rows, so the counts and texts have to survive a rebind.
        SideMenu.HideSlideMenu();
        SideMenu.ShowSlideMenu();
        pass(100);
        assertEquals("2", ((TextView) inRow(0, R.id.notification_badge)).getText());
        assertEquals(View.VISIBLE, inRow(0, R.id.notification_badge).getVisibility());
        assertEquals(View.INVISIBLE, inRow(1, R.id.notification_badge).getVisibility());
        assertEquals("1/3", ((TextView) inRow(0, R.id.metaticketbadge)).getText());
        assertEquals("4/10", ((TextView) inRow(1, R.id.metaticketbadge)).getText());
        TextView badge = find(R.id.main_notification_badge);
        assertEquals("2", badge.getText());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void progressTextShowsOnTheRow() {
        enableAndShow(1);
        SideMenu.SetProgressTextForFeatureBtnType(1, "4/10");
        pass(10);
        TextView text = inRow(1, R.id.metaticketbadge);
        assertEquals("4/10", text.getText());
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    void assertShows(String drawable, ImageButton image) {
        // Compares the resource id the drawable was created from with the id of the drawable named
        // here, looked up in the app's package.
        assertEquals(activity.getResources().getIdentifier(drawable, "drawable",
                activity.getPackageName()), shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void animationOpensMenuPlaysCustomFramesThenIdlesAndCloses() {
        enableAndShow(0, 1);
        // The animation opens the menu, reporting one tap callback, and swaps the row's image to
        // its custom frame.
        SideMenu.ShowAnimationInSlideMenu(1);
        pass(10);
        ImageButton image = inRow(1, R.id.menu_button);
        assertShows("book_shelf_custom", image);
        assertCalls("nativeSideMenuTapCallback()");
        // After a second the image turns to the idle frame; three seconds later the menu closes,
        // giving the second tap callback.
        pass(1000);
        assertShows("book_shelf_idle", image);
        pass(3000);
        assertCalls("nativeSideMenuTapCallback()", "nativeSideMenuTapCallback()");

        SideMenu.ShowAnimationInSlideMenuWithDuration(0, 2.5f);
        pass(10);
        image = inRow(0, R.id.menu_button);
        assertShows("daily_quest_custom", image);
        pass(1000);
        assertShows("daily_quest_idle", image);
    }

    @Test
    public void toasterShowsTheTextThenFades() {
        enableAndShow(0);
        SideMenu.ShowSlideMenuToasterWithMsg("Bonus!");
        pass(100);
        View toaster = find(R.id.toasterlayout);
        assertEquals(View.VISIBLE, toaster.getVisibility());
        assertEquals("Bonus!", ((TextView) find(R.id.message_toaster)).getText());
        // Twenty seconds is enough for the toaster to fade and hide.
        pass(20000);
        assertEquals(View.INVISIBLE, toaster.getVisibility());

        SideMenu.ShowSlideMenuToasterWithMsg("Again");
        pass(100);
        assertEquals(View.VISIBLE, toaster.getVisibility());
        // Showing again puts alpha back to 1, so a faded toaster does not come back transparent.
        assertEquals(1, toaster.getAlpha(), 0);
    }

    @Test
    public void questProgressSlidesOutHidesMenuThenComesBack() {
        enableAndShow(0);
        float hidden = ProgressSlider.progressSliderView.getX();
        // With a total of 5 and 2 done, the text reads "2/5", and the fraction 0.4 reads back as
        // progress 40.
        ProgressSlider.ShowSlideMenuProgress("Win 5 hands", "5", "2", 0.4f);
        pass(600);
        assertEquals("2/5", ((TextView) find(R.id.progress_text)).getText());
        assertEquals("Win 5 hands", ((TextView) find(R.id.quest_description_text)).getText());
        assertEquals(40, ((ProgressBar) find(R.id.quest_progress_meter)).getProgress());
        assertEquals(0, ProgressSlider.progressSliderView.getX(), 0);
        // The slider moves to x = 0, and the menu hides while the slider is out.
        assertEquals(View.INVISIBLE, SideMenu.sideMenuView.getVisibility());

        // Three seconds later the slider is back at its hidden x and the menu shows again.
        pass(3000);
        assertEquals(hidden, ProgressSlider.progressSliderView.getX(), 0);
        assertEquals(View.VISIBLE, SideMenu.sideMenuView.getVisibility());
    }

    @Test
    public void messageBoxSlidesOutWithoutProgress() {
        enableAndShow(0);
        float hidden = ProgressSlider.progressSliderView.getX();
        ProgressSlider.ShowSlideMenuMessageBoxWithMsg("Come back tomorrow");
        pass(600);
        assertEquals("Come back tomorrow", ((TextView) find(R.id.message_text)).getText());
        // A message has no progress, so the meter hides and the progress text is cleared.
        assertEquals(View.INVISIBLE, find(R.id.quest_progress_meter).getVisibility());
        assertEquals("", ((TextView) find(R.id.progress_text)).getText().toString());
        assertEquals(0, ProgressSlider.progressSliderView.getX(), 0);
        pass(3000);
        assertEquals(hidden, ProgressSlider.progressSliderView.getX(), 0);
    }
}
