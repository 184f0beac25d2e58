package com.calnolin.bestbetvideopoker;

import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Serves the files under rootDir over HTTP on localhost. It can start again after stop().
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer {

    public SimpleWebServer(int port, String rootDir) {
        // Bound to localhost, so only this device can connect.
        super("localhost", port, new File(rootDir), true);
    }

    @Override
    public void start() {
        try {
            super.start();
        } catch (IOException e) {
            // A failed start, such as a port in use, is logged and swallowed, and the caller gets
            // no exception.
            Log.e("SimpleWebServer", "start failed", e);
        }
    }
}
