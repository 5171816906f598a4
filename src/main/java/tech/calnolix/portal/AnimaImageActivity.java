/*
 * Android screen where a signed-in user describes an image, confirms the request, sends it through
 * AnimaClient on one background thread, checks the returned JPEG and shows a downscaled preview,
 * then exports the original bytes to a file the user picks. The flags working and choosing stop
 * overlapping actions, and update() redraws the controls from those flags, the prompt length and
 * original. same() is checked before and after each background step and again on preference
 * changes and on resume; when it fails, clear() stops the worker, zeros the stored JPEG and the
 * screen finishes. Background results always come back through runOnUiThread before they touch
 * views or fields.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AnimaImageActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Cap on the decoded JPEG, 3 MiB. Base64 uses 4 characters per 3 bytes, so the 4 MiB string
     * limit in jpeg() matches this exactly.
     */
    static final int MAX_BYTES = 3 * 1024 * 1024;
    /**
     * Request code passed to startActivityForResult in choose() and checked in onActivityResult().
     */
    static final int EXPORT = 166;
    /**
     * A single thread runs generation and saving one at a time, in the order they were submitted;
     * shutdownNow() in clear() interrupts the task in progress.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AnimaState state;
    /**
     * Account login captured at creation; same() compares it with the current one, so switching
     * accounts ends this screen.
     */
    private String login = "";
    private ScrollView scroll;
    private EditText prompt;
    private TextView count, status, create, export;
    private ImageView image;
    private ProgressBar progress;
    /**
     * Raw bytes of the last accepted JPEG. They are zeroed when replaced or cleared, and while
     * non-null they show the export button and make back ask for confirmation.
     */
    private byte[] original;
    private AlertDialog confirmation;
    /**
     * working is true during a generation or a save, choosing is true while the file picker is
     * open; either one blocks new requests and exports.
     */
    private boolean working, choosing;
    /**
     * Volatile because the worker thread reads it through active() and same().
     */
    private volatile boolean closed;

    private int px(int value) { return NativeChrome.dp(this, value); }

    private boolean active() {
        return !closed && state != null && state.connected && state.active()
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Any exception from reading the login or validating the token counts as a lost session rather
     * than crashing the caller.
     */
    private boolean same() {
        try { return active() && login.equals(state.login()) && AnimaClient.validToken(state.token()); }
        catch (Exception e) { return false; }
    }

    /**
     * Keeps the view out of saved instance state, autofill and, from API 30, content capture, so
     * the prompt and preview are not kept or passed to those services.
     */
    private void secure(View view) {
        view.setSaveEnabled(false);
        view.setSaveFromParentEnabled(false);
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        }
    }

    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = px(top);
        parent.addView(child, params);
    }

    private TextView button(String text, boolean primary, Runnable action) {
        TextView view = NativeChrome.action(this, text, primary);
        view.setMinHeight(px(48));
        view.setOnClickListener(value -> action.run());
        return view;
    }

    @Override protected void onCreate(Bundle state) {
        // Passing null drops any saved state, so an old prompt or preview is never restored;
        // FLAG_SECURE then blocks screenshots and screen recording of the window.
        super.onCreate(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        try {
            this.state = new AnimaState(this);
            login = this.state.login();
            // Throwing here jumps to the catch below, which shows the toast and finishes without
            // building the UI.
            if (!same()) throw new IllegalStateException();
            // Registered only after the session check passes; from then on any preference write
            // re-runs the check in onSharedPreferenceChanged().
            this.state.p.registerOnSharedPreferenceChangeListener(this);

            scroll = new ScrollView(this);
            secure(scroll);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(0xff0c0921);
            // From API 35 the scroll view pads itself by the system bars, cutout and keyboard
            // insets, so the content and the prompt stay visible above the keyboard.
            if (Build.VERSION.SDK_INT >= 35) scroll.setOnApplyWindowInsetsListener((view, insets) -> {
                android.graphics.Insets bars = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars()
                                | android.view.WindowInsets.Type.displayCutout()
                                | android.view.WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
            LinearLayout root = NativeChrome.stack(this);
            root.setPadding(px(18), px(12), px(18), px(26));
            scroll.addView(root);
            setContentView(scroll);

            // Uses onBackPressed() so this button asks for the same confirmation as the system
            // back gesture.
            add(root, button("← Retour à Anima", false, this::onBackPressed), 0);
            String portal = this.state.portalLabel();
            if (portal != null && !portal.isEmpty()) {
                add(root, NativeChrome.text(this, "Portail actif · " + portal,
                        14, 0xffd2adff, true), 10);
            }

            LinearLayout hero = NativeChrome.stack(this);
            hero.setBackground(NativeChrome.gradient(this, 0xff3f205b, 0xff171532,
                    0x66b990ff, 24));
            hero.setPadding(px(20), px(18), px(20), px(19));
            add(root, hero, 16);
            add(hero, NativeChrome.text(this, "ANIMA   /   ATELIER VISUEL",
                    12, 0xffd2adff, true), 0);
            TextView title = NativeChrome.text(this, "Créer une image", 32, 0xfff7f3ff, true);
            title.setTypeface(Typeface.createFromAsset(getAssets(), "shell/anton.woff2"));
            add(hero, title, 8);
            add(hero, NativeChrome.text(this, "Décris le sujet, le décor, la lumière et "
                    + "le cadrage. Pour une bannière, précise où laisser de la place "
                    + "pour le titre.", 16, 0xfff7f3ff, false), 8);
            add(hero, NativeChrome.text(this, "La génération dépend de ton offre GitHub "
                    + "Copilot. Elle peut utiliser ton quota ou entraîner des frais "
                    + "selon tes réglages. Vérifie ton offre avant de confirmer.",
                    15, 0xffcbc0e6, false), 13);

            add(root, NativeChrome.text(this, "Ton idée", 20, 0xfff7f3ff, true), 20);
            prompt = new EditText(this);
            secure(prompt);
            prompt.setContentDescription("Description de l’image");
            prompt.setTextColor(0xfff7f3ff);
            prompt.setHintTextColor(0xffcbc0e6);
            prompt.setTextSize(17);
            prompt.setMinLines(5);
            prompt.setMaxLines(10);
            prompt.setGravity(Gravity.TOP | Gravity.START);
            prompt.setBackground(NativeChrome.surface(this, 0xe0190e32, 0x66b990ff, 16));
            prompt.setPadding(px(15), px(13), px(15), px(13));
            prompt.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            prompt.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            prompt.setHint("Exemple — Une photographie panoramique d’un atelier "
                    + "artisanal à l’aube, tons violets, lumière douce, espace libre "
                    + "à gauche, sans texte.");
            add(root, prompt, 10);
            count = NativeChrome.text(this, "", 14, 0xffcbc0e6, false);
            add(root, count, 5);
            add(root, NativeChrome.text(this, "Ne saisis aucune information confidentielle. "
                            + "Ton texte passera par le service UX Anima et le fournisseur "
                            + "de génération associé à ton compte GitHub.",
                    14, 0xffcbc0e6, false), 8);
            create = button("Créer une image", true, this::review);
            add(root, create, 15);

            progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setIndeterminate(true);
            progress.setIndeterminateTintList(ColorStateList.valueOf(0xffed9aff));
            progress.setVisibility(View.GONE);
            add(root, progress, 8);
            status = NativeChrome.text(this, "", 16, 0xff83ecc1, false);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(root, status, 12);

            image = new ImageView(this);
            secure(image);
            image.setContentDescription("Aperçu de l’image générée");
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setVisibility(View.GONE);
            add(root, image, 8);
            export = button("Enregistrer le JPEG original", true, this::choose);
            add(root, export, 12);
            add(root, NativeChrome.text(this, "Enregistre le résultat avant de quitter. "
                    + "Une image exportée reste dans le dossier choisi. Vérifie son "
                    + "contenu et les droits d’utilisation avant publication.",
                    14, 0xffcbc0e6, false), 12);
            // Only onTextChanged recounts; the other two callbacks have nothing to do.
            prompt.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence value, int start, int before, int count) { update(); }
                @Override public void afterTextChanged(Editable value) {}
            });
            // Sets the first state: counter at 0, create disabled, export hidden.
            update();
        } catch (Exception e) {
            Toast.makeText(this, "Connecte d’abord ton compte GitHub Copilot "
                    + "dans Anima.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Returns when closed or when onCreate failed before the create button was built. Length is
     * counted in code points of the trimmed text, so an emoji counts as one; with 3001 code points
     * the counter turns pink and create is disabled, and the same 1 to 3000 range is checked again
     * in review().
     */
    private void update() {
        if (closed || create == null) return;
        String text = prompt.getText().toString().trim();
        int length = text.codePointCount(0, text.length());
        count.setText(length + " / 3 000 caractères");
        count.setTextColor(length > 3000 ? 0xffffc0dc : 0xffcbc0e6);
        if (progress != null) progress.setVisibility(working ? View.VISIBLE : View.GONE);
        create.setEnabled(!working && !choosing && length > 0 && length <= 3000);
        create.setAlpha(create.isEnabled() ? 1f : 0.5f);
        prompt.setEnabled(!working && !choosing);
        export.setVisibility(original == null ? View.GONE : View.VISIBLE);
        export.setEnabled(!working && !choosing);
        export.setAlpha(export.isEnabled() ? 1f : 0.5f);
    }

    /**
     * Does nothing once the screen is inactive. Scrolling is posted so it runs after the new text
     * is laid out, and it goes to the progress bar while working, otherwise to the status, 15 dp
     * above it and never below 0.
     */
    private void show(String message, boolean failure) {
        if (!active()) return;
        status.setTextColor(failure ? 0xffffc0dc : 0xff83ecc1);
        status.setText(message);
        update();
        status.post(() -> { if (active()) scroll.smoothScrollTo(0,
                Math.max(0, (working ? progress.getTop() : status.getTop()) - px(15))); });
    }

    /**
     * Repeats the button checks because the call can come in after the state changed. Hiding the
     * keyboard leaves room for the dialog, whose message shows the exact text that will be sent
     * and, when a preview exists, warns that it will be replaced.
     */
    private void review() {
        if (!same() || working || choosing) return;
        String text = prompt.getText().toString().trim();
        int length = text.codePointCount(0, text.length());
        if (text.isEmpty() || length > 3000) return;
        prompt.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(prompt.getWindowToken(), 0);
        String summary = "Cette demande utilisera ton compte GitHub Copilot. La "
                + "génération peut être indisponible, décompter du quota ou entraîner "
                + "des frais selon ton offre. Vérifie tes conditions avant l’envoi."
                + (original == null ? "" : "\n\nUne nouvelle image remplacera l’aperçu "
                + "précédent. Enregistre-le d’abord si tu veux le conserver.")
                + "\n\nTexte transmis\n\n" + text;
        // The trimmed text captured here is what generate() sends, even if the field is edited
        // while the dialog is open.
        confirmation = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Confirmer la génération ?").setMessage(summary)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Générer", (dialog, which) -> generate(text)).create();
        // The dialog has its own window, so it needs FLAG_SECURE as well.
        confirmation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        confirmation.show();
    }

    /**
     * Throws unless the reply declares image/jpeg and carries an image string. The string length
     * is checked before decoding to limit memory use; the basic decoder rejects line breaks and
     * characters outside the alphabet with IllegalArgumentException, and the result must be 4
     * bytes to MAX_BYTES with JPEG start and end markers.
     */
    static byte[] jpeg(JSONObject result) throws Exception {
        if (!"image/jpeg".equals(result.optString("mime"))) {
            throw new IOException();
        }
        String value = result.getString("image");
        if (value.length() > 4 * 1024 * 1024) {
            throw new IOException();
        }
        byte[] data = Base64.getDecoder().decode(value);
        // A JPEG starts with the SOI marker (FF D8) and ends with the EOI marker (FF D9).
        if (data.length < 4 || data.length > MAX_BYTES
                || (data[0] & 0xff) != 0xff || (data[1] & 0xff) != 0xd8
                || (data[data.length - 2] & 0xff) != 0xff
                || (data[data.length - 1] & 0xff) != 0xd9) {
            throw new IOException();
        }
        return data;
    }

    /**
     * Rejects zero or negative sizes, sides above 8192 and more than 16 million pixels. For
     * example, 4000×3000: 4000 > 1280 gives 2, 4000 > 2560 gives 4, 4000 ≤ 5120 stops, so the
     * preview decodes at about 1000×750.
     */
    static int sample(int width, int height) throws IOException {
        if (width <= 0 || height <= 0 || width > 8192 || height > 8192
                || (long) width * height > 16_000_000L) {
            throw new IOException();
        }
        // Power-of-two downsampling until the longest side fits within 1280 px.
        int factor = 1;
        while (Math.max(width, height) > 1280 * factor) factor *= 2;
        return factor;
    }

    /**
     * The first pass reads only the header, so the size and MIME type are known before any pixels
     * are allocated; the second pass decodes at the reduced sample size, and a null bitmap becomes
     * an IOException.
     */
    static Bitmap preview(byte[] data) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (!"image/jpeg".equals(bounds.outMimeType)) {
            throw new IOException();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample(bounds.outWidth, bounds.outHeight);
        Bitmap result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (result == null) {
            throw new IOException();
        }
        return result;
    }

    private void generate(String text) {
        if (!same() || working || choosing) return;
        // Set on the UI thread before the task is queued, so a second tap in the meantime is
        // refused.
        working = true;
        show("Création en cours… Garde cette fenêtre ouverte.", false);
        worker.execute(() -> {
            try {
                if (!same()) return;
                JSONObject request = new JSONObject().put("token", state.token())
                        .put("question", text);
                JSONObject result;
                // The finally block records a usage timestamp whether run() returns or throws, but
                // only if the session is still the same. It writes System.nanoTime(), a monotonic
                // clock value, not wall-clock time, under the account-prefixed key.
                try {
                    result = AnimaClient.run(state, "image", request);
                } finally {
                    runOnUiThread(() -> { if (same()) state.p.edit()
                            .putLong(state.account + "imageUsage", System.nanoTime()).apply(); });
                }
                // Checked again because the session may have ended while the request was running.
                if (!same()) return;
                byte[] jpeg = jpeg(result);
                Bitmap next = preview(jpeg);
                // If the session ended during decoding, the new bytes are zeroed and the bitmap
                // recycled. Otherwise the old bytes are zeroed before the new array replaces them.
                runOnUiThread(() -> {
                    if (!same()) {
                        Arrays.fill(jpeg, (byte) 0);
                        next.recycle();
                        return;
                    }
                    if (original != null) Arrays.fill(original, (byte) 0);
                    original = jpeg;
                    image.setImageBitmap(next);
                    image.setVisibility(View.VISIBLE);
                    working = false;
                    show("Ton image est prête. Tu peux enregistrer l’original "
                            + "sous l’aperçu.", false);
                });
            } catch (Exception failure) {
                // A Failure with code "unsupported" gets a fixed explanation and other Failures
                // show their own message. Everything else, including JSON, Base64, size and
                // decoding errors, gets the generic connection and quota message.
                String message;
                if (failure instanceof AnimaClient.Failure) {
                    AnimaClient.Failure item = (AnimaClient.Failure) failure;
                    message = "unsupported".equals(item.code)
                            ? "La création d’images est indisponible avec cet accès "
                            + "GitHub Copilot. Vérifie ton offre et les autorisations "
                            + "du compte."
                            : item.getMessage();
                } else {
                    message = "Aucune nouvelle image reçue. Vérifie ta connexion et ton quota "
                            + "avant de relancer une demande.";
                }
                // working is reset on the UI thread; the note tells the user an earlier preview is
                // still shown.
                runOnUiThread(() -> {
                    working = false;
                    show(message + (original == null ? "" : " L’aperçu précédent est conservé."),
                            true);
                });
            }
        });
    }

    /**
     * ACTION_CREATE_DOCUMENT lets the user pick the folder and name; the suggested name ends with
     * the current time in milliseconds.
     */
    static Intent saveIntent() {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/jpeg").putExtra(Intent.EXTRA_TITLE, "Anima-"
                        + System.currentTimeMillis() + ".jpg");
    }

    private void choose() {
        if (!same() || working || choosing || original == null) return;
        // Set before launching so create and export are disabled while the picker is open. If no
        // app can handle the intent, the exception clears it again.
        choosing = true;
        update();
        try { startActivityForResult(saveIntent(), EXPORT); }
        catch (Exception e) {
            choosing = false;
            show("Aucun sélecteur de fichiers disponible.", true);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes and results that arrive when no pick is pending or the
        // session changed.
        if (request != EXPORT || !choosing || !same()) return;
        // Cleared before any branch, so cancel and error paths also enable the controls again.
        choosing = false;
        Uri uri = data == null ? null : data.getData();
        if (result != RESULT_OK) {
            show("Enregistrement annulé. Ton aperçu est conservé.", false);
            return;
        }
        // Only content URIs from the document provider are accepted.
        if (uri == null || !"content".equals(uri.getScheme()) || original == null) {
            show("Destination indisponible. Choisis un autre dossier.", true);
            return;
        }
        working = true;
        show("Enregistrement en cours…", false);
        // Refers to the same array as original. Nothing replaces original while working is true,
        // because generate() and choose() both refuse to start then.
        byte[] copy = original;
        worker.execute(() -> {
            try {
                if (!same()) return;
                // Mode "wt" truncates whatever the chosen document held. Writing in 64 KiB chunks
                // lets the session and interrupt checks run between chunks; a 3 MiB image takes 48
                // chunks.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException();
                    for (int offset = 0; offset < copy.length; offset += 65536) {
                        if (!same() || Thread.currentThread().isInterrupted()) {
                            throw new IOException();
                        }
                        output.write(copy, offset, Math.min(65536, copy.length - offset));
                    }
                }
                // Success is reported only after the stream has closed without error.
                runOnUiThread(() -> {
                    working = false;
                    show("Image enregistrée dans le dossier choisi.", false);
                });
            } catch (Exception failure) {
                // Any failure, including a stop between chunks, is reported as an unconfirmed
                // save.
                runOnUiThread(() -> {
                    working = false;
                    show("Enregistrement non confirmé. Vérifie le fichier avant "
                            + "de réessayer.", true);
                });
            }
        });
    }

    /**
     * Any preference change re-checks the session; the closed check skips events after clear() has
     * begun.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (!closed && !same()) { clear(); finish(); }
    }

    /**
     * Catches a session that ended while the screen was in the background, for example during the
     * file picker.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!same()) { clear(); finish(); }
    }

    @Override public void onBackPressed() {
        // With no preview and no request running there is nothing to lose, so the screen closes
        // straight away.
        if (original == null && !working) {
            finish();
            return;
        }
        confirmation = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("Quitter l’atelier ?")
                .setMessage("L’aperçu sera effacé du téléphone. Les fichiers "
                        + "déjà exportés resteront disponibles. Une demande déjà "
                        + "transmise peut être décomptée même si tu quittes.")
                .setNegativeButton("Rester", null)
                .setPositiveButton("Quitter", (dialog, which) -> finish()).create();
        confirmation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        confirmation.show();
    }

    /**
     * closed makes this run only once, whether called from a preference change, onResume or
     * onDestroy. Emptying the prompt fires the text watcher, but update() returns at once because
     * closed is already true.
     */
    private void clear() {
        if (closed) return;
        closed = true;
        worker.shutdownNow();
        if (state != null) state.p.unregisterOnSharedPreferenceChangeListener(this);
        if (confirmation != null) confirmation.dismiss();
        if (image != null) image.setImageDrawable(null);
        if (prompt != null) prompt.setText("");
        if (original != null) {
            Arrays.fill(original, (byte) 0);
            original = null;
        }
    }

    @Override protected void onDestroy() {
        // Clears before super.onDestroy() so the worker is stopped and the bytes are zeroed while
        // the views still exist.
        clear();
        super.onDestroy();
    }
}
