/*
 * Shows an HTML message through MailReader in a Robolectric activity and checks the result. The
 * body WebView must have JavaScript off, and the cid image must be inlined as a data URI. The
 * remote image stays hidden behind a placeholder until the reveal button is pressed. A tapped link
 * opens an ACTION_VIEW intent for the real address only after the confirm dialog's positive button
 * is pressed.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MailReaderTest {
    /**
     * Test activity that differs from MailViews only in that inputBlocked always returns false.
     */
    static class Screen extends MailViews {
        @Override boolean inputBlocked() { return false; }
    }

    /**
     * Returns the HTML last given to loadDataWithBaseURL, so each check sees the page as most
     * recently reloaded.
     */
    private static String shown(WebView body) {
        return shadowOf(body).getLastLoadDataWithBaseURL().data;
    }

    @Test public void bodyInlinesVettedImagesHidesRemoteOnesAndConfirmsLinks() throws Exception {
        // A small PNG encoded at run time gives the inline part real image bytes to embed.
        Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The part's final argument matches the cid: reference in the HTML, which ties the inline
        // image to these bytes.
        MailData.Message message = new MailData.Message("7.1", "INBOX", "a@example.org", "", "b@example.org", "",
                "Logo", 0, true, false, "Bonjour", "", "",
                List.of(new MailData.Part("2", "logo.png", "image/png", png.size(), png.toByteArray(), "logo@x")),
                "<p>Bonjour</p><img src=\"cid:logo@x\" alt=\"\"><img src=\"https://tracker.example/p.png\" alt=\"\">"
                        + "<a href=\"https://example.org/x\">lien</a>");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.setup();
        screen.screen("Lecture", null, null);
        MailReader.show(screen, screen.page, null, null, message);
        // The body is the page's first child and the reveal button its second, as the casts here
        // and below assume.
        WebView body = (WebView) screen.page.getChildAt(0);
        assertFalse(body.getSettings().getJavaScriptEnabled());
        // Inlining finishes asynchronously, so the test waits for a data: image before checking
        // the placeholder and the hidden tracker.
        StandIns.await(() -> shown(body).contains("src=\"data:image/"));
        assertTrue(shown(body).contains("Image masquée"));
        assertFalse(shown(body).contains("tracker.example"));

        Button reveal = (Button) screen.page.getChildAt(1);
        assertEquals("Afficher les images", reveal.getText().toString());
        reveal.performClick();
        assertFalse(shown(body).contains("Image masquée"));

        // The request targets the rewritten link address, whose last segment 0 selects the
        // message's first link, as the resulting intent shows.
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://mail.invalid/link/0"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/x", opened.getDataString());
    }
}
