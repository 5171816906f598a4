/*
 * Robolectric tests drive MailActivity through its visible texts, content descriptions and list
 * dialogs against mailboxes created on a local mail server through StandIns.call. Results are
 * checked on screen and also read back directly, from the server with MailWire or from the phone's
 * store with MailBox. Each test is signed in by the @Before method and creates uniquely named
 * mailboxes. Some tests store accounts before opening the activity through MainActivity's "mail"
 * route or a given intent. Every tap or list pick ends in settle(), which drains the main looper
 * and waits for the loading view to leave VISIBLE. screen() prefers the topmost showing dialog
 * over the activity root, so the finding and typing helpers act on whatever is in front.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.signedIn;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Anima Mail's jobs through MailActivity, opened as the app opens it, against the GreenMail stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each open call and by tests that build the activity themselves; the helpers read its
     * root, notice and loading views.
     */
    private MailActivity mail;

    @Before public void signIn() {
        // Runs before every test so MailActivity finds a portal identity; the identity test later
        // changes and removes it to show the activity closes.
        signedIn("https://portal.example", "lea|self");
    }

    /** A new mailbox on the stand-in server, logging in with its address and "secret". */
    private static String mailbox(String name) throws Exception {
        // The nanoTime suffix makes each address unique, so a test never reuses a mailbox or
        // messages left by another test.
        String email = name + "-" + System.nanoTime() + "@example.org";
        // The address is used both as the login and as the mailbox name, with the password
        // "secret" that account() and servers() also use.
        StandIns.call("MailServer", "user", email, email, "secret");
        return email;
    }

    private static MailData.Account account(String protocol, String email) {
        // Incoming uses port 3995 for POP3 and 3993 otherwise, outgoing uses 3465, both over TLS
        // with the same login and password.
        return new MailData.Account("", "", email, protocol, new MailData.Server("localhost",
                "POP3".equals(protocol) ? 3995 : 3993, "TLS", email, "secret"),
                new MailData.Server("localhost", 3465, "TLS", email, "secret"), "", "-", "", true);
    }

    /** An account stored as the settings form stores it. */
    private MailData.Account saved(String protocol, String email) throws Exception {
        // Returns the account as stored, whose id later assertions compare against after edits.
        return new MailBox(app).save(account(protocol, email));
    }

    /** A message that from sends over SMTP. */
    private static void deliver(String from, String to, String cc, String subject, MailData.Part... parts) throws Exception {
        // Always sends from an IMAP account built for the sender; the body "Texte de " plus the
        // subject is what the reply test finds quoted.
        MailWire.send(account("IMAP", from), new MailData.Draft("", to, cc, "", subject, "Texte de " + subject, "", "",
                List.of(parts)));
    }

    /** MailActivity as MainActivity's "mail" route starts it, once its first screen is up. */
    private void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The route must report that it handled "mail"; the intent it started is then replayed, so
        // the activity gets exactly the extras the app passes.
        assertTrue(main.animaRoute("mail"));
        open(shadowOf(main).getNextStartedActivity());
    }

    private void open(Intent intent) throws Exception {
        mail = Robolectric.buildActivity(MailActivity.class, intent).setup().get();
        settle();
    }

    private void settle() throws Exception {
        // Idling first runs work the tap posted; only then is the loading view checked, otherwise
        // the wait could pass before loading even starts.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> mail.loading.getVisibility() != View.VISIBLE);
    }

    /**
     * Depth-first walk collecting TextViews whose text equals the given text exactly, in screen
     * order; partial matches are not collected.
     */
    private static List<TextView> all(View view, String text, List<TextView> out) {
        if (view instanceof TextView shown && text.contentEquals(shown.getText())) out.add(shown);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), text, out);
        return out;
    }

    private static TextView find(View view, String text) {
        List<TextView> found = all(view, text, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    private View screen() {
        // Scans shown dialogs from the newest back and returns the first still showing, so a
        // closed confirmation dialog no longer hides the screen.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        return mail.root;
    }

    private boolean shows(String text) {
        return find(screen(), text) != null;
    }

    /** The view that shows this text, or else is described by it, on the open dialog or the screen. */
    private View view(String text) {
        View view = find(screen(), text);
        if (view != null) return view;
        ArrayList<View> described = new ArrayList<>();
        screen().findViewsWithText(described, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The failure message is the searched text, so a missing view is named in the test report.
        assertTrue(text, !described.isEmpty());
        return described.get(0);
    }

    /** Taps the button, card or tool that shows this text or is described by it. */
    private void tap(String text) throws Exception {
        View view = view(text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Picks this entry of the open list dialog. */
    private void item(String text) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (text.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                settle();
                return;
            }
        throw new AssertionError(text + " not in " + List.of(items));
    }

    /** Types into the fields under this label, in their order on the screen. */
    private void type(String label, String... values) {
        View root = screen();
        List<TextView> labels = all(root, label, new ArrayList<>());
        // The i-th value goes into the field that the i-th label with this text points to through
        // getLabelFor, so type("Port", "3995", "3465") fills the incoming port and then the SMTP
        // port.
        for (int i = 0; i < values.length; i++)
            ((TextView) root.findViewById(labels.get(i).getLabelFor())).setText(values[i]);
    }

    /** What the fields under this label hold, in their order on the screen. */
    private List<String> values(String label) {
        View root = screen();
        // Same lookup as type: each matching label's getLabelFor id is resolved under the same
        // root and its text read.
        return all(root, label, new ArrayList<>()).stream()
                .map(title -> ((TextView) root.findViewById(title.getLabelFor())).getText().toString()).toList();
    }

    private String field(String label) {
        return values(label).get(0);
    }

    private String notice() {
        return mail.notice.getText().toString();
    }

    /** The incoming server and port, the SMTP server and port, and the password of the settings form. */
    private void servers(String email, String port) {
        type("Adresse professionnelle", email);
        type("Serveur", "localhost", "localhost");
        type("Port", port, "3465");
        // The incoming server and port are typed before the password so that the later password
        // edit in a test changes only this field.
        type("Mot de passe de messagerie", "secret");
    }

    @Test public void addressesAreTestedAndAddedThroughTheSettingsFormOverImapAndPop3() throws Exception {
        String imap = mailbox("imap"), pop = mailbox("pop");
        open();
        assertTrue(shows("AJOUTER UNE ADRESSE"));
        servers(imap, "3993");
        // Overwrites the password that servers just typed, so the first save is refused and
        // nothing may be stored.
        type("Mot de passe de messagerie", "faux");
        tap("Tester et enregistrer");
        assertEquals("Identifiant ou mot de passe refusé par le serveur.", notice());
        assertTrue(new MailBox(app).accounts().isEmpty());
        type("Mot de passe de messagerie", "secret");
        tap("Tester et enregistrer");
        assertTrue(shows("Mes e-mails") && shows(imap) && shows("0 messages affichés   ·   0 non lus"));

        tap(imap);
        // The address menu offers adding another address even when one exists; switching the
        // protocol to POP3 presets port 995 before servers overwrites it with 3995.
        item("＋  Ajouter une adresse");
        tap("Protocole   ·   IMAP  ▾");
        item("POP3");
        assertEquals("995", field("Port"));
        servers(pop, "3995");
        tap("Tester et enregistrer");
        assertTrue(shows(pop) && shows("Mes e-mails"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(8305));
        List<MailData.Account> accounts = new MailBox(app).accounts();
        // Accounts come back in the order they were saved, incoming port included.
        assertEquals(List.of("IMAP " + imap + " 3993", "POP3 " + pop + " 3995"), accounts.stream()
                .map(account -> account.protocol() + " " + account.email() + " " + account.incoming().port()).toList());
    }

    @Test public void settingsFormRefusesBadEntriesAndAnotherMailboxAndSetsDefaultPorts() throws Exception {
        String email = mailbox("regles");
        MailData.Account stored = saved("IMAP", email);
        open();
        tap(email);
        item("Gérer mes comptes");
        assertTrue(shows("RÉGLAGES DE LA BOÎTE"));
        // Same mailbox reached under another host string, which the form refuses.
        type("Serveur", "127.0.0.1");
        tap("Tester et enregistrer");
        assertTrue(notice().startsWith("Pour éviter de mélanger les courriers, retirez cette boîte"));
        type("Serveur", "localhost");
        // 70000 is above the highest TCP port, 65535, so the server-and-port check fails before
        // any connection.
        type("Port", "70000");
        tap("Tester et enregistrer");
        assertEquals("Vérifiez le serveur et le port.", notice());
        type("Port", "3993");
        type("Mot de passe de messagerie", "");
        tap("Tester et enregistrer");
        assertEquals("Saisissez le mot de passe de la messagerie.", notice());
        type("Mot de passe de messagerie", "secret");
        // Separate SMTP credentials show the login fields; the note on security stays either way.
        CheckBox shared = (CheckBox) find(mail.root, "Utiliser les mêmes identifiants pour l’envoi");
        // The second label reading "Identifiant" is the one the test treats as the SMTP login; it
        // hides while the shared-credentials box is checked.
        View login = all(mail.root, "Identifiant", new ArrayList<>()).get(1);
        View security = find(mail.root, "TLS chiffre la connexion dès son ouverture. STARTTLS impose le chiffrement avant toute identification.");
        assertTrue(login.getVisibility() == View.GONE && security.getVisibility() == View.VISIBLE);
        shared.setChecked(false);
        assertTrue(login.getVisibility() == View.VISIBLE && security.getVisibility() == View.VISIBLE);
        shared.setChecked(true);
        assertTrue(login.getVisibility() == View.GONE && security.getVisibility() == View.VISIBLE);
        type("Signature", "Léa, couvreuse");
        tap("Tester et enregistrer");
        // Saving edits keeps the stored id and replaces the signature rather than adding an
        // account.
        assertEquals(List.of(stored.id() + " Léa, couvreuse"), new MailBox(app).accounts().stream()
                .map(account -> account.id() + " " + account.signature()).toList());

        tap(email);
        item("＋  Ajouter une adresse");
        // An address ending in "@" with nothing after it is refused as invalid.
        servers("lea@", "3993");
        tap("Tester et enregistrer");
        assertEquals("Vérifiez votre adresse e-mail.", notice());
        // The upper-case spelling of a saved address still counts as a duplicate.
        type("Adresse professionnelle", email.toUpperCase());
        tap("Tester et enregistrer");
        assertEquals("Cette adresse est déjà enregistrée.", notice());
        // Security and protocol rewrite the ports: IMAP 993/143, POP3 995/110, SMTP 465/587.
        tap("Sécurité   ·   TLS  ▾");
        item("STARTTLS");
        assertEquals("143", field("Port"));
        tap("Protocole   ·   IMAP  ▾");
        item("POP3");
        tap("Sécurité   ·   TLS  ▾");
        item("STARTTLS");
        assertEquals(List.of("110", "587"), values("Port"));
        // Leaving the form asks for confirmation; "Quitter" discards it and returns to the list.
        mail.onBackPressed();
        tap("Quitter");
        assertTrue(shows("Mes e-mails"));
    }

    @Test public void inboxListsThirtyAPageLoadsOlderOnesAndRefreshes() throws Exception {
        String lea = mailbox("liste"), bob = mailbox("bob");
        saved("IMAP", lea);
        // 31 messages exceed one page of 30; the list shows newest first, so Message 31 is on the
        // first page and Message 1 is not.
        for (int i = 1; i <= 31; i++) deliver(bob, lea, "", "Message " + i);
        open();
        assertTrue(shows("30 messages affichés   ·   30 non lus") && shows("Message 31") && !shows("Message 1"));
        tap("Charger les messages précédents");
        assertTrue(shows("31 messages affichés   ·   31 non lus") && shows("Message 1"));
        assertTrue(!shows("Charger les messages précédents"));
        deliver(bob, lea, "", "Message 32");
        // Refreshing reloads only the first page: 32 down to 3, again 30 messages.
        tap("Actualiser");
        assertTrue(shows("Message 32") && shows("30 messages affichés   ·   30 non lus"));
        // A background pass brings new mail into the open list.
        deliver(bob, lea, "", "Message 33");
        // Runs one background pass directly; the open list must pick up the new message without a
        // tap.
        Robolectric.setupService(MailSync.class).onStartJob(null);
        await(() -> shows("Message 33"));
        assertTrue(texts(mail.root, new ArrayList<>()).stream().anyMatch(text -> text.startsWith("Dernière relève à ")));
    }

    @Test public void readingMarksTheMessageReadAndSavesItsAttachmentToThePickedFile() throws Exception {
        String lea = mailbox("lecture"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        byte[] pdf = "%PDF-1.4 devis".getBytes(StandardCharsets.US_ASCII);
        // The attachment is 14 bytes, which the button shows as 1 Ko.
        deliver(bob, lea, "", "Devis", new MailData.Part("", "devis.pdf", "application/pdf", pdf.length, pdf));
        open();
        tap("Devis");
        assertTrue(shows("À   " + lea));
        // Opening the message is expected to set its read flag on the server, not only on the
        // phone.
        assertTrue(MailWire.list(account, "INBOX", 0, 1).messages().get(0).read());
        tap("Enregistrer   ·   devis.pdf  (1 Ko)");
        ShadowActivity.IntentForResult request = shadowOf(mail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("devis.pdf", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri file = Uri.parse("content://documents/devis.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, written);
        // The save location is answered with a URI whose output stream the resolver records, so
        // the saved bytes can be compared.
        shadowOf(mail).receiveResult(request.intent, MailActivity.RESULT_OK, new Intent().setData(file));
        settle();
        assertEquals("Pièce jointe enregistrée.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(pdf, written.toByteArray());
        mail.onBackPressed();
        // Back on the list, the single message counts as read.
        assertTrue(shows("1 message affiché   ·   0 non lus"));
    }

    @Test public void replyKeepsTheThreadReplyAllCopiesTheOthersAndForwardTakesTheFiles() throws Exception {
        String lea = mailbox("fil"), bob = mailbox("bob"), eve = mailbox("eve");
        MailData.Account account = saved("IMAP", lea);
        byte[] plan = "%PDF-1.4 plan".getBytes(StandardCharsets.US_ASCII);
        // The sender is also in the copy list, so reply-all must not copy the sender twice and
        // must leave out the reader's own address.
        deliver(bob, lea, eve + ", " + bob, "Chantier", new MailData.Part("", "plan.pdf", "application/pdf", plan.length, plan));
        String original = MailWire.list(account, "INBOX", 0, 1).messages().get(0).messageId();
        open();
        tap("Chantier");
        tap("Répondre");
        // A plain reply goes to the sender only, with an empty copy field and the subject prefixed
        // "Re. ".
        assertEquals(List.of(bob, "", "Re. Chantier"), List.of(field("À"), field("Copie"), field("Objet")));
        assertTrue(field("Message").contains(" a écrit\n> Texte de Chantier"));
        // The first tap asks to send from the composer, the second confirms in the dialog that
        // screen() then returns.
        tap("Envoyer");
        tap("Envoyer");
        assertEquals("Message envoyé.", ShadowToast.getTextOfLatestToast());
        MailData.Message reply = newest(bob);
        assertEquals("Re. Chantier", reply.subject());
        // The reply's references must contain the original message id so clients thread it.
        assertTrue(reply.references().contains(original));

        tap("Chantier");
        tap("Répondre à tous");
        assertEquals(List.of(bob, eve), List.of(field("À"), field("Copie")));
        mail.onBackPressed();
        // After leaving the reply-all composer, the first "Supprimer" asks and the second confirms
        // discarding it.
        tap("Supprimer");
        tap("Supprimer");
        assertTrue(shows("Mes e-mails"));

        tap("Chantier");
        tap("Transférer");
        // "Joindre" is picked so the forwarded message carries the original attachment; the
        // recipient starts empty and the subject is prefixed "Tr. ".
        tap("Joindre");
        assertEquals(List.of("", "Tr. Chantier"), List.of(field("À"), field("Objet")));
        type("À", eve);
        tap("Envoyer");
        tap("Envoyer");
        MailData.Message forwarded = newest(eve);
        assertEquals("Tr. Chantier", forwarded.subject());
        assertArrayEquals(plan, forwarded.parts().get(0).data());
    }

    /** The newest message in that mailbox, read in full from the server. */
    private static MailData.Message newest(String email) throws Exception {
        MailData.Account account = account("IMAP", email);
        // Lists one message from offset 0, which is the newest given the newest-first order, then
        // reads it in full.
        return MailWire.read(account, "INBOX", MailWire.list(account, "INBOX", 0, 1).messages().get(0).id());
    }

    /** Answers the attachment picker that the last tap opened with these documents. */
    private void attach(Uri... files) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(mail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The picker must allow several documents; the ClipData answer carries the first URI and
        // then each further one as its own item.
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(mail).receiveResult(request.intent, MailActivity.RESULT_OK, picked);
        settle();
    }

    /** A document on the phone with this name and size. */
    private Uri document(String name, int size) {
        Uri uri = Uri.parse("content://documents/" + name);
        byte[] data = new byte[size];
        // The content is size bytes, zero except for the first byte, which holds the name length.
        data[0] = (byte) name.length();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        RoboCursor named = new RoboCursor();
        // A DISPLAY_NAME cursor is registered for the URI so the activity can read the file's name
        // as a document provider would supply it.
        named.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        named.setResults(new Object[][] {{name}});
        shadowOf(app.getContentResolver()).setCursor(uri, named);
        return uri;
    }

    @Test public void newMessageWithPickedFilesIsSent() throws Exception {
        String lea = mailbox("envoi"), bob = mailbox("bob");
        saved("IMAP", lea);
        open();
        tap("Écrire");
        type("À", bob);
        type("Objet", "Photos du chantier");
        type("Message", "Voici les photos.");
        tap("＋  Pièces jointes");
        attach(document("toit.jpg", 2000), document("facade.jpg", 3000));
        // Sizes show in whole Ko rounded down: 2000 bytes show 1 Ko, 3000 bytes show 2 Ko.
        assertTrue(shows("Retirer   ×   toit.jpg  (1 Ko)") && shows("Retirer   ×   facade.jpg  (2 Ko)"));
        tap("Envoyer");
        tap("Envoyer");
        assertEquals("Message envoyé.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Mes e-mails"));
        MailData.Message sent = newest(bob);
        assertEquals("Photos du chantier", sent.subject());
        assertEquals("Voici les photos.", sent.text().trim());
        // Attachments must arrive in pick order with their full byte counts.
        assertEquals(List.of("toit.jpg 2000", "facade.jpg 3000"),
                sent.parts().stream().map(part -> part.name() + " " + part.data().length).toList());
    }

    @Test public void composerNeedsARecipientAndTakesOnlyPhoneDocumentsWithinItsLimits() throws Exception {
        saved("IMAP", mailbox("limites"));
        open();
        tap("Écrire");
        tap("Envoyer");
        assertEquals("Ajoutez un destinataire.", notice());
        tap("＋  Pièces jointes");
        // A web URI is refused: only documents on the phone are accepted.
        attach(Uri.parse("https://example.org/devis.pdf"));
        assertEquals("Choisissez un document sur ce téléphone.", notice());
        tap("＋  Pièces jointes");
        // One byte over 16 × 1024 × 1024 bytes is refused for the total size.
        attach(document("film.mp4", 16 * 1024 * 1024 + 1));
        assertEquals("Les pièces jointes dépassent 16 Mio au total.", notice());
        // 21 documents of 10 bytes each exceed the 20-attachment limit while staying far under the
        // size limit.
        Uri[] many = new Uri[21];
        for (int i = 0; i < many.length; i++) many[i] = document("photo" + i + ".jpg", 10);
        tap("＋  Pièces jointes");
        attach(many);
        assertEquals("Limite de 20 pièces jointes.", notice());
        tap("＋  Pièces jointes");
        attach(document("plan.pdf", 10));
        tap("Retirer   ×   plan.pdf  (1 Ko)");
        assertTrue(!shows("Retirer   ×   plan.pdf  (1 Ko)"));
    }

    @Test public void draftsAreAutosavedSavedOpenedAndDeleted() throws Exception {
        String lea = mailbox("brouillon"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        open();
        tap("Écrire");
        type("À", bob);
        type("Objet", "Toiture");
        // Advancing the main-looper clock two seconds lets the autosave run without a save tap;
        // the draft store is then polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> drafts(account).equals(List.of("Toiture")));
        type("Objet", "Toiture refaite");
        tap("Enregistrer et fermer");
        assertEquals("Brouillon enregistré.", ShadowToast.getTextOfLatestToast());
        tap("Brouillons");
        assertTrue(shows("Toiture refaite") && shows(bob));
        tap("Ouvrir");
        assertEquals(List.of(bob, "Toiture refaite"), List.of(field("À"), field("Objet")));
        mail.onBackPressed();
        tap("Brouillons");
        tap("Supprimer");
        tap("Supprimer");
        assertTrue(shows("Aucun brouillon pour cette adresse."));
        assertEquals(List.of(), drafts(account));
    }

    private List<String> drafts(MailData.Account account) {
        // Wraps the store's checked exception so the method can be called inside an await lambda.
        try {
            return new MailBox(app).drafts(account).stream().map(MailData.Draft::subject).toList();
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    /** Creates a folder from the list's folder menu; the list then shows it. */
    private void createFolder(String name) throws Exception {
        tap("Dossiers");
        item("＋  Nouveau dossier");
        type("Nom du dossier", name);
        tap("Créer");
    }

    private List<String> subjects(MailData.Account account, String folder) throws Exception {
        return MailWire.list(account, folder, 0, 30).messages().stream().map(MailData.Message::subject).toList();
    }

    @Test public void foldersAreCreatedAndOpenedAndMessagesMovedOneOrSeveral() throws Exception {
        String lea = mailbox("dossiers"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        for (String subject : new String[] {"Un", "Deux", "Trois"}) deliver(bob, lea, "", subject);
        open();
        createFolder("Clients");
        // Creating a folder opens it: its upper-case heading shows with an empty list.
        assertTrue(shows("CLIENTS") && shows("Aucun message à afficher"));
        mail.onBackPressed();
        settle();
        tap("Un");
        tap("Déplacer vers un dossier");
        // Moving offers to create a folder inline; the message then moves straight into the new
        // folder.
        item("＋  Nouveau dossier");
        type("Nom du dossier", "Fournisseurs");
        tap("Créer");
        assertEquals("Message déplacé dans Fournisseurs.", ShadowToast.getTextOfLatestToast());
        tap("Sélectionner");
        tap("Deux");
        tap("Trois");
        tap("Déplacer");
        item("Clients");
        // Batch actions report processed items out of selected ones.
        assertEquals("2 sur 2 traité(s).", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("Aucun message à afficher"));
        tap("Dossiers");
        item("Clients");
        assertTrue(shows("2 messages affichés   ·   2 non lus"));
        // All three messages left the inbox, and only the single-moved one is in the second
        // folder.
        assertEquals(List.of(), subjects(account, "INBOX"));
        assertEquals(List.of("Un"), subjects(account, "Fournisseurs"));
    }

    @Test public void deletionAsksWithoutTrashMovesToTheTrashAndErasesThere() throws Exception {
        String lea = mailbox("corbeille"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        for (String subject : new String[] {"Un", "Deux", "Trois", "Quatre"}) deliver(bob, lea, "", subject);
        open();
        tap("Un");
        tap("Supprimer");
        // With no trash folder, deletion warns and offers a permanent delete under "Supprimer…".
        assertTrue(shows("Corbeille introuvable"));
        tap("Supprimer…");
        tap("Supprimer");
        assertEquals("Message supprimé.", ShadowToast.getTextOfLatestToast());

        // Once a folder named "Corbeille" exists, deletion offers to move there instead.
        createFolder("Corbeille");
        mail.onBackPressed();
        settle();
        tap("Deux");
        tap("Supprimer");
        assertTrue(shows("Mettre à la corbeille ?"));
        tap("Déplacer");
        assertEquals("Message déplacé dans Corbeille.", ShadowToast.getTextOfLatestToast());
        tap("Sélectionner");
        tap("Trois");
        tap("Supprimer");
        tap("Déplacer");
        assertEquals("1 sur 1 traité(s).", ShadowToast.getTextOfLatestToast());
        tap("Dossiers");
        item("Corbeille");
        tap("Deux");
        tap("Supprimer");
        assertTrue(shows("Supprimer définitivement ?"));
        // Deleting inside the trash asks for permanent deletion; at the end only the batch-moved
        // message is left in the trash.
        tap("Supprimer");
        assertEquals(List.of("Quatre"), subjects(account, "INBOX"));
        assertEquals(List.of("Trois"), subjects(account, "Corbeille"));
    }

    @Test public void starAndReadStateFollowTheReaderAndTheSelection() throws Exception {
        String lea = mailbox("drapeaux"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        deliver(bob, lea, "", "Un");
        deliver(bob, lea, "", "Deux");
        open();
        tap("Un");
        tap("☆ Suivre");
        assertTrue(shows("★ Suivi"));
        tap("Actions  ▾");
        item("Marquer comme non lu");
        // Marking unread from the reader keeps the star, shown as a prefix in the list.
        assertTrue(shows("★  Un") && shows("2 messages affichés   ·   2 non lus"));
        tap("Sélectionner");
        tap("Sélectionner tous les messages affichés");
        tap("•••");
        item("Marquer comme lus");
        assertEquals("2 sur 2 traité(s).", ShadowToast.getTextOfLatestToast());
        assertTrue(shows("2 messages affichés   ·   0 non lus"));
        // Only read messages are kept; newest-first order puts the second message before the
        // first, and only the first one is starred.
        assertEquals(List.of("Deux false", "Un true"), MailWire.list(account, "INBOX", 0, 30).messages().stream()
                .filter(MailData.Message::read).map(message -> message.subject() + " " + message.starred()).toList());
    }

    /** The texts of the screen's views, in their order. */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView shown) out.add(shown.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        return out;
    }

    @Test public void searchAndFiltersNarrowAndSortTheLoadedMessages() throws Exception {
        String lea = mailbox("filtres"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        byte[] pdf = "%PDF-1.4 facture".getBytes(StandardCharsets.US_ASCII);
        deliver(bob, lea, "", "Facture mars", new MailData.Part("", "facture.pdf", "application/pdf", pdf.length, pdf));
        // Each wait over one second gives the three messages distinct send times at whole-second
        // resolution, so the age sort has a fixed order.
        Thread.sleep(1100);
        deliver(bob, lea, "", "Rendez-vous");
        Thread.sleep(1100);
        deliver(bob, lea, "", "Devis toiture");
        for (MailData.Message message : MailWire.list(account, "INBOX", 0, 30).messages())
            MailWire.flags(account, "INBOX", message.id(), message.subject().equals("Rendez-vous"),
                    message.subject().equals("Devis toiture"));
        open();
        assertTrue(shows("3 messages affichés   ·   2 non lus"));
        EditText search = (EditText) view("Rechercher dans les messages chargés");
        // Search ignores case and covers the sender too, since the sender's address prefix matches
        // all three.
        search.setText("FACTURE");
        assertTrue(shows("1 message affiché   ·   1 non lu") && shows("Facture mars"));
        search.setText(bob.substring(0, 5));
        assertTrue(shows("3 messages affichés   ·   2 non lus"));
        search.setText("ardoise");
        assertTrue(shows("Aucun résultat"));
        search.setText("");
        tap("Filtrer et trier les messages");
        item("Non lus");
        assertTrue(shows("2 messages affichés   ·   2 non lus") && !shows("Rendez-vous"));
        tap("Filtrer et trier les messages");
        item("Étoilés");
        assertTrue(shows("1 message affiché   ·   1 non lu") && shows("★  Devis toiture"));
        tap("Filtrer et trier les messages");
        // Choosing a filter replaces the previous one: the invoice is shown even though it has no
        // star.
        item("Avec pièces jointes");
        assertTrue(shows("1 message affiché   ·   1 non lu") && shows("Facture mars"));
        tap("Filtrer et trier les messages");
        item("Plus anciens en premier");
        // The chip's × clears both the filter and the sort, so the list is all three messages
        // again in newest-first order.
        tap("Pièces jointes   ·   Anciens en premier   ×");
        List<String> shown = texts(mail.root, new ArrayList<>());
        assertTrue(shows("3 messages affichés   ·   2 non lus"));
        assertTrue(shown.indexOf("★  Devis toiture") < shown.indexOf("Facture mars"));
        tap("Filtrer et trier les messages");
        item("Plus anciens en premier");
        shown = texts(mail.root, new ArrayList<>());
        assertTrue(shown.indexOf("Facture mars") < shown.indexOf("Rendez-vous"));
        // With oldest first, the three messages appear in the order they were delivered.
        assertTrue(shown.indexOf("Rendez-vous") < shown.indexOf("★  Devis toiture"));
    }

    @Test public void alertSettingDecidesWhichAddressAlertsAndTheAlertOpensThatAddress() throws Exception {
        String quiet = mailbox("calme"), watched = mailbox("veille"), bob = mailbox("bob");
        open();
        servers(quiet, "3993");
        ((CheckBox) find(mail.root, "Me prévenir des nouveaux messages")).setChecked(false);
        tap("Tester et enregistrer");
        assertNull(shadowOf(mail).getLastRequestedPermission());
        tap(quiet);
        item("＋  Ajouter une adresse");
        servers(watched, "3993");
        tap("Tester et enregistrer");
        // Saving an address with alerts on asks for POST_NOTIFICATIONS and creates the
        // notification channel.
        assertTrue(List.of(shadowOf(mail).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(MailAccess.CHANNEL));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // The message is addressed to the quiet address with the watched one in copy, so both
        // mailboxes receive it.
        deliver(bob, quiet, watched, "Nouvelles");
        List<MailData.Account> accounts = new MailBox(app).accounts();
        AtomicInteger told = new AtomicInteger();
        MailSync.observe(told::incrementAndGet);
        Robolectric.setupService(MailSync.class).onStartJob(null);
        await(() -> told.get() == 1);
        // Notifications are looked up with the account id as tag; only the watched account gets
        // one.
        assertNull(shadowOf(manager).getNotification(accounts.get(0).id(), 3));
        Notification alert = shadowOf(manager).getNotification(accounts.get(1).id(), 3);
        // Opening the alert's saved intent opens the mail screen on the watched address alone
        // rather than on all addresses.
        open(shadowOf(alert.contentIntent).getSavedIntent());
        assertTrue(shows(watched) && !shows("Toutes les boîtes") && shows("Nouvelles"));
        tap(watched);
        item("Toutes les boîtes");
        // All addresses together show both copies of the message.
        assertTrue(shows("Toutes les boîtes") && shows("2 messages affichés   ·   2 non lus"));
    }

    @Test public void removingAnAddressDropsItAndRemovingTheLastOneClosesMail() throws Exception {
        String first = mailbox("premier"), second = mailbox("second");
        saved("IMAP", first);
        MailData.Account kept = saved("POP3", second);
        open();
        tap("Toutes les boîtes");
        item("Gérer mes comptes");
        item(first);
        tap("Retirer cette adresse");
        assertTrue(shows("Retirer " + first + " ?"));
        tap("Retirer");
        // Only the kept account remains, equal to the one stored.
        assertEquals(List.of(kept), new MailBox(app).accounts());
        assertTrue(shows(second) && shows("Mes e-mails"));
        tap(second);
        item("Gérer mes comptes");
        tap("Retirer cette adresse");
        tap("Retirer");
        // Removing the last address finishes the activity and leaves no accounts.
        assertTrue(mail.isFinishing());
        assertEquals(List.of(), new MailBox(app).accounts());
    }

    @Test public void unreachableMailboxShowsWhatThePhoneKeeps() throws Exception {
        String lea = mailbox("hors-ligne"), bob = mailbox("bob");
        saved("IMAP", lea);
        deliver(bob, lea, "", "Lu");
        deliver(bob, lea, "", "Pas lu");
        open();
        tap("Lu");
        mail.onBackPressed();
        // Changing the password on the server makes every later login refused.
        StandIns.call("MailServer", "user", lea, lea, "changé");
        tap("Actualiser");
        String refused = "Identifiant ou mot de passe refusé par le serveur.";
        // The list falls back to what the phone kept, with one unread because the first message
        // was opened before the change.
        assertEquals(lea + " · " + refused + " Affichage du cache disponible.", notice().trim());
        assertTrue(shows("2 messages affichés   ·   1 non lu"));
        tap("Lu");
        assertTrue(shows("À   " + lea));
        // The previously opened message is shown from its phone copy; the unopened one cannot be
        // shown and the list stays.
        assertEquals(refused + " Copie enregistrée sur le téléphone.", notice());
        mail.onBackPressed();
        tap("Pas lu");
        assertEquals(refused, notice());
        assertTrue(shows("Mes e-mails"));
        tap("Dossiers");
        assertEquals(refused, notice());
        // Phone drafts stay reachable from the folder menu while the server refuses the login.
        item("Mes brouillons sur ce téléphone");
        assertTrue(shows("Aucun brouillon pour cette adresse."));
    }

    @Test public void mailClosesWithoutThePortalIdentityOrWhenItChanges() throws Exception {
        saved("IMAP", mailbox("identite"));
        ActivityController<MailActivity> controller = Robolectric.buildActivity(MailActivity.class).setup();
        mail = controller.get();
        settle();
        Watch.prefs(app).edit().putString("identity", "autre|self").apply();
        // A changed identity is noticed on resume and closes the activity.
        controller.pause().resume();
        assertTrue(mail.isFinishing());
        Watch.prefs(app).edit().remove("identity").apply();
        // With no identity at all, the activity finishes right at startup.
        assertTrue(Robolectric.buildActivity(MailActivity.class).setup().get().isFinishing());
    }

    @Test public void batchMovesOneAddressAtATimeAndStopsAtTheFirstFailure() throws Exception {
        String lea = mailbox("lot"), pro = mailbox("pro"), bob = mailbox("bob");
        MailData.Account account = saved("IMAP", lea);
        saved("IMAP", pro);
        deliver(bob, lea, "", "Pour Léa");
        // The wait orders the two deliveries in time, newest first in the combined list.
        Thread.sleep(1100);
        deliver(bob, pro, "", "Pour le bureau");
        open();
        tap("Sélectionner");
        tap("Pour Léa");
        tap("Pour le bureau");
        tap("Déplacer");
        // Moves are refused when the selection spans two addresses, while marking as read is still
        // allowed.
        assertTrue(notice().startsWith("Pour déplacer des messages, sélectionnez une seule adresse à la fois."));
        // Deleting one selected message on the server makes the batch fail on it.
        MailWire.delete(account, "INBOX", MailWire.list(account, "INBOX", 0, 1).messages().get(0).id());
        tap("•••");
        item("Marquer comme lus");
        // Processing stops at the first failure and reports one done out of two.
        assertEquals("1 sur 2 traité(s). Traitement interrompu. Vérifiez les messages restants avant de réessayer. "
                + "Ce message n’est plus sur le serveur.", notice());
        // The failed message stays selected and listed, and the one that was processed now reads
        // as read.
        assertTrue(shows("1 sélectionné") && shows("2 messages affichés   ·   1 non lu"));
    }

    @Test public void pop3MailIsReadFiledAndDeletedOnThePhoneOnly() throws Exception {
        String lea = mailbox("pop"), bob = mailbox("bob");
        MailData.Account account = saved("POP3", lea);
        deliver(bob, lea, "", "Un");
        deliver(bob, lea, "", "Deux");
        open();
        tap("Un");
        assertTrue(shows("À   " + lea));
        tap("Actions  ▾");
        // For POP3, archiving moves the message into a folder kept on the phone.
        item("Archiver");
        assertEquals("Message déplacé dans Archives.", ShadowToast.getTextOfLatestToast());
        tap("Deux");
        tap("Supprimer");
        assertTrue(texts(screen(), new ArrayList<>()).stream().anyMatch(text -> text.endsWith("Le déplacement concerne ce téléphone.")));
        tap("Déplacer");
        tap("Dossiers");
        item("Corbeille");
        tap("Deux");
        tap("Supprimer");
        // The permanent delete from the trash warns that the POP3 server stays unchanged.
        assertTrue(texts(screen(), new ArrayList<>()).stream().anyMatch(text -> text.endsWith("Le serveur POP3 reste inchangé.")));
        tap("Supprimer");
        assertEquals("Message supprimé.", ShadowToast.getTextOfLatestToast());
        mail.onBackPressed();
        tap("Actualiser");
        assertTrue(shows("Aucun message à afficher"));
        // After refreshing, the inbox on the phone is empty while the server still holds both
        // messages.
        assertEquals(2, MailWire.list(account, "INBOX", 0, 30).messages().size());
        tap("Dossiers");
        item("Archives");
        assertTrue(shows("Un"));
    }

    @Test public void billingDraftAsksWhichAddressSendsItAndIsTakenOnce() throws Exception {
        String lea = mailbox("atelier"), pro = mailbox("devis");
        saved("IMAP", lea);
        saved("IMAP", pro);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        byte[] pdf = "%PDF-1.4 facture".getBytes(StandardCharsets.US_ASCII);
        // Composing from billing starts MailActivity with a token extra; with two accounts saved
        // it first asks which address sends.
        BillingMail.compose(main, "marc@example.org", "Facture FAC-1", "Bonjour,", "FAC-1.pdf", pdf);
        Intent start = shadowOf(main).getNextStartedActivity();
        String token = start.getStringExtra(BillingMail.EXTRA);
        mail = Robolectric.buildActivity(MailActivity.class, start).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shows("Envoyer depuis"));
        item(pro);
        assertTrue(shows("De   " + pro) && shows("Retirer   ×   FAC-1.pdf  (1 Ko)"));
        assertEquals(List.of("marc@example.org", "Facture FAC-1"), List.of(field("À"), field("Objet")));
        assertEquals("PDF joint au brouillon. Vérifiez le destinataire avant l’envoi.", notice());
        open(new Intent(app, MailActivity.class).putExtra(BillingMail.EXTRA, token));
        // The token works once: reopening with it shows a notice and finishes the activity.
        assertEquals("Rouvrez le document pour joindre le PDF.", ShadowToast.getTextOfLatestToast());
        assertTrue(mail.isFinishing());
    }
}
