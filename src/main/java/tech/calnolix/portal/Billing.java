/*
 * Keeps a company profile, clients, quotes and invoices, and turns line items into per-rate VAT
 * totals, with validation messages in French. Every instance method takes the class-wide LOCK and
 * opens a fresh BillingStore for the current owner, keyed by a keystore key. It then edits the
 * store's JSON maps and commits. Both open and commit re-check that the session and owner captured
 * at construction still hold. Drafts save freely, while issuing consumes the series number,
 * renders a PDF and stores it; after that the document is frozen. Backup and restore pass the
 * store to BillingArchive.
 */
package tech.calnolix.portal;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONObject;

final class Billing {
    /**
     * Keystore alias that master looks up before generating; a different alias would make master
     * create a new key rather than find the existing one.
     */
    private static final String ALIAS = "anima.billing.master.v1";
    /**
     * One monitor shared by every Billing instance, so a read-modify-commit sequence never
     * interleaves with another, for example two issues drawing the same series number.
     */
    private static final Object LOCK = new Object();

    static final class Company {
        String name = "", address = "", email = "", phone = "";
        String siret = "", vatId = "", legal = "", insurance = "";
        String terms = "", bank = "", vatExemption = "";
        byte[] logo;
        /**
         * Next numbers of the invoice and quote series; write consumes and increments them, and
         * saveCompany only lets them change while the series has no dated document.
         */
        int nextInvoice = 1, nextQuote = 1;
    }

    static final class Client {
        String id = "", name = "", address = "", email = "", phone = "";
        String siret = "", notes = "";
        boolean professional;
    }

    static final class Line {
        /**
         * Quantity, price and rate stay as typed text and are parsed only when totals are
         * computed, so a malformed value surfaces as an IllegalArgumentException at that point.
         */
        String description = "", unit = "unité";
        String quantity = "1", price = "", vat = "20";
    }

    static final class Doc {
        boolean invoice;
        /**
         * An empty number marks a draft; prepare, deleteDraft and pdf rely on that to tell drafts
         * from issued documents. convert copies a quote's number into source.
         */
        String id = "", number = "", source = "", clientId = "";
        String title = "", date = "", due = "", serviceDate = "";
        String site = "", notes = "", terms = "", deposit = "";
        String order = "", duration = "", waste = "";
        Company company = new Company();
        Client client = new Client();
        List<Line> lines = new ArrayList<>();
    }

    /**
     * ht is the sum of rounded line amounts, vat the sum of per-rate taxes, and ttc both together;
     * taxes maps each rate to its tax amount, not to its base.
     */
    record Totals(
        BigDecimal ht,
        BigDecimal vat,
        BigDecimal ttc,
        Map<BigDecimal, BigDecimal> taxes
    ) {
        public BigDecimal ht() {
            return ht;
        }

        public BigDecimal vat() {
            return vat;
        }

        public BigDecimal ttc() {
            return ttc;
        }

        public Map<BigDecimal, BigDecimal> taxes() {
            return taxes;
        }
    }

    static void require(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Accepts French-style input by stripping narrow no-break, no-break and plain spaces and
     * turning a comma into a dot, so "1 234,5" becomes 1234.5. The pattern then allows 1 to 10
     * integer digits and at most 4 decimals, which rejects signs, exponents and empty text.
     */
    static BigDecimal decimal(String value, String field) {
        String text = clean(value)
            .replace("\u202f", "").replace("\u00a0", "")
            .replace(" ", "").replace(',', '.');
        require(text.matches("[0-9]{1,10}(?:\\.[0-9]{1,4})?"),
            "Vérifiez " + field + " (nombre positif, quatre décimales maximum).");
        return new BigDecimal(text);
    }

    /**
     * Rounds half away from zero to two places: 2.345 gives 2.35, 2.344 gives 2.34.
     */
    static BigDecimal cents(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * An empty deposit counts as zero; otherwise it must already be whole cents, so "10,5" passes
     * (10.5 equals 10.50 by compareTo) while "10,555" is rejected instead of rounded.
     */
    static BigDecimal paid(Doc document) {
        BigDecimal value = clean(document.deposit).isEmpty()
            ? BigDecimal.ZERO : decimal(document.deposit, "le montant déjà réglé");
        require(value.compareTo(cents(value)) == 0,
            "Le montant déjà réglé doit être exprimé au centime.");
        return cents(value);
    }

    /**
     * Caps the rate at 100 and normalises its scale: "20,00" strips to 2E+1, whose plain string
     * "20" rebuilds as 20 with scale 0, so equal rates always produce the same key and the same
     * printed form.
     */
    static BigDecimal rate(Line line) {
        BigDecimal value = decimal(line.vat, "le taux de TVA");
        require(value.compareTo(new BigDecimal("100")) <= 0,
            "Le taux de TVA dépasse 100 %.");
        return new BigDecimal(value.stripTrailingZeros().toPlainString());
    }

    /**
     * Quantity must be strictly positive while price may be zero; each line is rounded on its own,
     * e.g. 3 × 12.345 = 37.035 becomes 37.04.
     */
    static BigDecimal amount(Line line) {
        BigDecimal quantity = decimal(line.quantity, "la quantité");
        require(quantity.signum() > 0,
            "La quantité doit être supérieure à zéro.");
        return cents(quantity.multiply(decimal(line.price, "le prix unitaire HT")));
    }

    /**
     * Sums line amounts per VAT rate in ascending rate order, with merge adding together lines
     * that share a rate; one invalid line aborts the whole computation through decimal.
     */
    static Map<BigDecimal, BigDecimal> bases(List<Line> lines) {
        TreeMap<BigDecimal, BigDecimal> result = new TreeMap<>();
        for (Line line : lines) {
            result.merge(rate(line), amount(line), BigDecimal::add);
        }
        return result;
    }

    /**
     * Tax is computed once per rate on the summed base and then rounded: a base of 37.04 at 5.5
     * gives 2.0372, so 2.04. The loop overwrites each map value with that tax. An empty list
     * yields zero for all three totals and an empty map.
     */
    static Totals totals(List<Line> lines) {
        BigDecimal ht = BigDecimal.ZERO, vat = BigDecimal.ZERO;
        Map<BigDecimal, BigDecimal> bases = bases(lines);
        for (Map.Entry<BigDecimal, BigDecimal> entry : bases.entrySet()) {
            ht = ht.add(entry.getValue());
            // movePointLeft(2) divides by 100 exactly, since rates are percentages.
            BigDecimal tax = cents(entry.getValue().multiply(entry.getKey()).movePointLeft(2));
            entry.setValue(tax);
            vat = vat.add(tax);
        }
        return new Totals(cents(ht), cents(vat), cents(ht.add(vat)),
            Collections.unmodifiableMap(bases));
    }

    /**
     * Formats as euros in French style and swaps no-break spaces for plain ones, e.g. 1234.5
     * prints as "1 234,50 €".
     */
    static String money(BigDecimal value) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
        format.setCurrency(Currency.getInstance("EUR"));
        return format.format(cents(value)).replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    /**
     * Drafts get a generic name such as "Devis-brouillon.pdf"; in issued numbers, every character
     * other than ASCII letters, digits, underscore and hyphen becomes a hyphen.
     */
    static String filename(Doc document) {
        String base = document.number.isEmpty()
            ? (document.invoice ? "Facture" : "Devis") + "-brouillon"
            : document.number.replaceAll("[^a-zA-Z0-9_-]", "-");
        return base + ".pdf";
    }

    /**
     * Any parse failure, null input included, turns into one message that names the field.
     */
    private static LocalDate date(String value, String field) {
        try {
            return LocalDate.parse(value);
        } catch (Exception missing) {
            throw new IllegalArgumentException("Vérifiez " + field + " au format AAAA-MM-JJ.");
        }
    }

    /**
     * The first part applies to drafts too: at least one described line, computable totals, a
     * deposit no greater than TTC, no deposit on a quote, and only zero rates when a VAT exemption
     * is set. Only final documents also need company and client identity, valid dates and payment
     * terms.
     */
    static void validate(Doc document, boolean finalDocument) {
        require(!document.lines.isEmpty(), "Ajoutez au moins une prestation.");
        for (Line line : document.lines) {
            require(!clean(line.description).isEmpty() && !clean(line.unit).isEmpty(),
                "Complétez la désignation et l’unité de chaque prestation.");
        }
        Totals totals = totals(document.lines);
        require(paid(document).compareTo(totals.ttc()) <= 0,
            "Le montant déjà réglé dépasse le total TTC.");
        // A quote's deposit must be empty or zero; the planned deposit belongs in the terms text.
        require(document.invoice || paid(document).signum() == 0,
            "Pour un devis, précisez l’acompte prévu dans les conditions.");
        if (!clean(document.company.vatExemption).isEmpty()) {
            for (BigDecimal rate : totals.taxes().keySet()) {
                require(rate.signum() == 0,
                    "Une exonération de TVA est renseignée. Vérifiez les taux et votre profil.");
            }
        }
        if (!finalDocument) return;
        Company company = document.company;
        require(!clean(company.name).isEmpty() && !clean(company.address).isEmpty()
                && !clean(company.siret).isEmpty(),
            "Complétez le nom, l’adresse et l’identifiant de votre entreprise.");
        require(!clean(document.client.name).isEmpty()
                && !clean(document.client.address).isEmpty(),
            "Sélectionnez un client avec une adresse de facturation.");
        LocalDate issue = date(document.date, "la date du document");
        // The issue date may be today but never later, and the due date may equal the issue date.
        require(!issue.isAfter(LocalDate.now()), "La date d’émission ne peut pas être future.");
        require(!date(document.due, "la date limite").isBefore(issue),
            "La date limite précède l’émission.");
        if (!clean(document.serviceDate).isEmpty()) {
            // The result is discarded; the call only checks that a given service date parses.
            date(document.serviceDate, "la date de prestation");
        }
        require(!clean(document.terms).isEmpty(), "Précisez les conditions de règlement.");
    }

    private final Context context;
    /**
     * Snapshot of the identity at construction; active compares them with fresh values, so an
     * instance created before an account change or purge stops working.
     */
    private final String session, owner;

    Billing(Context owning) {
        context = owning.getApplicationContext();
        session = MailAccess.identity(context);
        owner = owner(context);
    }

    /**
     * Returns an empty string when origin or identity is missing or the purge flag is set.
     * Otherwise it builds a versioned string that scopes the vault in open and is bound into
     * backups.
     */
    private static String owner(Context owning) {
        SharedPreferences preferences = Watch.prefs(owning);
        String origin = preferences.getString("origin", "");
        String identity = preferences.getString("identity", "");
        if (origin.isEmpty() || identity.isEmpty() || preferences.getBoolean("purge", false)) {
            return "";
        }
        return "billing/1\n" + origin + "\n" + identity;
    }

    /**
     * Needs both snapshots to be non-empty and still equal to the current values.
     */
    boolean active() {
        return !session.isEmpty() && !owner.isEmpty()
            && owner.equals(owner(context))
            && session.equals(MailAccess.identity(context));
    }

    private void check() {
        if (!active()) {
            throw new IllegalStateException(
                "Rouvrez votre compte Anima pour accéder aux documents.");
        }
    }

    /**
     * Returns the AES key stored under ALIAS, or generates a 256-bit GCM key inside the Android
     * keystore. This class reaches it through open while holding LOCK.
     */
    static SecretKey master() throws Exception {
        return MailVault.master(ALIAS);
    }

    /**
     * Checks the account, then builds a new BillingStore over the no-backup "billing" directory
     * for this owner; no store object is reused between calls.
     */
    private BillingStore open() throws Exception {
        check();
        return new BillingStore(new MailVault(
            context.getNoBackupFilesDir().toPath().resolve("billing"), owner, master()));
    }

    private void commit(BillingStore store) throws Exception {
        // Re-checking just before the write keeps changes from being committed if the account went
        // away after open.
        check();
        store.commit();
    }

    Company company() throws Exception {
        synchronized (LOCK) {
            return open().profile();
        }
    }

    /**
     * Each counter must stay within 1 to 999,999,999 and may differ from the stored one only while
     * lastDate for that series is empty. The logo goes through BillingPdf.checkLogo before the
     * profile is replaced.
     */
    void saveCompany(Company value) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            Company previous = store.profile();
            for (boolean invoice : new boolean[] { true, false }) {
                int next = invoice ? value.nextInvoice : value.nextQuote;
                int old = invoice ? previous.nextInvoice : previous.nextQuote;
                require(next >= 1 && next < 1_000_000_000, "Vérifiez les prochains numéros.");
                require(next == old || store.lastDate(invoice).isEmpty(),
                    "La série a déjà commencé. Rechargez votre profil pour conserver la numérotation.");
            }
            BillingPdf.checkLogo(value.logo);
            store.data.put("company", store.company(value));
            commit(store);
        }
    }

    List<Client> clients() throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            List<Client> result = new ArrayList<>();
            Iterator<String> iterator = store.clients.keys();
            while (iterator.hasNext()) {
                result.add(store.client(store.clients.getJSONObject(iterator.next())));
            }
            // Sorts by name ignoring case; the sort is stable, so equal names keep the store's key
            // order.
            result.sort(Comparator.comparing((Client client) -> client.name, String.CASE_INSENSITIVE_ORDER));
            return result;
        }
    }

    /**
     * New clients get a random UUID. An existing id must still be present, so a client removed
     * meanwhile is not recreated. Returns the client rebuilt from the stored JSON.
     */
    Client saveClient(Client value) throws Exception {
        synchronized (LOCK) {
            require(!clean(value.name).isEmpty(), "Renseignez le nom du client.");
            BillingStore store = open();
            JSONObject data = store.client(value);
            String key = value.id.isEmpty() ? UUID.randomUUID().toString() : value.id;
            require(value.id.isEmpty() || store.clients.has(key), "Ce client a été retiré.");
            data.put("id", key);
            store.clients.put(key, data);
            commit(store);
            return store.client(data);
        }
    }

    /**
     * Documents that still hold this clientId are then rejected by prepare until a client is
     * chosen again.
     */
    void deleteClient(String id) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            store.clients.remove(id);
            commit(store);
        }
    }

    List<Doc> docs() throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            List<Doc> result = new ArrayList<>();
            Iterator<String> iterator = store.documents.keys();
            while (iterator.hasNext()) result.add(store.load(iterator.next()));
            // Sorts ascending by ISO date string, then number, then reverses the whole order:
            // newest first, and within a date higher numbers first, with drafts (empty number)
            // after issued ones.
            result.sort(Comparator.comparing((Doc doc) -> doc.date)
                .thenComparing(doc -> doc.number).reversed());
            return result;
        }
    }

    /**
     * Builds an unsaved draft with today's date, a due date 30 days later, and the stored profile
     * and its terms.
     */
    Doc newDoc(boolean invoice) throws Exception {
        Doc document = new Doc();
        document.invoice = invoice;
        document.company = company();
        document.terms = document.company.terms;
        LocalDate today = LocalDate.now();
        document.date = today.toString();
        document.due = today.plusDays(30).toString();
        return document;
    }

    /**
     * Returns an unsaved invoice draft built from the quote. The quote number moves to source, and
     * id and number are cleared so write creates a new record. The current profile, fresh dates
     * and an empty deposit replace the quote's values.
     */
    Doc convert(String id) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            Doc quote = store.load(id);
            require(!quote.invoice, "Sélectionnez un devis.");
            quote.source = quote.number;
            quote.id = "";
            quote.number = "";
            quote.invoice = true;
            quote.company = store.profile();
            quote.date = LocalDate.now().toString();
            quote.due = LocalDate.now().plusDays(30).toString();
            quote.deposit = "";
            return quote;
        }
    }

    /**
     * Refuses documents that carry a number, and drafts whose stored copy has been issued since.
     * Company and client are always reloaded from the store; a clientId no longer stored yields an
     * empty Client, which the final check rejects.
     */
    private void prepare(BillingStore store, Doc document) throws Exception {
        require(document.number.isEmpty(), "Un document émis ne peut plus être modifié.");
        if (!document.id.isEmpty()) {
            require(store.load(document.id).number.isEmpty(),
                "Ce document a déjà été émis.");
        }
        document.company = store.profile();
        document.client = store.clients.has(document.clientId)
            ? store.client(store.clients.getJSONObject(document.clientId))
            : new Client();
        require(document.clientId.isEmpty() || !document.client.id.isEmpty(),
            "Choisissez à nouveau le client de ce document.");
    }

    Doc save(Doc document) throws Exception {
        return write(document, false);
    }

    Doc issue(Doc document) throws Exception {
        return write(document, true);
    }

    /**
     * The double store.document round trip yields a normalised copy, clean, separate from the
     * caller's object; a missing id gets a random UUID, so the first save inserts.
     */
    private Doc write(Doc document, boolean issue) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            prepare(store, document);
            Doc clean = store.document(store.document(document));
            if (clean.id.isEmpty()) clean.id = UUID.randomUUID().toString();
            String pdf = "";
            if (issue) {
                validate(clean, true);
                // ISO date strings compare lexically in date order, so issue dates within a series
                // never go backwards.
                require(clean.date.compareTo(store.lastDate(clean.invoice)) >= 0,
                    "Un document de cette série porte déjà une date plus récente.");
                Company company = clean.company;
                int number = clean.invoice ? company.nextInvoice : company.nextQuote;
                if (clean.invoice) company.nextInvoice = number + 1;
                else company.nextQuote = number + 1;
                // A failure here throws before commit, so the discarded store leaves the stored
                // counter unchanged.
                require(number > 0 && number < 1_000_000_000,
                    "La série de numéros est épuisée.");
                // Series number n issued in year Y becomes "FAC-Y-" followed by n padded to five
                // digits, e.g. 42 as 00042; quotes use "DEV".
                clean.number = String.format(Locale.ROOT, "%s-%04d-%05d",
                    clean.invoice ? "FAC" : "DEV", LocalDate.parse(clean.date).getYear(), number);
                // The advanced counter, the PDF blob and the document go into one commit, so a
                // number is never consumed without its document.
                store.data.put("company", store.company(company));
                pdf = store.blob(BillingPdf.create(clean));
            }
            // Drafts store an empty PDF reference; issued documents store the reference returned
            // by blob.
            store.documents.put(clean.id, store.document(clean).put("pdf", pdf));
            commit(store);
            // Only id and number go back to the caller's object, so a later save updates the same
            // record or is refused once it is issued.
            document.id = clean.id;
            document.number = clean.number;
            return clean;
        }
    }

    void deleteDraft(String id) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            require(store.load(id).number.isEmpty(), "Un document émis doit être conservé.");
            store.documents.remove(id);
            commit(store);
        }
    }

    /**
     * Issued documents return their stored PDF; drafts are prepared, checked with the draft rules
     * and rendered without saving, and prepare also updates the caller's company and client.
     */
    byte[] pdf(Doc document) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            if (!document.number.isEmpty()) return store.issuedPdf(document.id);
            prepare(store, document);
            validate(document, false);
            return BillingPdf.create(store.document(store.document(document)));
        }
    }

    void backup(OutputStream output, char[] passphrase) throws Exception {
        synchronized (LOCK) {
            BillingArchive.write(open(), owner, output, passphrase);
            // Throws if the account changed during the write, although bytes already written to
            // output remain there.
            check();
        }
    }

    void restore(InputStream input, char[] passphrase) throws Exception {
        synchronized (LOCK) {
            BillingStore store = open();
            // Restoring only into an empty store keeps two numbering series from ever mixing.
            require(store.empty(),
                "La restauration exige un espace vide pour éviter de mélanger deux numérotations.");
            // read builds a new store over the same vault without touching this one, so nothing
            // changes unless the whole archive checks out.
            commit(BillingArchive.read(store, owner, input, passphrase));
        }
    }

    byte[] backup(char[] passphrase) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        backup(output, passphrase);
        return output.toByteArray();
    }

    void restore(byte[] backup, char[] passphrase) throws Exception {
        restore(new ByteArrayInputStream(backup), passphrase);
    }
}
