/*
 * Drives a screen for viewing and editing DNS records, either for the included subdomain or for
 * zones from the user's own provider account, chosen by the included flag. Every network step goes
 * through run, which sets a busy notice, executes the operation on a single background thread and
 * posts the result back to the main thread. Success callbacks chain one after another: restoring
 * the session leads to a status check, then the zone list, then the first page of records. After
 * every state change, render rebuilds the whole view tree from the fields, so the fields are the
 * only state the screen keeps.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class NativeDnsActivity extends Activity {
  static final int REQUEST_CODE = 3241;
  /**
   * Main-thread handler that every background result is posted through, so fields and views are
   * only touched on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so at most one operation runs at a time; run's busy flag also refuses to
   * queue a second one.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private NativeMobileApi account;
  private NativeMobileApi.Account profile;
  private NativeDnsClient dns;
  private JSONObject status;
  private LinearLayout content;
  private List<String> zones = Collections.emptyList();
  private NativeDnsClient.Page page;
  private String zone = "";
  private String notice = "";
  /**
   * True selects the included subdomain source and false selects the user's own account; dns is
   * rebuilt whenever this changes.
   */
  private boolean included = true;
  /**
   * Set while an operation is in flight; render disables buttons and spinners while it is set.
   */
  private boolean busy;
  /**
   * Set in onDestroy so callbacks posted after the activity is gone return without touching fields
   * or views.
   */
  private boolean closed;

  public static Intent intent(Context context) { return new Intent(context, NativeDnsActivity.class); }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    account = new NativeMobileApi(this);
    dns = new NativeDnsClient(account, included);
    ScrollView scroller=new ScrollView(this);
    scroller.setFillViewport(true);
    scroller.setBackgroundColor(0xff0c0820);
    content = stack(); content.setPadding(dp(18), dp(20), dp(18), dp(36));
    scroller.addView(content);
    setContentView(scroller);
    connect();
  }

  /**
   * Closes the screen when the account is no longer current, for example after it changed
   * elsewhere while this screen was paused.
   */
  @Override protected void onResume() { super.onResume(); if (!account.isCurrent()) finish(); }
  /**
   * shutdownNow interrupts the running operation, and removing callbacks drops results that were
   * already posted.
   */
  @Override protected void onDestroy() { closed = true; worker.shutdownNow(); ui.removeCallbacksAndMessages(null); super.onDestroy(); }

  private void connect() {
    // A null profile leaves the screen showing only a retry button, because render stops early
    // when there is no profile.
    run("Connexion à votre espace…", account::restoreSession, value -> { profile = value; if (profile != null) refresh(); });
  }

  /**
   * Runs operation off the main thread and hands its result to success on the main thread, then
   * re-renders. A call made while busy is silently dropped. Because busy and notice are cleared
   * before success runs, a callback can chain another run or set its own notice and have it kept.
   */
  private <T> void run(String message, Operation<T> operation, Consumer<T> success) {
    if (busy) return;
    busy = true; notice = message; render();
    worker.execute(() -> {
      try {
        T result = operation.run();
        ui.post(() -> { if (closed) return; busy = false; notice = ""; success.accept(result); render(); });
      } catch (Exception error) {
        ui.post(() -> {
          if (closed) return;
        // An expired session ends the screen with RESULT_FIRST_USER so the caller can react; any
        // other failure shows its message, or a generic one when the message is null.
        if (error instanceof NativeMobileApi.ApiException && ((NativeMobileApi.ApiException) error).sessionExpired()) {
          setResult(RESULT_FIRST_USER); finish(); return;
        }
        busy = false; notice = error.getMessage() == null ? "Le service DNS est momentanément indisponible." : error.getMessage(); render();
        });
      }
    });
  }

  private void refresh() {
    run("Vérification de votre compte OVHcloud…", dns::status, value -> {
      // Zones and page are cleared so a status change never leaves records from an earlier state
      // on screen; zones load only when the account reports connected.
      status = value; zones = Collections.emptyList(); page = null;
      if (status.optBoolean("connected")) loadZones();
    });
  }

  private void loadZones() {
    run("Chargement de vos zones DNS…", dns::zones, value -> {
      // Keeps the current zone if it is still listed, otherwise takes the first one. Example: zone
      // "" with zones [a, b] becomes a; an empty list gives "" and no records load.
      zones = value; if (!zones.contains(zone)) zone = zones.isEmpty() ? "" : zones.get(0);
      if (!zone.isEmpty()) load(0);
    });
  }

  private void load(int offset) {
    if (zone.isEmpty()) return;
    run("Chargement des enregistrements…", () -> dns.records(zone, offset), value -> page = value);
  }

  /**
   * Switching source discards the client and all loaded state, then checks status again with a
   * client built for the new source. It is ignored while busy.
   */
  private void source(boolean nextIncluded) {
    if (busy) return;
    included = nextIncluded;
    dns = new NativeDnsClient(account, included);
    status = null; page = null; zones = Collections.emptyList(); zone = "";
    refresh();
  }

  /**
   * Own-account zones are always writable here; the included subdomain needs the status to report
   * writable.
   */
  private boolean writable() { return !included || (status != null && status.optBoolean("writable")); }

  private void render() {
    content.removeAllViews();
    button(content, "‹ Retour à l’atelier", this::finish);
    label(content, "VOS DOMAINES · VOS DNS", 12, 0xffd9b9ff, true);
    label(content, "Gestion DNS", 29, 0xfff8f3ff, true);
    label(content, "Votre sous-domaine UX Anima ou les zones de votre propre compte OVHcloud. Chaque service reste lié à votre compte.", 14, 0xffcfc0eb, false);
    button(content, (included ? "● " : "") + "Mon sous-domaine UX Anima", () -> source(true));
    button(content, (included ? "" : "● ") + "Mes domaines OVHcloud", () -> source(false));
    // The notice goes in its own card, with a spinner glyph while an operation is running.
    if (!notice.isEmpty()) label(card(), (busy ? "◌  " : "") + notice, 14, 0xffe4d3ff, true);
    if (profile == null) { if (!busy) button(content, "Réessayer", this::connect); return; }
    LinearLayout panel = card();
    label(panel, "Compte UX Anima : " + profile.name(), 14, 0xffe9dcff, true);
    if (status == null) return;
    if (!status.optBoolean("connected")) {
      if (included) {
        label(panel, "La gestion DNS nécessite un hébergement UX Anima créé et disponible sur votre compte. Si vous l’avez déjà créé, actualisez après l’activation du service DNS sur le serveur.", 14, 0xffcfc0eb, false);
        button(panel, "Actualiser mon service", this::refresh);
      } else {
        label(panel, "Une autorisation DNS distincte est nécessaire. Elle ne remplace aucune connexion OVHcloud existante et ne passe aucune commande.", 14, 0xffcfc0eb, false);
        // The consent operation returns a URL, which is opened in a browser; the user then returns
        // and uses the refresh button to pick up the new status.
        button(panel, status.optBoolean("pending") ? "Ouvrir l’autorisation OVHcloud" : "Connecter mon compte OVHcloud pour les DNS", () -> run("Préparation de l’autorisation…", dns::consent, url -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))));
        button(panel, "J’ai autorisé mon compte · Actualiser", this::refresh);
      }
      return;
    }
    // This local account hides the field of the same name within the rest of render.
    JSONObject account = status.optJSONObject("account");
    label(panel, included ? "UX Anima : " + (account == null ? "Connecté" : account.optString("name")) : "OVHcloud : " + (account == null ? "Connecté" : account.optString("name")), 15, 0xffa4efcf, true);
    button(panel, "Actualiser la connexion", this::refresh);
    // Disconnecting is offered only for the user's own account, behind a confirmation dialog;
    // afterwards the status is checked again.
    if (!included) button(panel, "Déconnecter les DNS", () -> new AlertDialog.Builder(this).setTitle("Déconnecter ce compte DNS ?").setMessage("Les enregistrements existants sont conservés.").setNegativeButton("Annuler", null).setPositiveButton("Déconnecter", (dialog, choice) -> run("Déconnexion…", () -> { dns.disconnect(); return null; }, ignored -> refresh())).show());
    if (zones.isEmpty()) { label(card(), "Aucune zone DNS n’est disponible sur ce compte OVHcloud.", 14, 0xffcfc0eb, false); return; }
    LinearLayout zonePanel = card();
    label(zonePanel, "Zone DNS", 14, 0xfff8f3ff, true);
    // zone is always one of zones at this point, because loadZones keeps it so and the spinner
    // only offers listed zones, so the selection index is valid.
    Spinner zoneChoice = spinner(zones); zoneChoice.setSelection(zones.indexOf(zone)); zonePanel.addView(zoneChoice);
    button(zonePanel, "Afficher cette zone", () -> { zone = (String) zoneChoice.getSelectedItem(); page = null; load(0); });
    if (page == null) return;
    label(zonePanel, page.zone() + " · " + page.total() + " enregistrement(s)", 13, 0xffcfc0eb, false);
    if (included) label(zonePanel, "Le DNS principal de l’hébergement reste protégé. Vous pouvez ajouter vos propres enregistrements dans ce sous-domaine. Aucun accès à la zone parent ni aux autres clients n’est fourni.", 13, 0xffcfc0eb, false);
    if (!writable()) label(zonePanel, "Consultation disponible. Les modifications DNS attendent la validation du serveur.", 14, 0xffe8c9e2, true);
    if (writable()) button(zonePanel, "+ Ajouter un enregistrement", () -> edit(null));
    // dns.refresh returns whether publishing took effect; the notice is set inside the success
    // callback so run does not clear it.
    if (writable()) button(zonePanel, "Publier les changements en attente", () -> confirm("Publier cette zone DNS ?", () -> run("Publication DNS…", () -> dns.refresh(zone), ok -> notice = ok ? "Zone publiée. La propagation dépend des caches DNS." : "Les changements sont enregistrés. Leur publication reste en attente.")));
    for (NativeDnsClient.Record record : page.records()) {
      LinearLayout card = card();
      // An empty relative name means the zone root and is shown as @.
      label(card, record.type() + " · " + (record.name().isEmpty() ? "@" : record.name()), 17, 0xfff8f3ff, true);
      label(card, record.target(), 14, 0xffe5d9f5, false);
      label(card, "TTL : " + (record.ttl() == 0 ? "par défaut" : record.ttl() + " secondes"), 12, 0xffcfc0eb, false);
      if (record.editable() && writable()) button(card, "Modifier", () -> edit(record));
      // On the user's own account any record can be deleted; on the included subdomain only
      // records marked editable can.
      if ((!included || record.editable()) && writable()) button(card, "Supprimer", () -> confirm("Supprimer ce DNS " + record.type() + " ?", () -> run("Suppression et publication…", () -> dns.delete(zone, record), this::changed)));
    }
    // Steps back by five records and never goes below zero. Example: offset 12 loads 7, offset 3
    // loads 0.
    if (page.offset() > 0) button(content, "‹ Enregistrements précédents", () -> load(Math.max(0, page.offset() - 5)));
    // These buttons go on content rather than zonePanel, so they appear after all the record cards.
    if (page.next() != null) button(content, "Enregistrements suivants ›", () -> load(page.next()));
  }

  /**
   * Reloads the page at the current offset after a save or delete, falling back to 0 when no page
   * is loaded. The notice set in the callback reports whether publishing is still pending.
   */
  private void changed(NativeDnsClient.Change change) {
    String success = change.pending() ? "Enregistré. La publication reste en attente : utilisez Publier les changements." : "Enregistré et publié. La propagation peut prendre du temps.";
    run("Actualisation des DNS…", () -> dns.records(zone, page == null ? 0 : page.offset()), value -> { page = value; notice = success; });
  }

  private void edit(NativeDnsClient.Record existing) {
    LinearLayout form = stack(); form.setPadding(dp(18), dp(12), dp(18), dp(12));
    List<String> types = Arrays.asList("A", "AAAA", "CNAME", "TXT", "MX", "CAA", "SRV", "NS");
    Spinner type = spinner(types); form.addView(type);
    // The type is locked for an existing record; the dialog text says a type cannot be changed.
    if (existing != null) { type.setSelection(types.indexOf(existing.type())); type.setEnabled(false); }
    // New records default to www on the included subdomain and to an empty name on the user's own
    // account.
    EditText name = input(form, "Nom relatif · @ pour la racine", InputType.TYPE_CLASS_TEXT); name.setText(existing == null ? (included ? "www" : "") : existing.name());
    EditText target = input(form, "Cible / valeur", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); target.setMinLines(2); target.setText(existing == null ? "" : existing.target());
    EditText ttl = input(form, "TTL en secondes · 0 = valeur par défaut", InputType.TYPE_CLASS_NUMBER); ttl.setText(existing == null ? "0" : String.valueOf(existing.ttl()));
    label(form, "Un DNS incorrect peut interrompre le site ou la messagerie. Le type d’un enregistrement existant ne peut pas être modifié.", 13, 0xffe5c9e0, false);
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(form);
    // Created once per dialog, so every save attempt from this dialog passes the same id to
    // dns.save.
    String requestId = UUID.randomUUID().toString();
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(existing == null ? "Ajouter un DNS" : "Modifier un DNS").setView(scroll).setNegativeButton("Annuler", null).setPositiveButton("Enregistrer et publier", null).create();
    // The positive button is given its listener only after the dialog is shown, which keeps the
    // dialog open when the TTL is invalid instead of letting it dismiss itself automatically.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
      final int ttlValue;
      // Empty or non-numeric text fails to parse and marks the field; any integer that parses is
      // passed on unchanged.
      try { ttlValue = Integer.parseInt(ttl.getText().toString()); } catch (NumberFormatException error) { ttl.setError("TTL invalide"); return; }
      // Field values are read at click time, so the confirmation acts on what was entered then.
      final String selectedType = (String) type.getSelectedItem(); final String selectedName = name.getText().toString(); final String selectedTarget = target.getText().toString();
      confirm("Appliquer ce changement à " + zone + " ?", () -> { dialog.dismiss(); run("Enregistrement et publication DNS…", () -> dns.save(zone, existing, selectedType, selectedName, selectedTarget, ttlValue, requestId), this::changed); });
    }));
    dialog.show();
  }

  /**
   * Every confirmation shows the same warning; action runs only on the positive button.
   */
  private void confirm(String title, Runnable action) { new AlertDialog.Builder(this).setTitle(title).setMessage("Ce changement agit sur les DNS réels et peut affecter le site et les e-mails.").setNegativeButton("Annuler", null).setPositiveButton("Confirmer", (dialog, ignored) -> action.run()).show(); }
  private LinearLayout stack() { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); return box; }
  /**
   * Always attaches itself to content, whatever the caller does with the returned box, with a top
   * margin separating it from the previous card.
   */
  private LinearLayout card() { LinearLayout box = stack(); box.setPadding(dp(16), dp(14), dp(16), dp(14)); GradientDrawable shape=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xe72c1949,0xec18132e}); shape.setCornerRadius(dp(22)); shape.setStroke(dp(1),0x779c72dc); box.setBackground(shape); LinearLayout.LayoutParams margins=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); margins.setMargins(0,dp(14),0,0); content.addView(box,margins); return box; }
  private void label(LinearLayout parent, String text, int sp, int color, boolean strong) { TextView view=new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(color); view.setPadding(0,dp(5),0,dp(7)); view.setTextIsSelectable(true); if (strong) view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); parent.addView(view); }
  /**
   * Because render runs after every busy change, each button's enabled state and half-transparent
   * look while busy stay in step with run.
   */
  private void button(LinearLayout parent, String text, Runnable action) { TextView view=new TextView(this); view.setText(text); view.setTextSize(14); view.setTextColor(0xfff8f3ff); view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); view.setPadding(dp(14),dp(14),dp(14),dp(14)); GradientDrawable shape=new GradientDrawable(); shape.setColor(0xff593083); shape.setCornerRadius(dp(13)); view.setBackground(shape); view.setEnabled(!busy); view.setAlpha(busy?.5f:1f); view.setOnClickListener(ignored -> action.run()); LinearLayout.LayoutParams margins=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); margins.setMargins(0,dp(9),0,0); parent.addView(view,margins); }
  private EditText input(LinearLayout parent, String hint, int type) { EditText box=new EditText(this); box.setHint(hint); box.setTextColor(0xfff8f3ff); box.setHintTextColor(0xffcfc0eb); box.setInputType(type); parent.addView(box,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return box; }
  private Spinner spinner(List<String> values) { Spinner spinner=new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,values)); spinner.setEnabled(!busy); return spinner; }
  /**
   * Converts density-independent units to pixels and rounds. Example: 18 at density 2.625 gives
   * 47.25, so 47.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Unlike Runnable, this can throw checked exceptions, which run catches and turns into a notice.
   */
  private interface Operation<T> { T run() throws Exception; }
}
