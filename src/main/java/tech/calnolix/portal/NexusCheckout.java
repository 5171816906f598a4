/*
 * Shows the central purchase page in an embedded WebView after POSTing a checkout code, and
 * confines where that page can go. The main frame may load only the purchase page and subresources
 * only the central origin. PayPal checkout links and the sales terms go to an external browser.
 * close marks the view gone, then detaches and destroys it.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

final class NexusCheckout extends WebView { // Origine centrale épinglée, aucun accès fichier ni cookies tiers.
  private static final String BUY = Nexus.CENTRAL + "/boutique/portal-achat.php";
  private static final String TERMS = Nexus.CENTRAL + "/boutique/conditions.php?type=vente";
  private final Activity activity;
  private final Runnable returned;
  /**
   * Set by close. After that every navigation is refused.
   */
  private boolean gone;

  NexusCheckout(Activity host, Runnable onReturn) {
    super(host);
    activity = host;
    returned = onReturn;
    setSaveEnabled(false);
    setSaveFromParentEnabled(false);
    WebSettings settings = getSettings();
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setGeolocationEnabled(false);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false);
    // Downloads are silently ignored.
    setDownloadListener((url, agent, disposition, type, size) -> { });
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        // Subframe navigations, and any navigation after close, are refused.
        if (!request.isForMainFrame() || gone) return true;
        if (BUY.equals(target)) return false;
        boolean paypal = target.matches("https://www[.]paypal[.]com/checkoutnow[?]token=[A-Za-z0-9_-]{8,128}");
        boolean terms = TERMS.equals(target);
        // The terms page opens only on a user gesture, while the PayPal link opens on any GET.
        // After PayPal launches, the return callback is posted to the view's thread.
        if ("GET".equals(request.getMethod()) && (paypal || terms && request.hasGesture())) {
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            if (paypal) post(returned);
          } catch (RuntimeException e) { Toast.makeText(activity, "Aucun navigateur disponible.", Toast.LENGTH_LONG).show(); }
        }
        return true; // Toute autre navigation principale est bloquée.
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        // The central origin is matched with a trailing "/", so a host that only begins with the
        // same text fails. Anything not allowed gets an empty 403.
        boolean allowed = request.isForMainFrame() ? BUY.equals(target)
            : target.startsWith(Nexus.CENTRAL + "/");
        return allowed ? null : new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }
    });
  }

  void begin(String checkout) { // Envoie le code de paiement en POST.
    // The code is hex only, so the form body needs no encoding.
    if (!checkout.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
    postUrl(BUY, ("checkout=" + checkout).getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Loading is stopped and the view detached before destroy, which is called last.
   */
  void close() {
    gone = true;
    stopLoading();
    ViewParent parent = getParent();
    if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
    destroy();
  }
}
