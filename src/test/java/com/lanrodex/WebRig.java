/*
 * Plays the browser engine and a tracking phone for WebViewTest. Engine shadows WebView so that
 * getTitle and evaluateJavascript return the values show() stores in static fields. show() then
 * walks the WebView's client through a page load, and request() builds a navigation request.
 * positions() posts fixes to the race server so that a later GPX fetch has data.
 */
package com.lanrodex;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The browser engine's part for WebViewTest: the shown page's title and meta tags, and its requests. */
public final class WebRig {
    private WebRig() {
    }

    /** ShadowWebView that answers the page's title and the app's scripts (shareable, root_navigation) as the engine would. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * These fields are static, so every WebView shares them, and show() sets them before any
         * client callback reads them.
         */
        static String title, shareable;
        static boolean root;

        @Implementation
        protected String getTitle() {
            return title;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // A script without "shareable" is taken as the root_navigation query and answers the
            // JSON string "S" or "N". The shareable query answers a quoted string or the bare
            // null, the way evaluateJavascript reports JSON values.
            String value = !script.contains("shareable") ? (root ? "\"S\"" : "\"N\"") : shareable == null ? "null" : "\"" + shareable + "\"";
            // The answer is posted to the main looper, so it arrives only when that looper runs.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    /** The engine shows a page: history, onPageStarted, onPageFinished and the script answers. */
    static void show(WebView web, String url, String title, String shareable, boolean root) {
        Engine.title = title;
        Engine.shareable = shareable;
        Engine.root = root;
        // The cast holds only while Engine is the registered shadow, as WebViewTest's @Config
        // makes it.
        Engine engine = (Engine) org.robolectric.shadow.api.Shadow.extract(web);
        engine.pushEntryToHistory(url);
        engine.getWebViewClient().onPageStarted(web, url, null);
        engine.getWebViewClient().onPageFinished(web, url);
        launcher.Host.step(0);
    }

    /** A main-frame navigation request, as the engine hands it to shouldOverrideUrlLoading. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Sends the race server a positions call for a boat token, as a tracking phone does. */
    static void positions(String token, String positions) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.regatta.example/api/v3").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // token and positions go in unescaped, so positions must already be JSON array text.
            out.write(("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"positions\",\"params\":{\"token\":\"" + token + "\",\"positions\":" + positions + "}}").getBytes("UTF-8"));
        }
        if (c.getResponseCode() != 200) throw new IllegalStateException("positions " + c.getResponseCode());
        c.getInputStream().readAllBytes();
    }
}
