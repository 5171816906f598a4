/*
 * Runs account sign-in inside a hidden WebView and turns the page it reaches into a portal ticket.
 * open() makes a random verifier and either loads the broker page with the verifier's SHA-256
 * challenge or resumes a remembered grant off the main thread. The WebViewClient confines
 * navigation to that one URL and probes each finished page with injected script. The script's
 * answer either clicks a matching grant, reveals the page to the user, or yields ticket JSON that
 * receive() and acceptTicket() check before calling selected. A generation counter, the verifier
 * and the failed and destroyed flags turn stale callbacks into no-ops, and fail() reports at most
 * once.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class Account {
    /**
     * CENTRAL is the prefix every subresource must share; BROKER is completed with the hex
     * challenge in open() to form the only main-frame URL allowed.
     */
    private static final String CENTRAL = "https://portal.example";
    private static final String BROKER =  
            "https://portal.example/anima-portal-android/account.php?challenge=";

    private final Activity activity;
    private final WebView web;
    private final BiConsumer<String, String> selected;
    private final Consumer<String> failure;
    private final String resumeDomain;
    private final String resumeGrant;

    private boolean destroyed;
    private boolean failed;
    /**
     * Set once per page load so a repeated onPageFinished for the same page does not inject the
     * script twice; onPageStarted resets it.
     */
    private boolean inspecting;
    /**
     * Lets the remembered grant be clicked automatically only once; a second 'resuming' answer
     * ends the attempt.
     */
    private boolean autoSubmitted;
    private boolean nexus;
    private boolean business;
    private String remembered = "";
    /**
     * Raised on every page start, open() and fail(); async callbacks capture it and give up if it
     * has moved, so a result from an older page or attempt is never acted on.
     */
    private int generation;
    /**
     * Hex of 32 random bytes set by open(); nulled when a ticket is accepted, on fail() and on
     * destroy(), and while null no page is inspected and no ticket is taken.
     */
    private String verifier;
    private String url;

    /**
     * Posted by hide() with a 45 second delay and removed when the page is revealed, on fail() and
     * on destroy(), so it fires only if no usable page appeared in time.
     */
    private final Runnable timeout = () -> fail("Compte Anima ne répond pas. Vérifiez votre connexion puis réessayez.");

    public Account(Activity activity, String resumeDomain, String resumeGrant,
            BiConsumer<String, String> selected, Consumer<String> failure) {
        this.activity = activity;
        this.selected = selected;
        this.failure = failure;
        this.resumeDomain = resumeDomain;
        this.resumeGrant = resumeGrant;
        web = new WebView(activity);
        // Stays invisible until a page is judged worth showing, and state saving is off so the
        // sign-in page is not restored with the activity.
        web.setVisibility(View.INVISIBLE);
        web.setSaveEnabled(false);
        web.setSaveFromParentEnabled(false);
        WebSettings settings = web.getSettings();
        // Appends client tokens to the default user agent; openNexus() appends one more.
        settings.setUserAgentString(settings.getUserAgentString()
                + " AnimaPortalAndroid/1.0 AnimaBusinessRemote/1");
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSupportMultipleWindows(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookies are accepted for the broker's own origin but refused for third parties.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Downloads are ignored.
        web.setDownloadListener((address, agent, disposition, mime, bytes) -> {});
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) { return true; }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true cancels the navigation; after a failure or destroy every
                // navigation is cancelled.
                if (destroyed || failed) return true;
                boolean allowed = request.getUrl().toString().equals(url);
                // A main-frame redirect elsewhere without a user gesture ends the attempt, while
                // other mismatches, such as a tapped link, are only blocked.
                if (!allowed && request.isForMainFrame() && !request.hasGesture())
                    fail("La connexion Anima a été redirigée. Réessayez depuis votre compte.");
                return !allowed;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Main-frame loads must equal the broker URL exactly and subresources must sit
                // under CENTRAL; a script from another host gets an empty 403 response instead of
                // reaching the network, while null lets the WebView load normally.
                boolean allowed = request.isForMainFrame() ? target.equals(url)
                        : target.startsWith(CENTRAL + "/");
                return allowed ? null : new WebResourceResponse("text/plain", "UTF-8", 403,
                        "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Subresource errors are ignored; only a failing main page ends the attempt.
                if (request.isForMainFrame()) fail("Compte Anima est inaccessible. Vérifiez votre connexion.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (!request.isForMainFrame()) return;
                int status = response.getStatusCode();
                // Maps 429 and 403 to their own messages and every other HTTP error to a generic
                // one.
                fail(status == 429 ? "Trop de tentatives. Attendez quinze minutes avant de réessayer."
                        : status == 403 ? "Votre accès Anima a expiré ou a été retiré. Rouvrez votre compte."
                        : "Connexion au compte indisponible. Réessayez dans un instant.");
            }
            @Override public void onPageStarted(WebView view, String started, Bitmap icon) {
                if (destroyed || failed) return;
                // A new page invalidates callbacks from the previous one, allows one fresh
                // inspection, hides the WebView and restarts the 45 second timeout.
                generation++;
                inspecting = false;
                hide();
                // Any page other than the broker URL ends the attempt.
                if (!url.equals(started)) fail("Cette page ne correspond pas à Compte Anima.");
            }
            @Override public void onPageFinished(WebView page, String finished) {
                // Inspect only the broker page of a live attempt, once per load, and only when
                // both the reported URL and the WebView's current URL match it.
                if (destroyed || failed || inspecting || verifier == null || !url.equals(finished)
                        || !url.equals(page.getUrl())) return;
                int current = generation;
                inspecting = true;
                // Drops earlier entries so the WebView history holds only this page.
                page.clearHistory();
                // After one auto-submit the expected grant becomes empty, and the script's filter
                // requires a non-empty grant, so a later picker is shown to the user instead of
                // submitted again.
                String expected = autoSubmitted ? "" : resumeGrant;
                String expectedLabel = "Ouvrir " + resumeDomain;
                // In order, the script returns the text of an embedded JSON ticket element
                // (removing it after reading), null when the identity header or csrf field is
                // missing, 'resuming' when exactly one grant button has the expected value and
                // label, 'show' for login, admin or picker pages, and null otherwise; it also adds
                // a hidden rememberMobile=yes field to every grant form.
                page.evaluateJavascript("(()=>{if(location.href!==" + JSONObject.quote(finished)
                        + ")return null;const e=document.querySelector('script#portal-ticket[type=\"application/json\"]');if(e){const json=e.textContent;e.remove();return json}"
                        + "if(!document.querySelector('header.identity')||!document.querySelector('form input[name=csrf]'))return null;"
                        + "if(document.body.matches('.picker')){const grant=" + JSONObject.quote(expected)
                        + ",label=" + JSONObject.quote(expectedLabel)
                        + ";for(const b of document.querySelectorAll('form button[name=grant]')){if(!b.form.elements.rememberMobile){const i=document.createElement('input');i.type='hidden';i.name='rememberMobile';i.value='yes';b.form.append(i)}}"
                        + "const match=[...document.querySelectorAll('form button[name=grant]')]"
                        + ".filter(b=>grant&&b.value===grant&&b.textContent.trim()===label);"
                        + "if(match.length===1)return 'resuming'}"
                        + "return document.body.matches('.login,.admin,.picker')?'show':null})()", result -> {
                    // evaluateJavascript returns the value JSON-encoded, so strings arrive quoted;
                    // the result is dropped if the page or attempt changed while the script ran.
                    if (destroyed || failed || generation != current || !url.equals(page.getUrl())) return;
                    if ("\"resuming\"".equals(result)) {
                        if (autoSubmitted) {
                            fail("Sélection du portail interrompue. Rouvrez Compte Anima.");
                            return;
                        }
                        autoSubmitted = true;
                        // Repeats the page and match checks and clicks the single matching button;
                        // the navigation that follows starts a new page that is inspected in turn.
                        page.evaluateJavascript("(()=>{if(location.href!==" + JSONObject.quote(finished)
                                + ")return;const matches=[...document.querySelectorAll('form button[name=grant]')]"
                                + ".filter(b=>b.value===" + JSONObject.quote(expected)
                                + "&&b.textContent.trim()===" + JSONObject.quote(expectedLabel)
                                + ");if(matches.length===1)matches[0].click()})()", null);
                        return;
                    }
                    // A null value, or no result at all, means the page was not recognised.
                    if (result == null || "null".equals(result)) {
                        fail("Compte Anima n’a pas reconnu cette page. Relancez la connexion.");
                        return;
                    }
                    // Anything other than 'show' is taken to be ticket text.
                    if (!"\"show\"".equals(result)) {
                        receive(current, result);
                        return;
                    }
                    // Reveals the page only after its current content has been drawn and only if
                    // nothing moved on meanwhile; the generation doubles as the request id.
                    web.postVisualStateCallback(current, new WebView.VisualStateCallback() {
                        @Override public void onComplete(long requestId) {
                            if (!destroyed && !failed && generation == current && url.equals(page.getUrl())) {
                                web.removeCallbacks(timeout);
                                web.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                });
            }
        });
    }

    void openNexus() {
        // nexus sends accepted tickets down the subject and key branch of acceptTicket, and
        // open(false) always loads the broker page rather than resuming.
        nexus = true;
        web.getSettings().setUserAgentString(web.getSettings().getUserAgentString() + " AnimaNexus/1");
        open(false);
    }

    boolean business() { return business; }

    String remembered() { return remembered; }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; the & 15 mask discards sign
     * extension, so byte -1 becomes "ff" and 10 becomes "0a".
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) {
            out.append(Character.forDigit(item >> 4 & 15, 16));
            out.append(Character.forDigit(item & 15, 16));
        }
        return out.toString();
    }

    /**
     * Lowercase hex SHA-256 of the verifier's ASCII bytes, always 64 characters; only this goes
     * into the URL, while the verifier itself later travels in the config handed to selected.
     */
    private static String challenge(String verifier) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(
                    verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible.
            throw new AssertionError(error);
        }
    }

    /**
     * Restarts the timeout rather than stacking a second one.
     */
    private void hide() {
        web.setVisibility(View.INVISIBLE);
        web.removeCallbacks(timeout);
        web.postDelayed(timeout, 45_000);
    }

    /**
     * Runs once per attempt: raising the generation and nulling the verifier drop pending script
     * and resume callbacks, and the message is posted so the failure callback runs after the
     * current WebView callback returns and never after destroy().
     */
    private void fail(String message) {
        if (destroyed || failed) return;
        failed = true;
        generation++;
        verifier = null;
        web.removeCallbacks(timeout);
        web.setVisibility(View.INVISIBLE);
        web.stopLoading();
        activity.getWindow().getDecorView().post(() -> {
            if (!destroyed) failure.accept(message);
        });
    }

    private void receive(int current, String result) {
        // Rejects results from a superseded page or attempt and empty script results.
        if (destroyed || verifier == null || current != generation || !url.equals(web.getUrl())
                || result == null || result.equals("null")) return;
        try {
            // The result is a JSON string literal holding the ticket text: nextValue unquotes it,
            // the cast rejects a non-string such as a bare number, and the unquoted text is then
            // parsed as the ticket object.
            JSONObject decoded = new JSONObject((String) new JSONTokener(result).nextValue());
            acceptTicket(decoded);
        } catch (JSONException | ClassCastException error) {
            fail("Autorisation invalide. Ouvrez de nouveau Compte Anima.");
        }
    }

    private void acceptTicket(JSONObject ticket) {
        if (destroyed || failed || verifier == null) return;
        String ticketOrigin;
        String config;
        try {
            if (nexus) {
                // sub must be 1 to 128 URL-safe characters and nexus exactly 64 lowercase hex
                // digits; both go straight to selected with no config and no cookie flush.
                String sub = ticket.getString("sub");
                String key = ticket.getString("nexus");
                if (!sub.matches("[A-Za-z0-9_-]{1,128}") || !key.matches("[a-f0-9]{64}"))
                    throw new IllegalArgumentException();
                verifier = null;
                selected.accept(sub, key);
                return;
            }
            // These are read before the origin and token checks and exposed through business() and
            // remembered().
            business = ticket.optBoolean("business", false);
            remembered = ticket.optString("remember", "");
            ticketOrigin = ticket.getString("origin");
            URI parsed = URI.create(ticketOrigin);
            String token = ticket.getString("ticket");
            // The origin must be https with a lowercase host and optional port; URI parsing then
            // rejects port 0 and ports above 65535 that the five-digit pattern lets through, such
            // as :99999. The token must be a URL-safe segment, a dot and exactly 86 URL-safe
            // characters, at most 4096 characters in all, and URI.create failures arrive here as
            // IllegalArgumentException.
            if (!ticketOrigin.matches("https://[a-z0-9.-]+(:[0-9]{1,5})?")
                    || parsed.getHost() == null || parsed.getPort() == 0 || parsed.getPort() > 65535
                    || token.length() > 4096 || !token.matches("[A-Za-z0-9_-]+[.][A-Za-z0-9_-]{86}")) {
                throw new IllegalArgumentException();
            }
            // The config carries the verifier beside the ticket so the receiver can prove it holds
            // the value behind the challenge.
            config = new JSONObject().put("origin", ticketOrigin).put("ticket", token)
                    .put("verifier", verifier).toString();
        } catch (JSONException | IllegalArgumentException | ClassCastException error) {
            fail("Autorisation invalide. Ouvrez de nouveau Compte Anima.");
            return;
        }
        // Nulling the verifier makes any later ticket from a late callback be ignored; cookies are
        // flushed to storage before control moves on.
        verifier = null;
        CookieManager.getInstance().flush();
        selected.accept(ticketOrigin, config);
    }

    public WebView view() { return web; }

    /**
     * Each call starts a fresh attempt with a new verifier and URL, a new generation and a
     * restarted timeout, which also bounds the resume request.
     */
    public void open(boolean resume) {
        if (destroyed) return;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        verifier = hex(bytes);
        url = BROKER + challenge(verifier);
        generation++;
        hide();
        // A saved grant that cannot be read back comes out empty and ends the attempt before any
        // network call.
        if (resume && RememberedPortal.saved(Watch.prefs(activity))) {
            String grant = RememberedPortal.read(Watch.prefs(activity));
            if (grant.isEmpty()) {
                fail("Android ne peut plus ouvrir l’autorisation de ce téléphone. Rouvrez Compte Anima.");
                return;
            }
            // The generation and challenge are captured so the network call runs off the main
            // thread and its result is dropped if the attempt changed meanwhile.
            int current = generation;
            String challenge = challenge(verifier);
            new Thread(() -> {
                try {
                    JSONObject ticket = RememberedPortal.resume(grant, challenge);
                    activity.runOnUiThread(() -> {
                        if (destroyed || failed || generation != current) return;
                        // A null ticket means the grant was refused, so the saved grant is
                        // cleared.
                        if (ticket == null) {
                            RememberedPortal.clear(Watch.prefs(activity));
                            fail("L’autorisation de ce téléphone a été retirée. Rouvrez Compte Anima.");
                            return;
                        }
                        acceptTicket(ticket);
                    });
                } catch (Exception error) {
                    // A thrown error keeps the saved grant so a later resume can try again.
                    activity.runOnUiThread(() -> {
                        if (destroyed || failed || generation != current) return;
                        fail("Connexion temporairement indisponible. Votre accès est conservé. Réessayez quand le réseau revient.");
                    });
                }
            }).start();
            return;
        }
        web.loadUrl(url);
    }

    /**
     * Back presses are never consumed here.
     */
    public boolean back() { return false; }

    /**
     * Idempotent; the WebView is detached from its parent before it is destroyed.
     */
    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        web.removeCallbacks(timeout);
        verifier = null;
        web.stopLoading();
        if (web.getParent() instanceof ViewGroup)
            ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
    }

    /**
     * Cache and history are cleared only while the WebView still exists, but web storage and all
     * cookies are always wiped; done runs only after cookie removal completes and has been
     * flushed.
     */
    public void logout(Runnable done) {
        if (!destroyed) {
            web.clearCache(true);
            web.clearHistory();
            destroy();
        }
        WebStorage.getInstance().deleteAllData();
        CookieManager manager = CookieManager.getInstance();
        manager.removeAllCookies(removed -> {
            manager.flush();
            done.run();
        });
    }
}
