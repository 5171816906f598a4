/*
 * Hosts the portal page in a WebView that serves only bundled shell assets. Navigations to action/
 * URLs become callbacks on the UI thread. Java pushes state by calling renderPortal with the JSON
 * model, after replaying the news scripts between beginNews and commitNews whenever the feed
 * object changes. render may run before loading finishes; the model is kept and painted from
 * onPageFinished.
 */
package tech.calnolix.portal;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Rendu en HTML/CSS/JS local. La page est chargée depuis des assets
 * explicitement routés ; aucune origine distante, aucun accès au stockage ou aux
 * ressources de l’appareil ne sont activés.
 */
final class Dashboard extends WebView {
    private static final String BASE = "https://appassets.androidplatform.net/";
    private static final String INDEX = BASE + "shell/index.html";
    /**
     * ready holds only while the index page is loaded. model is the last JSON text. sent is the
     * feed already replayed into this page, compared with news by identity.
     */
    private boolean ready; private String model = ""; private StudioNews.Feed news, sent;

    Dashboard(Context context, Consumer<String> action) {
        super(context); setBackgroundColor(Color.rgb(13, 10, 19)); setOverScrollMode(OVER_SCROLL_NEVER);
        WebSettings s = getSettings(); s.setJavaScriptEnabled(true); s.setAllowFileAccess(false);
        s.setAllowContentAccess(false); s.setGeolocationEnabled(false); s.setDomStorageEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Actions are accepted only from a top-level navigation while the index is shown.
                // The callback is posted to run later, not inside the WebView callback.
                if (request.isForMainFrame() && INDEX.equals(view.getUrl()) && url.startsWith(BASE + "action/")) {
                    post(() -> action.accept(url.substring((BASE + "action/").length())));
                }
                // Returning true cancels every navigation, action links included, so the page
                // never leaves the index.
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(BASE + "shell/") && "GET".equals(request.getMethod())) {
                    String asset = url.substring(BASE.length());
                    // Only flat, lowercase alphanumeric names with these extensions are served.
                    // Other URLs, non-GET requests and missing assets fall through to an empty
                    // 403.
                    if (asset.matches("shell/[a-z0-9]+[.](html|css|js|webp|woff2)")) {
                        String ext = asset.substring(asset.lastIndexOf('.') + 1);
                        String type = ext.equals("js") ? "application/javascript" : ext.equals("webp") ? "image/webp"
                                : ext.equals("woff2") ? "font/woff2" : "text/" + ext;
                        try { return new WebResourceResponse(type, ext.equals("webp") || ext.equals("woff2") ? null : "UTF-8", context.getAssets().open(asset)); }
                        catch (IOException ignored) {}
                    }
                }
                return new WebResourceResponse("text/plain","UTF-8",403,"Forbidden",Collections.emptyMap(),new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageFinished(WebView view, String url) {
                // A reload clears sent, so the fresh page receives the news again before the
                // model.
                ready = INDEX.equals(url); sent = null; if (ready) paintModel();
            }
        });
        loadUrl(INDEX);
    }

    void render(JSONObject value, StudioNews.Feed feed) {
        String next = value.toString();
        // Skips repainting when both the model text and the feed object are unchanged.
        if (next.equals(model) && feed == news) return;
        news = feed; model = next; paintModel();
    }

    private void paintModel() {
        if (!ready || model.isEmpty()) return;
        if (news != sent) {
            evaluateJavascript("window.beginNews()", null);
            for (String script : news.scripts) evaluateJavascript(script, null);
            evaluateJavascript("window.commitNews()", null); sent = news;
        }
        evaluateJavascript("window.renderPortal(" + model + ")", null);
    }
}
