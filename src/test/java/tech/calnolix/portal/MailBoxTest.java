/*
 * Drives one mail round trip through MailBox against a local mail server. Two server users are
 * created through StandIns, and one IMAP and one POP3 account are saved. The IMAP account sends
 * two drafts with a PDF attachment, and then both inboxes are listed, read and changed. The order
 * of steps matters: Sent and Archives must exist before the sends and the move, and each later
 * assertion counts on the moves, flags and deletes made before it.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mail jobs through MailBox, against the GreenMail stand-in (stubs/host/standin/MailServer). */
public class MailBoxTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Flattens a page to its subjects in list order, so that newest-first assertions compare plain
     * strings rather than whole message records.
     */
    private static List<String> subjects(MailData.Page page) {
        List<String> out = new ArrayList<>();
        for (MailData.Message message : page.messages()) out.add(message.subject());
        return out;
    }

    @Test public void imapAndPop3AccountsSendListReadFileMoveAndDelete() throws Exception {
        // The System.nanoTime suffix makes the addresses unique for each run, so mail left on the
        // server by earlier runs cannot show up in the lists checked below.
        String alice = "alice-" + System.nanoTime() + "@example.org", bob = "bob-" + System.nanoTime() + "@example.org";
        StandIns.call("MailServer", "user", alice, alice, "a-secret");
        StandIns.call("MailServer", "user", bob, bob, "b-secret");
        // The temporary folder gives MailBox an empty store for each run, which is why accounts()
        // below must return exactly the two accounts saved, in save order.
        MailBox box = new MailBox(folder.getRoot().toPath(), () -> "https://portal.example\nself",
                new SecretKeySpec(new byte[32], "AES"));
        MailData.Account imap = box.save(MailWireTest.account("IMAP", alice, "a-secret", 3993, "TLS"));
        MailData.Account pop = box.save(MailWireTest.account("POP3", bob, "b-secret", 3995, "TLS"));
        assertEquals(List.of(imap, pop), box.accounts());
        box.create(imap, "Sent");
        box.create(imap, "Archives");

        // Two messages with a PDF, to Bob and copied to Alice herself.
        byte[] pdf = "%PDF-1.4 devis".getBytes(StandardCharsets.US_ASCII);
        for (int i = 1; i <= 2; i++) {
            // Each draft goes through saveDraft before send, and the drafts check after the loop
            // requires that sending removes it from the account's drafts.
            MailData.Draft draft = box.saveDraft(imap, new MailData.Draft("", bob, alice, "", "Devis " + i,
                    "Bonjour " + i, "", "", List.of(new MailData.Part("", "devis.pdf", "application/pdf", pdf.length, pdf))));
            assertEquals("", box.send(imap, draft).warning());
        }
        assertTrue(box.drafts(imap).isEmpty());

        // POP3: both listed newest first with their content; the attachment comes back whole.
        MailData.Page popInbox = box.list(pop, "INBOX", 0, 30);
        assertEquals(List.of("Devis 2", "Devis 1"), subjects(popInbox));
        // Message ids come from the listing, and read and attachment take them together with the
        // folder name.
        MailData.Message popRead = box.read(pop, "INBOX", popInbox.messages().get(0).id());
        assertEquals("Bonjour 2", popRead.text().trim());
        // The part id taken from the read message locates the attachment, and the whole byte array
        // must match, not just the declared size.
        MailData.Part popPart = box.attachment(pop, "INBOX", popRead.id(), popRead.parts().get(0).id());
        assertArrayEquals(pdf, popPart.data());
        assertEquals("devis.pdf", popPart.name());

        // IMAP: read, flag, move to Archives, delete there.
        MailData.Page inbox = box.list(imap, "INBOX", 0, 30);
        assertEquals(List.of("Devis 2", "Devis 1"), subjects(inbox));
        MailData.Message newest = box.read(imap, "INBOX", inbox.messages().get(0).id());
        // The message is still reported as unread after read, so the flags call below is what
        // makes the next listing show it as read.
        assertFalse(newest.read());
        assertEquals("Bonjour 2", newest.text().trim());
        assertEquals(bob, newest.to());
        assertArrayEquals(pdf, box.attachment(imap, "INBOX", newest.id(), newest.parts().get(0).id()).data());
        // The two true arguments set read and starred, as the listing right after checks.
        box.flags(imap, "INBOX", newest.id(), true, true);
        MailData.Message flagged = box.list(imap, "INBOX", 0, 30).messages().get(0);
        assertTrue(flagged.read() && flagged.starred());
        // After the move, INBOX keeps only the older message, and Archives holds the moved one
        // until it is deleted there.
        box.move(imap, "INBOX", newest.id(), "Archives");
        assertEquals(List.of("Devis 1"), subjects(box.list(imap, "INBOX", 0, 30)));
        MailData.Page archived = box.list(imap, "Archives", 0, 30);
        assertEquals(List.of("Devis 2"), subjects(archived));
        box.delete(imap, "Archives", archived.messages().get(0).id());
        assertEquals(Collections.emptyList(), box.list(imap, "Archives", 0, 30).messages());

        // Both sent copies are filed, read, in Sent.
        MailData.Page sent = box.list(imap, "Sent", 0, 30);
        assertEquals(List.of("Devis 2", "Devis 1"), subjects(sent));
        assertTrue(sent.messages().get(0).read());
    }
}
