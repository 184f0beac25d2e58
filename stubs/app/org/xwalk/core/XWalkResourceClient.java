/*
 * Stand-in for Crosswalk's web view (org.xwalk.core), a renderer that is not rebuilt here: the
 * client that hears how a load went.
 */
package org.xwalk.core;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description,
            String failingUrl) {
    }
}
