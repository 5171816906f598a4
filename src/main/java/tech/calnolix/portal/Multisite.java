/*
 * Hosts the site's multisite editor in a locked-down WebView: begin clears the session cookie and
 * then POSTs a ticket to the entry page, and close tears everything down. The WebViewClient lets
 * the main frame load only approved paths on the site's own host. Other main-frame links open in
 * an external browser only after a user gesture, and everything else gets an empty 403. The
 * overridden chooser starts a document picker under a cycling request code. The activity must then
 * route its result to imageResult, which checks the returned content URIs and answers the page
 * through finishPicker. The volatile gone flag shared by all of these stops further work once
 * close has run.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class Multisite extends WebView {
    /**
     * Entry page that begin POSTs the ticket to; onPageFinished and onReceivedHttpError treat this
     * URL specially.
     */
    private static final String ENTRY = "https://studio.example/multisite/ouvrir.php";
    private static final String ROOT = "https://studio.example/";
    /**
     * Default accepted image MIME types. onShowFileChooser compares selectedTypes to this array by
     * reference to pick the intent's base type.
     */
    private static final String[] TYPES = {"image/jpeg", "image/png", "image/webp"};
    /**
     * Empty value with Max-Age=0, so setting it deletes the __Host- session cookie.
     */
    private static final String EXPIRE = "__Host-UXMultisite=; Path=/; Secure; HttpOnly; Max-Age=0";
    /**
     * Static, so request codes keep advancing across instances; the first chooser gets 41001.
     */
    private static final AtomicInteger sequence = new AtomicInteger(41000);

    private final Activity activity;
    private final Runnable failure;
    private final EditorChrome chrome;
    private ValueCallback<Uri[]> picker;
    /**
     * Request code of the open chooser, or -1 when none is open; imageResult ignores results for
     * any other code.
     */
    private int pending = -1;
    private String[] selectedTypes = TYPES;
    private boolean multiple;
    private boolean entered;
    /**
     * Volatile because shouldInterceptRequest runs off the UI thread, and the cookie callback also
     * reads it.
     */
    private volatile boolean gone;

    Multisite(Activity activity, Runnable failure) {
        super(activity);
        this.activity = activity;
        this.failure = failure;
        // Stays hidden until onPageFinished sees an allowed page.
        setVisibility(View.INVISIBLE);
        setSaveEnabled(false);
        setSaveFromParentEnabled(false);
        WebSettings settings = getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> { });

        chrome = new EditorChrome(activity, "https://studio.example", "/multisite/edition/") {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             WebChromeClient.FileChooserParams parameters) {
                // Returning false leaves the chooser unhandled, so a second chooser can't
                // overwrite a pending callback and pages outside the editor get none.
                if (!editor() || picker != null) {
                    return false;
                }
                multiple = parameters.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
                // Only single and multiple open modes are served; MODE_SAVE and any other mode are
                // declined.
                if (!multiple && parameters.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN) {
                    return false;
                }
                // Any video or .mp4 accept type switches the whole picker to MP4 only; otherwise
                // the three image types apply.
                selectedTypes = wantsVideo(parameters.getAcceptTypes()) ? new String[] {"video/mp4"} : TYPES;
                picker = callback;
                // Request codes cycle within a private range so stale results can be told apart.
                pending = sequence.updateAndGet(current -> current >= 45999 ? 41001 : current + 1);
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(selectedTypes == TYPES ? "image/*" : "video/mp4")
                        .putExtra(Intent.EXTRA_MIME_TYPES, selectedTypes)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
                try {
                    activity.startActivityForResult(intent, pending);
                } catch (RuntimeException ignored) {
                    // If no activity can handle the intent, the page's callback is answered with
                    // null and state is reset; returning true still marks it handled because the
                    // callback has already been used.
                    finishPicker(null);
                    notice("Sélection d’image indisponible.");
                }
                return true;
            }
        };
        setWebChromeClient(chrome);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (gone) {
                    return true;
                }
                if (!request.isForMainFrame()) {
                    // Subframes may only navigate to about:srcdoc or about:blank.
                    return !localFrame(request.getUrl().toString());
                }
                String next = request.getUrl().toString();
                if (allowed(next, true)) {
                    return false;
                }
                // Only user-initiated GETs to an https URL with a host and no user info go to an
                // external browser. A failed parse or a missing handler
                // (ActivityNotFoundException) falls through to the notice.
                if (request.hasGesture() && "GET".equals(request.getMethod())) {
                    try {
                        URI uri = new URI(next);
                        if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                                && uri.getRawUserInfo() == null) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(next))
                                    .addCategory(Intent.CATEGORY_BROWSABLE));
                            return true;
                        }
                    } catch (Exception ignored) { }
                    notice("Ce lien ne peut pas être ouvert.");
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (gone) {
                    return forbidden();
                }
                // Returning null lets the WebView load normally. Subresources may use any path on
                // the host, inline frames, or linkedVideo URLs on any host.
                if (allowed(request.getUrl().toString(), request.isForMainFrame())
                        || !request.isForMainFrame() && localFrame(request.getUrl().toString())
                        || linkedVideo(request)) {
                    return null;
                }
                return forbidden();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Catches main-frame loads that arrive through redirects or postUrl, which
                // shouldOverrideUrlLoading doesn't see.
                if (!allowed(url, true)) {
                    stopLoading();
                    fail();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (gone || !allowed(url, true)) {
                    return;
                }
                // The first allowed page after the POSTed entry clears history, so back can't
                // return to the entry or resubmit it.
                if (!entered && !ENTRY.equals(url)) {
                    entered = true;
                    clearHistory();
                }
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    fail();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                // HTTP errors count as a failure only for the entry request; later pages can show
                // their own error pages.
                if (request.isForMainFrame() && ENTRY.equals(request.getUrl().toString())) {
                    fail();
                }
            }
        });
    }

    static boolean wantsVideo(String[] types) {
        if (types != null) {
            for (String type : types) {
                if (type != null && type.toLowerCase(Locale.ROOT).matches(".*(video/|[.]mp4).*")) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean localFrame(String url) {
        return "about:srcdoc".equals(url) || "about:blank".equals(url);
    }

    static boolean linkedVideo(WebResourceRequest request) {
        Uri url = request.getUrl();
        // Accepts https GET subresources on any host whose path ends in .mp4 or .webm,
        // case-insensitively.
        return !request.isForMainFrame()
                && "GET".equals(request.getMethod())
                && "https".equals(url.getScheme())
                && url.getHost() != null
                && url.getUserInfo() == null
                && url.getPath() != null
                && url.getPath().toLowerCase(Locale.ROOT).matches(".*[.](mp4|webm)");
    }

    // Accepts only normalized paths on the site's own host, without encoded separators or dots.
    static boolean allowed(String value, boolean protectedPage) {
        if (value == null || !value.startsWith(ROOT)) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            // Comparing with the normalized path rejects dot segments: ROOT + "multisite/../x"
            // normalizes to "/x" and fails. The query string is never checked.
            return "studio.example".equals(uri.getRawAuthority())
                    && path.equals(uri.normalize().getRawPath())
                    && !path.matches("(?i).*%(?:00|25|2e|2f|5c).*")
                    && (!protectedPage || path.startsWith("/multisite/")
                    || path.startsWith("/sites/") || path.startsWith("/modeles/"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Empty body with status 403, used for every blocked request.
     */
    private WebResourceResponse forbidden() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private boolean editor() {
        String current = getUrl();
        // getUrl may be null; allowed returns false first, so startsWith never runs on null.
        return !gone && allowed(current, true) && current.startsWith(ROOT + "multisite/");
    }

    private void fail() {
        // Posted to the UI thread and checked again there, so failure never runs after close.
        post(() -> {
            if (!gone) {
                failure.run();
            }
        });
    }

    void begin(String ticket) {
        // The ticket must be exactly 64 lowercase hex characters, which also keeps the form body
        // free of characters needing URL encoding.
        if (!ticket.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException();
        }
        // The POST waits for the cookie deletion callback, so the entry request goes out without
        // the old session value.
        CookieManager.getInstance().setCookie(ROOT, EXPIRE, done -> {
            if (gone) {
                return;
            }
            byte[] body = ("ticket=" + ticket).getBytes(StandardCharsets.US_ASCII);
            postUrl(ENTRY, body);
        });
    }

    private void notice(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private void finishPicker(Uri[] result) {
        ValueCallback<Uri[]> callback = picker;
        // State is cleared before the callback runs, so a new chooser opened from inside it isn't
        // rejected.
        picker = null;
        pending = -1;
        if (callback != null) {
            callback.onReceiveValue(result);
        }
    }

    boolean imageResult(int request, int result, Intent data) {
        // False means the result belongs to someone else and the caller should keep dispatching
        // it.
        if (picker == null || request != pending) {
            return false;
        }
        Uri[] values = null;
        // A cancelled pick or a page that is no longer the editor answers null without a notice.
        if (editor() && result == Activity.RESULT_OK && data != null) {
            try {
                ArrayList<Uri> found = new ArrayList<>();
                ClipData clip = data.getClipData();
                if (clip == null) {
                    // A single pick comes through getData, which may be null. A null URI fails the
                    // check below and the pick is rejected.
                    found.add(data.getData());
                } else {
                    for (int index = 0; index < clip.getItemCount(); index++) {
                        found.add(clip.getItemAt(index).getUri());
                    }
                }
                // Every URI must be a content URI from another app's provider, readable by this
                // process, and of a selected MIME type. Two URIs in single mode are rejected.
                if (!found.isEmpty() && (multiple || found.size() == 1) && found.stream().allMatch(uri ->
                        uri != null && "content".equals(uri.getScheme()) && uri.getAuthority() != null
                                && !uri.getAuthority().startsWith(activity.getPackageName())
                                && activity.checkUriPermission(uri, Process.myPid(), Process.myUid(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED
                                && Arrays.asList(selectedTypes).contains(activity.getContentResolver().getType(uri)))) {
                    values = found.toArray(new Uri[0]);
                }
            } catch (RuntimeException ignored) {
            }
            // A rejection or a thrown SecurityException answers null and shows a notice.
            if (values == null) {
                notice("Choisissez un fichier accessible dans le format demandé.");
            }
        }
        finishPicker(values);
        return true;
    }

    boolean guard(boolean ready, Runnable open) {
        // The liveness check passed to chrome.guard turns false once close has run.
        return chrome.guard(this, ready, () -> !gone, open);
    }

    /**
     * Returns true when it consumed the back press.
     */
    boolean back() {
        if (!canGoBack()) {
            return false;
        }
        goBack();
        return true;
    }

    /**
     * Static so the cookie can be cleared without an instance; no callback waits for it.
     */
    static void expire() {
        CookieManager.getInstance().setCookie(ROOT, EXPIRE, null);
    }

    void close() {
        // Set first so in-flight callbacks and intercepted requests stop, then the pending chooser
        // is cancelled.
        gone = true;
        finishPicker(null);
        stopLoading();
        clearHistory();
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        destroy();
        expire();
    }
}
