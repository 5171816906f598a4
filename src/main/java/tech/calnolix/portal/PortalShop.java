/*
 * Hosts the shop page of studio.example inside a locked-down WebView with scripts, DOM storage,
 * file access and third-party cookies disabled. `begin` clears the shop cookie, then POSTs a
 * session token to the shop page. The client lets the main frame reach only that page and
 * subresources only whitelisted assets, and hands payment and reference links to an external
 * browser. The flags `entered`, `restoreOrders`, `payment` and `closed` coordinate the first load,
 * the order-list refresh after the browser returns, and teardown through `close`.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.CookieManager;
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
import java.util.Collections;

final class PortalShop extends WebView {
	/**
	 * `REFRESH` expands to ".../boutique/mobile.php?section=achats&refresh=1".
	 */
	static final String ROOT = "https://studio.example", PAGE = ROOT + "/boutique/mobile.php", ORDERS = PAGE + "?section=achats", REFRESH = ORDERS + "&refresh=1";
	/**
	 * An empty value with Max-Age=0 deletes the shop cookie for that path. It is applied before
	 * each `begin` and again in `close`.
	 */
	private static final String EXPIRE = "__Secure-UXShop=; Path=/boutique/mobile.php; Secure; HttpOnly; Max-Age=0";
	private final Activity activity; private final Runnable failure;
	/**
	 * `closed` is volatile because `shouldInterceptRequest` is called by WebView off the UI
	 * thread. The other flags are touched only from UI callbacks.
	 */
	private boolean entered, restoreOrders, payment; private volatile boolean closed;
	/**
	 * Any query is allowed, but the path must be exactly the shop page.
	 */
	static boolean page(String url) { return PortalSession.sameSite(ROOT, url) && "/boutique/mobile.php".equals(URI.create(url).getRawPath()); }
	/**
	 * The whole URL must match, so an extra parameter, a fragment or an uppercase hex code is
	 * rejected.
	 */
	static boolean payment(String url) { return url != null && url.matches("https://studio[.]example/boutique/mobile-pay[.]php[?]code=[a-f0-9]{64}"); }
	static boolean reference(String url) {
		if (!PortalSession.sameSite(ROOT, url)) return false;
		// The authority matches `ROOT` after `sameSite`, so this slice is the raw path plus any
		// query and fragment. A trailing "#x" therefore fails every pattern.
		String path = url.substring(ROOT.length());
		return path.matches("/modeles/(flash|limited|exclusive)/[A-Za-z0-9_-]+/") || path.matches("/boutique/conditions[.]php[?]type=(vente|location)") || path.matches("/legal/[a-zA-Z0-9_-]+[.]html") || path.matches("/refonte/legal-read[.]php[?]document=[a-zA-Z0-9_-]+");
	}
	static boolean asset(String url) {
		if (!PortalSession.sameSite(ROOT, url)) return false;
		String path = URI.create(url).getRawPath();
		// Dot segments and doubled slashes are refused. Only the listed image, style and font
		// extensions, plus cms media.php, can load as subresources.
		return !path.contains("/.") && !path.contains("//") && (path.matches("/(?:assets|modeles|refonte|boutique)/[A-Za-z0-9_./-]+[.](?:webp|avif|png|jpe?g|svg|gif|css|woff2?|ttf)") || path.equals("/cms/media.php"));
	}
	static void expire() { CookieManager.getInstance().setCookie(PAGE, EXPIRE, null); }
	PortalShop(Activity owner, Runnable onFailure) {
		super(owner); activity = owner; failure = onFailure; setSaveEnabled(false); setSaveFromParentEnabled(false); setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		WebSettings settings = getSettings(); settings.setAllowContentAccess(false); settings.setAllowFileAccess(false); settings.setJavaScriptEnabled(false); settings.setDomStorageEnabled(false); settings.setGeolocationEnabled(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Downloads are silently ignored.
		CookieManager cookies = CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(this, false); setDownloadListener((url, agent, disposition, mime, length) -> {});
		setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Navigations inside subframes, and all navigations after `close`, are cancelled.
				if (closed || !request.isForMainFrame()) return true;
				String url = request.getUrl().toString();
				if (page(url)) return false;
				// Payment links open even without a gesture, while reference links need a user
				// tap. Any other off-page navigation is dropped without notice.
				if ("GET".equals(request.getMethod()) && (payment(url) || request.hasGesture() && reference(url))) openBrowser(url);
				return true;
			}
			@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString(), method = request.getMethod();
				// Catches payment loads that arrive here rather than through
				// `shouldOverrideUrlLoading`. An empty 204 is returned instead of fetching the
				// page, and the browser is opened on the UI thread. The `payment` flag in
				// `openBrowser` stops a second launch if both paths fire.
				if (!closed && request.isForMainFrame() && "GET".equals(method) && payment(url)) {
					post(() -> openBrowser(url));
					return new WebResourceResponse("text/plain", "UTF-8", 204, "No Content", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
				}
				// Returning null lets WebView load normally. The main frame may only GET or POST
				// the shop page, and subresources may only GET assets.
				boolean allowed = !closed && (request.isForMainFrame() ? page(url) && ("GET".equals(method) || "POST".equals(method)) : "GET".equals(method) && asset(url));
				return allowed ? null : new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
			}
			@Override public void onPageFinished(WebView view, String url) {
				if (closed || !page(url)) return;
				// The first shop page clears history, so nothing loaded before the shop can be
				// reached by going back.
				if (!entered) { entered = true; clearHistory(); }
				setVisibility(VISIBLE);
				// This is a one-shot: the first finished page after `begin(..., true)` reloads the
				// order list with refresh.
				if (restoreOrders) { restoreOrders = false; loadUrl(REFRESH); }
			}
			@Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (request.isForMainFrame()) fail(); }
			@Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
				// Only 401, 403 and 5xx on the main frame trigger the failure callback; a 404, for
				// example, does not.
				int status = response.getStatusCode(); if (request.isForMainFrame() && (status == 401 || status == 403 || status >= 500)) fail();
			}
			// Re-posting a form is always declined.
			@Override public void onFormResubmission(WebView view, Message dontResend, Message resend) { dontResend.sendToTarget(); }
		});
		setVisibility(INVISIBLE);
	}
	/**
	 * Posted so the callback runs on the UI thread, and re-checked in case `close` happened in
	 * between.
	 */
	private void fail() { post(() -> { if (!closed) failure.run(); }); }
	void begin(String shopSession, boolean historyOnReturn) {
		// The token must be exactly 64 lowercase hex characters, otherwise the call throws before
		// any state changes.
		if (shopSession == null || !shopSession.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
		restoreOrders = historyOnReturn;
		// The POST is sent only from the cookie callback, so the old shop cookie is gone before
		// the new session is created. It is skipped if the view was closed meanwhile.
		CookieManager.getInstance().setCookie(PAGE, EXPIRE, ok -> { if (!closed) postUrl(PAGE, ("shop=" + shopSession).getBytes(StandardCharsets.US_ASCII)); });
	}
	static Intent browser(Activity owner, String url) {
		// Only payment, reference, account and site-root URLs may leave the app.
		if (!payment(url) && !reference(url) && !AccountExpiry.URL.equals(url) && !(ROOT + "/").equals(url)) throw new IllegalArgumentException();
		PackageManager packages = owner.getPackageManager();
		// A neutral https probe lists browsers independently of the target URL.
		Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo systemDefault = packages.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
		String target = null; int best = -1;
		// Prefer the default browser, then one offering Custom Tabs.
		for (ResolveInfo candidate : packages.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY)) {
			if (candidate.activityInfo == null || !candidate.activityInfo.exported) continue;
			String pkg = candidate.activityInfo.packageName;
			// The default browser scores 2 and Custom Tabs support adds 1. A default browser
			// without Custom Tabs (2) still beats another browser that has them (1). Because the
			// comparison is strict, ties keep the first candidate found.
			int score = (systemDefault != null && systemDefault.activityInfo != null && pkg.equals(systemDefault.activityInfo.packageName) ? 2 : 0) + (packages.resolveService(new Intent("android.support.customtabs.action.CustomTabsService").setPackage(pkg), 0) != null ? 1 : 0);
			if (score > best) { best = score; target = pkg; }
		}
		// This exception is caught as a `RuntimeException` in `openBrowser`, which shows a toast.
		if (target == null) throw new ActivityNotFoundException();
		Bundle options = new Bundle();
		// Including the session key, even with a null binder, marks the intent as a Custom Tabs
		// launch.
		options.putBinder("android.support.customtabs.extra.SESSION", null);
		options.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", 0xff21172c);
		options.putInt("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(target).putExtras(options);
	}
	private void openBrowser(String url) {
		// After a payment browser has opened, every further launch is ignored until `resume`.
		if (closed || payment) return;
		// `payment` is set only after `startActivity` succeeds, so a failed launch can be retried.
		try { activity.startActivity(browser(activity, url)); if (payment(url)) payment = true; }
		catch (RuntimeException e) { Toast.makeText(activity, "Un navigateur HTTPS est nécessaire pour ouvrir cette page.", Toast.LENGTH_LONG).show(); }
	}
	/**
	 * Called when the app returns from the payment browser; it refreshes the order list once.
	 */
	void resume() { if (!closed && payment) { payment = false; loadUrl(REFRESH); } }
	boolean ordersOnRestore() { return payment || restoreOrders || getUrl() != null && getUrl().startsWith(ORDERS); }
	void catalog() { if (entered && !closed) loadUrl(PAGE); }
	void orders() { if (entered && !closed) loadUrl(ORDERS); }
	/**
	 * Returns false before the first page, after `close`, or on the catalog itself, so the caller
	 * handles back in those cases. Otherwise it jumps to the catalog rather than walking history.
	 */
	boolean back() { if (!entered || closed || PAGE.equals(getUrl())) return false; catalog(); return true; }
	/**
	 * `closed` is set first so pending callbacks do nothing. The cookie is then expired before the
	 * view is detached and destroyed.
	 */
	void close() { closed = true; stopLoading(); expire(); if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this); destroy(); }
}
