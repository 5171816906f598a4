/*
 * Stores up to 24 short notes per active state in its log under one JSON key, and picks which of
 * them go with an outgoing prompt. selected runs without UI: it reads the stored array and takes
 * "always" notes, then "topic" notes whose keywords overlap the prompt, skipping oversize or
 * credential-like text, up to a character budget. edit opens a secure dialog whose cards mirror
 * the stored array. save rebuilds the array from the cards, and store writes it through
 * state.save, putting the old value back on failure. A preference listener closes the dialogs once
 * the state stops being active.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AnimaMemory {
  private static final String KEY = "memory";
  private static final int COUNT = 24;
  private static final int SIZE = 700;
  private static final int BUDGET = 3000;
  /**
   * Compared with the accent-free word before the plural "s" is dropped, so entries must be
   * lowercase, unaccented full forms.
   */
  private static final Set<String> STOP =
      new HashSet<>(
          Arrays.asList(
              "avec","pour","dans","sans","plus","cette","cela","ceci","comme","tout","tous","toute","toutes","faire","fais","peux","peut","vous","nous","leur","leurs","notre","votre","quoi","quel","quelle","quels","quelles","comment","aussi","donne","demande","aide","ecris","redige","prepare","veux","voudrais","suis","sont","etre","avoir","alors","mais","donc","merci","bien","dois","anima"));
  /**
   * Fires on any preference change; only the active check matters. It is held in a field because
   * SharedPreferences keeps listeners only weakly, so an inline lambda could be collected while
   * the dialog is open.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener listener =
      (preferences, key) -> checkScope();

  // Accent-free keywords of at least four letters, without stop words and with a trailing plural "s" dropped.
  private static Set<String> words(String text) {
    // NFD splits accented letters into a base letter plus a combining mark, and removing \p{M}
    // keeps the base, so "préparé" becomes "prepare". The ligature œ does not decompose and is
    // replaced by hand.
    String cleaned =
        Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .replace("œ", "oe");
    Set<String> result = new HashSet<>();
    // Punctuation, apostrophes and any remaining non-ASCII letters all split words, so "l'équipe"
    // yields "l" (dropped) and "equipe".
    for (String word : cleaned.split("[^a-z0-9]+")) {
      if (word.length() < 4 || STOP.contains(word) || word.matches("[0-9]+")) continue;
      // Four-letter words keep their "s". "tuiles" becomes "tuile" and "devis" becomes "devi", so
      // singular and plural forms in a note and a prompt match each other.
      if (word.length() > 4 && word.endsWith("s")) word = word.substring(0, word.length() - 1);
      result.add(word);
    }
    return result;
  }

  // Detects private keys, tokens and password-like assignments.
  private static boolean secret(String text) {
    // (?is) makes the match case-insensitive and lets . cross line breaks, so a credential
    // anywhere in a multi-line note is found. It is used both on save and again in selected.
    return text.matches(
        "(?is).*(?:-----BEGIN [^\\n]*PRIVATE KEY|github_pat_|gh[pousr]_[a-z0-9]{15,}|\\bbearer\\s+\\S+|\\b(?:password|passwd|mot de passe|api[_ -]?key|token|secret)\\s*[:=]\\s*\\S+).*");
  }

  // "always" notes first, then "topic" notes sharing a keyword with the prompt, within the budget.
  static String selected(AnimaState state, String prompt) {
    // An inactive or missing state yields an empty string, so callers can append the result
    // without checking.
    if (state == null || !state.active()) return "";
    JSONArray entries = state.log.optJSONArray(KEY);
    if (entries == null) return "";
    Set<String> promptWords = words(prompt == null ? "" : prompt);
    StringBuilder result = new StringBuilder();
    String[] modes = {"always", "topic"};
    // Two passes over the same array give every "always" note priority over any "topic" note,
    // whatever their stored order.
    for (String mode : modes) {
      // Only the first COUNT stored entries are read, the same ones the editor shows.
      for (int i = 0; i < Math.min(COUNT, entries.length()); i++) {
        JSONObject entry = entries.optJSONObject(i);
        if (entry == null || !mode.equals(entry.optString("mode"))) continue;
        String text = entry.optString("text", "").trim();
        // Over-long notes are dropped whole rather than cut.
        if (text.isEmpty() || text.length() > SIZE || secret(text)) continue;
        // A topic note qualifies when it shares at least one keyword with the prompt. A null or
        // empty prompt has no keywords, so then only "always" notes are returned.
        if (mode.equals("topic") && Collections.disjoint(promptWords, words(text))) continue;
        int extra = text.length() + (result.length() == 0 ? 0 : 1);
        // An overflowing note is skipped without ending the loop, so a later, shorter note can
        // still fit. With 2950 characters used, a 60-character note needs 61 and is skipped, while
        // a 40-character note needs 41 and brings the total to 2991.
        if (result.length() + extra > BUDGET) continue;
        if (result.length() > 0) result.append('\n');
        result.append(text);
      }
    }
    // Checked again so that a state deactivated during selection yields nothing.
    return state.active() ? result.toString() : "";
  }

  /**
   * One card's editable text and its sharing choice; save reads both.
   */
  private record Entry(EditText value, RadioGroup mode) {}

  private final Activity activity;
  private final AnimaState state;
  /**
   * Parent of the note cards; its children are kept in the same order as entries.
   */
  private final LinearLayout cards;
  /**
   * One Entry per visible card, in card order; emptied when the dialog is dismissed.
   */
  private final List<Entry> entries = new ArrayList<>();
  private AlertDialog dialog;
  /**
   * The erase confirmation, kept so that dismissing the editor or losing the active state can
   * close it too.
   */
  private AlertDialog clear;

  private AnimaMemory(Activity activity, AnimaState state) {
    this.activity = activity;
    this.state = state;
    cards = NativeChrome.stack(activity);
  }

  static void edit(Activity activity, AnimaState state) {
    edit(activity, state, "");
  }

  static void edit(Activity activity, AnimaState state, String capture) {
    // Does nothing for an inactive state or a closing activity, because the dialog needs a live
    // window.
    if (state == null || !state.active() || activity.isFinishing() || activity.isDestroyed()) return;
    new AnimaMemory(activity, state).show(capture == null ? "" : capture.trim());
  }

  /**
   * Runs from the preference listener and once after show, closing both dialogs as soon as the
   * state is no longer active.
   */
  private void checkScope() {
    if (!state.active()) {
      if (clear != null) clear.dismiss();
      if (dialog != null) dialog.dismiss();
    }
  }

  private void message(String text) {
    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
  }

  private int dp(int value) {
    return NativeChrome.dp(activity, value);
  }

  private TextView label(String text, int color) {
    TextView value = NativeChrome.text(activity, text, 15, color, false);
    value.setPadding(0, dp(6), 0, dp(8));
    return value;
  }

  private TextView button(String text, Runnable click) {
    TextView value = NativeChrome.action(activity, text, false);
    value.setMinHeight(dp(48));
    value.setOnClickListener(ignored -> {
      // Clicks are ignored once the state is inactive, even before the dialog has closed.
      if (state.active()) click.run();
    });
    return value;
  }

  private void show(String capture) {
    ScrollView scroll = new ScrollView(activity);
    // View-state saving, autofill and content capture are turned off for the whole note tree; the
    // content-capture setting exists only from API 30.
    scroll.setSaveEnabled(false);
    scroll.setSaveFromParentEnabled(false);
    scroll.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      scroll.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    }
    LinearLayout root = NativeChrome.stack(activity);
    root.setBackgroundColor(0xff0c0921);
    root.setPadding(dp(16), dp(12), dp(16), dp(16));
    scroll.addView(root);
    root.addView(NativeChrome.text(activity, state.portalLabel(), 14, 0xffd2adff, true));
    root.addView(
        label(
            "Ces notes chiffrées sur ce téléphone sont communes aux conversations de cet espace. Elles restent ici par défaut. Ne notez aucun secret.",
            0xfff7f3ff));
    root.addView(
        label(
            "Si vous autorisez le partage, Anima joint les notes choisies à vos demandes en ligne via Portail Nova vers GitHub Copilot. La sélection par sujet cherche des mots communs. Les notes systématiques passent en premier, dans une limite totale de 3 000 caractères.",
            0xffcbc0e6));
    root.addView(cards);
    JSONArray stored = state.log.optJSONArray(KEY);
    if (stored != null) {
      for (int i = 0; i < Math.min(COUNT, stored.length()); i++) {
        JSONObject entry = stored.optJSONObject(i);
        // An entry with no mode loads as "local", which selects the first radio option.
        if (entry != null) add(entry.optString("text", ""), entry.optString("mode", "local"), false);
      }
    }
    // A captured message becomes a new note only if there is room; with 24 notes already loaded,
    // the user gets a message instead.
    if (!capture.isEmpty() && entries.size() < COUNT) {
      TextView captureNotice =
          label(
              capture.length() > SIZE
                  ? "Seuls les 700 premiers caractères sont repris. Relisez la note avant de l’enregistrer."
                  : "La première note est proposée à partir du message. Vérifiez-la avant de l’enregistrer.",
              0xffd2adff);
      // Index 2 puts the notice after the portal label and the first explanation, ahead of the
      // sharing explanation and the cards.
      root.addView(captureNotice, 2);
      add(capture, "local", false);
      // Move the captured note to the top.
      entries.add(0, entries.remove(entries.size() - 1));
      // add appended the card last; it is moved to the top like its Entry, so save still writes
      // notes in the order shown.
      View captured = cards.getChildAt(cards.getChildCount() - 1);
      cards.removeView(captured);
      cards.addView(captured, 0);
    } else if (!capture.isEmpty()) message("Mémoire pleine. Retirez une note puis recommencez.");
    // An empty memory still shows one blank card to type into.
    if (entries.isEmpty()) add("", "local", false);
    root.addView(button("Ajouter une note", () -> add("", "local", true)));
    root.addView(
        label(
            "Enregistrez pour appliquer les changements. Retirer une note ne supprime pas les échanges déjà envoyés.",
            0xffcbc0e6));
    root.addView(button("Effacer toute la mémoire", this::erase));
    dialog =
        new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert)
            .setTitle("Mémoire d’Anima")
            .setView(scroll)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Enregistrer", null)
            .create();
    // FLAG_SECURE blocks screenshots and screen recording of the notes.
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Registered only while the dialog is open; the dismiss listener unregisters it.
    state.p.registerOnSharedPreferenceChangeListener(listener);
    dialog.setOnDismissListener(ignored -> {
      state.p.unregisterOnSharedPreferenceChangeListener(listener);
      if (clear != null) clear.dismiss();
      // Blanks every field and drops the entries, so closing by any path releases the note text.
      for (Entry entry : entries) entry.value().setText("");
      entries.clear();
    });
    dialog.show();
    // Set after show() because getButton returns null before then. It replaces the default
    // handler, which would close the dialog even when save rejects a note; save closes it only on
    // success.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> save());
    checkScope();
  }

  private void add(String text, String mode, boolean focus) {
    // Enforces the 24-note cap for loaded, captured and newly added cards alike.
    if (entries.size() >= COUNT) {
      message("Vous pouvez garder jusqu’à 24 notes.");
      return;
    }
    LinearLayout card = NativeChrome.stack(activity);
    card.setBackground(NativeChrome.surface(activity, 0xe0190e32, 0x66b990ff, 14));
    card.setPadding(dp(12), dp(10), dp(12), dp(10));
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
    layout.bottomMargin = dp(12);
    cards.addView(card, layout);
    EditText value = new EditText(activity);
    value.setSaveEnabled(false);
    value.setTextColor(0xfff7f3ff);
    value.setHintTextColor(0xffcbc0e6);
    value.setTextSize(16);
    value.setMinLines(2);
    value.setMaxLines(6);
    value.setHint("Ex. Pour mes devis de toiture, préciser le type de tuile.");
    value.setContentDescription("Note personnelle, 700 caractères maximum");
    value.setInputType(
        InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    value.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
    // Both typed and preset text are cut to SIZE characters; this is how an over-long capture is
    // shortened.
    value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(SIZE)});
    value.setText(text);
    card.addView(value);
    TextView sharing = label("Partager cette note avec Copilot", 0xffd2adff);
    card.addView(sharing);
    RadioGroup modes = new RadioGroup(activity);
    card.addView(modes);
    String[] names = {"Jamais · sur ce téléphone", "Si le sujet correspond", "À chaque demande"};
    for (int i = 0; i < names.length; i++) {
      RadioButton option = new RadioButton(activity);
      // Generated ids let save compare getCheckedRadioButtonId with each option.
      option.setId(View.generateViewId());
      option.setText(names[i]);
      option.setTextColor(0xfff7f3ff);
      option.setTextSize(15);
      option.setMinHeight(dp(48));
      option.setButtonTintList(ColorStateList.valueOf(0xffd2adff));
      modes.addView(option);
    }
    // Options run local, topic, always; any unknown mode selects the first, never-shared option.
    modes.check(
        modes.getChildAt(
                mode.equals("always") ? 2 : mode.equals("topic") ? 1 : 0)
            .getId());
    Entry entry = new Entry(value, modes);
    entries.add(entry);
    card
        .addView(
            button(
                "Retirer cette note",
                () -> {
                  // The Entry is removed by identity, so the card is dropped without disturbing
                  // the order of the others.
                  value.setText("");
                  entries.remove(entry);
                  cards.removeView(card);
                }));
    if (focus) {
      // Posted so focus is requested after the new card is attached, and only if the state is
      // still active.
      value.post(
          () -> {
            if (state.active()) value.requestFocus();
          });
    }
  }

  private void erase() {
    // Confirming stores an empty array, which removes the key and, once written, closes the editor
    // too.
    clear =
        new AlertDialog.Builder(activity)
            .setTitle("Effacer toutes les notes ?")
            .setMessage(
                "La mémoire de cet espace sera effacée immédiatement. Les conversations seront conservées.")
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Effacer", (ignored, value) -> store(new JSONArray()))
            .create();
    clear.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    clear.show();
  }

  private void save() {
    JSONArray next = new JSONArray();
    try {
      // Notes are written in card order, and blank cards are left out.
      for (Entry entry : entries) {
        EditText value = entry.value();
        String text = value.getText().toString().trim();
        if (text.isEmpty()) continue;
        if (secret(text)) {
          value.setError("Retirez les identifiants confidentiels.");
          value.requestFocus();
          // One credential-like note stops the whole save, so storage is untouched and the dialog
          // stays open.
          return;
        }
        RadioGroup modes = entry.mode();
        int choice = modes.getCheckedRadioButtonId();
        // With nothing checked the id is -1, which matches no option and falls through to "local".
        String mode =
            choice == modes.getChildAt(2).getId()
                ? "always"
                : choice == modes.getChildAt(1).getId() ? "topic" : "local";
        next.put(new JSONObject().put("text", text).put("mode", mode));
      }
      store(next);
    } catch (JSONException problem) {
      message("Vérifiez les notes.");
    }
  }

  private void store(JSONArray next) {
    // Nothing is written once the state has become inactive.
    if (!state.active()) return;
    Object previous = state.log.opt(KEY);
    try {
      // An empty list removes the key instead of storing [], so selected and show find no array.
      if (next.length() == 0) state.log.remove(KEY);
      else state.log.put(KEY, next);
      state.save();
      // The editor closes only after a successful write; on failure it stays open so the user can
      // try again.
      dialog.dismiss();
      message(next.length() == 0 ? "Mémoire effacée." : "Mémoire enregistrée.");
    } catch (Exception problem) {
      // Restore the previous notes when saving fails.
      try {
        // Puts back the value read before the change, so the in-memory log matches what was last
        // saved.
        state.log.put(KEY, previous);
      } catch (JSONException ignored) {}
      message("Enregistrement impossible. Vérifiez votre espace et réessayez.");
    }
  }
}
