package com.elbedor.android.host;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the device's web engine behind WebView, which Robolectric lacks (its WebView only records
 * the URLs it is given). {@link #load(WebView)} does what the engine does with the URLs the app gave the view
 * since the last call: a page is fetched (through the client's shouldInterceptRequest, else from its URL) between
 * onPageStarted and onPageFinished and enters the history; a link to an anchor of the shown page moves there; a
 * javascript: URL is run when it calls a method of an interface the app added, with a string or
 * document.getElementById('id').innerHTML of the shown page as its argument (no such element: a script error,
 * no call), on the bridge's own thread. The tests call it where the device would be loading.
 */
public final class HostWebView {

    private static final Pattern CALL = Pattern.compile("javascript:\\s*(?:window\\.)?(\\w+)\\.(\\w+)\\((.*)\\)\\s*;?\\s*", Pattern.DOTALL);
    private static final Pattern INNER_HTML = Pattern.compile("document\\.getElementById\\(\\s*['\"]([^'\"]+)['\"]\\s*\\)\\.innerHTML");
    private static final Pattern STRING = Pattern.compile("'([^']*)'|\"([^\"]*)\"");

    /** The document each view shows: its URL (with the anchor moved to) and its HTML. */
    private static final Map<WebView, String[]> shown = new WeakHashMap<>();

    private HostWebView() {
    }

    /** Loads what the app asked for until the view has nothing new (call on the main thread). */
    public static void load(WebView view) throws Exception {
        ShadowWebView web = shadowOf(view);
        for (int step = 0; step < 50; step++) {
            String url = web.getLastLoadedUrl();
            String[] page = shown.get(view);
            if (url == null || page != null && url.equals(page[0])) {
                return;
            }
            if (url.startsWith("javascript:")) {
                run(view, url, page != null ? page[1] : "");
                // a script leaves the shown page and its URL as they were
                Bundle state = new Bundle();
                view.saveState(state);
                view.restoreState(state);
                if (page == null) {
                    return;
                }
            } else if (page != null && document(url).equals(document(page[0]))) {
                web.pushEntryToHistory(url);
                page[0] = url;
            } else {
                WebViewClient client = web.getWebViewClient();
                if (client != null) {
                    client.onPageStarted(view, url, null);
                }
                String html = fetch(view, client, url);
                web.pushEntryToHistory(url);
                shown.put(view, new String[]{url, html});
                if (client != null) {
                    client.onPageFinished(view, url);
                }
            }
        }
        throw new IllegalStateException("the page keeps loading: " + web.getLastLoadedUrl());
    }

    private static String document(String url) {
        return url.contains("#") ? url.substring(0, url.indexOf('#')) : url;
    }

    /** The page's HTML: what the client answers for the request (on the engine's thread), else the URL's content. */
    private static String fetch(final WebView view, final WebViewClient client, final String url) throws Exception {
        return HostSync.offMain(new Callable<String>() {
            @Override
            public String call() throws Exception {
                WebResourceResponse response = client != null ? client.shouldInterceptRequest(view, request(url)) : null;
                InputStream in = response != null ? response.getData() : new URL(document(url)).openStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    // A page fetched from its URL is always read here as UTF-8, whatever charset
                    // its Content-Type header or its meta tag names, while the device's engine
                    // follows those; only an intercepted response's own encoding is honoured.
                    return out.toString(response != null && response.getEncoding() != null ? response.getEncoding() : "UTF-8");
                } finally {
                    in.close();
                }
            }
        });
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /** Runs a call of an added interface's method; anything else the stand-in does not run. */
    private static void run(WebView view, String script, String html) throws Exception {
        Matcher call = CALL.matcher(script);
        if (!call.matches()) {
            System.err.println("HostWebView: script not run: " + script);
            return;
        }
        final Object target = shadowOf(view).getJavascriptInterface(call.group(1));
        String arg = call.group(3).trim();
        Matcher inner = INNER_HTML.matcher(arg);
        Matcher string = STRING.matcher(arg);
        final String value;
        if (inner.matches()) {
            // The argument is cut from the page source as written, not serialized from a parsed
            // DOM as a browser's innerHTML is, so markup such as <br/> or character entities reach
            // the interface unchanged instead of normalized.
            value = innerHtml(html, inner.group(1));
        } else if (string.matches()) {
            // The quoted text is passed as it stands: backslash escapes such as \n are not decoded
            // as JavaScript would decode them.
            value = string.group(1) != null ? string.group(1) : string.group(2);
        } else {
            System.err.println("HostWebView: script not run: " + script);
            return;
        }
        if (target == null || value == null) {
            return;
        }
        for (final Method m : target.getClass().getMethods()) {
            if (m.getName().equals(call.group(2)) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == String.class) {
                HostSync.offMain(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        return m.invoke(target, value);
                    }
                });
                return;
            }
        }
    }

    /** The HTML inside the element with that id, or null if the page has none. */
    private static String innerHtml(String html, String id) {
        Matcher start = Pattern.compile("<(\\w+)[^>]*\\sid=[\"']" + Pattern.quote(id) + "[\"'][^>]*>").matcher(html);
        if (!start.find()) {
            return null;
        }
        Matcher tags = Pattern.compile("<(/?)" + start.group(1) + "[\\s>]").matcher(html);
        int depth = 1;
        int from = start.end();
        while (tags.find(from)) {
            depth += tags.group(1).isEmpty() ? 1 : -1;
            if (depth == 0) {
                return html.substring(start.end(), tags.start());
            }
            from = tags.end();
        }
        return html.substring(start.end());
    }
}
