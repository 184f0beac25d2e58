/*
 * Stand-in for Crosswalk's web view (org.xwalk.core), a renderer that is not rebuilt here. An http
 * URL is fetched for real off the UI thread and the resource client hears the outcome on the UI
 * thread. There is no script engine: a javascript: URL is only logged, and the host reaches the
 * page's interfaces through getJavascriptInterface, as the page's script would.
 */
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class XWalkView extends FrameLayout {
    // Crosswalk's code for a load that failed for another reason than an HTTP status
    static final int ERROR_UNKNOWN = -1;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> javascriptInterfaces = new HashMap<String, Object>();
    private XWalkResourceClient resourceClient;
    private boolean destroyed;

    public XWalkView(Context context) {
        super(context);
    }

    /**
     * content is ignored and url is always fetched. Crosswalk renders non-null content with url as
     * its base.
     */
    public void load(final String url, String content) {
        Log.i("XWalkView", "load " + url);
        // Crosswalk runs a javascript: URL in the page. Here it is only logged.
        if (url.startsWith("javascript:"))
            return;
        new Thread(new Runnable() {
            public void run() {
                fetch(url);
            }
        }).start();
    }

    private void fetch(final String url) {
        int status;
        String description;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            status = connection.getResponseCode();
            description = connection.getResponseMessage();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream page = connection.getInputStream();
                while (page.read() != -1) {
                }
                page.close();
            }
            connection.disconnect();
        } catch (IOException e) {
            status = ERROR_UNKNOWN;
            description = e.getMessage();
        }
        final int errorCode = status;
        final String message = description;
        uiHandler.post(new Runnable() {
            public void run() {
                if (destroyed || resourceClient == null)
                    return;
                if (errorCode == HttpURLConnection.HTTP_OK) {
                    resourceClient.onDocumentLoadedInFrame(XWalkView.this, 0);
                    resourceClient.onLoadFinished(XWalkView.this, url);
                } else {
                    resourceClient.onReceivedLoadError(XWalkView.this, errorCode, message, url);
                }
            }
        });
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    public Object getJavascriptInterface(String name) {
        return javascriptInterfaces.get(name);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    // Nothing is cached: pages are fetched anew on every load
    public void clearCache(boolean includeDiskFiles) {
    }

    public void onDestroy() {
        destroyed = true;
        javascriptInterfaces.clear();
    }
}
