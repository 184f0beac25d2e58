package com.calnolin.bestbetvideopoker;

/**
 * Keeps whether a web view is up over the game.
 */
public class MiscManager {
    /**
     * Starts false until WebViewActive sets it.
     */
    static boolean webViewActive;

    public static void WebViewActive(boolean active) {
        webViewActive = active;
    }
}
