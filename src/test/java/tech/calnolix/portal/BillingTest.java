/*
 * Drives billing through its screens: each test signs in, lets MainActivity.animaRoute pick the
 * section, and builds BillingActivity from the intent that the route started. Views are then
 * tapped by their text and fields filled through their labels. Document pickers are answered with
 * content URIs registered on Robolectric's content resolver. Results are checked on screen and by
 * reading the store again with new Billing instances. settle must follow every step that starts
 * work, since later lookups expect loading to have finished.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.signedIn;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Billing's jobs through BillingActivity, opened as MainActivity's routes open it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Invoice and quote numbers include the current year, read once for each test instance.
     */
    private final String year = String.valueOf(LocalDate.now().getYear());
    /**
     * Set by open, and then used by settle, tap, pick and the assertions.
     */
    private BillingActivity activity;

    /**
     * Each test starts signed in to a portal account, and billing data is tied to that account.
     */
    @Before public void signIn() {
        signedIn("https://portal.example", "lea|self");
    }

    /** MainActivity's route for that section, then the billing screen it starts, once its first screen is up. */
    private void open(String section) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // animaRoute must accept the section. The activity it starts is rebuilt here from that
        // intent, as the app itself would start it.
        assertTrue(main.animaRoute(section));
        activity = Robolectric.buildActivity(BillingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
    }

    private void settle() throws Exception {
        // Drains queued main-thread work first, then waits until the loading indicator is no
        // longer visible.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> activity.loading.getVisibility() != View.VISIBLE);
    }

    private static TextView find(View view, String text) {
        // The search is depth-first and the first view whose whole text equals the string wins, so
        // a repeated label matches its first occurrence.
        if (view instanceof TextView shown && text.contentEquals(shown.getText())) return shown;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private View screen() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the most recently shown dialog so that the one on top is searched first,
        // skipping dialogs that are no longer showing.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        return activity.root;
    }

    /** Taps the button or card that shows this text, on the open dialog or else the screen. */
    private void tap(String text) throws Exception {
        View view = find(screen(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    private void type(String label, String value) {
        View root = screen();
        ((TextView) root.findViewById(find(root, label).getLabelFor())).setText(value);
    }

    /** Answers the document picker that the last tap opened with a content URI. */
    private Intent pick(String action, Uri uri) throws Exception {
        // Takes the intent that the last tap started for a result, and fails if its action is not
        // the one expected.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Replies with RESULT_OK and the URI as data, as a document picker would.
        shadowOf(activity).receiveResult(request.intent, BillingActivity.RESULT_OK, new Intent().setData(uri));
        settle();
        return request.intent;
    }

    /**
     * Follows the menu, restore choice, password and file steps in the order the screens need. The
     * stream is registered just before the picker answers, so the activity reads these bytes.
     */
    private void restore(Uri file, byte[] backup, String password) throws Exception {
        tap("Sauvegarder ou restaurer");
        tap("Restaurer une sauvegarde");
        type("Mot de passe de sauvegarde, 10 caractères minimum", password);
        tap("Choisir le fichier");
        shadowOf(app.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(backup));
        pick(Intent.ACTION_OPEN_DOCUMENT, file);
    }

    /** A profile, a client, and an issued invoice and quote, made through Billing as the screens call it. */
    private static Billing.Doc issued(Billing billing) throws Exception {
        // The quote and the invoice get the same line, 4 at 55, for the same client.
        Billing.Company company = billing.company();
        company.name = "Toitures Léa"; company.address = "2 rue des Tuiles, Lyon"; company.siret = "12345678900011";
        company.terms = "Paiement à 30 jours.";
        billing.saveCompany(company);
        Billing.Client client = new Billing.Client();
        client.name = "Marc Durand"; client.address = "5 place Bellecour, Lyon"; client.email = "marc@example.org";
        client = billing.saveClient(client);
        Billing.Doc quote = billing.newDoc(false), invoice = billing.newDoc(true);
        for (Billing.Doc doc : new Billing.Doc[] { quote, invoice }) {
            doc.clientId = client.id;
            Billing.Line line = new Billing.Line();
            line.description = "Réfection du faîtage"; line.unit = "m linéaire"; line.quantity = "4"; line.price = "55";
            doc.lines.add(line);
        }
        // The quote is issued first and gets 00001, and the invoice later also gets its own 00001,
        // so each kind of document has its own sequence.
        assertEquals("DEV-" + LocalDate.now().getYear() + "-00001", billing.issue(quote).number);
        return billing.issue(invoice);
    }

    @Test public void invoiceWithTwoRatesIsIssuedNumberedAndExportedAsPdf() throws Exception {
        open("billing");
        tap("Mon entreprise");
        tap("Importer mon logo");
        // NATIVE graphics mode lets this bitmap be filled and compressed into real PNG bytes for
        // the logo import.
        Bitmap logo = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        logo.eraseColor(0xff582785);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri logoFile = Uri.parse("content://documents/logo.png");
        shadowOf(app.getContentResolver()).registerInputStream(logoFile, new ByteArrayInputStream(png.toByteArray()));
        // The logo picker is limited to images.
        assertEquals("image/*", pick(Intent.ACTION_OPEN_DOCUMENT, logoFile).getType());
        type("Nom de l’entreprise ou nom complet", "Toitures Léa");
        type("Adresse de l’entreprise", "2 rue des Tuiles, Lyon");
        type("SIRET ou identifiant professionnel", "12345678900011");
        type("Conditions par défaut des nouveaux documents", "Paiement à 30 jours.");
        tap("Enregistrer mon entreprise");
        assertEquals("Entreprise enregistrée.", ShadowToast.getTextOfLatestToast());
        assertNotNull(new Billing(app).company().logo);

        tap("Mes clients");
        tap("Nouveau client");
        type("Nom ou raison sociale", "Marc Durand");
        type("Adresse de facturation", "5 place Bellecour, Lyon");
        tap("Enregistrer le client");
        tap("Nouvelle facture");
        tap("Ajouter une prestation");
        // Typing a trade filters the list of services, and tapping the matching suggestion fills
        // the line.
        type("Métier ou prestation", "tuiles");
        tap("Fourniture et pose de tuiles");
        type("Quantité", "3");
        // The price accepts a decimal comma and three decimals.
        type("Prix unitaire HT en euros", "12,345");
        tap("Choisir un taux de TVA");
        // The third rate in the list is chosen; the totals below show that it is 5,5 %.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        tap("Valider la ligne");
        tap("Ajouter une prestation");
        tap("Ligne libre");
        type("Désignation et détail", "Déplacement");
        type("Prix unitaire HT en euros", "100");
        type("TVA en %", "20");
        tap("Valider la ligne");
        // Worked totals: 3 × 12,345 = 37,035, plus 100, gives 137,035, shown as 137,04. 5,5 % of
        // 37,035 is about 2,037, shown as 2,04, and 20 % of 100 is 20,00. 137,04 + 2,04 + 20,00 =
        // 159,08.
        for (String total : new String[] { "Total HT     137,04 €", "TVA 5,5 %     2,04 €", "TVA 20 %     20,00 €",
                "Total TTC     159,08 €" }) assertNotNull(total, find(activity.root, total));

        // Issuing asks for confirmation before a number is given.
        tap("Émettre la facture");
        tap("Confirmer");
        String number = "FAC-" + year + "-00001";
        assertNotNull(find(activity.root, number));
        tap("Enregistrer le PDF");
        Uri target = Uri.parse("content://documents/facture.pdf");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, saved);
        // The suggested file name is the invoice number.
        assertEquals(number + ".pdf", pick(Intent.ACTION_CREATE_DOCUMENT, target).getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("PDF enregistré.", ShadowToast.getTextOfLatestToast());
        // ISO-8859-1 maps each byte to exactly one character, so the PDF markers can be checked as
        // text.
        String pdf = new String(saved.toByteArray(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("trailer") && pdf.endsWith("%%EOF\n"));
        Billing.Doc stored = new Billing(app).docs().get(0);
        assertEquals(number, stored.number);
        // Rebuilding the PDF from the stored invoice gives the same bytes as the saved file.
        assertArrayEquals(saved.toByteArray(), new Billing(app).pdf(stored));
    }

    @Test public void issuedInvoiceIsFrozen() throws Exception {
        // issued stores the invoice before the screen opens, so the list shows it on first load.
        Billing.Doc invoice = issued(new Billing(app));
        open("invoices");
        tap("FAC-" + year + "-00001");
        // An issued invoice offers mail preparation and no longer shows the issue button.
        assertTrue(find(activity.root, "Préparer dans Anima Mail") != null && find(activity.root, "Émettre la facture") == null);
        // The in-memory copy is changed and saved through a fresh Billing. The save must be
        // refused with the frozen-document message, and the stored line must keep its price.
        invoice.lines.get(0).price = "1";
        try {
            new Billing(app).save(invoice);
            fail();
        } catch (IllegalArgumentException refused) {
            assertEquals("Un document émis ne peut plus être modifié.", refused.getMessage());
        }
        assertEquals("55", new Billing(app).docs().get(0).lines.get(0).price);
    }

    @Test public void mailPreparesTheIssuedPdfInAnimaMail() throws Exception {
        Billing.Doc invoice = issued(new Billing(app));
        // An address that is unique for each run keeps the mail server account from clashing with
        // ones created before.
        String email = "atelier-" + System.nanoTime() + "@example.org";
        StandIns.call("MailServer", "user", email, email, "secret");
        // The account uses the local mail server over TLS, with one port for incoming and one for
        // outgoing mail.
        new MailBox(app).save(new MailData.Account("", "Léa", email, "IMAP", new MailData.Server("localhost", 3993, "TLS", email,
                "secret"), new MailData.Server("localhost", 3465, "TLS", email, "secret"), "", "-", "", true));
        open("invoices");
        tap("FAC-" + year + "-00001");
        tap("Préparer dans Anima Mail");
        // Preparing the mail starts MailActivity, which is built here from that same intent.
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(MailActivity.class.getName(), start.getComponent().getClassName());
        MailActivity mail = Robolectric.buildActivity(MailActivity.class, start).setup().get();
        await(() -> "PDF joint au brouillon. Vérifiez le destinataire avant l’envoi.".contentEquals(mail.notice.getText()));
        int size = new Billing(app).pdf(invoice).length;
        // The attachment row shows the PDF size in whole kilobytes, by integer division by 1024.
        assertNotNull(find(mail.root, "Retirer   ×   FAC-" + year + "-00001.pdf  (" + size / 1024 + " Ko)"));
    }

    @Test public void backupRestoresIntoAnEmptyStoreOnlyWithItsPassword() throws Exception {
        Billing billing = new Billing(app);
        // The PDF bytes are kept so the restored invoice can be compared against them.
        byte[] pdf = billing.pdf(issued(billing));
        open("billing");
        tap("Sauvegarder ou restaurer");
        tap("Créer une sauvegarde");
        type("Mot de passe de sauvegarde, 10 caractères minimum", "tuiles et ardoises");
        type("Confirmez le mot de passe", "tuiles et ardoises");
        tap("Choisir le fichier");
        Uri file = Uri.parse("content://documents/dossier.anima");
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, backup);
        pick(Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("Sauvegarde enregistrée.", ShadowToast.getTextOfLatestToast());
        // Records the client name and both document numbers to compare after the restore.
        String before = billing.clients().get(0).name + billing.docs().get(0).number + billing.docs().get(1).number;

        // Erases the billing store so that the restore goes into an empty one.
        MailVault.erase(app.getNoBackupFilesDir().toPath().resolve("billing"));
        open("billing");
        // The same words in another order are a wrong password: the notice explains the refusal
        // and the store stays empty.
        restore(file, backup.toByteArray(), "ardoises et tuiles");
        assertEquals("Vérifiez la sauvegarde, son mot de passe et le compte du portail d’origine.", activity.notice.getText().toString());
        assertTrue(new Billing(app).docs().isEmpty());
        // Going back leaves the failed restore, so the next attempt starts again from the menu.
        activity.onBackPressed();
        restore(file, backup.toByteArray(), "tuiles et ardoises");
        assertEquals("Dossier restauré.", ShadowToast.getTextOfLatestToast());
        Billing restored = new Billing(app);
        assertEquals(before, restored.clients().get(0).name + restored.docs().get(0).number + restored.docs().get(1).number);
        // The restored invoice renders to the same PDF bytes as it did before the backup.
        assertArrayEquals(pdf, restored.pdf(restored.docs().get(0)));
    }
}
