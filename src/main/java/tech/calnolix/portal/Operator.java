/*
 * Hosts a WebView locked to one HTTPS origin and walks it through a ticket-and-nonce login
 * exchange, page checks and optional device pairing before showing it. login() or open() sets the
 * destination and calls invalidatePage(), which bumps a generation counter, hides the view and
 * arms a 45-second timeout. The Client callbacks then check every navigation against origin and
 * destination, and onPageFinished runs JavaScript probes whose asynchronous replies count only
 * while the generation token and URL still match. Success ends in present(), which shows the page
 * and runs ready once; any mismatch or error goes through fail(), which reports once. The Chrome
 * subclass handles file choosers and capture permissions, whose results the activity must pass
 * back through imageResult() and permissions().
 */
package tech.calnolix.portal;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Operator {
    private static final String LOGIN = "/studio/portal-login.php";
    private static final String CHAT = "/studio/chat.php", VIDEO = "/visio/admin.php", AUDIO = "/vocal/anima/admin/", PAIR = "/studio/portal-pair.php";
    /**
     * IMAGES is the default picker filter; mediaTypes() returns JOURNAL_MEDIA only for the journal
     * page on one specific origin.
     */
    private static final String[] IMAGES = {"image/jpeg", "image/png", "image/webp"}, JOURNAL_MEDIA = {
        "image/jpeg", "image/png", "image/webp", "image/gif", "video/mp4", "video/webm", "video/ogg"};
    private static final String ACCESS = "La session du portail a expiré. Rouvrez votre compte Anima.";
    /**
     * Static counters shared by all instances keep request codes in separate ranges: images cycle
     * through 34001–39999 (the first call turns 34000 into 34001, and 39999 wraps to 34001),
     * permissions through 23001–32999.
     */
    private static final AtomicInteger imageSequence = new AtomicInteger(34_000), permissionsSequence = new AtomicInteger(23_000);
    private final Activity activity;
    private final WebView web;
    private final EditorChrome chrome;
    private final String origin, layout;
    /**
     * exchange holds the form body built by login() until exchange() posts it; committed is the
     * URL of the last page that passed every check, which needed() uses to scope capture grants.
     */
    private String exchange, committed;
    private volatile String destination;
    /**
     * ready runs only once, on the first page that becomes visible; paired runs after a device
     * token is stored.
     */
    private final Runnable paired, ready;
    private final BiConsumer<Boolean, String> failure;
    private final Runnable timeout = () -> fail(false, "Le portail ne répond pas. Vérifiez votre connexion puis réessayez.");
    /**
     * While exchanging is true, PortalSession.matches is told a login exchange is in progress;
     * present() clears it.
     */
    private volatile boolean exchanging;
    private boolean destroyed, failed, pairing, accepted, inspecting, multiple, videoPicker;
    /**
     * generation identifies the current page load, and every stale callback compares against it;
     * imageCode is -1 when no chooser is pending.
     */
    private int generation, imageCode = -1, permissionCode;
    private ValueCallback<Uri[]> imageCallback;
    private PermissionRequest pending;

    public Operator(Activity activity, String origin, Runnable paired, Runnable ready, BiConsumer<Boolean, String> failure) {
        var uri = URI.create(origin);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getPort() > 65535
            || uri.getPort() == 0 || !origin.equals("https://" + uri.getRawAuthority()) && !origin.equals("https://" + uri.getRawAuthority() + "/"))
            throw new IllegalArgumentException("Origine HTTPS invalide");
        this.origin = "https://" + uri.getRawAuthority();
        this.activity = activity; this.paired = paired; this.ready = ready; this.failure = failure;
        layout = asset("operator.js").replace("/*CSS*/null", JSONObject.quote(asset("operator.css")));
        web = new WebView(activity);
        // The view stays invisible until present() sees the page drawn, and saved view state is
        // disabled so nothing is restored on recreation.
        web.setVisibility(View.INVISIBLE); web.setSaveEnabled(false); web.setSaveFromParentEnabled(false);
        var settings = web.getSettings();
        settings.setUserAgentString(settings.getUserAgentString() + " AnimaPortalAndroid/1.0");
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebViewClient(new Client());
        chrome = new Chrome(activity, this.origin);
        web.setWebChromeClient(chrome);
        // Downloads are received and ignored.
        web.setDownloadListener((u, a, b, m, l) -> { });
    }

    /**
     * Reads a whole asset as UTF-8 and ends every line with '\n'; a missing asset throws
     * IllegalStateException, so the constructor fails.
     */
    private String asset(String name) {
        try (var in = new BufferedReader(new InputStreamReader(activity.getAssets().open(name), StandardCharsets.UTF_8))) {
            var text = new StringBuilder();
            for (String line; (line = in.readLine()) != null;) text.append(line).append('\n');
            return text.toString();
        } catch (IOException e) { throw new IllegalStateException("Ressource opérateur absente", e); }
    }

    private boolean trusted(String url) {
        if (url == null || url.indexOf('\\') >= 0) return false;
        try {
            var uri = URI.create(url);
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null && origin.equals("https://" + uri.getRawAuthority());
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * The chat, video and audio pages are the only ones that receive the layout script and may be
     * granted capture permissions.
     */
    private static boolean channel(String page) {
        return CHAT.equals(page) || VIDEO.equals(page) || AUDIO.equals(page) || (AUDIO + "index.php").equals(page);
    }
    private static boolean target(String page) { return channel(page) || PAIR.equals(page) || "/studio/portal-inbox.php".equals(page) || "/studio/portal-stats.php".equals(page); }

    public WebView view() { return web; }
    public void pair() { open(PAIR); }

    /**
     * The JSON must name this origin and carry a ticket of two base64url segments, the second
     * exactly 86 characters long, plus a 64-character lowercase hex verifier. Only the destination
     * is URL-encoded, since the regexes leave the other fields with URL-safe characters only.
     */
    public void login(String json, String destination) {
        if (destroyed) return;
        // This extra destination is accepted for one fixed origin only and is then loaded as
        // "/cms/".
        boolean prospects = "/studio/nexus-demandes.php".equals(destination) && Nexus.CENTRAL.equals(origin);
        if (!prospects && !target(destination) && !"/cms/".equals(destination))
            throw new IllegalArgumentException("Page opérateur inconnue");
        try {
            var object = new JSONObject(json);
            var ticket = object.getString("ticket"); var verifier = object.getString("verifier");
            if (!origin.equals(object.getString("origin")) || ticket.length() > 4096
                || !ticket.matches("[A-Za-z0-9_-]+[.][A-Za-z0-9_-]{86}") || !verifier.matches("[a-f0-9]{64}"))
                throw new IllegalArgumentException("Autorisation invalide");
            exchange = "ticket=" + ticket + "&verifier=" + verifier + "&next=" + Uri.encode(destination);
        } catch (JSONException e) { throw new IllegalArgumentException("Autorisation invalide"); }
        // invalidatePage() runs first, so replies from the previous page go stale before the new
        // destination is set.
        invalidatePage(); this.destination = prospects ? "/cms/" : PortalSession.canonical(destination);
        pairing = PAIR.equals(destination); exchanging = true; web.loadUrl(origin + LOGIN);
    }

    /**
     * Receives the evaluateJavascript result, a JSON-encoded string: JSONTokener decodes it to the
     * script text, which is then parsed for a 64-hex nonce. A "null" result fails the String cast,
     * which is caught as a RuntimeException and sent to fail(true).
     */
    private void exchange(int token, String result) {
        if (destroyed || token != generation || exchange == null || !(origin + LOGIN).equals(web.getUrl())) return;
        // exchange is cleared before posting, so a second reply for the same page cannot post the
        // body again.
        var text = exchange; exchange = null;
        try {
            var nonce = new JSONObject((String) new JSONTokener(result).nextValue()).getString("nonce");
            if (!nonce.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
            web.postUrl(origin + LOGIN, (text + "&nonce=" + nonce).getBytes(StandardCharsets.US_ASCII));
        } catch (JSONException | RuntimeException e) { fail(true, ACCESS); }
    }

    /**
     * Loads a page directly with no ticket exchange, clearing any pending exchange so that
     * onPageFinished will not expect one.
     */
    public void open(String page) {
        if (destroyed) return;
        if (!target(page)) throw new IllegalArgumentException("Page opérateur inconnue");
        exchange = null; invalidatePage(); destination = PortalSession.canonical(page);
        pairing = PAIR.equals(page); exchanging = false; web.loadUrl(origin + page);
    }

    /**
     * Applies only while the destination is "/cms/", and passes EditorChrome a check that this
     * operator has neither been destroyed nor failed.
     */
    boolean guard(boolean busy, Runnable destroy) { return "/cms/".equals(destination) && chrome.guard(web, busy, () -> !destroyed && !failed, destroy); }

    /**
     * Advancing generation makes pending JavaScript and visual-state callbacks stale. Any open
     * file chooser is cancelled with null, any pending capture request is denied, and the timeout
     * is re-armed only while the operator is live.
     */
    private void invalidatePage() {
        generation++; finishImage(null); committed = null; inspecting = false; web.setVisibility(View.INVISIBLE);
        web.removeCallbacks(timeout);
        if (!destroyed && !failed) web.postDelayed(timeout, 45_000);
        if (pending != null) { var denied = pending; pending = null; denied.deny(); }
    }

    /**
     * Runs at most once. failed is set before invalidatePage(), so the timeout is not re-armed;
     * the callback is posted so it runs after the current WebView callback returns, and it is
     * skipped if destroy() comes first.
     */
    private void fail(boolean session, String message) {
        if (destroyed || failed) return;
        failed = true; exchange = null; invalidatePage(); web.stopLoading();
        activity.getWindow().getDecorView().post(() -> { if (!destroyed) failure.accept(session, message); });
    }

    private boolean valid(int token, String url) { return !destroyed && !failed && token == generation && url.equals(web.getUrl()); }

    private void present(int token, String url) {
        if (!valid(token, url)) return;
        // History is cleared so back navigation cannot return to the login or exchange pages.
        committed = url; exchanging = false; web.clearHistory();
        // The view is revealed only once the rendered frame is ready, and only if no navigation
        // has happened since; that is also when the timeout is cancelled.
        web.postVisualStateCallback(token, new WebView.VisualStateCallback() {
            @Override public void onComplete(long frame) {
                if (!valid(token, url)) return;
                web.removeCallbacks(timeout); web.setVisibility(View.VISIBLE);
                if (!accepted) { accepted = true; CookieManager.getInstance().flush(); ready.run(); }
            }
        });
    }

    private void acceptDevice(int token, String value) {
        // Applies only to the current pairing load on the pairing URL; a missing or JSON null
        // value leaves the state unchanged.
        if (destroyed || failed || token != generation || !pairing || !(origin + PAIR).equals(web.getUrl()) || value == null || "null".equals(value)) return;
        try {
            // The script result is a JSON string that contains JSON, so it is decoded twice, and
            // the token must be 64 lowercase hex characters.
            var encoded = new JSONTokener(value).nextValue();
            if (!(encoded instanceof String)) throw new IllegalArgumentException();
            var deviceToken = new JSONObject((String) encoded).getString("token");
            if (!deviceToken.matches("[0-9a-f]{64}")) throw new IllegalArgumentException();
            pairing = false; destination = null; String old;
            // Reading the old token and writing the new one under Watch.LOCK keeps this swap from
            // interleaving with other holders of that lock; the since, seen, active and last
            // entries are cleared for the new pairing.
            synchronized (Watch.LOCK) {
                old = Watch.prefs(activity).getString("token", "");
                Watch.prefs(activity).edit().putString("origin", origin)
                    .putString("token", deviceToken).remove("since").remove("seen")
                    .remove("active").remove("last").apply();
            }
            // A different earlier token is revoked on a background thread, and any error is
            // ignored, so pairing never waits on the network.
            if (!old.isEmpty() && !old.equals(deviceToken)) new Thread(() -> {
                try { Watch.request(origin, old, "action=revoke"); } catch (Exception ignored) { }
            }).start();
            CookieManager.getInstance().flush(); web.clearHistory(); paired.run();
        } catch (JSONException | IllegalArgumentException e) { fail(false, "Association refusée. Ouvrez à nouveau votre compte Anima."); }
    }

    /**
     * Maps a WebView capture request to the Android permissions it needs, or returns null to deny
     * it. The page committed last must still be shown, the request must come from this origin, and
     * the page must be a channel. On the video page, audio plus video gives [RECORD_AUDIO,
     * CAMERA]; on the chat page a video request returns null, refusing the whole request.
     */
    private String[] needed(PermissionRequest request) {
        if (destroyed || failed || activity.isFinishing() || activity.isDestroyed() || committed == null
            || !committed.equals(web.getUrl()) || !trusted(request.getOrigin().toString()))
            return null;
        String page = URI.create(committed).getRawPath();
        if (!channel(page)) return null;
        var result = new ArrayList<String>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
                result.add(Manifest.permission.RECORD_AUDIO);
            else if (VIDEO.equals(page) && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
                result.add(Manifest.permission.CAMERA);
            else return null;
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }

    private boolean granted(String permission) { return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED; }

    /**
     * True only for an accepted "/cms/" session whose current URL still matches it; both file
     * chooser and result handling require this.
     */
    private boolean activeEditor() {
        return !destroyed && !failed && accepted && "/cms/".equals(destination) && committed != null
            && PortalSession.matches(origin, web.getUrl(), destination, false);
    }

    /**
     * Journal page on that origin: images, GIFs and videos; editor pages with a video accept type:
     * MP4 only; otherwise JPEG, PNG or WebP.
     */
    private String[] mediaTypes() {
        return Nexus.CENTRAL.equals(origin)
                        && "/studio/journal.php".equals(Uri.parse(web.getUrl()).getPath())
                ? JOURNAL_MEDIA
                : videoPicker && Uri.parse(web.getUrl()).getPath().startsWith("/cms/edition/")
                ? new String[] {"video/mp4"} : IMAGES;
    }

    /**
     * State is cleared before the callback runs, so the chooser is reported as closed even if the
     * callback reacts at once; null tells the WebView the choice was cancelled.
     */
    private void finishImage(Uri[] value) { var callback = imageCallback; imageCallback = null; imageCode = -1; if (callback != null) callback.onReceiveValue(value); }

    /**
     * Accepts only content URIs from another app's provider that this process can read and whose
     * reported MIME type is in the current list.
     */
    private boolean allowedMedia(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && uri.getAuthority() != null && !uri.getAuthority().startsWith(activity.getPackageName())
                && activity.checkUriPermission(uri, android.os.Process.myPid(), android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        == PackageManager.PERMISSION_GRANTED
                && Arrays.asList(mediaTypes()).contains(activity.getContentResolver().getType(uri));
    }

    /**
     * Returns false for requests it does not own, so the caller can route them elsewhere. A
     * cancelled picker yields null without a message; a returned selection with any rejected item
     * yields null plus a toast, never a partial list.
     */
    boolean imageResult(int request, int result, Intent data) {
        if (imageCallback == null || request != imageCode) return false;
        Uri[] value = null;
        if (activeEditor() && result == Activity.RESULT_OK && data != null) {
            try {
                var values = new ArrayList<Uri>();
                var clip = data.getClipData();
                if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) values.add(clip.getItemAt(i).getUri());
                else values.add(data.getData());
                // In single mode two returned items reject the whole selection.
                if (!values.isEmpty() && (multiple || values.size() == 1) && values.stream().allMatch(this::allowedMedia))
                    value = values.toArray(new Uri[0]);
            } catch (RuntimeException ignored) { }
            if (value == null)
                Toast.makeText(activity, "Choisissez des fichiers accessibles dans les formats proposés.", Toast.LENGTH_LONG).show();
        }
        finishImage(value); return true;
    }

    /**
     * needed() is run again because the page may have changed while the dialog was open. An empty
     * results array, as after an interrupted dialog, denies the request.
     */
    public void permissions(int requestCode, String[] permissions, int[] results) {
        if (requestCode != permissionCode || pending == null) return;
        var request = pending; pending = null; var needed = needed(request);
        if (needed != null && results.length > 0 && permissions.length == results.length
                && Arrays.stream(results).allMatch(value -> value == PackageManager.PERMISSION_GRANTED)
                && Arrays.stream(needed).allMatch(this::granted)) request.grant(request.getResources());
        else request.deny();
    }

    public void destroy() {
        // Detaching the view from its parent before destroy() keeps a destroyed WebView out of the
        // hierarchy.
        if (destroyed) return; destroyed = true; exchange = null; invalidatePage(); web.stopLoading();
        if (web.getParent() instanceof ViewGroup) ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
    }

    /**
     * Cache and history are cleared only while the WebView still exists, but web storage and
     * cookies are always wiped; done runs after cookie removal and the flush.
     */
    public void logout(Runnable done) {
        if (!destroyed) { web.clearCache(true); web.clearHistory(); destroy(); }
        WebStorage.getInstance().deleteAllData();
        var cookies = CookieManager.getInstance();
        cookies.removeAllCookies(removed -> { cookies.flush(); done.run(); });
    }

    /**
     * Never reports back navigation as handled.
     */
    public boolean back() { return false; }

    private final class Chrome extends EditorChrome {
        Chrome(Activity activity, String origin) { super(activity, origin, "/cms/edition/"); }

        /**
         * Only one chooser may be open at a time, and only the open and open-multiple modes are
         * served; returning false leaves other cases unhandled.
         */
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            if (!activeEditor() || imageCallback != null) return false;
            multiple = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
            if (!multiple && params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN) return false;
            imageCallback = callback;
            imageCode = imageSequence.updateAndGet(value -> value >= 39_999 ? 34_001 : value + 1);
            videoPicker = Multisite.wantsVideo(params.getAcceptTypes());
            String[] types = mediaTypes();
            var intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(types == IMAGES ? "image/*" : "*/*").putExtra(Intent.EXTRA_MIME_TYPES, types)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            // If no picker can start, the callback is cancelled at once; true is still returned
            // because the callback has been answered.
            try { activity.startActivityForResult(intent, imageCode); }
            catch (RuntimeException e) { finishImage(null); Toast.makeText(activity, "Impossible d’ouvrir le sélecteur de fichiers.", Toast.LENGTH_SHORT).show(); }
            return true;
        }

        /**
         * Only one request waits on the system dialog, and later ones are denied meanwhile. If
         * every needed permission is already held, the request is granted at once; otherwise only
         * the missing ones are asked for.
         */
        @Override public void onPermissionRequest(PermissionRequest request) {
            var needed = needed(request);
            if (needed == null || pending != null) { request.deny(); return; }
            var missing = Arrays.stream(needed).filter(permission -> !granted(permission)).toArray(String[]::new);
            if (missing.length == 0) { request.grant(request.getResources()); return; }
            pending = request;
            permissionCode = permissionsSequence.updateAndGet(value -> value >= 32_999 ? 23_001 : value + 1);
            activity.requestPermissions(missing, permissionCode);
        }

        @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (pending == request) pending = null; }
        /**
         * Returning true keeps page console output from the default log.
         */
        @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
    }

    private final class Client extends WebViewClient {
        /**
         * Returning true blocks a navigation. Subframes may load this origin or what
         * Multisite.localFrame allows; main-frame loads that match the session proceed.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (destroyed || failed) return true; String url = request.getUrl().toString();
            if (!request.isForMainFrame()) return !trusted(url) && !Multisite.localFrame(url);
            if (PortalSession.matches(origin, url, destination, exchanging)) return false;
            // In an accepted editor session, a user-tapped GET link that PortalSession.publicLink
            // maps is opened in an external browser, and the WebView never leaves the editor.
            if ("/cms/".equals(destination) && accepted && request.hasGesture() && !request.isRedirect()
                    && "GET".equals(request.getMethod())) {
                String link = PortalSession.publicLink(origin, url);
                if (link != null) {
                    try {
                        // && binds tighter than ||, so the warning shows for any /studio/ link and
                        // for /cms/ links other than edition page links.
                        if (link.startsWith(origin + "/studio/") || link.startsWith(origin + "/cms/")
                                && !link.startsWith(origin + "/cms/edition/page.php?"))
                            Toast.makeText(activity, "Le navigateur peut demander une nouvelle connexion au site.", Toast.LENGTH_LONG).show();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (RuntimeException ignored) { Toast.makeText(activity, "Aucun navigateur disponible.", Toast.LENGTH_SHORT).show(); }
                }
                return true;
            }
            // A tapped link to another origin is ignored; any other navigation away from the
            // session ends it.
            if (request.hasGesture() && !trusted(url)) return true;
            fail(true, ACCESS); return true;
        }
        /**
         * WebView calls this off the UI thread; the fields it reads are volatile or final.
         * Returning null lets the load go ahead, and anything else gets an empty 403 response.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (!request.isForMainFrame() && "/cms/".equals(destination)
                    && (Multisite.localFrame(url) || Multisite.linkedVideo(request)))
                return null;
            if (trusted(url) && (!request.isForMainFrame() || !"/cms/".equals(destination)
                    || PortalSession.matches(origin, url, destination, exchanging))) return null;
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
        }
        /**
         * Certificate errors are always cancelled, never allowed to proceed.
         */
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); fail(false, "Le certificat du portail est invalide. Contactez le studio.");
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures end the session; sub-resource errors are ignored.
            if (request.isForMainFrame()) fail(false, "Le portail est inaccessible. Vérifiez votre connexion puis réessayez.");
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (destroyed || failed) return; int code = response.getStatusCode();
            if (request.isForMainFrame()) {
                // Main-frame status mapping: 403 in the editor gives the rights message, other 401
                // or 403 ends the session, 404 reports a disabled section, and anything else, such
                // as 500, gives the generic retry message.
                if (code == 403 && "/cms/".equals(destination))
                    fail(false, "Ce compte ne dispose pas des droits d’administration sur ce portail. Vérifiez le compte et la licence du site.");
                else if (code == 401 || code == 403) fail(true, ACCESS);
                else fail(false, code == 404 ? "Cette rubrique est indisponible. Vérifiez son activation sur le portail." : "Le portail ne répond pas correctement. Réessayez dans un instant.");
                return;
            }
            // On a sub-resource API call, 401 ends the session, while 403 runs a page probe: it
            // fetches the stats page without following redirects and sends the page to
            // /studio/login.php on a redirect, 401 or 403. window.__checkingPortal stops probes
            // from overlapping.
            if (trusted(request.getUrl().toString()) && PortalSession.api(request.getUrl().getPath())) {
                if (code == 401) fail(true, ACCESS);
                else if (code == 403) view.evaluateJavascript("(()=>{if(window.__checkingPortal)return;window.__checkingPortal=true;fetch('/studio/portal-stats.php',{credentials:'same-origin',cache:'no-store',"
                    + "redirect:'manual'}).then(r=>{if(r.type==='opaqueredirect'||[401,403].includes(r.status))"
                    + "location.replace('/studio/login.php')}).catch(()=>{}).finally(()=>{window.__checkingPortal=false})})()", null);
            }
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Every page start invalidates the previous generation and hides the view again until
            // the new page passes its checks.
            if (destroyed || failed) return; invalidatePage();
            if (!PortalSession.matches(origin, url, destination, exchanging)) fail(true, ACCESS);
        }
        @Override public void onPageFinished(WebView view, String url) {
            // inspecting allows one probe per generation, and finish events for URLs that are no
            // longer current are ignored.
            if (destroyed || failed || url == null || !url.equals(view.getUrl()) || inspecting) return;
            if (!PortalSession.matches(origin, url, destination, exchanging)) { fail(true, ACCESS); return; }
            int token = generation; inspecting = true;
            // The login page must hold a pending exchange; its embedded script text is read only
            // while location is still the login URL.
            if (url.equals(origin + LOGIN)) {
                if (exchange == null) fail(true, ACCESS);
                else view.evaluateJavascript("location.href===" + JSONObject.quote(origin + LOGIN)
                    + " ? document.querySelector('script#portal-exchange')?.textContent : null", value -> exchange(token, value));
                return;
            }
            // Reaching any other page while the exchange is still unposted means the exchange was
            // skipped.
            if (exchange != null) { fail(true, ACCESS); return; }
            String selector = PortalSession.selector(destination);
            // Outside the editor, a password field on the page means it is a login form rather
            // than the expected page.
            String standalone = "/cms/".equals(destination) ? "" : " && !document.querySelector('input[type=password]')";
            // evaluateJavascript returns the boolean as the JSON text "true"; the page-specific
            // selector must be present.
            view.evaluateJavascript("location.href===" + JSONObject.quote(url) + standalone + " && !!document.querySelector("
                + JSONObject.quote(selector) + ")", value -> {
                if (!valid(token, url)) return;
                if (!"true".equals(value)) { fail(true, ACCESS); return; }
                // Channel pages get the layout script before being shown; on the pairing page, the
                // device script is read once and removed, its absence shows the page normally, and
                // its presence goes to acceptDevice().
                if (channel(destination))
                    view.evaluateJavascript(layout, result -> present(token, url));
                else if (pairing) view.evaluateJavascript("(()=>{const e=document.querySelector('script#portal-device[type=\"application/json\"]');if(!e)return null;const json=e.textContent;e.remove();return json})()",
                    result -> {
                        if (valid(token, url)) {
                            if (result == null || "null".equals(result)) present(token, url);
                            else acceptDevice(token, result);
                        }
                    });
                else present(token, url);
            });
        }
    }
}
