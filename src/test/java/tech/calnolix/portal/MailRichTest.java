/*
 * Parses an HTML message with MailRich and checks the output. The rendered document must drop the
 * script, the position property and the remote image address while keeping the colour style, and
 * the links and remote images must be recorded separately. A MailViews screen then checks that the
 * banner headline uses the bundled font in upper case and that the bundled hero image decodes.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailRichTest {
    static class Screen extends MailViews {
        @Override boolean inputBlocked() { return false; }
    }

    @Test public void htmlMailBecomesLockedDownPageDrawnWithBundledFontsAndArt() throws Exception {
        MailData.Message message = new MailData.Message("1", "INBOX", "a@example.org", "", "b@example.org", "",
                "Bonjour", 0, false, false, "Bonjour", "", "", List.of(),
                "<p style=\"color:red;position:fixed\">Bonjour</p><script>alert(1)</script>"
                        + "<img src=\"https://tracker.example/pixel.png\"><a href=\"https://example.org/x\">lien</a>");
        MailRich rich = MailRich.parse(message);
        // With false, the document is built with images not revealed, so the tracker address must
        // not appear in it.
        String hidden = rich.document(false);
        assertFalse(hidden.contains("<script") || hidden.contains("alert(1)") || hidden.contains("position"));
        assertFalse(hidden.contains("tracker.example"));
        assertTrue(hidden.contains("color:red"));
        // links keeps each original link target in document order, separate from the rendered
        // page.
        assertEquals(List.of("https://example.org/x"), rich.links);
        assertTrue(rich.images.get(0).remote());

        Screen screen = Robolectric.buildActivity(Screen.class).create().get();
        screen.setup();
        screen.screen("Boîte de réception", null, null);
        // banner returns a layout whose first child is the headline text view.
        android.widget.TextView headline = (android.widget.TextView) screen.banner("Anima Mail").getChildAt(0);
        assertEquals(screen.getResources().getFont(R.font.mail_anton), headline.getTypeface());
        assertEquals("ANIMA MAIL", headline.getText().toString());
        assertNotNull(BitmapFactory.decodeStream(screen.getAssets().open("shell/hero.webp")));
    }
}
