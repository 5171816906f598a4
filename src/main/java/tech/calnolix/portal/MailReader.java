/*
 * Draws a message body into the reader page: the page that MailRich made safe, in a WebView that
 * runs no script, reads no file or content and loads nothing from the network. Images reach it only
 * as data URIs of bitmaps that MailImages decoded and that are encoded again here, on a worker;
 * remote images stay hidden until the user asks for them. Links open outside the app after a
 * confirmation, and every other navigation is blocked. When MailRich refuses the HTML, the text
 * body is shown instead. Late results are dropped once the activity or this page is gone.
 */
package tech.calnolix.portal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Affiche le corps d'un message dans la page de lecture. */
final class MailReader {
    private static final String LINK = "https://mail.invalid/link/";
    /** MailActivity's worker is its own; images load here, one message at a time. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final MailViews activity;
    private final LinearLayout page;
    private final MailBox box;
    private final MailData.Account account;
    private final MailData.Message message;
    private final MailRich rich;
    private final WebView body;
    /** Data URIs by image index, filled on the worker and read when the page is drawn. */
    private final Map<Integer, String> sources = new ConcurrentHashMap<>();
    private volatile boolean remote;

    private MailReader(MailViews activity, LinearLayout page, MailBox box, MailData.Account account,
                       MailData.Message message, MailRich rich) {
        this.activity = activity;
        this.page = page;
        this.box = box;
        this.account = account;
        this.message = message;
        this.rich = rich;
        body = new WebView(activity);
    }

    static void show(MailViews activity, LinearLayout page, MailBox box, MailData.Account account,
                     MailData.Message message) {
        MailRich rich;
        try {
            rich = MailRich.parse(message);
        } catch (IllegalArgumentException refused) {
            activity.add(page, activity.txt(message.text(), 16, 0xFFF7F3FF, false), 12).setTextIsSelectable(true);
            return;
        }
        new MailReader(activity, page, box, account, message, rich).build();
    }

    private void build() {
        WebSettings settings = body.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(false);
        settings.setBlockNetworkLoads(true);
        body.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith(LINK)) try {
                    String target = rich.links.get(Integer.parseInt(url.substring(LINK.length())));
                    activity.confirm("Ouvrir ce lien ?", target, "Ouvrir", () -> open(target));
                } catch (RuntimeException unknown) {
                    // Not one of this message's links: nothing opens.
                }
                return true;
            }
        });
        activity.add(page, body, 12);
        draw();
        List<Integer> local = new ArrayList<>(), distant = new ArrayList<>();
        for (int i = 0; i < rich.images.size(); i++) (rich.images.get(i).remote() ? distant : local).add(i);
        load(local);
        if (distant.isEmpty()) return;
        Button[] reveal = new Button[1];
        reveal[0] = activity.push(page, "Afficher les images", false, () -> {
            reveal[0].setVisibility(View.GONE);
            remote = true;
            draw();
            load(distant);
        });
    }

    private void draw() {
        body.loadDataWithBaseURL("https://mail.invalid/", rich.document(remote, sources), "text/html", "utf-8", null);
    }

    /** An image that cannot be had or decoded keeps its placeholder. */
    private void load(List<Integer> indexes) {
        if (indexes.isEmpty()) return;
        WORKER.execute(() -> {
            for (int i : indexes) {
                MailRich.Picture picture = rich.images.get(i);
                try {
                    byte[] data = picture.remote() ? MailImages.download(picture.source())
                            : picture.part() == null ? Base64.decode(picture.source(), Base64.DEFAULT)
                            : picture.part().data() != null ? picture.part().data()
                            : box.attachment(account, message.folder(), message.id(), picture.part().id()).data();
                    sources.put(i, uri(MailImages.decode(data)));
                } catch (Exception unusable) {
                    // Left out of sources, so the page shows "Image indisponible" there.
                }
            }
            activity.runOnUiThread(() -> {
                if (!activity.isDestroyed() && activity.page == page) draw();
            });
        });
    }

    /** The decoded bitmap encoded again: PNG when it has transparency, JPEG otherwise. */
    private static String uri(Bitmap bitmap) {
        boolean png = bitmap.hasAlpha();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        return "data:image/" + (png ? "png" : "jpeg") + ";base64,"
                + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private void open(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException none) {
            activity.hint("Aucune application ne peut ouvrir ce lien.");
        }
    }
}
