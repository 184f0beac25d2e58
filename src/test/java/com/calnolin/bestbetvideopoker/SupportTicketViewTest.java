/*
 * Tests the support-ticket web view. LoadViewWith is expected to add a JavaScript-enabled WebView
 * to the activity's content view and set MiscManager.webViewActive, and the view's WebViewClient
 * decides which navigations go ahead. A webViewCall URL closes the view and hides the status bar
 * again. A layout listener shrinks the view while the keyboard covers more than a third of the
 * window.
 */
package com.calnolin.bestbetvideopoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTicketViewTest {
    BestBetVideoPoker activity;
    WebView view;
    WebViewClient client;

    @Before
    public void openTicket() {
        activity = Robolectric.buildActivity(BestBetVideoPoker.class).setup().get();
        SupportTicketView.LoadViewWith("https://support.invalid/ticket");
        // The view is attached through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        view = SupportTicketView.webView;
        // The client is kept so tests can feed it navigations directly.
        client = shadowOf(view).getWebViewClient();
    }

    @Test
    public void loadShowsFullScreenWebViewOfTheUrl() {
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        assertEquals("https://support.invalid/ticket", shadowOf(view).getLastLoadedUrl());
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(470, view.getLayoutParams().height);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(MiscManager.webViewActive);
    }

    @Test
    public void webViewCallClosesTheViewAndOtherNavigationsAreBlocked() {
        // True tells the WebView not to load the URL, so the page stays and the view stays
        // attached.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://support.invalid/other"));
        assertSame(view, SupportTicketView.webView);
        assertTrue(view.isAttachedToWindow());

        View decor = activity.getWindow().getDecorView();
        // Resetting the flags means the fullscreen check below proves that the close re-hides the
        // status bar.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // False is returned, yet the URL closes the view: it is detached, the static field is
        // cleared and webViewActive goes false.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://support.invalid/webViewCall?x=1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
        assertNull(SupportTicketView.webView);
        assertFalse(MiscManager.webViewActive);
        assertNotEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // A view in a 900 pixel high window that shows only visibleHeight of it
    static class KeyboardWebView extends WebView {
        final View root;
        /**
         * Starts at the full 900, meaning no keyboard.
         */
        int visibleHeight = 900;

        KeyboardWebView(BestBetVideoPoker activity) {
            super(activity);
            setLayoutParams(new FrameLayout.LayoutParams(320, 900));
            root = new View(activity);
            root.layout(0, 0, 320, 900);
        }

        @Override
        public void getWindowVisibleDisplayFrame(Rect outRect) {
            outRect.set(0, 0, 320, visibleHeight);
        }

        @Override
        public View getRootView() {
            return root;
        }
    }

    @Test
    public void keyboardOverAThirdShrinksTheViewAndLessRestoresIt() {
        KeyboardWebView keyboard = new KeyboardWebView(activity);
        // The listener sits on the original view's observer but measures the view in the static
        // field, so swapping this one in lets the fake frame drive the result.
        SupportTicketView.webView = keyboard;
        keyboard.visibleHeight = 500;
        // 900 - 500 = 400 pixels are hidden, more than 900 / 3 = 300, so the height becomes the
        // visible 500.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(500, keyboard.getLayoutParams().height);

        keyboard.visibleHeight = 650;
        // Only 250 pixels are hidden, under 300, so the height goes back to the root's 900.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(900, keyboard.getLayoutParams().height);
    }
}
