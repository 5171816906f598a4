/*
 * Runs the mail screens: a message list that merges all accounts or shows one, a reader, batch
 * actions, a composer with attachments and local drafts, and the account settings form, all drawn
 * into the shared page by helpers inherited from MailViews. Every blocking mailbox call goes
 * through run, which sets busy, runs the work on one background thread and posts the result back
 * only while the activity is still active for the identity captured at creation. The mode field
 * records which screen is built, and showList, showRead, compose, showDrafts and config each
 * rebuild the page and reset the fields that screen uses. A sync observer marks mail as pending,
 * and refreshInbox rereads the cached inbox when the list is idle, keeping the scroll position.
 * Drafts are autosaved after a pause in typing and saved again when the activity pauses.
 */
package tech.calnolix.portal;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.mail.internet.InternetAddress;

public final class MailActivity extends MailViews {
  /**
   * Input type values handed to field for plain text, addresses, passwords and multi-line bodies;
   * PASS is also the base that the show-password box adds to.
   */
  private static final int TEXT = InputType.TYPE_CLASS_TEXT,
      EMAIL = TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
      PASS = TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
      MULTI = TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
  /**
   * OPEN and SAVE are the request codes onActivityResult uses to tell the attachment picker from
   * the export file creation; LIMIT is the 16 MiB byte budget shared by all attachments of one
   * draft, for picked files and for forwarded ones.
   */
  private static final int OPEN = 201, SAVE = 202, LIMIT = 16 * 1024 * 1024;
  /**
   * A single worker runs all background work in submission order, so mailbox calls, cache rereads
   * and autosaves never overlap; refreshInbox and saveBackground submit to it directly and do not
   * set busy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Posts results back to the UI thread; onDestroy drops everything still queued on it, including
   * a pending autosave.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Loaded list rows, each tied to its owning account; renderRows sorts this list in place by
   * date, so its order is not the load order.
   */
  private final ArrayList<Row> rows = new ArrayList<>();
  /**
   * Full short date and time in French, used for spoken row dates, the reader header and reply
   * quotes.
   */
  private final DateFormat date =
      DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.FRANCE);
  /**
   * Created on the worker by the first task of onCreate; the list, refresh and compose paths that
   * use it are only reached after that task has returned.
   */
  private MailBox box;
  private List<MailData.Account> accounts = Collections.emptyList();
  private List<MailData.Folder> folders = Collections.emptyList();
  /**
   * current is the account the list is narrowed to, null meaning every account merged; editor is
   * the sender of the open composition and is kept apart so that the list account never changes
   * who sends.
   */
  private MailData.Account current, editor;
  private MailData.Draft draft;
  /**
   * opened is the message on the reading screen; export is the attachment waiting for the
   * document-creation result.
   */
  private Row opened;
  private MailData.Part export;
  /**
   * identity is the signed-in identity read at creation, and any later mismatch stops work;
   * selection holds an account id from the launch intent or the last saved account, which start
   * uses to pick the first account to show.
   */
  private String identity = "", folder = "INBOX", query = "", selection = "";
  private LinearLayout list, parts, batchBar;
  private EditText to, cc, bcc, subject, body;
  private Choice protocol;
  private Endpoint incoming;
  private Button follow, selectAll;
  private TextView count, mailStatus;
  private Screen mode = Screen.LIST;
  /**
   * busy is true while a run task is in flight; dirty while compose fields differ from what was
   * loaded; more when a page reported older messages; mailPending when a sync notice has not yet
   * been applied to the list.
   */
  private boolean busy, dirty, more, reverse, mailVisible, readingCache, mailPending;
  /**
   * Selection is kept by account, folder and message id rather than by Row, so it survives rows
   * being replaced when their flags change.
   */
  private final Set<MailKey> selected = new HashSet<>();
  private boolean selecting;
  /**
   * filter indexes the filter labels (0 all, 1 unread, 2 starred, 3 with attachments);
   * mailRevision goes up each time a run task starts; offset is where the next page begins;
   * position is the saved scroll height of the list.
   */
  private int filter, mailRevision, offset, position;
  /**
   * loadAfterDocument asks the next showList to fetch once, after a billing draft was prepared;
   * sending is true from the send confirmation until its result and blocks autosave.
   */
  private boolean loadAfterDocument, sending;

  /**
   * Builds the selection key of a row from its owner id, folder and message id, the same three
   * values that same compares.
   */
  private static MailKey key(Row row) {
    return new MailKey(
        row.owner().id(), row.message().folder(), row.message().id());
  }

  /**
   * Held as one instance so that removeCallbacks can cancel exactly the autosave that changed or
   * saveBackground posted.
   */
  private final Runnable autosave = this::saveBackground;
  /**
   * Registered with MailSync while the screen is visible; if the refresh cannot run now,
   * mailPending stays set and is retried when a task ends or the rows are drawn again.
   */
  private final Runnable mailChanged = () -> {
    mailPending = true;
    refreshInbox();
  };

  /**
   * Reports whether the screen sits on an idle, unfiltered list with no task, send, selection,
   * unsaved draft or search; it is package-visible so other code of the package can ask.
   */
  boolean newsSafe() {
    return active() && mode == Screen.LIST && !busy && !sending && !selecting && !dirty && query.isEmpty();
  }
  /**
   * Requires the activity to be alive and still signed in as the identity captured at creation;
   * every posted result checks this so that a sign-out or identity switch drops late results.
   */
  private boolean active() {
    return !isFinishing() && !isDestroyed() && identity.equals(MailAccess.identity(this));
  }
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // While a task runs, touches are swallowed on the compose, settings and selection screens so
    // fields and checkboxes cannot change under the pending operation; the list and reading
    // screens still receive touches and their handlers check busy themselves.
    if (busy && (mode == Screen.COMPOSE || mode == Screen.CONFIG || selecting)) return true;
    return super.dispatchTouchEvent(event);
  }
  @Override boolean inputBlocked() {
    return busy;
  }
  /**
   * Starting a task bumps mailRevision so that an in-flight cache reread knows the state may have
   * moved; ending one posts refreshInbox when a sync arrived meanwhile, posted so it runs after
   * the result handler has rebuilt the rows.
   */
  private void task(boolean running) {
    if (running) mailRevision++;
    else if (mailPending) main.post(this::refreshInbox);
    busy = running;
    loading.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
  }
  /**
   * Shows the exception message only when it exists, is at most 220 characters, has one line and
   * no "://"; anything else, such as a null message or a multi-line library trace, becomes the
   * generic connection message.
   */
  private static String error(Exception exception) {
    String message = exception.getMessage();
    return message == null
            || message.length() > 220
            || message.contains("://")
            || message.contains("\n")
        ? "Opération impossible. Vérifiez la connexion et les paramètres de la boîte."
        : message;
  }
  /**
   * Same as the three-argument form, reporting any failure through tell with the filtered error
   * text.
   */
  private <T> void run(Callable<T> action, Consumer<T> done) {
    run(action, done, failure -> tell(error(failure)));
  }
  /**
   * Only one task may run at a time: a second request while busy is refused with a hint. Work runs
   * on the worker; done or reportError runs on the main thread after busy is cleared, so either of
   * them may start another task, as read and loadFolders do for their cache fallback.
   */
  private <T> void run(Callable<T> action, Consumer<T> done, Consumer<Exception> reportError) {
    if (busy) {
      hint("Une opération est déjà en cours.");
      return;
    }
    task(true);
    tell("");
    io.execute(
        () -> {
          try {
            // Checked again on the worker because the task may have waited behind an autosave or
            // cache reread while the user signed out; in that case the action is never called and
            // the activity closes.
            if (!identity.equals(MailAccess.identity(this))) {
              main.post(this::finish);
              return;
            }
            T result = action.call();
            main.post(
                () -> {
                  if (active()) {
                    task(false);
                    done.accept(result);
                  }
                });
          } catch (Exception failure) {
            main.post(() -> {
              if (active()) {
                task(false);
                reportError.accept(failure);
              }
            });
          }
        });
  }
  /**
   * Without a signed-in identity the activity closes before building anything. FLAG_SECURE keeps
   * the window out of screenshots and insecure displays. The first task creates the mailbox on the
   * worker and loads the accounts, and start then decides which screen to show.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    identity = MailAccess.identity(this);
    if (identity.isEmpty()) {
      finish();
      return;
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    setup();
    screen("Mes boîtes", null, null);
    note(page, "Ouverture du courrier…");
    // The extra may be null; start compares it with equals on each account id, so a null value
    // matches nothing.
    selection = getIntent().getStringExtra("mailAccount");
    run(
        () -> {
          box = new MailBox(this);
          return box.accounts();
        },
        this::start);
  }
  @Override protected void onStart() {
    super.onStart();
    mailVisible = true;
    MailSync.observe(mailChanged);
    // Run once at start so that a sync that arrived while stopped is applied now; canRefresh keeps
    // it a no-op until a first page is loaded.
    mailChanged.run();
  }
  @Override protected void onStop() {
    mailVisible = false;
    MailSync.removeObserver(mailChanged);
    super.onStop();
  }
  /**
   * A background refresh only happens on the visible inbox list after a first page was fetched
   * (offset above zero), with no task, no selection and at least one account.
   */
  private boolean canRefresh() {
    return mailVisible
        && active()
        && !busy
        && !selecting
        && mode == Screen.LIST
        && offset > 0
        && folder.equalsIgnoreCase("INBOX")
        && !accounts.isEmpty();
  }
  /**
   * Rereads from the local cache as many inbox messages as are loaded (start is offset, for
   * example 60 after two pages) and swaps them in only if something changed. Revision, offset and
   * account are captured first so that the result can be matched against the state when it lands.
   */
  private void refreshInbox() {
    if (!mailPending || readingCache || !canRefresh()) return;
    mailPending = false;
    // readingCache keeps a second notice from starting a parallel reread; a notice that arrives
    // now only sets mailPending, and the final call picks it up.
    readingCache = true;
    int revision = mailRevision;
    int start = offset;
    MailData.Account account = current;
    List<MailData.Account> sources =
        current == null ? accounts : Collections.singletonList(current);
    io.execute(
        () -> {
          ArrayList<Row> loaded = new ArrayList<>();
          boolean older;
          try {
            boolean hasOlder = false;
            for (MailData.Account source : sources) {
              MailData.Page result = box.cachedInbox(source, start);
              for (MailData.Message message : result.messages()) loaded.add(new Row(source, message));
              // hasOlder ends true if any account's cached page says older messages exist,
              // mirroring how fetch merges pages.
              hasOlder |= result.more();
            }
            older = hasOlder;
          } catch (Exception failure) {
            // On a cache failure the flag is cleared and refreshInbox is tried again; since
            // mailPending was already cleared it returns at once unless a new notice came in.
            main.post(
                () -> {
                  readingCache = false;
                  refreshInbox();
                });
            return;
          }
          main.post(
              () -> {
                readingCache = false;
                // The reread is stale if any run task started since (revision differs), the
                // account changed, or the list can no longer refresh; the notice is then kept
                // pending instead of applying old rows.
                if (!canRefresh() || revision != mailRevision || !Objects.equals(current, account)) {
                  mailPending = true;
                } else {
                  refreshMailStatus();
                  // Compared as sets because Row equality covers owner and message while order
                  // does not matter; an unchanged inbox causes no redraw and no scroll jump.
                  if (!new HashSet<>(rows).equals(new HashSet<>(loaded))
                      || more != older) {
                    int y = scroll.getScrollY();
                    rows.clear();
                    rows.addAll(loaded);
                    more = older;
                    renderRows();
                    // Posted so that the old scroll height is restored after the rebuilt list has
                    // been laid out.
                    scroll.post(() -> scroll.scrollTo(0, y));
                  }
                }
                // Handles notices that came in during the reread; with nothing pending it returns
                // at once.
                refreshInbox();
              });
        });
  }
  @Override protected void onResume() {
    super.onResume();
    // Closes the activity if the user signed out or switched identity while it was in the
    // background.
    if (!active()) finish();
  }
  @Override protected void onPause() {
    // Saves a dirty draft right away rather than waiting for the delayed autosave.
    saveBackground();
    super.onPause();
  }
  @Override protected void onDestroy() {
    // Drops queued posts, including the autosave and late results; shutdown lets work already on
    // the worker finish but accepts no new work.
    main.removeCallbacksAndMessages(null);
    io.shutdown();
    super.onDestroy();
  }
  @Override public void onBackPressed() {
    // Back is refused while a task runs, since the result handler expects the screen it started
    // from.
    if (busy) {
      hint("Patientez pendant l’opération en cours.");
      return;
    }
    // In selection mode, back leaves selection and rebuilds the normal list before any other rule
    // applies.
    if (mode == Screen.LIST && selecting) {
      stopSelection();
      showList();
      return;
    }
    switch (mode) {
      case LIST -> {
        // Return to the inbox before leaving.
        if (current != null && !folder.equalsIgnoreCase("INBOX")) select(current, "INBOX");
        else finish();
      }
      case READ, DRAFTS -> showList();
      case CONFIG -> confirm(
          "Quitter les réglages ?",
          "Les modifications non enregistrées seront perdues.",
          "Quitter",
          () -> {
            // With no account there is no list to return to, so leaving the settings closes the
            // activity.
            if (accounts.isEmpty()) finish();
            else showList();
          });
      case COMPOSE -> leaveDraft();
    }
  }
  /**
   * Decides the first screen from the loaded accounts: none opens the settings form, a pending
   * billing draft goes to prepareDocument, otherwise the list opens on the chosen account. It is
   * called again after an account is saved or removed.
   */
  private void start(List<MailData.Account> loaded) {
    accounts = loaded;
    if (accounts.isEmpty()) {
      config(null);
      if (getIntent().hasExtra("billingDraft"))
        tell("Ajoutez votre adresse pour préparer le message avec son PDF.");
      return;
    }
    String billing = getIntent().getStringExtra("billingDraft");
    if (billing != null) {
      // Removed from the intent so that a later call of start, after saving or removing an
      // account, does not try to take the same draft again.
      getIntent().removeExtra("billingDraft");
      // take returns null when nothing is stored for this key and identity; the user must then
      // reopen the document, so the activity closes.
      BillingMail.Pending pending = BillingMail.take(billing, identity);
      if (pending == null) {
        hint("Rouvrez le document pour joindre le PDF.");
        finish();
        return;
      }
      // With several accounts the user picks a sender; cancelling that picker closes the activity
      // rather than leaving an empty list.
      if (accounts.size() == 1) prepareDocument(accounts.get(0), pending);
      else
        new AlertDialog.Builder(this)
            .setTitle("Envoyer depuis")
            .setItems(
                accounts.stream().map(MailData.Account::email).toArray(String[]::new),
                (dialog, index) -> prepareDocument(accounts.get(index), pending))
            .setOnCancelListener(dialog -> finish())
            .show();
      return;
    }
    // Starts on the only account when there is one, then lets an account whose id equals selection
    // override it; with two accounts and no selection the merged view (null) opens.
    MailData.Account initial = accounts.size() == 1 ? accounts.get(0) : null;
    for (MailData.Account item : accounts) if (item.id().equals(selection)) initial = item;
    select(initial, "INBOX");
  }
  /**
   * The owner stored with the pending draft must match the current identity, otherwise the
   * activity closes. The draft, built with the account's signature, is first saved through the
   * mailbox and the saved copy is opened in the composer; loadAfterDocument makes the list fetch
   * when the user later returns to it.
   */
  private void prepareDocument(MailData.Account account, BillingMail.Pending data) {
    if (!active() || !identity.equals(data.owner())) {
      finish();
      return;
    }
    current = account;
    loadAfterDocument = true;
    run(
        () -> box.saveDraft(account, data.draft(signature(account))),
        loaded -> {
          compose(account, loaded);
          tell("PDF joint au brouillon. Vérifiez le destinataire avant l’envoi.");
        },
        failure -> {
          hint("Impossible de préparer le PDF. " + error(failure));
          finish();
        });
  }
  /**
   * Skips the picker when only one account exists and passes that account straight on.
   */
  private void chooseAccount(Consumer<MailData.Account> action) {
    if (accounts.size() == 1) action.accept(accounts.get(0));
    else
      choose(
          "Choisir une adresse",
          accounts.stream().map(MailData.Account::email).toArray(String[]::new),
          index -> action.accept(accounts.get(index)));
  }
  /**
   * Menu positions: 0 is all accounts, 1 to n are the accounts in order, n + 1 adds an address and
   * n + 2 asks for an account to edit; with two accounts, index 3 adds and index 4 manages.
   */
  private void accountsMenu() {
    ArrayList<String> labels = new ArrayList<>();
    labels.add("Toutes les boîtes");
    for (MailData.Account item : accounts)
      labels.add((item.equals(current) ? "✓  " : "") + item.email());
    labels.add("＋  Ajouter une adresse");
    labels.add("Gérer mes comptes");
    choose(
        "Mes boîtes mail",
        labels.toArray(new String[0]),
        index -> {
          if (index == 0) select(null, "INBOX");
          else if (index <= accounts.size()) select(accounts.get(index - 1), "INBOX");
          else if (index == accounts.size() + 1) config(null);
          else chooseAccount(this::config);
        });
  }
  /**
   * Switching account or folder resets search, filter, sort, scroll, loaded rows and paging, and
   * clears the folder list so that folders are reloaded for the new account, then fetches the
   * first page.
   */
  private void select(MailData.Account account, String name) {
    stopSelection();
    current = account;
    folder = name;
    folders = Collections.emptyList();
    query = "";
    filter = 0;
    reverse = false;
    position = 0;
    rows.clear();
    offset = 0;
    more = false;
    showList();
    fetch(false);
  }
  /**
   * INBOX, in any case, always shows as the reception label; a folder whose role is known shows
   * its French label followed by the server name when the two differ, for example a sent-role
   * folder called Sent Items gives "Envoyés · Sent Items". A folder whose label equals its name,
   * or with no known role, shows the plain name.
   */
  private String folderLabel(String name) {
    if (name.equalsIgnoreCase("INBOX")) return "Réception";
    for (MailData.Folder item : folders)
      if (item.name().equals(name)) {
        String label =
            switch (item.role()) {
              case "sent" -> "Envoyés";
              case "drafts" -> "Brouillons du serveur";
              case "trash" -> "Corbeille";
              case "spam" -> "Indésirables";
              case "archive" -> "Archives";
              default -> name;
            };
        if (!label.equalsIgnoreCase(name)) return label + " · " + name;
      }
    return name;
  }
  /**
   * Rebuilds the list screen and nulls the composer, reader and settings fields, so that late
   * handlers such as flag or autosave see that their screen is gone. The batch bar sits in root
   * rather than the page, so it is removed by hand before rebuilding.
   */
  private void showList() {
    mode = Screen.LIST;
    opened = null;
    follow = null;
    editor = null;
    draft = null;
    dirty = false;
    export = null;
    incoming = null;
    protocol = null;
    body = subject = bcc = cc = to = null;
    parts = null;
    String accountName = current == null ? "Toutes les boîtes" : current.email();
    if (batchBar != null) {
      root.removeView(batchBar);
      batchBar = null;
    }
    if (selecting) screen("Sélection", "Annuler", () -> { stopSelection(); showList(); });
    else screen("Mes e-mails", "Écrire", () -> {
      // In the merged view the new message needs a sender, so the user picks an account first.
      MailData.Account account = current;
      if (account != null) compose(account, blank(account));
      else chooseAccount(target -> compose(target, blank(target)));
    });
    count = add(banner(folderLabel(folder)), txt("", 15, 0xFFF7F3FF, true), 8);
    count.setShadowLayer(px(4), 0, 1, Color.BLACK);
    mailStatus = null;
    if (!selecting) {
      LinearLayout accountBar = add(page, line(), 10);
      Button account = button(accountName, false, this::accountsMenu);
      account.setSingleLine(true);
      account.setEllipsize(TextUtils.TruncateAt.END);
      account.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
      account.setCompoundDrawablesRelativeWithIntrinsicBounds(
          glyph(R.drawable.mail_mail, LILAC),
          null,
          glyph(R.drawable.mail_down, LILAC),
          null);
      account.setCompoundDrawablePadding(px(9));
      flex(accountBar, account, 0);
      account.setContentDescription(accountName + ". Choisir ou ajouter une adresse");
      wrap(
          accountBar,
          tool("Actualiser", R.drawable.mail_refresh, () -> fetch(false)),
          8);

      mailStatus = add(page, txt("", 13, 0xFFCBC0E6, false), 5);

      LinearLayout tools = add(page, line(), 8);
      tools.setBackground(NativeChrome.surface(this, 0xFF1B1425, 0xFF3A3046, 16));
      flex(
          tools,
          shortcut(
              "Dossiers",
              R.drawable.mail_folder,
              () -> {
                // In the merged view, folders need one account: the picked account becomes
                // current, rows of other accounts are dropped without a refetch, the folder resets
                // to INBOX, and the folder menu opens after its list is loaded.
                if (current == null)
                  chooseAccount(
                      target -> {
                        current = target;
                        folders = Collections.emptyList();
                        rows.removeIf(row -> !row.owner().equals(target));
                        folder = "INBOX";
                        position = 0;
                        showList();
                        loadFolders(this::foldersMenu);
                      });
                else loadFolders(this::foldersMenu);
              }),
          0);
      flex(
          tools,
          shortcut(
              "Brouillons",
              R.drawable.mail_draft,
              () -> {
                if (current == null) chooseAccount(this::showDrafts);
                else showDrafts(current);
              }),
          0);
      flex(
          tools,
          shortcut(
              "Sélectionner",
              R.drawable.mail_select,
              () -> {
                selecting = true;
                position = 0;
                showList();
              }),
          0);
    } else {
      batchBar = line();
      pad(batchBar, 10, 2);
      // Index 1 puts the batch bar right under the first child of root, above the page content.
      root.addView(batchBar, 1);
      flex(batchBar, button("Déplacer", false, () -> batchAction("move")), 0);
      Button delete = button("Supprimer", false, () -> batchAction("trash"));
      delete.setTextColor(PINK);
      flex(batchBar, delete, 5);
      Button moreActions = button("•••", false, this::batchMenu);
      moreActions.setContentDescription("Autres actions de sélection");
      wrap(batchBar, moreActions, 5);
      note(page, accountName);
      selectAll =
          push(
              page,
              "Tout sélectionner",
              false,
              () -> {
                // Acts only on rows passing the filter and search; if every visible row is already
                // selected it clears the whole selection, hidden rows included, otherwise it adds
                // all visible rows.
                var visible =
                    rows.stream().filter(item -> visible(item.message())).toList();
                if (!selected.isEmpty()
                    && visible.stream().allMatch(item -> selected.contains(key(item)))) {
                  selected.clear();
                } else {
                  for (Row item : visible) selected.add(key(item));
                }
                renderRows();
              });
    }
    // Search filters the messages already loaded.
    LinearLayout searchBar = add(page, line(), 10);
    EditText search = new EditText(this);
    search.setSaveEnabled(false);
    search.setSingleLine(true);
    search.setTextSize(16);
    search.setTypeface(getResources().getFont(R.font.mail_barlow));
    search.setTextColor(0xFFF7F3FF);
    search.setHintTextColor(0xFFCBC0E6);
    // The rebuilt field gets the saved query back; the watcher is attached only further down, so
    // this restore does not clear the selection.
    search.setText(query);
    search.setHint("Rechercher…");
    search.setContentDescription("Rechercher dans les messages chargés");
    search.setBackground(NativeChrome.surface(this, 0xFF191420, 0xFF655372, 22));
    pad(search, 14, 8);
    search.setMinimumHeight(px(48));
    search.setCompoundDrawablesRelativeWithIntrinsicBounds(
        glyph(R.drawable.mail_search, LILAC), null, null, null);
    search.setCompoundDrawablePadding(px(9));
    flex(searchBar, search, 0);
    wrap(
        searchBar,
        tool("Filtrer et trier les messages", R.drawable.mail_filter, this::filtersMenu),
        8);
    // A removable chip appears only when a filter or oldest-first order is active; tapping it
    // resets both and clears the selection.
    if (filter != 0 || reverse) {
      Button active = push(page, filterName() + "   ·   " + (reverse ? "Anciens en premier" : "Récents en premier") + "   ×", false, () -> {
        filter = 0; reverse = false; selected.clear(); position = 0; showList();
      });
      active.setContentDescription(active.getText() + ". Réinitialiser les filtres et le tri");
    }
    list = add(page, col(), 0);
    search.addTextChangedListener(
        changes(
            () -> {
              query = value(search);
              selected.clear();
              renderRows();
            }));
    renderRows();
    int restored = position;
    // Posted so the saved scroll height is applied after the new list has been laid out.
    scroll.post(() -> scroll.scrollTo(0, restored));
    // Set by prepareDocument: the first list built after the billing draft fetches once and clears
    // the flag so later rebuilds do not.
    if (loadAfterDocument) {
      loadAfterDocument = false;
      fetch(false);
    }
  }
  /**
   * Wraps an action as a watcher that reacts only after each text change is complete.
   */
  private static TextWatcher changes(Runnable action) {
    return new TextWatcher() {
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

      public void onTextChanged(CharSequence text, int start, int before, int count) {}

      public void afterTextChanged(Editable text) {
        action.run();
      }
    };
  }
  /**
   * Entries 0 to 3 set the filter and clear the selection so that no hidden message stays
   * selected; entries 4 and 5 only set the sort. Both current choices get a check mark, for
   * example filter 1 with reverse gives "✓  Non lus" and "✓  Plus anciens en premier".
   */
  private void filtersMenu() {
    String[] names = {
      "Tous",
      "Non lus",
      "Étoilés",
      "Avec pièces jointes",
      "Plus récents en premier",
      "Plus anciens en premier"
    };
    names[filter] = "✓  " + names[filter];
    names[reverse ? 5 : 4] = "✓  " + names[reverse ? 5 : 4];
    choose(
        "Filtrer et trier",
        names,
        index -> {
          if (index < 4) {
            filter = index;
            selected.clear();
          } else reverse = index == 5;
          position = 0;
          showList();
        });
  }
  /**
   * For one account the line shows that account's status; in the merged view it shows the first
   * account whose status contains "échoué", with its address, and falls back to the default
   * polling text when nothing is to report.
   */
  private void refreshMailStatus() {
    if (mode != Screen.LIST || mailStatus == null) return;
    String text = current == null ? "" : MailAccess.status(this, current.id());
    if (current == null) {
      for (MailData.Account account : accounts) {
        String status = MailAccess.status(this, account.id());
        if (status.contains("échoué")) {
          text = account.email() + " · " + status;
          break;
        }
      }
    }
    mailStatus.setText(
        text.isEmpty() ? "Relève automatique toutes les 3 min dans l’application" : text);
  }
  /**
   * Labels in the same order as the filter values, so filter 3 gives "Pièces jointes".
   */
  private String filterName() {
    return new String[] {"Tous", "Non lus", "Étoilés", "Pièces jointes"}[filter];
  }
  /**
   * Loads 30 messages per account from the server starting at start, or continues from offset when
   * appending. An account whose server call fails adds a warning and falls back to its cached
   * page; if that cache read also fails, the whole task fails. The folder list is only read for a
   * single account.
   */
  private void fetch(boolean append) {
    int start = append ? offset : 0;
    List<MailData.Account> sources =
        current == null ? accounts : Collections.singletonList(current);
    boolean single = current != null;
    String selectedFolder = folder;
    run(
        () -> {
          List<Row> loaded = new ArrayList<>();
          StringBuilder warnings = new StringBuilder();
          List<MailData.Folder> availableFolders = Collections.emptyList();
          boolean hasMore = false;
          for (MailData.Account source : sources) {
            MailData.Page result;
            try {
              // In the merged view every account gives up to 30 rows, so one page may hold more
              // than 30, while offset still moves by 30 for each account.
              result = box.list(source, selectedFolder, start, 30);
            } catch (Exception failure) {
              warnings.append(source.email()).append(" · ").append(error(failure)).append(" Affichage du cache disponible. ");
              result = box.cached(source, selectedFolder, start, 30);
            }
            for (MailData.Message message : result.messages())
              loaded.add(new Row(source, message));
            hasMore |= result.more();
            if (single) availableFolders = box.cachedFolders(source);
          }
          return new Batch(loaded, hasMore, warnings.toString(), availableFolders);
        },
        result -> {
          // A fresh load replaces the rows and scrolls to the top; an appended page keeps them.
          // Each new row first removes any row with the same identity, so pages that overlap after
          // new mail arrives do not show a message twice.
          if (!append) {
            rows.clear();
            position = 0;
          }
          for (Row item : result.items()) {
            rows.removeIf(existing -> same(existing, item));
            rows.add(item);
          }
          // An empty list, as in the merged view, keeps the folders already known instead of
          // wiping them.
          if (!result.folders().isEmpty()) folders = result.folders();
          // Example: appending when offset is 30 reads from 30 and sets offset to 60; a fresh
          // fetch always leaves it at 30.
          offset = start + 30;
          more = result.more();
          renderRows();
          tell(result.warning());
        });
  }
  /**
   * Matches rows on identity only (account id, folder, message id), unlike Row equality, which
   * also compares flags and contents.
   */
  private static boolean same(Row left, Row right) {
    return left.owner().id().equals(right.owner().id())
        && left.message().folder().equals(right.message().folder())
        && left.message().id().equals(right.message().id());
  }
  private String title(String subject) {
    return subject == null || subject.trim().isEmpty() ? "(Sans objet)" : subject;
  }
  private boolean visible(MailData.Message message) {
    // Filters first: unread hides read mail, starred hides unstarred mail, attachments hides
    // messages without parts. The search then looks, ignoring case, for the query in sender,
    // subject, recipients and preview text joined with spaces.
    if (filter == 1 && message.read() || filter == 2 && !message.starred() || filter == 3 && message.parts().isEmpty()) return false;
    return query.isEmpty()
        || (message.from() + " " + message.subject() + " " + message.to() + " " + message.text())
            .toLowerCase(Locale.ROOT)
            .contains(query.toLowerCase(Locale.ROOT));
  }
  /**
   * Rebuilds every card from rows; a pending sync notice is posted for retry because a render
   * means the list state may now allow it. Sorting is by message date, newest first unless
   * reverse; counts cover only rows that pass the filter and search.
   */
  private void renderRows() {
    if (mailPending) main.post(this::refreshInbox);
    list.removeAllViews();
    rows.sort(
        (left, right) ->
            reverse
                ? Long.compare(left.message().date(), right.message().date())
                : Long.compare(right.message().date(), left.message().date()));
    int displayed = 0, unread = 0;
    for (Row row : rows) {
      MailData.Message message = row.message();
      if (!visible(message)) continue;
      displayed++;
      if (!message.read()) unread++;
      LinearLayout item = card(list);
      item.setFocusable(true);
      item.setClickable(true);
      item.setBackground(
          NativeChrome.feedback(
              this,
              NativeChrome.gradient(
                  this,
                  message.read() ? PAPER : 0xFF352042,
                  PAPER,
                  message.read() ? 0x66B990FF : 0xFFA662A8,
                  17),
              17));

      if (selecting) {
        // The box is ticked from the selected keys, so ticks survive a full redraw; each change
        // updates the selection and the counter.
        CheckBox choice = check(item, "Sélectionner", selected.contains(key(row)));
        choice.setContentDescription(
            "Sélectionner " + title(message.subject()) + " · " + row.owner().email());
        choice.setOnCheckedChangeListener(
            (picker, checked) -> {
              MailKey selection = key(row);
              if (checked) selected.add(selection);
              else selected.remove(selection);
              updateSelection();
            });
        item.setOnClickListener(
            ignored -> {
              if (!busy) choice.toggle();
            });
      } else {
        item.setOnClickListener(
            ignored -> {
              if (busy) return;
              // The scroll height is kept so that coming back from the reader returns to the same
              // place in the list.
              position = scroll.getScrollY();
              read(row);
            });
        // A long press enters selection mode with this row already ticked; it returns true so no
        // tap follows it.
        item.setOnLongClickListener(
            ignored -> {
              if (!busy) {
                position = scroll.getScrollY();
                selecting = true;
                selected.add(key(row));
                showList();
              }
              return true;
            });
      }
      String display = message.from();
      if (!message.to().isEmpty()
          && message.from().toLowerCase(Locale.ROOT).contains(row.owner().email().toLowerCase(Locale.ROOT)))
        display = "À " + message.to();
      LinearLayout top = add(item, line(), 0);
      top.setGravity(Gravity.TOP);
      avatar(top, display.startsWith("À ") ? display.substring(2) : display);
      LinearLayout body = col();
      flex(top, body, 11);

      LinearLayout line = add(body, line(), 0);
      // The unknown-sender text is only used for the label; the avatar above was already drawn
      // from the empty value.
      if (display.trim().isEmpty()) display = "Expéditeur inconnu";
      TextView from =
          shortText(
              (message.read() ? "" : "●  ") + display,
              16,
              message.read() ? 0xFFCBC0E6 : PINK,
              true);
      from.setContentDescription((message.read() ? "Lu. " : "Non lu. ") + display);
      flex(line, from, 0);
      Date when = new Date(message.date());
      // Today's mail shows the hour and minute, older mail the day and short month; the full date
      // and time goes into the spoken description.
      String pattern =
          DateUtils.isToday(message.date()) ? "HH:mm" : "d MMM";
      TextView time =
          txt(new SimpleDateFormat(pattern, Locale.FRANCE).format(when), 13, 0xFFCBC0E6, false);
      time.setContentDescription(date.format(when));
      wrap(line, time, 5);

      TextView subject =
          add(
              body,
              txt(
                  (message.starred() ? "★  " : "") + title(message.subject()),
                  17,
                  0xFFF7F3FF,
                  !message.read()),
          3);
      subject.setMaxLines(2);
      subject.setEllipsize(TextUtils.TruncateAt.END);
      if (!message.text().isEmpty())
        add(
            body,
            shortText(message.text().replace('\n', ' ').trim(), 15, 0xFFCBC0E6, false),
            3);
      // In the merged view each card also names its account, since rows of several accounts are
      // mixed.
      if (current == null)
        add(body, shortText(row.owner().email(), 13, LILAC, true), 5);
      if (!message.parts().isEmpty()) {
        int documents = message.parts().size();
        TextView badge =
            add(
                body,
                txt(
                    documents + (documents == 1 ? " pièce jointe" : " pièces jointes"),
                    14,
                    LILAC,
                    true),
                5);
        badge.setCompoundDrawablesRelativeWithIntrinsicBounds(
            glyph(R.drawable.mail_clip, LILAC), null, null, null);
        badge.setCompoundDrawablePadding(px(4));
      }
    }
    refreshMailStatus();
    // Plural endings follow each count, for example one shown and zero unread gives "1 message
    // affiché   ·   0 non lus".
    count.setText(
        displayed
            + " message"
            + (displayed == 1 ? "" : "s")
            + " affiché"
            + (displayed == 1 ? "" : "s")
            + "   ·   "
            + unread
            + " non lu"
            + (unread == 1 ? "" : "s"));
    // Keeps the counter and the select-all label in step with filters and search after each
    // redraw.
    if (selecting) updateSelection();
    // With nothing shown the empty card says there is no mail, or no result when a search or
    // filter is active, and then suggests changing them.
    if (displayed == 0) {
      LinearLayout empty = card(list);
      TextView title =
          add(
              empty,
              txt(
                  query.isEmpty() && filter == 0
                      ? "Aucun message à afficher"
                      : "Aucun résultat",
                  18,
                  0xFFF7F3FF,
                  true),
              0);
      title.setGravity(Gravity.CENTER);
      title.setCompoundDrawablePadding(px(8));
      title.setCompoundDrawablesRelativeWithIntrinsicBounds(
          null, glyph(R.drawable.mail_mail, LILAC), null, null);
      if (!query.isEmpty() || filter != 0)
        note(
            empty,
            "Essayez un autre mot ou modifiez les filtres. La recherche porte sur les messages chargés.");
    }
    // The load-more button sits after the last card and appends the next page from offset.
    if (more) push(list, "Charger les messages précédents", false, () -> fetch(true));
  }
  /**
   * Only resets the selection state; callers rebuild the list afterwards so that the bars and
   * checkboxes go away.
   */
  private void stopSelection() {
    selecting = false;
    selected.clear();
    selectAll = null;
  }

  /**
   * Uses selectAll, which exists only in selection mode; the subtitle counts every selected
   * message, including ones hidden by the current filter.
   */
  private void updateSelection() {
    int count = selected.size();
    subtitleView.setText(count + " sélectionné" + (count == 1 ? "" : "s"));
    var visible = rows.stream().filter(item -> visible(item.message())).toList();
    boolean all =
        count > 0 && visible.stream().allMatch(item -> selected.contains(key(item)));
    selectAll.setText(all ? "Tout désélectionner" : "Sélectionner tous les messages affichés");
  }

  /**
   * The first two entries run a read or unread batch on the selection; the third clears it without
   * leaving selection mode.
   */
  private void batchMenu() {
    choose(
        "Sélection",
        new String[] {"Marquer comme lus", "Marquer comme non lus", "Tout désélectionner"},
        index -> {
          if (index == 2) {
            selected.clear();
            renderRows();
          } else batchAction(index == 0 ? "read" : "unread");
        });
  }

  /**
   * Collects the selected rows in list order and counts them per account, in the order each
   * account first appears, for the summary. Moving, trashing and flag changes each build an
   * Operation per account id, which batch then applies row by row.
   */
  private void batchAction(String action) {
    List<Row> chosen = new ArrayList<>();
    LinkedHashMap<MailData.Account, Integer> accountCounts = new LinkedHashMap<>();
    for (Row row : rows)
      if (selected.contains(key(row))) {
        chosen.add(row);
        accountCounts.merge(row.owner(), 1, Integer::sum);
      }
    if (chosen.isEmpty()) {
      hint("Sélectionnez au moins un message.");
      return;
    }
    if (action.equals("move")) {
      // Folders belong to one mailbox, so a move needs all chosen messages to come from a single
      // account.
      if (accountCounts.size() != 1) {
        tell(
            "Pour déplacer des messages, sélectionnez une seule adresse à la fois. Chaque boîte possède ses propres dossiers.");
        return;
      }
      MailData.Account owner = chosen.get(0).owner();
      run(
          () -> box.folders(owner),
          available -> {
            ArrayList<String> targets = new ArrayList<>();
            // The list's current folder is left out of the targets; the chosen index maps back
            // through the same targets list.
            for (MailData.Folder item : available)
              if (!item.name().equals(folder)) targets.add(item.name());
            if (targets.isEmpty()) {
              tell("Aucun autre dossier disponible.");
              return;
            }
            choose(
                "Déplacer vers…\n" + owner.email(),
                targets.toArray(new String[0]),
                index ->
                    batch(
                        chosen,
                        Collections.singletonMap(
                            owner.id(),
                            new Operation("move", targets.get(index))),
                        false));
          });
    } else if (action.equals("trash")) {
      // Folder lists come from the server, so the trash plan is built on the worker and only the
      // confirmation runs on the main thread.
      run(
          () -> {
            Map<String, Operation> operations = new HashMap<>();
            StringBuilder summary = new StringBuilder();
            boolean permanent = false;
            for (MailData.Account owner : accountCounts.keySet()) {
              // The trash target is the account's configured trash, or else its first folder whose
              // role is trash.
              String target = owner.trash();
              List<MailData.Folder> available = box.folders(owner);
              if (target.isEmpty())
                for (MailData.Folder item : available)
                  if ("trash".equals(item.role())) {
                    target = item.name();
                    break;
                  }
              // Without a trash folder, or when the list already shows the trash, removal becomes
              // a permanent delete; one such account makes the whole confirmation say permanent.
              boolean erase = target.isEmpty() || target.equals(folder);
              permanent |= erase;
              operations.put(
                  owner.id(),
                  new Operation(erase ? "delete" : "move", target));
              int total = accountCounts.get(owner);
              if (summary.length() > 0) summary.append("\n\n");
              // Each account adds a paragraph with its address, count and target, for example "2
              // messages → Corbeille", and says whether the change stays on the phone (POP3) or
              // reaches the server.
              summary
                  .append(owner.email())
                  .append("\n")
                  .append(total)
                  .append(total == 1 ? " message" : " messages")
                  .append(
                      erase
                          ? " · Suppression définitive"
                          : " → " + target)
                  .append(
                      pop(owner)
                          ? "\nSur ce téléphone uniquement."
                          : "\nSur le serveur IMAP et les appareils synchronisés.");
            }
            return new Removal(operations, summary.toString(), permanent);
          },
          removal ->
              confirm(
                  removal.permanent()
                      ? "Confirmer la suppression définitive ?"
                      : "Mettre à la corbeille ?",
                  removal.summary(),
                  removal.permanent() ? "Confirmer la suppression" : "Déplacer",
                  () -> batch(chosen, removal.plan(), false)));
    } else {
      // Read and unread apply the same action to every account and only update rows in place, with
      // no refetch.
      Map<String, Operation> operations = new HashMap<>();
      for (MailData.Account owner : accountCounts.keySet())
        operations.put(owner.id(), new Operation(action, ""));
      batch(chosen, operations, true);
    }
  }

  /**
   * Applies the planned action to each row in order on the worker and stops at a sign-out or at
   * the first failure, returning the keys done so far. The result handler then updates or removes
   * exactly those rows, trims the selection and reports a count; after a full removal it fetches
   * again to refill the page.
   */
  private void batch(
      List<Row> items, Map<String, Operation> operations, boolean updateOnly) {
    run(
        () -> {
          Set<MailKey> completed = new HashSet<>();
          String problem = "";
          for (Row row : items) {
            // Checked before each message so that a sign-out during a long batch stops further
            // server changes.
            if (!identity.equals(MailAccess.identity(this))) break;
            MailData.Account owner = row.owner();
            MailData.Message message = row.message();
            Operation operation = operations.get(owner.id());
            String actionName = operation.action();
            String target = operation.destination();
            try {
              // Stop at the first failure.
              switch (actionName) {
                case "read", "unread" ->
                    box.flags(owner, message.folder(), message.id(), actionName.equals("read"), message.starred());
                case "move" ->
                    box.move(owner, message.folder(), message.id(), target);
                case "delete" -> box.delete(owner, message.folder(), message.id());
                // An unknown action throws here and is caught below like any other failure,
                // stopping the batch.
                default -> throw new IllegalArgumentException();
              }
              completed.add(key(row));
              int processed = completed.size();
              main.post(
                  () -> {
                    // Progress is only shown while the task is still marked busy, so a late post
                    // cannot overwrite the final summary.
                    if (active() && busy) tell(processed + " / " + items.size() + " traités");
                  });
            } catch (Exception failure) {
              problem = error(failure);
              break;
            }
          }
          return new BatchResult(completed, problem);
        },
        result -> {
          ListIterator<Row> iterator = rows.listIterator();
          while (iterator.hasNext()) {
            Row row = iterator.next();
            MailData.Message message = row.message();
            if (!result.done().contains(key(row))) continue;
            MailData.Account owner = row.owner();
            String actionName = operations.get(owner.id()).action();
            // Flag changes replace the row with updated flags; moves and deletes drop it from the
            // list.
            if (updateOnly)
              iterator.set(
                  new Row(
                      owner,
                      message.withFlags(
                          actionName.equals("read"), message.starred())));
            else iterator.remove();
          }
          selected.removeAll(result.done());
          if (selected.isEmpty()) stopSelection();
          position = 0;
          showList();
          // Example: five chosen and the third fails gives "2 sur 5 traité(s)." followed by the
          // interruption notice and the error.
          String summary =
              result.done().size() + " sur " + items.size() + " traité(s).";
          if (!result.error().isEmpty()) {
            tell(
                summary
                    + " Traitement interrompu. Vérifiez les messages restants avant de réessayer. "
                    + result.error());
          } else {
            hint(summary);
            // Refetches only after a complete move or delete and once selection mode has ended, so
            // a remaining selection is not lost.
            if (!updateOnly && !selecting) fetch(false);
          }
        });
  }

  private void loadFolders(Runnable action) {
    // In the merged view the folders of the opened message's account are used; the list path sets
    // current before calling this.
    MailData.Account owner = current != null ? current : opened.owner();
    run(
        () -> box.folders(owner),
        loaded -> {
          folders = loaded;
          action.run();
        },
        failure ->
            run(
                () -> box.cachedFolders(owner),
                loaded -> {
                  folders = loaded;
                  tell(error(failure));
                  action.run();
                }));
  }

  /**
   * Menu positions: 0 shows the local drafts, 1 creates a folder, and each later index i opens
   * folder i - 2 of the loaded folders.
   */
  private void foldersMenu() {
    ArrayList<String> labels = new ArrayList<>();
    labels.add("Mes brouillons sur ce téléphone");
    labels.add("＋  Nouveau dossier");
    for (MailData.Folder item : folders) labels.add(folderLabel(item.name()));
    choose(
        current.email(),
        labels.toArray(new String[0]),
        index -> {
          if (index == 0) showDrafts(current);
          else if (index == 1) createFolder(false);
          else select(current, folders.get(index - 2).name());
        });
  }
  /**
   * The typed name is sent as is; when creating from the reader the folder belongs to the opened
   * message's account and the message is moved there at once, otherwise the list opens the new
   * folder.
   */
  private void createFolder(boolean forMessage) {
    ask(
        "Nouveau dossier",
        "Nom du dossier",
        name -> {
          MailData.Account owner = forMessage ? opened.owner() : current;
          run(
              () -> {
                box.create(owner, name);
                return name;
              },
              created -> {
                if (forMessage) moveTo(created);
                else select(owner, created);
              });
        });
  }
  /**
   * Opens the full message from the server and marks it read if needed, staying on the reader. If
   * the server fails, the cached copy is shown when there is one, and the error is reported either
   * way, noting when a local copy is displayed.
   */
  private void read(Row row) {
    MailData.Account owner = row.owner();
    MailData.Message message = row.message();
    run(
        () -> box.read(owner, message.folder(), message.id()),
        full -> {
          opened = new Row(owner, full);
          showRead();
          // Marking read is a separate task started after the reader is built, with returnToList
          // false so that the reader stays open.
          if (!full.read()) flag(true, full.starred(), false);
        },
        failure -> run(
            () -> box.cachedRead(owner, message.folder(), message.id()),
            cached -> {
              if (cached != null) {
                opened = new Row(owner, cached);
                showRead();
              }
              tell(error(failure) + (cached == null ? "" : " Copie enregistrée sur le téléphone."));
            }));
  }
  /**
   * Builds the reader for opened: header card, star toggle, actions menu, the body through
   * MailReader, one save button per attachment, then reply, forward, move and delete shortcuts.
   */
  private void showRead() {
    mode = Screen.READ;
    MailData.Message message = opened.message();
    MailData.Account owner = opened.owner();
    screen(owner.email(), "Répondre", () -> reply(0));
    tag(page, folderLabel(message.folder()));
    heading(page, title(message.subject()));
    LinearLayout sender = card(page);
    LinearLayout identity = add(sender, line(), 0);
    avatar(identity, message.from());
    TextView name = txt(message.from(), 17, 0xFFF7F3FF, true);
    name.setTextIsSelectable(true);
    flex(identity, name, 10);
    note(sender, date.format(new Date(message.date())));
    if (!message.to().isEmpty()) note(sender, "À   " + message.to()).setTextIsSelectable(true);
    if (!message.cc().isEmpty()) note(sender, "Cc   " + message.cc()).setTextIsSelectable(true);
    if (!message.replyTo().isEmpty() && !message.replyTo().equals(message.from()))
      note(sender, "Répondre à   " + message.replyTo()).setTextIsSelectable(true);
    LinearLayout actions = add(page, line(), 12);
    // Reads the message from opened at click time, so a second tap uses the flags set by the
    // first.
    follow = button(followLabel(message.starred()), false, () -> {
      MailData.Message current = opened.message();
      flag(current.read(), !current.starred(), false);
    });
    flex(actions, follow, 0);
    flex(actions, button("Actions  ▾", false, this::messageMenu), 8);
    MailReader.show(this, page, box, owner, message);
    if (!message.parts().isEmpty()) {
      heading(page, "Pièces jointes");
      for (MailData.Part item : message.parts())
        push(
            page,
            "Enregistrer   ·   " + fileLabel(item),
            false,
            () -> export(item));
    }
    push(page, "Répondre à tous", false, () -> reply(1));
    push(page, "Transférer", false, () -> reply(2));
    push(page, "Déplacer vers un dossier", false, () -> loadFolders(this::moveMenu));
    push(page, "Supprimer", false, () -> loadFolders(this::remove)).setTextColor(PINK);
  }
  /**
   * Entry 0 toggles the read state and keeps the starred flag; marking as unread also returns to
   * the list, while marking as read stays on the message. Archive, spam and delete load the folder
   * list first because they look folders up by role.
   */
  private void messageMenu() {
    MailData.Message message = opened.message();
    choose(
        "Actions",
        new String[] {
          message.read() ? "Marquer comme non lu" : "Marquer comme lu",
          "Répondre à tous",
          "Transférer",
          "Déplacer",
          "Archiver",
          "Indésirables",
          "Supprimer"
        },
        index -> {
          switch (index) {
            case 0 -> flag(!message.read(), message.starred(), message.read());
            case 1 -> reply(1);
            case 2 -> reply(2);
            case 3 -> loadFolders(this::moveMenu);
            case 4 -> loadFolders(() -> moveRole("archive"));
            case 5 -> loadFolders(() -> moveRole("spam"));
            case 6 -> loadFolders(this::remove);
            default -> {}
          }
        });
  }
  private String followLabel(boolean starred) {
    return starred ? "★ Suivi" : "☆ Suivre";
  }
  /**
   * Sends both flags to the server, then updates the list row and, if the same message is still
   * open, the reader. The list gets the preview form of the updated message, while the reader
   * keeps the full one.
   */
  private void flag(boolean read, boolean starred, boolean returnToList) {
    Row original = opened;
    MailData.Message message = original.message();
    MailData.Account owner = original.owner();
    run(
        () -> {
          box.flags(owner, message.folder(), message.id(), read, starred);
          return true;
        },
        ignored -> {
          MailData.Message updated = message.withFlags(read, starred);
          rows.replaceAll(
              row -> same(row, original) ? new Row(owner, updated.preview()) : row);
          // Ignore a delayed success after the user opened another message.
          if (mode != Screen.READ || opened != original) return;
          opened = new Row(owner, updated);
          if (returnToList) showList();
          else follow.setText(followLabel(starred));
        });
  }
  /**
   * Returns the first loaded folder with the given role, or an empty string when none has it.
   */
  private String role(String expected) {
    for (MailData.Folder item : folders)
      if (expected.equals(item.role())) return item.name();
    return "";
  }
  /**
   * Without a folder for that role, the user is asked to choose the destination from the folder
   * menu instead.
   */
  private void moveRole(String expected) {
    String target = role(expected);
    if (target.isEmpty()) {
      hint("Choisissez le dossier de destination.");
      moveMenu();
    } else moveTo(target);
  }
  /**
   * names stays in step with labels minus the first entry, so menu index i moves to names[i - 1];
   * the message's own folder is left out.
   */
  private void moveMenu() {
    ArrayList<String> labels = new ArrayList<>();
    ArrayList<String> names = new ArrayList<>();
    labels.add("＋  Nouveau dossier");
    for (MailData.Folder item : folders)
      if (!item.name().equals(opened.message().folder())) {
        names.add(item.name());
        labels.add(folderLabel(item.name()));
      }
    choose(
        "Déplacer vers…",
        labels.toArray(new String[0]),
        index -> {
          if (index == 0) createFolder(true);
          else moveTo(names.get(index - 1));
        });
  }
  private void moveTo(String target) {
    Row original = opened;
    MailData.Message message = original.message();
    // Refuses a move into the folder that already holds the message.
    if (target.equals(message.folder())) {
      hint("Ce message est déjà dans ce dossier.");
      return;
    }
    run(
        () -> {
          box.move(original.owner(), message.folder(), message.id(), target);
          return true;
        },
        ignored -> gone(original, "Message déplacé dans " + target + "."));
  }
  /**
   * Drops the row locally at once, returns to the list and refetches the first page so the gap is
   * filled from the server.
   */
  private void gone(Row row, String result) {
    rows.removeIf(item -> same(item, row));
    showList();
    hint(result);
    fetch(false);
  }
  private void remove() {
    Row original = opened;
    MailData.Account owner = original.owner();
    MailData.Message message = original.message();
    // The configured trash comes first, then a folder with the trash role from the last loaded
    // list.
    String destination = owner.trash().isEmpty() ? role("trash") : owner.trash();
    // Three outcomes: with no trash folder the user may move, cancel or erase; outside the trash
    // the message is moved there after confirmation; a message already in the trash is erased for
    // good.
    if (destination.isEmpty())
      new AlertDialog.Builder(this)
          .setTitle("Corbeille introuvable")
          .setMessage(
              "Vous pouvez déplacer le message dans un dossier, choisir une corbeille dans les réglages ou demander une suppression définitive.")
          .setNegativeButton("Annuler", null)
          .setNeutralButton("Déplacer", (dialog, index) -> moveMenu())
          .setPositiveButton("Supprimer…", (dialog, index) -> erase(original))
          .show();
    else if (!destination.equals(message.folder()))
      confirm(
          "Mettre à la corbeille ?",
          title(message.subject())
              + "\n"
              + owner.email()
              + "\n\n"
              + (pop(owner)
                  ? "Le déplacement concerne ce téléphone."
                  : "Le déplacement sera synchronisé avec votre boîte IMAP."),
          "Déplacer",
          () -> moveTo(destination));
    else erase(original);
  }
  /**
   * The confirmation text depends on the protocol: for POP3 only the local copy goes, for IMAP the
   * message is removed from the server.
   */
  private void erase(Row original) {
    MailData.Account owner = original.owner();
    MailData.Message message = original.message();
    confirm(
        "Supprimer définitivement ?",
        title(message.subject())
            + "\n"
            + owner.email()
            + "\n\n"
            + (pop(owner)
                ? "La copie locale sera effacée. Le serveur POP3 reste inchangé."
                : "Ce message sera effacé du serveur IMAP et des appareils synchronisés."),
        "Supprimer",
        () ->
            run(
                () -> {
                  box.delete(owner, message.folder(), message.id());
                  return true;
                },
                ignored -> gone(original, "Message supprimé.")));
  }
  private static boolean pop(MailData.Account account) {
    return "POP3".equals(account.protocol());
  }
  /**
   * The size is shown in whole Ko, rounded down and never below 1: 500 bytes gives 1 Ko, 2,500
   * bytes gives 2 Ko, and a size of 0 shows no size at all.
   */
  private String fileLabel(MailData.Part part) {
    return part.name()
        + (part.size() > 0 ? "  (" + Math.max(1, part.size() / 1024) + " Ko)" : "");
  }
  /**
   * Remembers the part and asks the system to create the target file. The type is used only if it
   * looks like type/subtype, otherwise the generic binary type is sent, and backslashes, slashes
   * and control characters in the name become underscores, so "a/b.pdf" is offered as "a_b.pdf".
   */
  private void export(MailData.Part part) {
    export = part;
    Intent request =
        new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(
                part.type() != null && part.type().matches("[\\w.+-]+/[\\w.+-]+")
                    ? part.type()
                    : "application/octet-stream")
            .putExtra(
                Intent.EXTRA_TITLE,
                part.name().replaceAll("[\\\\/\\p{Cntrl}]", "_"));
    try {
      startActivityForResult(request, SAVE);
    } catch (RuntimeException ignored) {
      hint("Aucun sélecteur de fichier disponible.");
    }
  }
  /**
   * Copies a picked document into memory as a new attachment with a random id. The display name is
   * cleaned like export names, trimmed, cut to 180 characters and replaced by "document" when
   * empty; the type is checked the same way.
   */
  private MailData.Part pick(Uri uri, int remaining) throws IOException {
    String name;
    try (var cursor =
        getContentResolver()
            .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      name =
          cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
              ? cursor.getString(0)
              : "document";
    }
    name = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
    if (name.length() > 180) name = name.substring(0, 180);
    if (name.isEmpty()) name = "document";
    String mime = getContentResolver().getType(uri);
    if (mime == null || !mime.matches("[\\w.+-]+/[\\w.+-]+")) mime = "application/octet-stream";
    try (var stream = getContentResolver().openInputStream(uri);
        var bytes = new ByteArrayOutputStream()) {
      if (stream == null) throw new IOException("Fichier inaccessible.");
      byte[] buffer = new byte[16 * 1024];
      for (int read; (read = stream.read(buffer)) != -1; ) {
        // Checked before each chunk is stored, so the copy stops as soon as the total would pass
        // remaining; with 1,000 bytes left, a first read of 1,500 bytes throws.
        if (bytes.size() + read > remaining)
          throw new IOException("Les pièces jointes dépassent 16 Mio au total.");
        bytes.write(buffer, 0, read);
      }
      return new MailData.Part(UUID.randomUUID().toString(), name, mime, bytes.size(), bytes.toByteArray());
    }
  }
  /**
   * Cancelled results, missing data and a signed-out screen are ignored. A save result counts only
   * while still reading with an export pending; an attachment result only while composing.
   */
  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    if (result != RESULT_OK || data == null || !active()) return;
    Uri uri = data.getData();
    if (code == SAVE && uri != null && mode == Screen.READ && export != null) {
      Row original = opened;
      MailData.Part part = export;
      // export is cleared before the task starts so that a repeated result cannot write the same
      // attachment twice.
      export = null;
      run(
          () -> {
            // The bytes are fetched again through the mailbox here; the listed part only gives the
            // id.
            MailData.Part full =
                box.attachment(
                    original.owner(), original.message().folder(), original.message().id(), part.id());
            // Mode "wt" opens the chosen file for writing and truncates it, so an existing file is
            // fully replaced.
            try (OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
              if (stream == null) throw new IOException("Impossible de créer le fichier.");
              stream.write(full.data());
            }
            return true;
          },
          ignored -> hint("Pièce jointe enregistrée."));
    } else if (code == OPEN && mode == Screen.COMPOSE) {
      ArrayList<Uri> uris = new ArrayList<>();
      // A multiple choice arrives as clip data, a single file as the plain data URI.
      if (data.getClipData() != null) {
        for (int index = 0; index < data.getClipData().getItemCount(); index++)
          uris.add(data.getClipData().getItemAt(index).getUri());
      } else if (uri != null) uris.add(uri);
      ArrayList<MailData.Part> files = new ArrayList<>(draft.parts());
      run(
          () -> {
            // The budget starts at LIMIT minus the bytes already attached, so with 10 MiB attached
            // each new pick may add at most 6 MiB in total.
            int budget = LIMIT;
            for (MailData.Part file : files) budget -= file.data().length;
            // Only content URIs are accepted and a draft holds at most 20 parts; any failure
            // rejects the whole choice and the draft keeps its earlier parts.
            for (Uri item : uris) {
              if (item == null || !"content".equals(item.getScheme()))
                throw new IOException("Choisissez un document sur ce téléphone.");
              if (files.size() >= 20) throw new IOException("Limite de 20 pièces jointes.");
              MailData.Part file = pick(item, budget);
              budget -= file.data().length;
              files.add(file);
            }
            return files;
          },
          this::setParts);
    }
  }
  /**
   * Puts two line breaks before a non-empty signature so it starts below the text; an empty
   * signature adds nothing.
   */
  private String signature(MailData.Account account) {
    return account.signature().isEmpty() ? "" : "\n\n" + account.signature();
  }
  /**
   * A new draft has a random id, empty fields, no threading headers and a body holding only the
   * signature.
   */
  private MailData.Draft blank(MailData.Account account) {
    return new MailData.Draft(
        UUID.randomUUID().toString(),
        "",
        "",
        "",
        "",
        signature(account),
        "",
        "",
        Collections.emptyList());
  }
  /**
   * Lists the drafts stored on the phone for one account. Opening reloads the full draft, which
   * may be gone by then; deleting asks first and then rebuilds this screen.
   */
  private void showDrafts(MailData.Account account) {
    run(
        () -> box.drafts(account),
        saved -> {
          mode = Screen.DRAFTS;
          screen(account.email(), "Écrire", () -> compose(account, blank(account)));
          note(banner("Brouillons"), "Sur ce téléphone");
          if (saved.isEmpty()) note(page, "Aucun brouillon pour cette adresse.");
          for (MailData.Draft item : saved) {
            LinearLayout block = card(page);
            add(block, txt(title(item.subject()), 18, 0xFFF7F3FF, true), 0);
            note(block, item.to().isEmpty() ? "Sans destinataire" : item.to());
            LinearLayout toolbar = add(block, line(), 10);
            flex(
                toolbar,
                button(
                    "Ouvrir",
                    true,
                    () ->
                        run(
                            () -> box.draft(account, item.id()),
                            open -> {
                              if (open != null) compose(account, open);
                              else tell("Brouillon indisponible.");
                            })),
                0);
            flex(
                toolbar,
                button(
                    "Supprimer",
                    false,
                    () ->
                        confirm(
                            "Effacer ce brouillon ?",
                            title(item.subject()),
                            "Supprimer",
                            () ->
                                run(
                                    () -> {
                                      box.removeDraft(account, item.id());
                                      return true;
                                    },
                                    ignored -> showDrafts(account)))),
                8);
          }
        });
  }
  /**
   * Turns a header value into bare addresses joined by commas, dropping display names. used is
   * shared between calls and holds lowercased addresses, so an address already kept elsewhere is
   * skipped. If parsing fails, the result is empty and the user is asked to check the recipients.
   */
  private String addresses(String value, Set<String> used) {
    ArrayList<String> result = new ArrayList<>();
    // Keeps each address once and strips line breaks.
    try {
      for (InternetAddress item : InternetAddress.parseHeader(value, false)) {
        String address = item.getAddress();
        if (address != null && used.add(address.toLowerCase(Locale.ROOT)))
          result.add(address.replace("\r", "").replace("\n", ""));
      }
    } catch (Exception invalid) {
      hint("Vérifiez les destinataires avant l’envoi.");
    }
    return TextUtils.join(", ", result);
  }

  /**
   * Mode 0 replies, 1 replies to all and 2 forwards. The reply goes to Reply-To when present, else
   * to the sender.
   */
  private void reply(int mode) {
    Row original = opened;
    MailData.Account owner = original.owner();
    MailData.Message message = original.message();
    boolean forward = mode == 2;
    Set<String> used = new HashSet<>();
    String answerTo =
        forward
            ? ""
            : addresses(message.replyTo().isEmpty() ? message.from() : message.replyTo(), used);
    // Added after To is built, so the owner's own address never lands in Cc; for example, a
    // message from b to the owner and c, with Cc b, gives To b and Cc c.
    used.add(owner.email().toLowerCase(Locale.ROOT));
    String carbon =
        mode == 1
            ? addresses(
                message.to() + (message.cc().isEmpty() ? "" : ", " + message.cc()), used)
            : "";
    // Quotes the preview text with every line prefixed by "> ", under a French header with date
    // and sender.
    String quoted =
        "\n\nLe "
            + date.format(new Date(message.date()))
            + ", "
            + message.from()
            + " a écrit\n> "
            + message.text().replace("\n", "\n> ");
    // Replies keep the thread: In-Reply-To is the original Message-ID and References is the old
    // chain plus that id; a forward carries neither.
    MailData.Draft answer =
        new MailData.Draft(
            UUID.randomUUID().toString(),
            answerTo,
            carbon,
            "",
            (forward ? "Tr. " : "Re. ") + message.subject(),
            signature(owner) + quoted,
            forward ? "" : message.messageId(),
            forward
                ? ""
                : (message.references() + " " + message.messageId()).trim(),
            Collections.emptyList());
    // A forward of a message with attachments asks first: text only opens at once, while attaching
    // downloads every part on the worker before the composer opens.
    if (forward && !message.parts().isEmpty())
      new AlertDialog.Builder(this)
          .setTitle("Transférer les pièces jointes ?")
          .setNegativeButton("Annuler", null)
          .setNeutralButton(
              "Texte seul",
              (dialog, index) -> {
                compose(owner, answer);
                // Marks the new reply dirty so it is saved as a draft even if the user types
                // nothing.
                changed();
              })
          .setPositiveButton(
              "Joindre",
              (dialog, index) ->
                  run(
                      () -> {
                        ArrayList<MailData.Part> files = new ArrayList<>();
                        int budget = LIMIT;
                        for (MailData.Part part : message.parts()) {
                          // The advertised size is checked first to avoid a useless download, then
                          // the real byte count, both against LIMIT.
                          if (part.size() > budget)
                            throw new IOException("Pièces trop volumineuses pour un transfert.");
                          MailData.Part file =
                              box.attachment(
                                  owner, message.folder(), message.id(), part.id());
                          budget -= file.data().length;
                          if (budget < 0)
                            throw new IOException("Pièces trop volumineuses pour un transfert.");
                          files.add(file);
                        }
                        return files;
                      },
                      files -> {
                        compose(owner, answer);
                        setParts(files);
                      }))
          .show();
    else {
      compose(owner, answer);
      changed();
    }
  }
  /**
   * Builds the composer for a draft and sets it as the current one, starting clean and not
   * sending. The Cc and Bcc block starts open only when one of them already has a value.
   */
  private void compose(MailData.Account account, MailData.Draft open) {
    mode = Screen.COMPOSE;
    editor = account;
    draft = open;
    dirty = false;
    sending = false;
    screen(account.email(), "Envoyer", this::send);
    TextView sender =
        add(banner("Nouveau message"), txt("De   " + account.email(), 16, 0xFFF7F3FF, true), 9);
    sender.setShadowLayer(px(4), 0, 1, Color.BLACK);
    note(page, "Séparez les adresses par des virgules.");
    to = field(page, "À", open.to(), EMAIL);
    LinearLayout ccBlock = add(page, col(), 0);
    Button toggle = push(ccBlock, "Copie et copie cachée   ▾", false, () -> {});
    LinearLayout extra = add(ccBlock, col(), 0);
    extra.setVisibility(
        open.cc().isEmpty() && open.bcc().isEmpty() ? View.GONE : View.VISIBLE);
    Runnable updateToggle =
        () ->
            toggle.setText(
                "Copie et copie cachée   "
                    + (extra.getVisibility() == View.VISIBLE ? "▴" : "▾"));
    updateToggle.run();
    toggle.setOnClickListener(
        ignored -> {
          extra.setVisibility(extra.isShown() ? View.GONE : View.VISIBLE);
          updateToggle.run();
        });
    cc = field(extra, "Copie", open.cc(), EMAIL);
    bcc = field(extra, "Copie cachée", open.bcc(), EMAIL);
    subject = field(page, "Objet", open.subject(), TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    body = field(page, "Message", open.text(), MULTI);
    body.setMinLines(8);
    body.setGravity(Gravity.TOP | Gravity.START);
    body.setSelection(0);
    // Watchers are attached after the fields are filled, so loading the draft never marks it
    // dirty.
    for (EditText field : new EditText[] {to, cc, bcc, subject, body})
      field.addTextChangedListener(changes(this::changed));
    parts = add(page, col(), 0);
    renderParts();
    push(
        page,
        "＋  Pièces jointes",
        false,
        () -> {
          try {
            startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
                OPEN);
          } catch (RuntimeException ignored) {
            hint("Aucun sélecteur de fichier disponible.");
          }
        });
    note(
        page,
        "16 Mio maximum au total. Vos brouillons sont enregistrés sur ce téléphone.");
    push(page, "Enregistrer et fermer", false, this::saveClose);
    push(page, "Supprimer le brouillon", false, this::discard);
  }
  /**
   * Builds a draft from the fields, keeping the draft id and threading headers; the body is read
   * straight from the EditText rather than through value.
   */
  private MailData.Draft capture(List<MailData.Part> files) {
    return new MailData.Draft(
        draft.id(),
        value(to),
        value(cc),
        value(bcc),
        value(subject),
        body.getText().toString(),
        draft.inReplyTo(),
        draft.references(),
        files);
  }
  /**
   * Replacing the parts also captures the current fields, so pending typing is not lost, then
   * redraws and schedules an autosave.
   */
  private void setParts(List<MailData.Part> files) {
    draft = capture(files);
    renderParts();
    changed();
  }
  /**
   * Each attachment gets a button that removes that part and stores the new list through setParts.
   */
  private void renderParts() {
    parts.removeAllViews();
    for (MailData.Part item : draft.parts())
      push(
          parts,
          "Retirer   ×   " + fileLabel(item),
          false,
          () -> {
            List<MailData.Part> files = new ArrayList<>(draft.parts());
            files.remove(item);
            setParts(files);
          });
  }
  /**
   * Each edit restarts a 1.5 s timer, so typing steadily saves only once the user pauses for 1.5
   * s.
   */
  private void changed() {
    dirty = true;
    main.removeCallbacks(autosave);
    main.postDelayed(autosave, 1500);
  }
  /**
   * Saves nothing while not composing, while sending, when nothing changed or after a sign-out.
   * The snapshot is taken on the main thread, and the write goes to the worker without run, so it
   * neither sets busy nor blocks the screen.
   */
  private void saveBackground() {
    if (mode != Screen.COMPOSE
        || sending
        || !dirty
        || !identity.equals(MailAccess.identity(this))) return;
    main.removeCallbacks(autosave);
    MailData.Draft snapshot = capture(draft.parts());
    MailData.Account account = editor;
    io.execute(
        () -> {
          try {
            box.saveDraft(account, snapshot);
          } catch (Exception failure) {
            main.post(
                () -> {
                  // A failure is reported only if the same draft is still open, so that it cannot
                  // be attached to another draft.
                  if (active()
                      && mode == Screen.COMPOSE
                      && draft.id().equals(snapshot.id()))
                    tell("Brouillon non enregistré. " + error(failure));
                });
          }
        });
  }
  /**
   * A clean draft closes at once; otherwise the user can keep it, delete it or go on writing.
   */
  private void leaveDraft() {
    if (!dirty) {
      showList();
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Quitter la rédaction ?")
        .setPositiveButton("Garder le brouillon", (dialog, index) -> saveClose())
        .setNeutralButton("Supprimer", (dialog, index) -> discard())
        .setNegativeButton("Continuer à écrire", null)
        .show();
  }
  private void saveClose() {
    // The pending autosave is cancelled so that it cannot write an older snapshot after this
    // explicit save.
    main.removeCallbacks(autosave);
    MailData.Draft data = capture(draft.parts());
    MailData.Account account = editor;
    run(
        () -> box.saveDraft(account, data),
        ignored -> {
          showList();
          hint("Brouillon enregistré.");
        });
  }
  /**
   * The draft id is read when the user confirms, then removed on the worker before returning to
   * the list.
   */
  private void discard() {
    confirm(
        "Supprimer le brouillon ?",
        title(value(subject)),
        "Supprimer",
        () -> {
          main.removeCallbacks(autosave);
          MailData.Account account = editor;
          String identifier = draft.id();
          run(
              () -> {
                box.removeDraft(account, identifier);
                return true;
              },
              ignored -> showList());
        });
  }
  private void send() {
    if (busy) return;
    MailData.Draft snapshot = capture(draft.parts());
    MailData.Account account = editor;
    // At least one of To, Cc or Bcc must hold text before the confirmation opens.
    if (snapshot.to().isEmpty()
        && snapshot.cc().isEmpty()
        && snapshot.bcc().isEmpty()) {
      tell("Ajoutez un destinataire.");
      return;
    }
    String recipients =
        snapshot.to()
            + (snapshot.cc().isEmpty() ? "" : "\nCc   " + snapshot.cc())
            + (snapshot.bcc().isEmpty() ? "" : "\nCci   " + snapshot.bcc());
    confirm(
        "Envoyer ce message ?",
        account.email()
            + "\n→ "
            + recipients
            + "\n\n"
            + title(snapshot.subject())
            + "\n"
            + snapshot.parts().size()
            + " pièce(s) jointe(s)",
        "Envoyer",
        () -> {
          sending = true;
          // Never allow autosave to overwrite the snapshot currently being submitted.
          main.removeCallbacks(autosave);
          run(
              () -> {
                // The snapshot is saved first and the saved copy is sent, so the draft stored on
                // the phone matches what went out.
                MailData.Draft saved = box.saveDraft(account, snapshot);
                return box.send(account, saved);
              },
              sent -> {
                sending = false;
                dirty = false;
                // On success the draft is cleared; a send warning from the mailbox is shown with
                // tell instead of the short hint.
                draft = null;
                showList();
                if (sent.warning().isEmpty()) hint("Message envoyé.");
                else tell(sent.warning());
              },
              failure -> {
                // On failure the composer stays open and the user is told to check the sent mail,
                // since the message may already have gone.
                sending = false;
                tell(
                    error(failure)
                        + " Vérifiez les messages envoyés avant tout nouvel envoi.");
              });
        });
  }
  /**
   * A button showing label and value; picking an option stores it in the Choice, updates the
   * button text and runs changed.
   */
  private Choice choice(
      LinearLayout parent, String label, String value, String[] options, Runnable changed) {
    Choice choice = new Choice();
    choice.value = value;
    choice.button =
        push(
            parent,
            label + "   ·   " + value + "  ▾",
            false,
            () ->
                choose(
                    label,
                    options,
                    index -> {
                      choice.value = options[index];
                      choice.button.setText(label + "   ·   " + choice.value + "  ▾");
                      changed.run();
                    }));
    return choice;
  }
  private enum Screen {
    LIST,
    READ,
    CONFIG,
    COMPOSE,
    DRAFTS
  }
  private static final class Choice {
    Button button;
    String value;
  }
  /**
   * Record equality covers both the account and the full message, which is what refreshInbox
   * relies on when comparing sets.
   */
  private record Row(MailData.Account owner, MailData.Message message) {}
  /**
   * What a fetch returns: the rows of all accounts, whether any has older mail, warnings from
   * failed servers and the folder list when one account is shown.
   */
  private record Batch(
      List<Row> items,
      boolean more,
      String warning,
      List<MailData.Folder> folders) {}
  private record MailKey(String account, String folder, String id) {}
  private record Operation(String action, String destination) {}
  /**
   * plan maps account ids to their operation; permanent is true when at least one account gets a
   * real delete.
   */
  private record Removal(Map<String, Operation> plan, String summary, boolean permanent) {}
  private record BatchResult(Set<MailKey> done, String error) {}
  /**
   * The server fields of one settings card, incoming or outgoing. A new outgoing card defaults to
   * port 465 and an incoming one to 993, both with TLS.
   */
  final class Endpoint {
    final EditText host, user, password, port;
    Choice security;
    Endpoint(LinearLayout parent, MailData.Server server, boolean outgoing) {
      host =
          field(
              parent,
              "Serveur",
              server == null ? "" : server.host(),
              TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      host.setHint(outgoing ? "smtp.exemple.fr" : "imap.exemple.fr");
      port =
          field(
              parent,
              "Port",
              server == null ? (outgoing ? "465" : "993") : String.valueOf(server.port()),
              InputType.TYPE_CLASS_NUMBER);
      security =
          choice(
              parent,
              "Sécurité",
              server == null ? "TLS" : server.security(),
              new String[] {"TLS", "STARTTLS"},
              () -> {
                // Changing security rewrites the port: outgoing TLS gives 465 and STARTTLS 587,
                // while the incoming card also takes the protocol into account.
                if (outgoing) port.setText("TLS".equals(security.value) ? "465" : "587");
                else setPort();
              });
      user = field(parent, "Identifiant", server == null ? "" : server.user(), EMAIL);
      user.setHint("Par défaut, votre adresse e-mail");
      password =
          field(parent, "Mot de passe de messagerie", server == null ? "" : server.password(), PASS);
      // Keep the mail password out of system autofill.
      password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
      check(
              parent,
              "Afficher le mot de passe",
              false)
          .setOnCheckedChangeListener(
              (ignored, shown) -> {
                // Adds 16 to the password input type while the box is ticked and goes back to PASS
                // when it is not, then puts the cursor at the end of the text.
                password.setInputType(PASS + (shown ? 16 : 0));
                password.setSelection(password.length());
              });
    }
    /**
     * Reads the outer protocol choice, which config creates before this card: POP3 gives 995 with
     * TLS and 110 otherwise, IMAP 993 or 143. Any port typed by hand is overwritten.
     */
    void setPort() {
      boolean popAccount = "POP3".equals(MailActivity.this.protocol.value);
      port.setText(
          popAccount ? "TLS".equals(security.value) ? "995" : "110"
              : "TLS".equals(security.value) ? "993" : "143");
      host.setHint(popAccount ? "pop.exemple.fr" : "imap.exemple.fr");
    }
    /**
     * Reads and checks the form and throws IllegalArgumentException with a message for the user.
     * When copied is given, login and password come from it and this card's user and password
     * fields are ignored; otherwise a blank login falls back to the email address.
     */
    MailData.Server server(String email, MailData.Server copied) {
      int number;
      try {
        number = Integer.parseInt(value(port));
      } catch (NumberFormatException invalid) {
        throw new IllegalArgumentException("Indiquez un numéro de port.");
      }
      String serverName = value(host).toLowerCase(Locale.ROOT);
      // Ports must lie between 1 and 65535, and the host must be non-empty with no slash, at sign
      // or space.
      if (number < 1
          || number > 65535
          || serverName.isEmpty()
          // Reject paths, user@host forms and spaces.
          || serverName.contains("/")
          || serverName.contains("@")
          || serverName.contains(" "))
        throw new IllegalArgumentException("Vérifiez le serveur et le port.");
      String login =
          copied == null ? value(user).isEmpty() ? email : value(user) : copied.user();
      String credential = copied == null ? password.getText().toString() : copied.password();
      if (credential.isEmpty())
        throw new IllegalArgumentException("Saisissez le mot de passe de la messagerie.");
      return new MailData.Server(serverName, number, security.value, login, credential);
    }
  }
  /**
   * Builds the form to add or edit an account. The protocol choice must exist before the incoming
   * card, because changing it calls setPort on that card.
   */
  private void config(MailData.Account existing) {
    mode = Screen.CONFIG;
    screen("Mes adresses", null, null);
    banner(existing == null ? "Ajouter une adresse" : "Réglages de la boîte");
    note(
        page,
        "Utilisez les paramètres de votre hébergeur et, si nécessaire, un mot de passe d’application. Vous pouvez enregistrer plusieurs adresses.");
    LinearLayout identity = card(page);
    tag(identity, "Mon identité");
    EditText address =
        field(
            identity,
            "Adresse professionnelle",
            existing == null ? "" : existing.email(),
            EMAIL);
    EditText label =
        field(
            identity,
            "Nom affiché à l’envoi",
            existing == null ? "" : existing.name(),
            TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
    EditText signature =
        field(
            identity,
            "Signature",
            existing == null ? "" : existing.signature(),
            MULTI);
    signature.setMinLines(2);

    LinearLayout receive = card(page);
    tag(receive, "RÉCEPTION");
    protocol =
        choice(
            receive,
            "Protocole",
            existing == null ? "IMAP" : existing.protocol(),
            new String[] {"IMAP", "POP3"},
            () -> incoming.setPort());
    note(
        receive,
        "IMAP synchronise vos dossiers avec le serveur. POP3 conserve les dossiers et les suppressions sur ce téléphone. Les originaux restent sur le serveur.");
    incoming =
        new Endpoint(receive, existing == null ? null : existing.incoming(), false);
    LinearLayout send = card(page);
    tag(send, "ENVOI   ·   SMTP");
    // The shared credentials box starts ticked for a new account, or when the account's send login
    // and password equal its incoming ones.
    CheckBox shared =
        check(
            send,
            "Utiliser les mêmes identifiants pour l’envoi",
            existing == null
                || (existing
                        .smtp()
                        .user()
                        .equals(existing.incoming().user())
                    && existing
                        .smtp()
                        .password()
                        .equals(existing.incoming().password())));
    Endpoint sent = new Endpoint(send, existing == null ? null : existing.smtp(), true);
    // Toggling the box hides or shows the send card's children from one position before the send
    // login field to the end of the card's fields, not the note added below them.
    int separateStart = send.indexOfChild(sent.user) - 1, separateEnd = send.getChildCount();
    Runnable visibility =
        () -> {
          for (int index = separateStart; index < separateEnd; index++)
            send.getChildAt(index).setVisibility(shared.isChecked() ? View.GONE : View.VISIBLE);
        };
    shared.setOnCheckedChangeListener((ignored, checked) -> visibility.run());
    visibility.run();
    note(
        send,
        "TLS chiffre la connexion dès son ouverture. STARTTLS impose le chiffrement avant toute identification.");

    LinearLayout settings = card(page);
    tag(settings, "DOSSIERS ET ALERTES");
    EditText sentFolder =
        field(
            settings,
            "Dossier des messages envoyés",
            existing == null ? "" : existing.sent(),
            TEXT);
    EditText trash =
        field(settings, "Corbeille", existing == null ? "" : existing.trash(), TEXT);
    note(
        settings,
        "Laissez les noms vides pour la détection automatique. En IMAP, si votre fournisseur classe déjà les envois, saisissez un tiret (-) dans le premier champ pour éviter une seconde copie.");
    CheckBox notifications =
        check(
            settings,
            "Me prévenir des nouveaux messages",
            existing == null || existing.notifyMail());
    note(
        settings,
        "La relève se fait toutes les 3 minutes quand l’application est ouverte ou la veille du portail active. Sinon, Android la programme à partir de 15 minutes selon le réseau et la batterie. Le bouton d’actualisation reste disponible.");

    note(
        page,
        "La déconnexion de Nova Portal efface les comptes, brouillons et dossiers POP3 de ce téléphone. Sauvegardez les éléments importants avant de vous déconnecter.");

    // Commit all credentials together after every field has been checked.
    push(
        page,
        "Tester et enregistrer",
        true,
        () -> {
          // Checks the address format and that no other account already uses it, ignoring case,
          // then builds both servers; any IllegalArgumentException is shown through tell and
          // nothing is saved.
          try {
            String email = value(address);
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
              throw new IllegalArgumentException("Vérifiez votre adresse e-mail.");
            for (MailData.Account item : accounts)
              if (!item.equals(existing) && item.email().equalsIgnoreCase(email))
                throw new IllegalArgumentException("Cette adresse est déjà enregistrée.");
            MailData.Server incomingServer = incoming.server(email, null);
            MailData.Account next =
                new MailData.Account(
                    existing == null ? "" : existing.id(),
                    value(label),
                    email,
                    protocol.value,
                    incomingServer,
                    sent.server(email, shared.isChecked() ? incomingServer : null),
                    signature.getText().toString(),
                    value(sentFolder),
                    value(trash),
                    notifications.isChecked());
            // On an existing account, a change of address, protocol, incoming host or incoming
            // login is refused, so that stored mail is not mixed; the account must be removed and
            // added again.
            if (existing != null
                && (!existing.email().equalsIgnoreCase(email)
                    || !existing.protocol().equals(next.protocol())
                    || !existing.incoming().host().equals(incomingServer.host())
                    || !existing.incoming().user().equals(incomingServer.user())))
              tell(
                  "Pour éviter de mélanger les courriers, retirez cette boîte et ajoutez la nouvelle configuration après avoir sauvegardé vos données locales.");
            else
              run(
                  () -> box.save(next),
                  saved -> {
                    // After saving, background polling is rescheduled, alerts are enabled if asked
                    // for, and the saved account becomes the selection that start opens once the
                    // accounts are reloaded.
                    MailAccess.schedule(this);
                    if (saved.notifyMail()) MailAccess.enableAlerts(this);
                    selection = saved.id();
                    run(box::accounts, this::start);
                  });
          } catch (IllegalArgumentException invalid) {
            tell(error(invalid));
          }
        });
    // Removing an account deletes its local data through the mailbox, reloads the list,
    // reschedules polling and clears everything tied to the old account; with no account left the
    // activity closes.
    if (existing != null) {
      Button forgetAccount = push(
          page,
          "Retirer cette adresse",
          false,
          () ->
              confirm(
                  "Retirer " + existing.email() + " ?",
                  "Le courrier enregistré sur ce téléphone, les brouillons et les dossiers POP3 locaux seront supprimés. Votre compte chez l’hébergeur restera intact.",
                  "Retirer",
                  () ->
                      run(
                          () -> {
                            box.remove(existing);
                            return box.accounts();
                          },
                          left -> {
                            MailAccess.schedule(this);
                            selection = null;
                            current = null;
                            rows.clear();
                            opened = null;
                            draft = null;
                            if (left.isEmpty()) finish();
                            else start(left);
                          })));
      forgetAccount.setTextColor(PINK);
    }
  }
}
