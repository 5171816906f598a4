/*
 * Runs the French-language quote and invoice screens on top of a Billing store. Each screen is
 * rebuilt into the shared page by open(), and back navigation is the Runnable kept in back. Every
 * store call goes through run(): it marks the activity busy, executes the Callable on a single
 * background thread, and delivers the result on the UI thread only while the activity is alive and
 * the session is active. refresh() reloads the company, clients and documents into sorted
 * in-memory lists, and the screens read those lists. File pickers hand work to onActivityResult
 * through fields: export fills pendingPdf, password fills archivePassword and companyForm fills
 * pickedLogo, and the result handler consumes only the payload that matches its request code.
 */
package tech.calnolix.portal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * View builders such as screen, card, note, push, field, page, scroll and loading are not declared
 * here, so they come from MailViews or its supertypes; this class supplies the billing screens and
 * their state.
 */
public final class BillingActivity extends MailViews {
  /**
   * Request codes for startActivityForResult; onActivityResult tells the picks apart by them, so
   * the four values must stay distinct.
   */
  private static final int LOGO = 621;
  private static final int PDF = 622;
  private static final int BACKUP = 623;
  private static final int RESTORE = 624;
  /**
   * Input kinds passed to field(); edit() also checks for MULTI and NUM to add minimum lines or a
   * digits-only key listener.
   */
  private static final int TXT = InputType.TYPE_CLASS_TEXT;
  private static final int PASSWORD = TXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
  private static final int PHONE = InputType.TYPE_CLASS_PHONE;
  private static final int EMAIL = TXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
  private static final int MULTI = TXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
  private static final int NUM = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
  /**
   * Used by fr() to show stored ISO dates as day/month/year.
   */
  private static final DateTimeFormatter FR = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.FRANCE);

  /**
   * One worker thread serializes all store work, so two operations never overlap; the busy flag
   * also stops new ones from being queued on the UI side.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private Billing billing;
  private Billing.Company company;
  /**
   * Stays empty until the first refresh, which replaces both lists with mutable sorted copies.
   */
  private List<Billing.Client> clients = Collections.emptyList();
  private List<Billing.Doc> docs = Collections.emptyList();
  /**
   * Back action of the current screen, replaced by every open(); before the first screen it
   * finishes the activity.
   */
  private Runnable back = this::finish;
  /**
   * Set by any edit on a form screen, cleared by open(); when set, onBackPressed asks for
   * confirmation before leaving.
   */
  private boolean dirty;
  /**
   * True only on the home screen, the document lists and the browsing mode of the client
   * directory; callers set it after open() has reset it.
   */
  private boolean newsList;
  /**
   * True while run() has work in flight; it swallows touches and back presses and makes
   * inputBlocked() refuse new work.
   */
  private boolean busy;
  /**
   * Payloads waiting for a picker result, each consumed or cleared by onActivityResult.
   */
  private byte[] pendingPdf;
  private Consumer<byte[]> pickedLogo;
  private char[] archivePassword;

  /**
   * True only on a list screen with nothing pending, no unsaved edits and an active session.
   */
  boolean newsSafe() { return newsList && !busy && !dirty && billing != null && billing.active(); }

  @Override String headerName() { return "Devis & factures"; }

  @Override boolean inputBlocked() { return busy || billing == null || !billing.active(); }

  /**
   * Returns true while busy, which consumes every touch without passing it on to the views.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    return busy || super.dispatchTouchEvent(event);
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // FLAG_SECURE keeps the window contents out of screenshots and the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    setup();
    screen("Votre espace", null, null);
    // If the store cannot be opened, the activity shows a reconnect hint and finishes before any
    // data screen is built.
    try { billing = new Billing(this); }
    catch (Exception e) { hint("Reconnectez votre compte Anima."); finish(); return; }
    // The first screen is chosen only after the initial refresh, because home() and the lists read
    // company, clients and docs. The "section" extra selects clients, quotes or invoices, and any
    // other value or none at all leads home.
    refresh(() -> {
      String target = getIntent().getStringExtra("section");
      if ("clients".equals(target)) directory(null, this::home);
      else if ("quotes".equals(target) || "invoices".equals(target))
        documents("invoices".equals(target));
      else home();
    });
  }

  @Override protected void onResume() {
    super.onResume();
    // Finishes when the session ended while the activity was in the background.
    if (billing == null || !billing.active()) finish();
  }

  /**
   * Wipes any pending backup password before the executor is shut down; a task that is still
   * queued may finish, but its callback is dropped by alive().
   */
  @Override protected void onDestroy() { clearPassword(); io.shutdown(); super.onDestroy(); }

  @Override public void onBackPressed() {
    // Ignored while busy so a screen change cannot race a running task.
    if (busy) return;
    if (dirty) confirm("Quitter sans enregistrer ?",
        "Les modifications de cet écran seront perdues.", "Quitter",
        () -> { dirty = false; back.run(); });
    else back.run();
  }

  /**
   * Checked by every run() callback before touching views; an expired session also finishes the
   * activity here.
   */
  private boolean alive() {
    if (isFinishing() || isDestroyed()) return false;
    if (!billing.active()) { finish(); return false; }
    return true;
  }

  /**
   * Only IllegalArgumentException and IllegalStateException messages reach the user, for example
   * "Session expirée." from run(); every other failure, including I/O errors, gets the generic
   * text.
   */
  private String error(Exception e) {
    if ((e instanceof IllegalArgumentException || e instanceof IllegalStateException)
        && e.getMessage() != null) return e.getMessage();
    return "Opération impossible. Vérifiez le fichier, les données saisies et l’espace disponible.";
  }

  private <T> void run(Callable<T> work, Consumer<T> success) {
    // A call made while input is blocked is dropped silently, so a second tap during a pending
    // operation does nothing.
    if (inputBlocked()) return;
    // tell("") clears the previous message before the new operation starts.
    busy = true; tell(""); loading.setVisibility(View.VISIBLE);
    io.execute(() -> {
      try {
        // The session is checked again on the worker, because it may have ended between the tap
        // and the moment the task runs.
        if (!billing.active()) throw new IllegalStateException("Session expirée.");
        T result = work.call();
        runOnUiThread(() -> {
          if (!alive()) return;
          // busy is cleared before success runs, so a callback can start another run(), such as a
          // refresh chained after a save, without being refused by inputBlocked().
          busy = false; loading.setVisibility(View.INVISIBLE);
          // A RuntimeException thrown while building the next screen is shown as a message instead
          // of crashing the activity.
          try { success.accept(result); } catch (RuntimeException e) { tell(error(e)); }
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          if (!alive()) return;
          busy = false; loading.setVisibility(View.INVISIBLE); tell(error(e));
        });
      }
    });
  }

  /**
   * Reads company, clients and docs in one worker task and applies them together on the UI thread,
   * then runs then with the new lists in place.
   */
  private void refresh(Runnable then) {
    run(() -> new Snapshot(billing.company(), billing.clients(), billing.docs()), value -> {
      company = value.company(); clients = new ArrayList<>(value.clients());
      docs = new ArrayList<>(value.docs());
      // Clients are ordered by their normalized search form, so case and accents compare the same
      // way as in the search boxes.
      clients.sort(Comparator.comparing(client -> BillingTrades.search(client.name)));
      // Docs are ordered newest first by their date string; the year-month-day strings written by
      // dateControl sort chronologically this way.
      docs.sort(Comparator.comparing((Billing.Doc doc) -> doc.date).reversed());
      then.run();
    });
  }

  /**
   * Hides the keyboard and resets the per-screen state before a screen is built. Clearing
   * pickedLogo means a logo picked after leaving the company form is ignored in onActivityResult.
   */
  private void open(String title, Runnable after, String action, Runnable actionTask) {
    View focus = getCurrentFocus();
    if (focus != null) getSystemService(InputMethodManager.class)
        .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    back = after; dirty = false; pickedLogo = null; newsList = false;
    screen(title, action, actionTask);
  }

  /**
   * Every change passes the trimmed text on, so stored values never carry leading or trailing
   * spaces.
   */
  private void watch(EditText field, Consumer<String> update) {
    field.addTextChangedListener(new TextWatcher() {
      @Override public void afterTextChanged(Editable value) {
        update.accept(value.toString().trim());
      }
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    });
  }

  /**
   * The field is created with its starting value before the watcher is attached, so filling it
   * does not mark the screen dirty; only later edits do.
   */
  private EditText edit(LinearLayout container, String hint, String value, int kind,
      Consumer<String> update) {
    EditText field = field(container, hint, value, kind);
    if (kind == MULTI) { field.setMinLines(2); field.setGravity(Gravity.TOP | Gravity.START); }
    if (kind == NUM) field.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
    watch(field, text -> { dirty = true; update.accept(text); });
    return field;
  }

  private TextView label(LinearLayout container, String text, int sp, int color) {
    return add(container, txt(text, sp, color, true), 5);
  }

  private void pair(LinearLayout container, String firstText, Runnable first,
      String secondText, Runnable second) {
    LinearLayout row = add(container, line(), 10);
    flex(row, button(firstText, false, first), 0);
    flex(row, button(secondText, false, second), 8);
  }

  /**
   * Renders a clickable card. Clicks are ignored while input is blocked, and the accessibility
   * description joins title, status and detail with commas, leaving out the empty ones.
   */
  private void tile(LinearLayout container, String title, String detail, String status,
      Runnable open) {
    LinearLayout card = card(container);
    card.setBackground(NativeChrome.feedback(this, NativeChrome.gradient(this, 0xff261a34, 0xff161322,
        0xff50345e, 18), 18));
    LinearLayout row = add(card, line(), 0);
    LinearLayout text = col();
    flex(row, text, 0);
    if (!status.isEmpty()) label(text, status, 13, PINK);
    label(text, title, 19, 0xfff7f3ff);
    if (!detail.isEmpty()) note(text, detail);
    wrap(row, txt("›", 27, LILAC, true), 8);
    card.setContentDescription(title + (status.isEmpty() ? "" : ", " + status)
        + (detail.isEmpty() ? "" : ", " + detail));
    card.setFocusable(true);
    card.setOnClickListener(view -> { if (!inputBlocked()) open.run(); });
  }

  /**
   * Returns the input unchanged when it does not parse, so an empty date stays "" and a malformed
   * one is shown as stored.
   */
  private static String fr(String iso) {
    try { return LocalDate.parse(iso).format(FR); } catch (Exception ignored) { return iso; }
  }

  private static String kind(Billing.Doc doc) { return doc.invoice ? "Facture" : "Devis"; }

  /**
   * A document with no number is a draft; issuing gives it its definitive number.
   */
  private static boolean draft(Billing.Doc doc) { return doc.number == null || doc.number.isEmpty(); }

  private static String name(Billing.Doc doc) { return doc.title.isEmpty() ? kind(doc) : doc.title; }

  /**
   * Issued documents keep the client embedded in them, so later directory edits do not change what
   * they show. Drafts look their client up in the current list by clientId and fall back to a
   * placeholder.
   */
  private String clientName(Billing.Doc doc) {
    if (!draft(doc) && doc.client != null) return doc.client.name;
    for (Billing.Client client : clients) if (client.id.equals(doc.clientId)) return client.name;
    return "Client à choisir";
  }

  /**
   * Any failure while computing the totals, for example an incomplete line, shows "À compléter" in
   * place of an amount.
   */
  private static String total(Billing.Doc doc) {
    try { return Billing.money(Billing.totals(doc.lines).ttc()); }
    catch (Exception ignored) { return "À compléter"; }
  }

  /**
   * Drafts open through editDocument with a re-check against the store, while issued documents
   * open their read-only detail.
   */
  private void documentTile(LinearLayout container, Billing.Doc doc, Runnable back) {
    tile(container, name(doc), clientName(doc) + "\n" + fr(doc.date) + "   ·   "
        + total(doc) + " TTC", draft(doc) ? kind(doc) + "   ·   Brouillon" : doc.number,
        () -> { if (draft(doc)) editDocument(doc, back, true); else detail(doc, back); });
  }

  /**
   * The new document is created on the worker; editDocument without verify opens it already marked
   * dirty, because nothing has been saved yet.
   */
  private void create(boolean invoice, Runnable back) {
    run(() -> billing.newDoc(invoice), doc -> editDocument(doc, back, false));
  }

  private void home() {
    open("Votre activité", this::finish, null, null);
    newsList = true;
    LinearLayout header = banner(company.name.isEmpty() ? "Mon activité" : company.name);
    // Only counts above one take the plural "s", so 0 and 1 both read "brouillon".
    long drafts = docs.stream().filter(BillingActivity::draft).count();
    note(header, clients.size() + " client" + (clients.size() > 1 ? "s" : "")
        + "   ·   " + drafts + " brouillon" + (drafts > 1 ? "s" : ""));
    push(page, "Nouveau devis", true, () -> create(false, this::home));
    push(page, "Nouvelle facture", false, () -> create(true, this::home));

    // The onboarding tile appears only while the company name is empty, and the settings button
    // further down appears only once it is filled, so exactly one of the two entries is shown.
    if (company.name.isEmpty())
      tile(page, "Mon entreprise", "Ajoutez votre logo, vos coordonnées et vos conditions avant le premier envoi.",
          "Premiers pas", () -> profile(this::home));
    tag(page, "Mon suivi");
    pair(page, "Mes devis", () -> documents(false), "Mes factures", () -> documents(true));
    tile(page, "Mes clients", "Coordonnées, chantiers et documents par client.",
        "Répertoire", () -> directory(null, this::home));

    if (!docs.isEmpty()) {
      heading(page, "Derniers documents");
      // Shows at most the four newest documents, relying on the newest-first order set by refresh.
      for (Billing.Doc doc : docs.subList(0, Math.min(4, docs.size())))
        documentTile(page, doc, this::home);
    }

    tag(page, "Réglages");
    if (!company.name.isEmpty())
      push(page, "Mon entreprise", false, () -> profile(this::home));
    push(page, "Sauvegarder ou restaurer", false, this::archives);
    note(page, "Ce dossier est conservé sur ce téléphone. Exportez régulièrement une sauvegarde et conservez vos PDF.");
  }

  /**
   * Refills a result container for one normalized query string.
   */
  private interface Results { void fill(LinearLayout container, String query); }

  /**
   * The query is normalized by the same BillingTrades.search used for each indexed text, so
   * contains() compares like with like. An empty query matches every item, and update("") fills
   * the initial list.
   */
  private void search(LinearLayout container, String hint, Results results) {
    EditText query = field(container, hint, "", TXT);
    LinearLayout list = add(container, col(), 0);
    Consumer<String> update = text -> {
      list.removeAllViews(); results.fill(list, BillingTrades.search(text));
      if (list.getChildCount() == 0)
        note(list, text.isEmpty() ? "Aucun élément pour le moment." : "Aucun résultat pour cette recherche.");
    };
    watch(query, update); update.accept("");
  }

  /**
   * back rebuilds this same list, so returning from a document lands on the same filter. Drafts
   * add the word "brouillon" to their index, which lets a search for it find them.
   */
  private void documents(boolean invoice) {
    Runnable back = () -> documents(invoice);
    open(invoice ? "Mes factures" : "Mes devis", this::home, "Créer",
        () -> create(invoice, back));
    newsList = true;
    banner(invoice ? "Mes factures" : "Mes devis");
    search(page, "Rechercher par client, référence ou objet",
        (list, query) -> {
          for (Billing.Doc doc : docs) {
            if (doc.invoice != invoice) continue;
            String indexed = BillingTrades.search(name(doc) + " " + clientName(doc)
                + " " + doc.number + " " + doc.site + (draft(doc) ? " brouillon" : ""));
            if (indexed.contains(query)) documentTile(list, doc, back);
          }
        });
  }

  /**
   * With pick null the directory browses and opens client details; otherwise it acts as a picker
   * and hands the chosen or newly created client to pick. now rebuilds the same mode after a
   * cancelled client form.
   */
  private void directory(Consumer<Billing.Client> pick, Runnable back) {
    Runnable now = () -> directory(pick, back);
    open(pick == null ? "Mes clients" : "Choisir un client", back, "Ajouter",
        () -> clientForm(new Billing.Client(), now,
            client -> { if (pick == null) clientDetail(client, back); else pick.accept(client); }));
    // Only the browsing mode counts as a list screen for newsSafe().
    newsList = pick == null;
    banner(pick == null ? "Mes clients" : "Pour qui ?");
    search(page, "Nom, adresse, téléphone ou e-mail",
        (list, query) -> {
          for (Billing.Client client : clients) {
            String indexed = BillingTrades.search(client.name + " " + client.email + " "
                + client.phone + " " + client.address + " " + client.siret);
            if (!indexed.contains(query)) continue;
            LinearLayout card = card(list);
            LinearLayout row = add(card, line(), 0); avatar(row, client.name);
            LinearLayout text = col(); flex(row, text, 10);
            label(text, client.name, 19, 0xfff7f3ff);
            note(text, client.professional ? "Professionnel" : "Particulier");
            if (!client.email.isEmpty()) note(text, client.email);
            if (!client.phone.isEmpty()) note(text, client.phone);
            wrap(row, txt("›", 24, LILAC, true), 8);
            card.setFocusable(true); card.setContentDescription(client.name);
            card.setOnClickListener(view -> {
              if (pick != null) pick.accept(client);
              else clientDetail(client, back);
            });
          }
        });
    push(page, "Nouveau client", true, () -> clientForm(new Billing.Client(), now,
        client -> { if (pick != null) pick.accept(client); else clientDetail(client, back); }));
  }

  /**
   * parent always reopens the directory in browsing mode, even when the client was reached from
   * elsewhere; self is the back target of documents opened from here.
   */
  private void clientDetail(Billing.Client client, Runnable directoryBack) {
    Runnable self = () -> clientDetail(client, directoryBack);
    Runnable parent = () -> directory(null, directoryBack);
    open("Fiche client", parent, "Modifier",
        () -> clientForm(client, self, saved -> clientDetail(saved, directoryBack)));
    banner(client.name);
    LinearLayout card = card(page);
    tag(card, client.professional ? "Professionnel" : "Particulier");
    for (String value : new String[]{client.address, client.phone, client.email,
        client.siret, client.notes}) {
      if (!value.isEmpty()) {
        TextView text = note(card, value);
        text.setTextIsSelectable(true);
      }
    }
    pair(page, "Nouveau devis", () -> forClient(client, false, self),
        "Nouvelle facture", () -> forClient(client, true, self));
    heading(page, "Documents de ce client");
    int count = 0;
    for (Billing.Doc doc : docs) if (client.id.equals(doc.clientId)) {
      documentTile(page, doc, self); count++;
    }
    if (count == 0) note(page, "Les devis et factures de ce client apparaîtront ici.");
    // Removal runs on the worker, then refresh reloads the lists before the directory is shown
    // again, so the removed client is gone from it.
    push(page, "Retirer du répertoire", false, () -> confirm("Retirer ce client ?",
        client.name + " sera retiré du répertoire. Les documents déjà émis restent conservés.",
        "Retirer", () -> run(() -> { billing.deleteClient(client.id); return true; },
            ignored -> refresh(parent)))).setTextColor(PINK);
  }

  /**
   * The new document is linked to the client by id before the editor opens, so its parties card
   * shows that client.
   */
  private void forClient(Billing.Client client, boolean invoice, Runnable back) {
    run(() -> billing.newDoc(invoice), doc -> { doc.clientId = client.id;
      editDocument(doc, back, false); });
  }

  /**
   * Edits a field-by-field copy, so cancelling leaves the caller's client object untouched. The
   * saved callback receives the client returned by saveClient, after a refresh so that the lists
   * already contain it.
   */
  private void clientForm(Billing.Client value, Runnable cancel,
      Consumer<Billing.Client> saved) {
    Billing.Client copy = new Billing.Client();
    copy.id = value.id; copy.name = value.name; copy.address = value.address;
    copy.email = value.email; copy.phone = value.phone; copy.siret = value.siret;
    copy.notes = value.notes; copy.professional = value.professional;
    Runnable save = () -> run(() -> billing.saveClient(copy),
        persisted -> refresh(() -> saved.accept(persisted)));
    open("Fiche client", cancel, "Enregistrer", save);
    // An empty id marks a client that has never been saved.
    banner(copy.id.isEmpty() ? "Nouveau client" : "Coordonnées");
    LinearLayout card = card(page);
    edit(card, "Nom ou raison sociale", copy.name, TXT, text -> copy.name = text);
    check(card, "Client professionnel", copy.professional)
        .setOnCheckedChangeListener((button, checked) -> { dirty = true; copy.professional = checked; });
    edit(card, "Adresse de facturation", copy.address, MULTI, text -> copy.address = text);
    edit(card, "E-mail", copy.email, EMAIL, text -> copy.email = text);
    edit(card, "Téléphone", copy.phone, PHONE, text -> copy.phone = text);
    edit(card, "SIRET ou identifiant professionnel", copy.siret, TXT,
        text -> copy.siret = text);
    edit(card, "Notes privées, absentes des PDF", copy.notes, MULTI,
        text -> copy.notes = text);
    push(page, "Enregistrer le client", true, save);
  }

  /**
   * Loads the company on the worker before the form is shown.
   */
  private void profile(Runnable done) {
    run(billing::company, value -> companyForm(value, done));
  }

  /**
   * Edits value in place; save stores it, refreshes the lists, then runs done, which is also this
   * screen's back action.
   */
  private void companyForm(Billing.Company value, Runnable done) {
    Runnable save = () -> run(() -> { billing.saveCompany(value); return true; }, ignored ->
        refresh(() -> { done.run(); hint("Entreprise enregistrée."); }));
    open("Mon entreprise", done, "Enregistrer", save);
    banner("Mon entreprise");
    LinearLayout identity = card(page);
    tag(identity, "Identité sur vos PDF");
    ImageView preview = add(identity, new ImageView(this), 10);
    preview.setAdjustViewBounds(true); preview.setMaxHeight(px(110));
    preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
    preview.setBackground(NativeChrome.surface(this, 0xffffffff, 0, 12)); pad(preview, 10, 10);
    preview.setContentDescription("Aperçu du logo");
    // A null logo hides the preview instead of showing an empty frame.
    Consumer<byte[]> showLogo = logo -> {
      preview.setVisibility(logo == null ? View.GONE : View.VISIBLE);
      preview.setImageBitmap(logo == null ? null
          : BitmapFactory.decodeByteArray(logo, 0, logo.length));
    };
    showLogo.accept(value.logo);
    // Set for this screen only: onActivityResult delivers a picked logo through it, and the remove
    // button passes null through the same path, so both mark the form dirty.
    pickedLogo = logo -> { value.logo = logo; dirty = true; showLogo.accept(logo); };
    push(identity, "Importer mon logo", false, () -> pick(LOGO, "image/*", null));
    push(identity, "Retirer le logo", false, () -> pickedLogo.accept(null));
    edit(identity, "Nom de l’entreprise ou nom complet", value.name, TXT,
        text -> value.name = text);
    edit(identity, "Adresse de l’entreprise", value.address, MULTI,
        text -> value.address = text);
    edit(identity, "E-mail professionnel", value.email, EMAIL, text -> value.email = text);
    edit(identity, "Téléphone", value.phone, PHONE, text -> value.phone = text);

    LinearLayout legal = card(page);
    tag(legal, "Mentions de l’entreprise");
    edit(legal, "SIRET ou identifiant professionnel", value.siret, TXT,
        text -> value.siret = text);
    edit(legal, "Forme juridique, immatriculation, capital et autres mentions",
        value.legal, MULTI, text -> value.legal = text);
    edit(legal, "Assurance, assureur et zone couverte", value.insurance, MULTI,
        text -> value.insurance = text);
    edit(legal, "Numéro de TVA", value.vatId, TXT, text -> value.vatId = text);
    edit(legal, "Mention d’exonération, uniquement si applicable", value.vatExemption,
        MULTI, text -> value.vatExemption = text);
    note(legal, "Si vous indiquez une exonération, toutes les lignes devront avoir une TVA de 0 %.");

    LinearLayout pay = card(page);
    tag(pay, "Paiement");
    edit(pay, "Coordonnées de règlement à imprimer", value.bank, MULTI,
        text -> value.bank = text);
    edit(pay, "Conditions par défaut des nouveaux documents", value.terms, MULTI,
        text -> value.terms = text)
        .setHint("Acompte, échéance, modes de règlement, escompte et pénalités selon le client");
    note(pay, "Adaptez les mentions à votre activité et au destinataire avant chaque émission.");

    LinearLayout numbers = card(page);
    tag(numbers, "Numérotation");
    note(numbers, "Si vous facturez déjà, vérifiez la suite de votre série. Utilisez une seule installation pour émettre vos documents. Les compteurs restent continus d’une année à l’autre.");
    // The starting number can be edited only while no invoice has been issued; after that it is
    // shown read-only. The same rule applies to quotes below.
    if (docs.stream().noneMatch(doc -> doc.invoice && !draft(doc)))
      edit(numbers, "Numéro de départ des factures", String.valueOf(value.nextInvoice),
          InputType.TYPE_CLASS_NUMBER, text -> value.nextInvoice = integer(text));
    else note(numbers, "Prochaine facture   ·   " + value.nextInvoice);
    if (docs.stream().noneMatch(doc -> !doc.invoice && !draft(doc)))
      edit(numbers, "Numéro de départ des devis", String.valueOf(value.nextQuote),
          InputType.TYPE_CLASS_NUMBER, text -> value.nextQuote = integer(text));
    else note(numbers, "Prochain devis   ·   " + value.nextQuote);
    push(page, "Enregistrer mon entreprise", true, save);
  }

  /**
   * Unparsable input becomes 0, so "12a" or an empty field stores 0.
   */
  private static int integer(String value) {
    try { return Integer.parseInt(value); } catch (NumberFormatException e) { return 0; }
  }

  /**
   * current holds the latest selection, so reopening the picker starts from the chosen date; an
   * empty value starts from today.
   */
  private void dateControl(LinearLayout parent, String title, String value,
      Consumer<String> selected) {
    label(parent, title, 15, LILAC);
    Button choice = push(parent, value.isEmpty() ? "Choisir une date" : fr(value), false,
        () -> { });
    String[] current = new String[]{value};
    choice.setOnClickListener(view -> {
      LocalDate initial = current[0].isEmpty() ? LocalDate.now() : LocalDate.parse(current[0]);
      new DatePickerDialog(this, (picker, year, month, day) -> {
        // DatePickerDialog months are zero-based, so month 0 becomes LocalDate month 1 (January),
        // and the initial month is lowered by one on the way in.
        current[0] = LocalDate.of(year, month + 1, day).toString();
        choice.setText(fr(current[0])); selected.accept(current[0]); dirty = true;
      }, initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth()).show();
    });
  }

  /**
   * With verify the document is read again from the store: a draft issued in the meantime opens as
   * a detail, and one that has vanished only shows a message. Without verify it opens directly in
   * the editor, marked unsaved.
   */
  private void editDocument(Billing.Doc doc, Runnable cancel, boolean verify) {
    if (verify) {
      run(billing::docs, values -> {
        for (Billing.Doc existing : values) if (existing.id.equals(doc.id)) {
          if (draft(existing)) editor(existing, cancel, false);
          else detail(existing, cancel);
          return;
        }
        tell("Ce brouillon n’est plus disponible.");
      });
    } else editor(doc, cancel, true);
  }

  /**
   * open() clears dirty, so it is set again afterwards from deferred; a document that has not been
   * saved, or that carries changes over from a sub-screen, still asks for confirmation on back.
   * Saving stores the draft, refreshes, then shows its detail.
   */
  private void editor(Billing.Doc doc, Runnable cancel, boolean deferred) {
    Runnable save = () -> run(() -> billing.save(doc),
        saved -> refresh(() -> detail(saved, cancel)));
    open(kind(doc) + " en préparation", cancel, "Brouillon", save); dirty = deferred;
    banner(doc.invoice ? "Ma facture" : "Mon devis");
    if (!doc.source.isEmpty()) note(page, "D’après le devis " + doc.source);

    LinearLayout parties = card(page);
    tag(parties, "Entreprise et client");
    push(parties, company.name.isEmpty() ? "Compléter mon entreprise" : company.name + "   ›", false,
        () -> { boolean saved = dirty; String previous = company.terms;
          profile(() -> { boolean termsChanged = doc.terms.equals(previous)
              && !previous.equals(company.terms); if (termsChanged) doc.terms = company.terms;
            editor(doc, cancel, saved || termsChanged); }); });
    label(parties, clientName(doc), 19, 0xfff7f3ff);
    // Only the client matching clientId gets its address and an edit button; cancelling that form
    // restores the previous dirty state, and saving marks the draft dirty.
    for (Billing.Client client : clients) if (client.id.equals(doc.clientId)) {
      if (!client.address.isEmpty()) note(parties, client.address);
      push(parties, "Modifier la fiche client", false, () -> { boolean saved = dirty;
        clientForm(client, () -> editor(doc, cancel, saved), updated -> editor(doc, cancel, true)); });
    }
    // Opens the directory as a picker; a pick sets clientId and reopens the editor dirty, while
    // backing out restores the previous state.
    push(parties, "Choisir un client", false, () -> { boolean saved = dirty;
      directory(picked -> { doc.clientId = picked.id; editor(doc, cancel, true); },
          () -> editor(doc, cancel, saved)); });

    LinearLayout intervention = card(page);
    tag(intervention, "Votre intervention");
    edit(intervention, "Objet", doc.title, TXT, value -> doc.title = value)
        .setHint("Réfection de toiture, taille de haie…");
    edit(intervention, "Adresse du chantier ou de livraison", doc.site, MULTI,
        value -> doc.site = value);
    dateControl(intervention, "Date du document", doc.date, value -> doc.date = value);
    dateControl(intervention, doc.invoice ? "Date limite de paiement" : "Devis valable jusqu’au",
        doc.due, value -> doc.due = value);
    dateControl(intervention, "Date de prestation ou de livraison, si connue", doc.serviceDate,
        value -> doc.serviceDate = value);
    // The date button still shows the old text, so the editor is rebuilt through rerender to
    // reflect the cleared date.
    push(intervention, "Effacer la date de prestation", false,
        () -> { doc.serviceDate = ""; rerender(doc, cancel); });
    edit(intervention, "Durée ou délai prévu", doc.duration, TXT,
        value -> doc.duration = value);
    edit(intervention, "Référence du bon de commande", doc.order, TXT,
        value -> doc.order = value);

    heading(page, "Prestations et fournitures");
    LinearLayout linesBox = add(page, col(), 0);
    // Created before it is added to the page so the line list can fill it early; it is placed
    // below the add button.
    LinearLayout sumBox = col();
    Runnable sum = () -> showTotals(sumBox, doc);
    // An anonymous class rather than a lambda, so the callbacks inside can call run() to rebuild
    // this same list. Inside it, run() resolves to Runnable.run, not to the activity's
    // run(Callable, Consumer).
    Runnable lines = new Runnable() { public void run() {
      linesBox.removeAllViews();
      if (doc.lines.isEmpty()) note(linesBox,
          "Ajoutez une ligne libre ou partez d’un modèle métier. Vous fixez vos prix et les taux de TVA.");
      for (Billing.Line value : doc.lines) {
        LinearLayout card = card(linesBox);
        label(card, value.description, 18, 0xfff7f3ff);
        note(card, value.quantity + " " + value.unit + "   ×   " + value.price
            + " € HT   ·   TVA " + value.vat + " %");
        // A line whose amount cannot be computed shows the error message in place of its amount.
        try { label(card, Billing.money(Billing.amount(value)) + " HT", 18, LILAC); }
        catch (IllegalArgumentException e) { note(card, error(e)); }
        pair(card, "Modifier", () -> lineForm(value, edited -> {
              // The edited copy replaces the original at the position found by indexOf on the
              // original object.
              doc.lines.set(doc.lines.indexOf(value), edited);
              dirty = true; run(); }), "Retirer", () -> confirm("Retirer cette ligne ?",
              value.description, "Retirer", () -> { doc.lines.remove(value); dirty = true; run(); }));
      }
      sum.run();
    } };
    lines.run();
    push(page, "Ajouter une prestation", true,
        () -> catalog(line -> { doc.lines.add(line); dirty = true; lines.run(); }));
    add(page, sumBox, 0);

    LinearLayout details = card(page);
    tag(details, "Détails du document");
    // Only invoices take an amount already paid; each change recomputes the summary, so the
    // remaining balance updates while typing.
    if (doc.invoice) edit(details, "Montant déjà réglé en euros TTC", doc.deposit, NUM,
        value -> { doc.deposit = value; sum.run(); });
    edit(details, "Conditions de règlement", doc.terms, MULTI, value -> doc.terms = value);
    edit(details, "Gestion des déchets, si applicable", doc.waste, MULTI,
        value -> doc.waste = value).setHint("Quantités, tri, enlèvement, points de collecte et coût");
    edit(details, "Précisions visibles sur le PDF", doc.notes, MULTI, value -> doc.notes = value)
        .setHint("Détail des travaux, exclusions, garanties ou mentions particulières");
    note(page, "Le brouillon reste modifiable et ne réserve aucun numéro. Vérifiez vos mentions, les taux et les dates avant émission.");

    push(page, "Enregistrer le brouillon", false, save);
    push(page, "Enregistrer le PDF du brouillon", false, () -> export(doc));
    issueButton(doc, cancel);
    // Only a draft that has already been stored, which has a non-empty id, can be deleted.
    if (!doc.id.isEmpty()) deleteButton(doc, cancel);
  }

  /**
   * The scroll position is restored with post() so it applies after the rebuilt page has been laid
   * out.
   */
  private void rerender(Billing.Doc doc, Runnable cancel) {
    int position = scroll.getScrollY();
    editor(doc, cancel, true); scroll.post(() -> scroll.scrollTo(0, position));
  }

  /**
   * Rebuilds the summary card: total excluding tax, one line per VAT rate, and the total including
   * tax. Rates are written with a French comma, so 5.5 shows as "5,5". Invalid lines show the
   * error in place of the figures.
   */
  private void showTotals(LinearLayout container, Billing.Doc doc) {
    container.removeAllViews(); LinearLayout card = card(container); tag(card, "Récapitulatif");
    try {
      Billing.Totals totals = Billing.totals(doc.lines);
      note(card, "Total HT     " + Billing.money(totals.ht()));
      for (Map.Entry<BigDecimal, BigDecimal> item : totals.taxes().entrySet())
        note(card, "TVA " + item.getKey().toPlainString().replace('.', ',')
            + " %     " + Billing.money(item.getValue()));
      label(card, "Total TTC     " + Billing.money(totals.ttc()), 24, LILAC);
      // The paid and remaining amounts appear only on invoices with a positive paid amount.
      if (doc.invoice && Billing.paid(doc).signum() > 0) {
        note(card, "Déjà réglé     " + Billing.money(Billing.paid(doc)));
        label(card, "Reste à payer     " + Billing.money(totals.ttc().subtract(Billing.paid(doc))),
            21, 0xff83ecc1);
      }
    } catch (IllegalArgumentException e) { note(card, error(e)); }
  }

  /**
   * After confirmation, billing.issue returns the issued document; the lists are refreshed before
   * its detail is shown, so it appears with its number.
   */
  private void issueButton(Billing.Doc doc, Runnable cancel) {
    String action = doc.invoice ? "Émettre la facture" : "Finaliser le devis";
    push(page, action, true, () -> confirm(action + " ?",
        clientName(doc) + "\n" + name(doc) + "\n" + total(doc)
        + " TTC\n\nUn numéro définitif sera attribué. Ce document ne sera plus modifiable. Aucun e-mail ne sera envoyé automatiquement.",
        "Confirmer", () -> run(() -> billing.issue(doc),
            issued -> refresh(() -> detail(issued, cancel)))));
  }

  /**
   * After deletion the lists are refreshed before cancel runs, so the screen it returns to no
   * longer lists the draft.
   */
  private void deleteButton(Billing.Doc doc, Runnable cancel) {
    push(page, "Supprimer le brouillon", false, () -> confirm("Supprimer ce brouillon ?",
        name(doc), "Supprimer", () -> run(() -> { billing.deleteDraft(doc.id); return true; },
            ignored -> refresh(cancel)))).setTextColor(PINK);
  }

  /**
   * Read-only view. Drafts get edit, issue and delete buttons. Issued documents get a mail draft,
   * and quotes also get conversion into an invoice.
   */
  private void detail(Billing.Doc doc, Runnable cancel) {
    open(kind(doc), cancel, null, null);
    note(banner(draft(doc) ? kind(doc) + " en brouillon" : doc.number),
        fr(doc.date) + "   ·   " + clientName(doc));
    heading(page, name(doc));
    if (!doc.source.isEmpty()) note(page, "D’après le devis " + doc.source);
    if (!doc.site.isEmpty()) note(page, doc.site);
    note(page, (doc.invoice ? "Échéance du règlement   " : "Validité du devis   ") + fr(doc.due));
    if (draft(doc))
      push(page, "Modifier le brouillon", true, () -> editDocument(doc, cancel, true));
    for (Billing.Line line : doc.lines) {
      LinearLayout card = card(page); label(card, line.description, 17, 0xfff7f3ff);
      note(card, line.quantity + " " + line.unit + "   ×   " + line.price
          + " € HT   ·   TVA " + line.vat + " %");
    }
    showTotals(add(page, col(), 0), doc);
    if (!doc.terms.isEmpty()) note(page, doc.terms);
    if (!doc.notes.isEmpty()) note(page, doc.notes);
    push(page, "Enregistrer le PDF", false, () -> export(doc));
    if (!draft(doc)) {
      // The PDF is built on the worker; the recipient and signature come from the client and
      // company embedded in the issued document.
      push(page, "Préparer dans Anima Mail", true, () -> run(() -> billing.pdf(doc), pdf -> {
        String subject = kind(doc) + " " + doc.number + (doc.title.isEmpty() ? "" : " · " + doc.title);
        String body = "Bonjour,\n\nVous trouverez en pièce jointe votre "
            + kind(doc).toLowerCase(Locale.FRANCE) + " " + doc.number + ".\n\nBien cordialement,\n"
            + doc.company.name;
        BillingMail.compose(this, doc.client.email, subject, body, Billing.filename(doc), pdf);
      }));
      note(page, "Vérifiez le destinataire et l’adresse d’envoi dans Anima Mail avant d’envoyer.");
      if (!doc.invoice)
        push(page, "Créer une facture à partir du devis", false, () -> {
          Runnable create = () -> run(() -> billing.convert(doc.id),
              invoice -> editor(invoice, cancel, true));
          // If an invoice already names this quote's number as its source, a second conversion
          // needs explicit confirmation.
          if (docs.stream().anyMatch(other -> other.invoice && doc.number.equals(other.source)))
            confirm("Une facture existe déjà", "Un document reprend déjà ce devis. Vérifiez qu’une autre facture est nécessaire.",
                "Créer un brouillon", create);
          else create.run();
        });
    } else {
      issueButton(doc, cancel); deleteButton(doc, cancel);
    }
  }

  /**
   * The positive button is created without a listener; callers set theirs through getButton after
   * show(), so a failed validation leaves the dialog open instead of dismissing it.
   */
  private AlertDialog dialog(String title, LinearLayout content, String action) {
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(DEEP);
    pad(content, 18, 14); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
        .setView(scroll).setNegativeButton("Annuler", null);
    if (action != null) builder.setPositiveButton(action, null);
    return builder.create();
  }

  /**
   * With a VAT exemption in the profile, new lines start at rate "0"; otherwise the rate starts
   * empty and must be entered.
   */
  private Billing.Line freshLine() {
    Billing.Line line = new Billing.Line();
    line.vat = company.vatExemption.isEmpty() ? "" : "0";
    return line;
  }

  /**
   * Offers a free line or a trade template from BillingTrades.ALL; a template pre-fills only the
   * description and unit before lineForm opens.
   */
  private void catalog(Consumer<Billing.Line> pick) {
    LinearLayout content = col(); AlertDialog dialog = dialog("Ajouter une prestation", content, null);
    push(content, "Ligne libre", true, () -> { dialog.dismiss(); lineForm(freshLine(), pick); });
    tag(content, "Modèles métier");
    search(content, "Métier ou prestation",
        (list, query) -> {
          for (BillingTrades.Service service : BillingTrades.ALL) {
            String indexed = BillingTrades.search(service.trade() + " "
                + service.description() + " " + service.unit());
            if (!indexed.contains(query)) continue;
            tile(list, service.description(), service.unit(), service.trade(), () -> {
              dialog.dismiss(); Billing.Line line = freshLine();
              line.description = service.description(); line.unit = service.unit();
              lineForm(line, pick);
            });
          }
        });
    dialog.show();
  }

  /**
   * Edits a copy of source, so cancelling leaves the line in the document untouched; done receives
   * the validated copy.
   */
  private void lineForm(Billing.Line source, Consumer<Billing.Line> done) {
    EditText[] inputs = new EditText[3]; Billing.Line value = new Billing.Line();
    value.description = source.description; value.unit = source.unit;
    value.quantity = source.quantity; value.price = source.price; value.vat = source.vat;
    LinearLayout content = col(); AlertDialog dialog = dialog("Détail de la prestation", content, "Valider la ligne");
    EditText description = field(content, "Désignation et détail", value.description, MULTI); description.setMinLines(2);
    EditText unit = field(content, "Unité de mesure", value.unit, TXT);
    push(content, "Choisir une unité", false, () ->
        choose("Unité de mesure", BillingTrades.UNITS, index -> unit.setText(BillingTrades.UNITS[index])));
    inputs[0] = field(content, "Quantité", value.quantity, NUM);
    inputs[1] = field(content, "Prix unitaire HT en euros", value.price, NUM);
    inputs[2] = field(content, "TVA en %", value.vat, NUM);
    // These fields come from field() rather than edit(), so the digits-only listener has to be set
    // here.
    for (EditText number : inputs) number.setKeyListener(DigitsKeyListener.getInstance("0123456789,."));
    EditText quantity = inputs[0], price = inputs[1], vat = inputs[2];
    push(content, "Choisir un taux de TVA", false, () -> {
      String[] choices = new String[]{"0", "2,1", "5,5", "10", "20"};
      choose("Vérifiez le taux applicable", choices, index -> vat.setText(choices[index]));
    });
    note(content, "Vous pouvez saisir une unité ou un taux personnalisé. Vérifiez le taux applicable à cette prestation.");
    TextView summary = label(content, "", 18, LILAC);
    // Copies the three number fields into the working line and recomputes its totals, or shows a
    // completion prompt while they are invalid.
    Runnable refresh = () -> {
      value.quantity = value(quantity); value.price = value(price); value.vat = value(vat);
      try { Billing.Totals totals = Billing.totals(Collections.singletonList(value));
        summary.setText(Billing.money(totals.ht()) + " HT   ·   " + Billing.money(totals.ttc()) + " TTC"); }
      catch (IllegalArgumentException e) { summary.setText("Complétez la quantité, le prix et la TVA."); }
    };
    for (EditText number : inputs) watch(number, ignored -> refresh.run());
    refresh.run(); dialog.show();
    // Validation order: description and unit are present, the totals compute, and under an
    // exemption the rate is zero. Any failure keeps the dialog open and shows the message in the
    // summary and as a hint.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      refresh.run(); value.description = value(description); value.unit = value(unit);
      try {
        Billing.require(!value.description.isEmpty() && !value.unit.isEmpty(),
            "Renseignez la désignation et l’unité.");
        Billing.totals(Collections.singletonList(value));
        Billing.require(company.vatExemption.isEmpty() || Billing.rate(value).signum() == 0,
            "Votre profil indique une exonération. Vérifiez le taux.");
        dialog.dismiss(); done.accept(value);
      } catch (IllegalArgumentException e) { summary.setText(error(e)); hint(error(e)); }
    });
  }

  /**
   * Both actions lead to the password dialog, which then opens the matching file picker.
   */
  private void archives() {
    open("Sauvegardes", this::home, null, null);
    banner("Mes sauvegardes");
    LinearLayout backup = card(page);
    tag(backup, "Exporter mon dossier");
    note(backup, "Gardez une copie chiffrée de votre entreprise, de vos clients, de vos documents et des compteurs. Choisissez un emplacement en dehors du téléphone.");
    push(backup, "Créer une sauvegarde", true, () -> password(true));
    LinearLayout restore = card(page);
    tag(restore, "Sur un autre téléphone");
    note(restore, "Connectez le même compte au même portail. La restauration nécessite un dossier vide et le mot de passe de sauvegarde. Seule une copie à jour évite de réutiliser un numéro.");
    note(restore, "Après un transfert, émettez vos documents depuis un seul téléphone. Les deux copies ne se synchronisent pas.");
    push(restore, "Restaurer une sauvegarde", false, () -> password(false));
  }

  /**
   * Overwrites the characters before dropping the reference, so the password does not stay in the
   * array.
   */
  private void clearPassword() {
    if (archivePassword != null) Arrays.fill(archivePassword, '\0');
    archivePassword = null;
  }

  /**
   * Requires at least 10 characters, plus a matching confirmation when creating a backup. The
   * password waits in archivePassword until onActivityResult consumes it or a cancel clears it.
   */
  private void password(boolean creating) {
    LinearLayout content = col();
    note(content, "Conservez ce mot de passe à part. Il est indispensable pour ouvrir cette sauvegarde.");
    EditText first = field(content, "Mot de passe de sauvegarde, 10 caractères minimum", "", PASSWORD);
    EditText second = creating ? field(content, "Confirmez le mot de passe", "", PASSWORD) : null;
    AlertDialog dialog = dialog(creating ? "Protéger la sauvegarde" : "Restaurer le dossier",
        content, "Choisir le fichier");
    dialog.show();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      String value = first.getText().toString();
      if (value.length() < 10) { first.setError("Saisissez au moins 10 caractères."); return; }
      if (creating && !value.equals(second.getText().toString())) {
        second.setError("Les deux saisies diffèrent."); return;
      }
      // Any earlier pending password is wiped before the new one replaces it, and the text fields
      // are emptied.
      clearPassword(); archivePassword = value.toCharArray();
      first.setText(""); if (second != null) second.setText("");
      dialog.dismiss();
      // A backup creates a new file with a suggested name; a restore opens an existing file of any
      // type.
      pick(creating ? BACKUP : RESTORE, creating ? "application/octet-stream" : "*/*",
          creating ? "Anima-documents-" + LocalDate.now() + ".anima" : null);
    });
  }

  /**
   * The PDF is generated first and held in pendingPdf; it is written only after the user picks the
   * destination file.
   */
  private void export(Billing.Doc doc) {
    run(() -> billing.pdf(doc), pdf -> { pendingPdf = pdf; pick(PDF, "application/pdf", Billing.filename(doc)); });
  }

  /**
   * A null name opens an existing document; a name creates a new one with that title suggested.
   * Without a file manager, the pending payloads are discarded.
   */
  private void pick(int request, String type, String name) {
    Intent intent = new Intent(name == null ? Intent.ACTION_OPEN_DOCUMENT
        : Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type);
    if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
    try { startActivityForResult(intent, request); }
    catch (ActivityNotFoundException e) { clearPassword(); pendingPdf = null;
      tell("Aucun gestionnaire de fichiers disponible."); }
  }

  /**
   * A null stream from the resolver becomes an IOException, which error() reports with the generic
   * text.
   */
  private InputStream input(Uri uri) throws IOException {
    InputStream stream = getContentResolver().openInputStream(uri);
    if (stream == null) throw new IOException(); return stream;
  }

  private OutputStream output(Uri uri) throws IOException {
    // Mode "wt" truncates the target, so overwriting a longer existing file leaves no old bytes at
    // the end.
    OutputStream stream = getContentResolver().openOutputStream(uri, "wt");
    if (stream == null) throw new IOException(); return stream;
  }

  /**
   * Reads at most 12 MiB, checks the image bounds, downsamples while decoding, then re-encodes as
   * PNG, halving the bitmap until the result fits in 1 MiB.
   */
  private byte[] logo(Uri uri) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (InputStream raw = input(uri)) {
      byte[] bytes = new byte[8192]; int read;
      while ((read = raw.read(bytes)) != -1) {
        // The check runs before each chunk is written, so a file one byte over the limit fails
        // without being buffered in full.
        if (buffer.size() + read > 12 * 1024 * 1024)
          throw new IllegalArgumentException("Choisissez un logo de moins de 12 Mo.");
        buffer.write(bytes, 0, read);
      }
    }
    byte[] source = buffer.toByteArray(); BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
    // Checks dimensions before full decoding: a bounds decode that fails leaves them at zero or
    // below, and images above 64 million pixels are refused.
    Billing.require(bounds.outWidth > 0 && bounds.outHeight > 0
        && (long) bounds.outWidth * bounds.outHeight <= 64_000_000L,
        "Choisissez une image PNG, JPEG ou WebP de taille raisonnable.");
    bounds.inJustDecodeBounds = false;
    // Doubles the sample size until the longest side divided by it is at most 1024: a 5000-pixel
    // side gives 2500, 1250, then 625, so size is 8.
    int size = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / size > 1024) size *= 2;
    bounds.inSampleSize = size; Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
    Billing.require(bitmap != null, "Image illisible.");
    try {
      while (true) {
        buffer.reset();
        Billing.require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer),
            "Image illisible.");
        // The bytes are copied out before the finally block recycles the last bitmap.
        if (buffer.size() <= 1024 * 1024) return buffer.toByteArray();
        Bitmap smaller = Bitmap.createScaledBitmap(bitmap,
            Math.max(1, bitmap.getWidth() / 2), Math.max(1, bitmap.getHeight() / 2), true);
        // Each halving recycles the larger bitmap, so only one large bitmap is held at a time.
        bitmap.recycle(); bitmap = smaller;
      }
    } finally { bitmap.recycle(); }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancel, missing data or a finished activity discards both pending payloads, so the
    // password is wiped whenever the picker is abandoned.
    if (result != RESULT_OK || data == null || !alive()) { clearPassword(); pendingPdf = null; return; }
    Uri uri = data.getData();
    // Only content URIs from the system document picker are accepted.
    if (uri == null || !"content".equals(uri.getScheme())) { clearPassword();
      pendingPdf = null; tell("Choisissez un fichier dans le gestionnaire Android."); return; }

    if (request == LOGO && pickedLogo != null) {
      // pickedLogo serves directly as the success callback, so the decoded bytes reach the open
      // company form.
      run(() -> logo(uri), pickedLogo); return;
    }
    if (request == PDF && pendingPdf != null) {
      // The payload is taken and cleared before writing, so the same bytes cannot be written by a
      // second result.
      byte[] pdf = pendingPdf; pendingPdf = null;
      run(() -> { try (OutputStream out = output(uri)) { out.write(pdf); } return true; },
          ignored -> hint("PDF enregistré."));
      return;
    }
    if ((request == BACKUP || request == RESTORE) && archivePassword != null) {
      // The password moves to a local and the field is cleared at once; the finally block wipes it
      // whether the backup or restore succeeds or fails.
      char[] password = archivePassword; archivePassword = null;
      run(() -> {
        try {
          if (request == BACKUP) { try (OutputStream out = output(uri)) { billing.backup(out, password); } }
          else { try (InputStream input = input(uri)) { billing.restore(input, password); } }
          return true;
        } finally { Arrays.fill(password, '\0'); }
      }, ignored -> { if (request == BACKUP) hint("Sauvegarde enregistrée.");
        else refresh(() -> { home(); hint("Dossier restauré."); }); });
      return;
    }
    // Reached when the matching payload is gone, for example when it was already consumed or
    // cleared, so the user is asked to start again.
    tell("Rouvrez le document et relancez cette opération.");
  }

  /**
   * Carries the three reads from the worker to the UI thread as one value.
   */
  private record Snapshot(Billing.Company company, List<Billing.Client> clients,
      List<Billing.Doc> docs) { }
}
