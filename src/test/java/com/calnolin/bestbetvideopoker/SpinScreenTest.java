/*
 * Tests the spin-game screen. CreateView is expected to serve the downloaded game from the files
 * directory on port 8080, load it in an XWalkView, and attach the view to SpinScreen.layout once
 * the engine hears nativeGameLoaded(). Each test starts from a freshly launched activity with one
 * page written under SPINGAMES/R7HTML, and reads the loaded URLs back from the XWalkView log tag.
 * Pages are fetched on a background thread and report on the UI thread, so tests alternate real
 * sleeps with main-looper idling. The recorded calls and the log are reset before each test, and
 * the view is destroyed after it.
 */
package com.calnolin.bestbetvideopoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calnolin.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpinScreenTest {
    /**
     * The query holds = and & so the test can see how the loaded URL is encoded.
     */
    static final String GAME = "http://localhost:8080/R7HTML/index.html?a=1&b=2";
    BestBetVideoPoker activity;

    @Before
    public void downloadGame() throws IOException {
        // The engine's call list and the Robolectric log are both static and outlive a test, and
        // the index-based checks on them expect them empty at the start.
        NativeEngine.calls.clear();
        ShadowLog.clear();
        activity = Robolectric.buildActivity(BestBetVideoPoker.class).setup().get();
        // The file's path below SPINGAMES matches the path in the URL, so the server answers it
        // with 200.
        File page = new File(activity.getFilesDir(), "SPINGAMES/R7HTML/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html>spin</html>".getBytes());
    }

    @After
    public void destroy() {
        // Destroying the view also stops the server, so the port is free for the next test's
        // CreateView.
        SpinScreen.DestroyView();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the UI thread run until the engine has heard the call, or five seconds pass
    static void awaitCall(String call) throws InterruptedException {
        // The sleep gives the fetch thread real time, and each idle runs any result it has posted
        // to the main looper.
        for (int i = 0; i < 500 && !NativeEngine.calls.contains(call); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(call + " in " + NativeEngine.calls, NativeEngine.calls.contains(call));
    }

    static List<String> loads() {
        List<String> urls = new ArrayList<String>();
        // Each entry is logged as "load <url>", so removing the prefix gives the URLs in load
        // order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XWalkView"))
            urls.add(item.msg.replaceFirst("^load ", ""));
        return urls;
    }

    static int status() throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://localhost:8080/R7HTML/index.html").openConnection();
        try {
            // With nothing listening on the port this throws IOException instead of returning a
            // code, which assertRefused relies on.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    static void open() throws InterruptedException {
        SpinScreen.CreateView(GAME, 600, 800);
        awaitCall("nativeGameLoaded()");
    }

    @Test
    public void createViewServesTheGameAndShowsItOnceLoaded() throws Exception {
        open();
        // The first load is the game, with its query percent-encoded: "a=1&b=2" becomes
        // "a%3D1%26b%3D2".
        assertEquals("http://localhost:8080/R7HTML/index.html?a%3D1%26b%3D2", loads().get(0));
        XWalkView game = SpinScreen.mXWalkView;
        assertSame(SpinScreen.layout, game.getParent());
        assertEquals(600, game.getLayoutParams().width);
        assertEquals(800, game.getLayoutParams().height);
        // Only the game is left in the layout; the logo that a failed load keeps is no longer a
        // child.
        assertEquals(1, SpinScreen.layout.getChildCount());
        assertEquals(200, status());
    }

    @Test
    public void aMissingPageIsNotShownAndOtherUrlsPassUnchanged() throws Exception {
        SpinScreen.CreateView("http://localhost:8080/R7HTML/missing.html?a=1", 600, 800);
        // No call is expected to arrive here, so the loop waits a fixed half second instead of
        // polling for one.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("http://localhost:8080/R7HTML/missing.html?a=1", loads().get(0));
        // The 404 goes to onReceivedLoadError, so the view stays detached, the logo stays up and
        // nativeGameLoaded() is never recorded.
        assertNull(SpinScreen.mXWalkView.getParent());
        assertTrue(SpinScreen.logo.isAttachedToWindow());
        assertTrue(NativeEngine.calls.isEmpty());
    }

    @Test
    public void pageMessagesReachTheEngine() throws Exception {
        open();
        // The second load is a script that forwards each posted message to the interOps bridge.
        assertTrue(loads().get(1).contains("window.interOps.Callback(event.data)"));
        Object bridge = SpinScreen.mXWalkView.getJavascriptInterface("interOps");
        // With no script engine, the test calls the bridge's Callback through reflection, as the
        // page's listener would.
        bridge.getClass().getMethod("Callback", String.class).invoke(bridge, "spin-done");
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because index 0 holds the nativeGameLoaded() call from open().
        assertEquals("nativeJSCallBack(spin-done)", NativeEngine.calls.get(1));
    }

    @Test
    public void engineMessagesGoToThePageAsScripts() throws Exception {
        open();
        SpinScreen.SetSlotMachineConfig("setConfig({lines:9})");
        SpinScreen.SetVolume(0);
        SpinScreen.SetVolume(2);
        SpinScreen.PostMessagesToRSMachine("{event:'spin'}");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> loads = loads();
        // Loads 0 and 1 are the game and the listener script; each call here adds one javascript:
        // URL, in call order.
        assertEquals("javascript:setConfig({lines:9})", loads.get(2));
        assertTrue(loads.get(3).contains("volume: false"));
        // Volume 0 turns the sound off and 2 turns it on.
        assertTrue(loads.get(4).contains("volume: true"));
        assertEquals("javascript:window.postMessage(JSON.stringify({event:'spin'}), \"*\");",
                loads.get(5));
    }

    @Test
    public void hideShowPauseResumeReloadAndDestroy() throws Exception {
        open();
        XWalkView first = SpinScreen.mXWalkView;
        // LoadGame while a game is already loaded keeps the same view.
        SpinScreen.LoadGame();
        SpinScreen.HideView();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, SpinScreen.mXWalkView);
        assertEquals(View.GONE, SpinScreen.layout.getVisibility());
        SpinScreen.ShowView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isShown());

        SpinScreen.onPause();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing drops the view and stops the server; resuming brings the server back.
        assertNull(SpinScreen.mXWalkView);
        assertFalse(first.isAttachedToWindow());
        assertRefused();
        SpinScreen.onResume();
        assertEquals(200, status());

        // Cleared so awaitCall waits for the reload's own nativeGameLoaded() rather than the one
        // left from open().
        NativeEngine.calls.clear();
        SpinScreen.Reload();
        awaitCall("nativeGameLoaded()");
        // Reload builds a new view instead of reusing the first.
        assertNotSame(first, SpinScreen.mXWalkView);

        View layout = SpinScreen.layout;
        SpinScreen.DestroyView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(layout.getParent());
        assertRefused();
    }

    /**
     * Passes only when connecting to port 8080 fails.
     */
    static void assertRefused() {
        try {
            status();
        } catch (IOException refused) {
            return;
        }
        throw new AssertionError("port 8080 still answers");
    }
}
