/*
 * Runs a full-screen chat assistant dialog over the current activity, with its views built in
 * code. go(target) clears the scrolling body and redraws one page: chat, guides, drafts, profile,
 * quota or GitHub. Questions are answered either from the offline guide library or through
 * AnimaClient on a background thread, and results come back through the main Handler. Shared state
 * lives in AnimaState: its JSON log is saved after a short delay, and it also keeps the thread,
 * turns and token. The generation counter drops stale replies, and the working flag allows one
 * request at a time. Dictation from AnimaVoice lands in the input as selectable versions, and
 * GitHub access is linked by a device code or a pasted token.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Dialog with the Material no-action-bar theme, stretched to match the parent window. Setup that
 * needs the dialog to be visible, such as registering the preference listener and drawing the
 * first page, waits for the show listener. Teardown happens in the dismiss listener, so every exit
 * path, including dismiss() from safe() or checkAccount(), runs the same cleanup.
 */
final class AnimaChat extends Dialog {
    /**
     * ARGB colour constants reused for accent text, progress tints and panel backgrounds; text and
     * borders take NativeChrome's, and the other colours in the file are written inline as signed
     * ints.
     */
    private static final int ICE = 0xff98e8ff;
    private static final int PAPER = 0xff1a1529;
    private static final int PINK = 0xfffface1;
    /**
     * Static so the guide asset is parsed once per process and shared by every later instance; the
     * constructor only loads it while the field is still null.
     */
    private static AnimaGuide library;
    private final Activity activity;
    private final AnimaState state;
    private final String screen;
    /**
     * Main-looper handler. Background threads post UI work through it, and it also carries the
     * delayed save and the GitHub poll, so removeCallbacksAndMessages(null) on dismiss cancels all
     * of them at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private JSONObject profile;
    /**
     * The most recent secondary dialog (sheet, confirmation, zoom, prompt). Each new one
     * overwrites the field, and only the one referenced at dismiss time is closed by the dismiss
     * listener.
     */
    private AlertDialog child;
    /**
     * Set first in the dismiss listener; current() reads it so callbacks that arrive after closing
     * do nothing.
     */
    private boolean closed;
    /**
     * Filled from the "live", "oauth" and "web" fields of the profile response; they decide what
     * the GitHub page shows and whether web mode can be chosen.
     */
    private boolean available;
    private boolean oauth;
    /**
     * True from call() until its posted result or failure runs; while set, call() refuses new
     * requests and the send button is disabled.
     */
    private boolean working;
    private boolean canWeb;
    /**
     * True while loadProfile's request is outstanding; it makes loadProfile single-flight and
     * feeds the status bar text.
     */
    private boolean checking;
    /**
     * remote chooses Copilot over the offline guides; web asks for web reading on the next
     * question only, because online() resets it.
     */
    private boolean remote;
    private boolean web;
    /**
     * Request counter. call() captures ++generation, and a result or streamed chunk is applied
     * only when the captured value still matches. Cancelling, disconnecting, clearing or switching
     * threads bumps it so in-flight replies are ignored.
     */
    private int generation;
    private String login = "";
    /**
     * Current page name. go() understands chat, drafts, github, guides, profile and quota;
     * article() and editDraft() set "guide" and "draft" themselves.
     */
    private String page = "chat";
    /**
     * Mirror of the draft editor's text, updated on every keystroke; the save, copy, browser and
     * PC actions read it instead of the view.
     */
    private String draft = "";
    private String search = "";
    /**
     * Device-flow state: pairCode is the short code shown to the user, deviceCode is sent when
     * polling, expires is an elapsedRealtime deadline in milliseconds and interval is the poll
     * delay in seconds.
     */
    private String pairCode = "";
    private String deviceCode = "";
    private long expires;
    private int interval;
    private final Typeface marker;
    private final Typeface display;
    private Bitmap avatar;
    private final LinearLayout root;
    private final TextView subtitle;
    private ImageButton speaker;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout composer;
    private final LinearLayout meter;
    private LinearLayout dictationBar;
    private final EditText input;
    private ImageButton mic;
    private final TextView send;
    private final TextView modeLabel;
    private AnimaVoice voice;
    /**
     * Separate counter for quota reads, so a newer refreshQuota makes an older thread's result be
     * discarded.
     */
    private int quotaGeneration;
    private boolean readingQuota;
    /**
     * Quota entries from the last successful read, capped at 12. quotaAt holds the HH:mm time of
     * the read, and quotaProblem holds the failure text shown when the list is empty.
     */
    private JSONArray quotas = new JSONArray();
    private String quotaAt = "";
    private String quotaProblem = "";

    AnimaChat(Activity owner) throws Exception {
        super(owner, android.R.style.Theme_Material_NoActionBar);
        activity = owner;
        // screen is the activity's section key. It ranks guide search results, is sent with every
        // question, and decides whether "Comprendre cet écran" is offered.
        screen = AnimaDock.screen(activity);
        state = new AnimaState(owner);
        if (library == null) {
            library = new AnimaGuide(AnimaGuide.asset(owner, "anima/knowledge.json"));
        }
        profile = state.profile();
        login = state.login();
        // Copilot mode is the default only when a GitHub login is stored and the log does not say
        // "local"; with no login the chat always starts offline.
        remote = !login.isEmpty() && !state.log.optBoolean("local");
        marker = Typeface.createFromAsset(owner.getAssets(), "shell/marker.woff2");
        display = Typeface.createFromAsset(owner.getAssets(), "shell/anton.woff2");
        // Decoded once and reused for the empty-chat portrait and every answer header, so bubbles
        // do not reopen the asset.
        try (InputStream stream = owner.getAssets().open("anima/avatar.webp")) {
            avatar = BitmapFactory.decodeStream(stream);
        }

        root = NativeChrome.stack(owner);
        root.setBackground(NativeChrome.gradient(owner, -15266270, -16053998, 0, 0));
        // Keeps the autofill service away from the whole tree, including the message field and the
        // token prompt.
        root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        Window window = Objects.requireNonNull(getWindow());
        // FLAG_SECURE keeps the chat out of screenshots, screen recording and non-secure displays;
        // every secondary dialog below sets the same flag on its own window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // From API 35 windows are drawn edge to edge, so the root is padded by the system bars,
        // cutout and keyboard insets. Below 35 no padding is applied and SOFT_INPUT_ADJUST_RESIZE
        // shrinks the window instead.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 35) {
                Insets keyboard = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(keyboard.left, keyboard.top, keyboard.right, keyboard.bottom);
            }
            return insets;
        });

        var bar = NativeChrome.row(owner);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        pad(bar, 9, 5);
        root.addView(bar);
        icon(bar, "☰", "Menu Anima", this::allTools);
        var title = NativeChrome.stack(owner);
        pad(title, 7, 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line(title, "Anima", 21, NativeChrome.INK, false, 0).setTypeface(marker);
        subtitle = line(title, "", 12, -2769441, false, 0);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        speaker = voiceButton(bar, "Mode vocal", this::speakerTap);
        icon(bar, "×", "Fermer Anima", this::leave);

        // Status row: a small spinner plus a polite live-region text, so screen readers announce
        // progress and notices without taking focus. showActivity() decides its content and
        // visibility.
        activityBar = NativeChrome.row(owner);
        activityBar.setGravity(Gravity.CENTER_VERTICAL);
        pad(activityBar, 15, 5);
        spinner = new ProgressBar(owner, null, android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(PINK));
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        activityBar.addView(spinner, dp(22), dp(22));
        activityBar.setVisibility(View.GONE);
        root.addView(activityBar);
        status = NativeChrome.text(owner, "", 14, ICE, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        pad(status, 9, 4);
        status.setMaxLines(3);
        activityBar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        scroll = new ScrollView(owner);
        scroll.setFillViewport(true);
        body = NativeChrome.stack(owner);
        body.setGravity(Gravity.TOP);
        body.setPadding(dp(16), 0, dp(16), dp(20));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        composer = NativeChrome.stack(owner);
        pad(composer, 12, 8);
        root.addView(composer);
        var modeRow = NativeChrome.row(owner);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        composer.addView(modeRow);
        modeLabel = NativeChrome.text(owner, "", 13, -2439178, true);
        modeLabel.setMinHeight(dp(44));
        modeLabel.setGravity(Gravity.CENTER_VERTICAL);
        modeLabel.setFocusable(true);
        // Without a login the mode label leads to the GitHub page instead of the mode list,
        // because every mode except offline guides needs a linked account.
        modeLabel.setOnClickListener(v -> {
            if (login.isEmpty()) {
                go("github");
            } else {
                modes();
            }
        });
        pad(modeLabel, 7, 0);
        modeRow.addView(modeLabel);
        meter = NativeChrome.stack(owner);
        meter.setFocusable(true);
        meter.setGravity(Gravity.CENTER_VERTICAL);
        meter.setMinimumHeight(dp(44));
        pad(meter, 7, 0);
        // The compact quota meter sits beside the mode label and opens the detailed quota page
        // when tapped.
        meter.setOnClickListener(v -> go("quota"));
        modeRow.addView(meter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Holds the "Versions" and "Relire avec l'IA" shortcuts after dictation; showVersions()
        // fills it and hides it when it is empty.
        dictationBar = NativeChrome.row(owner);
        dictationBar.setVisibility(View.GONE);
        composer.addView(dictationBar);

        var inputRow = NativeChrome.row(owner);
        inputRow.setGravity(Gravity.BOTTOM);
        inputRow.setBackground(NativeChrome.surface(owner, -14608081, -10401917, 27));
        pad(inputRow, 5, 5);
        composer.addView(inputRow);
        icon(inputRow, "+", "Ouvrir les outils Anima", this::allTools);
        // The text restored from the log's "input" key is set before the watcher is attached, so
        // restoring does not immediately schedule a save or clear versions. The field accepts at
        // most 6000 chars.
        input = edit("Écrire à Anima…", state.log.optString("input"), 6000, true);
        input.setMaxLines(5);
        input.setBackground(null);
        pad(input, 4, 11);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Fires on every change, including programmatic setText. A manual edit throws away the
        // dictation versions unless applyVersion() is the one writing; each change is stored in
        // the log and saved through the 400 ms debounce.
        watch(input, value -> {
            if (!applyingVersion) {
                clearVersions();
            }
            try {
                state.log.put("input", value);
                delayed();
            } catch (JSONException ignored) {}
        });
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Tapping the mic cancels the pending voice follow-up and hides the keyboard before
        // toggling dictation, so the recogniser does not compete with typing.
        mic = voiceButton(inputRow, "Dicter un message", () -> {
            awaitingQuestion = false;
            keyboardOff();
            voice.toggleDictation();
        });
        // Long press opens the dictation settings only when not listening; returning true consumes
        // the event so the normal tap action does not also run.
        mic.setOnLongClickListener(v -> {
            if (!voice.listening()) {
                voice.chooseDictation();
            }
            return true;
        });
        // Goes through safe(), so an exception in ask() shows the generic unavailable message
        // instead of crashing.
        send = icon(inputRow, "↑", "Envoyer le message", this::ask);
        send.setTextSize(27);
        send.setTextColor(-15135704);
        send.setBackground(NativeChrome.feedback(owner,
                NativeChrome.gradient(owner, -3693825, -23329, 0, 24), 24));

        // On a short dialog (keyboard open), fewer input lines; on a very short one, hide the secondary chrome.
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            // Example with a density of 2: a 700 px content height is 350 dp, which is compact but
            // not collapsed, so the input and status use one line and the top bar stays. At 240 dp
            // the top bar, meter and mode label are also hidden. The setMaxLines guards avoid
            // extra relayouts.
            final int height = (bottom - top) - root.getPaddingBottom() - root.getPaddingTop();
            final boolean compact = height < dp(395);
            final boolean collapsed = height < dp(260);
            if (input.getMaxLines() != (compact ? 1 : 5)) {
                input.setMaxLines(compact ? 1 : 5);
            }
            bar.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            meter.setVisibility(!collapsed && !login.isEmpty() ? View.VISIBLE : View.GONE);
            modeLabel.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            if (status.getMaxLines() != (compact ? 1 : 3)) {
                status.setMaxLines(compact ? 1 : 3);
            }
        });

        // Every callback checks current() before touching views, because the recogniser and speech
        // engine can report after the dialog is closed or the account changes.
        voice = new AnimaVoice(owner, state, new AnimaVoice.Listener() {
            @Override
            public List<String> bias() {
                return current()
                        ? AnimaDictation.bias(state.origin, profile.optString("profession"), dictionary())
                        : Collections.emptyList();
            }

            @Override
            public void partial(String text) {
                if (current() && page.equals("chat")) {
                    String shown = text.trim();
                    // Long partial results keep only their tail. A 200-char partial shows "…" plus
                    // the last 145 chars, so the words being spoken stay visible within the
                    // three-line status.
                    if (shown.length() > 145) {
                        shown = "…" + shown.substring(shown.length() - 145);
                    }
                    say(shown.isEmpty() ? "" : "Dictée en cours  ·  " + shown);
                }
            }

            @Override
            public void dictated(String text) {
                // A single final result is passed on as a one-item alternatives list without
                // confidences, so dictation has one insertion path.
                alternatives(Collections.singletonList(text), null, "");
            }

            @Override
            public void alternatives(List<String> texts, float[] confidences, String hint) {
                if (current() && page.equals("chat")) {
                    // AnimaDictation.choices ranks and corrects the alternatives with the user's
                    // vocabulary; insertVersions then turns each one into a full candidate text.
                    insertVersions(AnimaDictation.choices(texts, confidences, hint, dictionary()));
                }
            }

            @Override
            public void status(String message) {
                if (current()) {
                    say(message);
                }
            }

            @Override
            public void changed() {
                if (current()) {
                    voiceUI();
                }
            }

            @Override
            public void interrupted() {
                // An interruption ends both the one-shot wait for a question and the
                // per-discussion follow mode, so the mic does not reopen later.
                awaitingQuestion = false;
                followQuestions = false;
                if (current()) {
                    voiceUI();
                }
            }

            @Override
            public void answerFinished() {
                // The flag is read and reset synchronously. The posted check then reopens the mic
                // only if follow mode and auto-read are still on, the chat page is idle and empty,
                // the window has focus and the voice engine can listen.
                boolean awaiting = awaitingQuestion;
                awaitingQuestion = false;
                if (awaiting) {
                    main.post(() -> {
                        if (current() && followQuestions && voice.autoRead() && page.equals("chat")
                                && !working && input.length() == 0
                                && root.hasWindowFocus() && voice.canListenNow()) {
                            voice.listenAgain();
                        }
                    });
                }
            }
        });
        // First icon and status pass, after voice exists, since voiceUI() returns early while
        // voice is null.
        voiceUI();

        setContentView(root);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(false);
        // The preference listener is registered only while shown and removed on dismiss. The chat
        // is drawn, the profile is fetched only for a connected account, and the quota is always
        // refreshed, which just clears the meter when there is no login.
        setOnShowListener(shown -> {
            state.p.registerOnSharedPreferenceChangeListener(identityChanged);
            go("chat");
            if (state.connected) {
                loadProfile();
            }
            refreshQuota();
        });
        // Order matters. closed is set first so queued callbacks see !current(); the generation
        // bump orphans any running request; clearing the handler drops the pending debounced save
        // and GitHub poll; and save() then writes synchronously so nothing typed is lost.
        setOnDismissListener(stopped -> {
            closed = true;
            voice.close();
            generation++;
            main.removeCallbacksAndMessages(null);
            state.p.unregisterOnSharedPreferenceChangeListener(identityChanged);
            if (child != null) {
                child.dismiss();
            }
            save();
        });
    }

    /**
     * Kept in a field so the same listener instance is passed to register and unregister; a fresh
     * this::changed would be a different object and unregistering it would remove nothing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener identityChanged = this::changed;

    /**
     * Any preference change first re-checks that the account is still active and closes the dialog
     * otherwise. Keys are namespaced by state.scope and state.account, so only this portal's tier
     * and this account's image usage trigger a subtitle or quota refresh.
     */
    private void changed(SharedPreferences prefs, String key) {
        checkAccount();
        if (current() && (state.scope + "tier").equals(key)) {
            subtitle.setText(state.portalLabel());
        }
        if (current() && (state.account + "imageUsage").equals(key)) {
            refreshQuota();
        }
    }

    private void checkAccount() {
        if (!state.active()) {
            dismiss();
        }
    }

    /**
     * False once the dialog is closed, the account is inactive, or the owning activity is
     * finishing or destroyed; every async result checks it before touching views.
     */
    private boolean current() {
        return !closed && state.active() && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Wraps all user actions. When the context is gone it dismisses instead of acting, and any
     * exception becomes a neutral status message, so handlers never throw into the framework.
     */
    private void safe(Task task) {
        if (!current()) {
            dismiss();
            return;
        }
        try {
            task.run();
        } catch (Exception ignored) {
            say("Cette opération est indisponible. Vérifiez votre connexion et réessayez.");
        }
    }

    private int dp(int value) {
        return NativeChrome.dp(activity, value);
    }
    private void pad(View view, int x, int y) {
        view.setPadding(dp(x), dp(y), dp(x), dp(y));
    }

    /**
     * Appends a full-width, content-height child with a top margin in dp and returns it typed, so
     * callers can keep configuring it.
     */
    private <T extends View> T put(LinearLayout parent, T view, int top) {
        var params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(view, params);
        return view;
    }

    private TextView line(LinearLayout parent, String text, int size, int color, boolean strong, int top) {
        var view = NativeChrome.text(activity, text, size, color, strong);
        view.setLineSpacing(0, 1.14f);
        return put(parent, view, top);
    }

    private TextView title(LinearLayout parent, String text) {
        var view = line(parent, text, 26, NativeChrome.INK, false, 9);
        view.setTypeface(display);
        return view;
    }

    /**
     * Always appends to body, never to another container; active chooses the highlighted gradient.
     */
    private LinearLayout panel(boolean active) {
        var panel = NativeChrome.stack(activity);
        pad(panel, 16, 15);
        panel.setBackground(active
                ? NativeChrome.gradient(activity, -12045211, -13623222, -9415547, 18)
                : NativeChrome.gradient(activity, -14542801, PAPER, NativeChrome.BORDER, 18));
        return put(body, panel, 12);
    }

    /**
     * Buttons and chips route through safe(), so a Task that throws only shows the status message.
     */
    private TextView button(LinearLayout parent, String label, boolean primary, Task action) {
        var button = NativeChrome.action(activity, label, primary);
        button.setTextSize(15);
        button.setMinHeight(dp(46));
        button.setOnClickListener(v -> safe(action));
        return put(parent, button, 9);
    }

    private TextView chip(LinearLayout parent, String label, Task action) {
        var chip = NativeChrome.action(activity, label, false);
        chip.setTextSize(14);
        chip.setOnClickListener(v -> safe(action));
        var params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(7));
        parent.addView(chip, params);
        return chip;
    }

    /**
     * Builds every text field. Instance-state saving, autofill and personalised keyboard learning
     * are off, max caps the length in chars through a LengthFilter, and the caret starts at the
     * end of value.
     */
    private EditText edit(String hint, String value, int max, boolean multiline) {
        var edit = new EditText(activity);
        edit.setSaveEnabled(false);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setTextSize(16);
        edit.setTextColor(NativeChrome.INK);
        edit.setHintTextColor(NativeChrome.MUTED);
        edit.setHint(hint);
        edit.setContentDescription(hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                : 0));
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        edit.setText(value);
        edit.setSelection(edit.length());
        edit.setBackground(NativeChrome.surface(activity, -15725540, -9612923, 14));
        pad(edit, 13, 11);
        edit.setMinHeight(dp(48));
        return edit;
    }

    /**
     * Only afterTextChanged reports, with the complete new text.
     */
    private void watch(EditText edit, Consumer<String> change) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                change.accept(s.toString());
            }
        });
    }

    private TextView status;
    private ProgressBar spinner;
    private LinearLayout activityBar;
    private String notice = "";

    /**
     * Stores the notice and redraws the status row; say("") clears it, which many page changes do
     * first.
     */
    private void say(String message) {
        notice = message;
        showActivity();
    }

    /**
     * Message priority is working, then listening, then the notice, then the quota read, then the
     * profile check. The spinner follows busy, but the whole row is hidden whenever the chosen
     * message is empty. The null check covers calls made before the constructor has created these
     * views.
     */
    private void showActivity() {
        if (activityBar == null || status == null) {
            return;
        }
        final boolean listening = voice != null && voice.listening();
        final boolean busy = working || listening || readingQuota || checking;
        final String message;
        if (working) {
            message = pendingLabel;
        } else if (listening) {
            message = notice.isEmpty() ? "Écoute en cours…" : notice;
        } else if (!notice.isEmpty()) {
            message = notice;
        } else if (readingQuota) {
            message = "Actualisation du solde…";
        } else if (checking) {
            message = "Chargement du profil…";
        } else {
            message = "";
        }
        spinner.setVisibility(busy ? View.VISIBLE : View.GONE);
        // Skips setText when the text is unchanged, so repeated refreshes do not reset the
        // live-region text.
        if (!message.contentEquals(status.getText())) {
            status.setText(message);
        }
        activityBar.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void save() {
        try {
            // Writes only while the account is active, so a switched or removed account is not
            // written with this dialog's log.
            if (state.active()) {
                state.save();
            }
        } catch (Exception ignored) {
            say("Enregistrement local indisponible.");
        }
    }
    /**
     * One Runnable instance so removeCallbacks can cancel it. delayed() restarts a 400 ms timer:
     * ten keystrokes 100 ms apart lead to a single save 400 ms after the last one.
     */
    private final Runnable persist = this::save;
    private void delayed() {
        main.removeCallbacks(persist);
        main.postDelayed(persist, 400);
    }

    private void keyboardOff() {
        activity.getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
    }
    
    private void bottom() {
        // Posted so the scroll happens after the new bubbles are laid out and body.getHeight() is
        // final.
        scroll.post(() -> scroll.scrollTo(0, body.getHeight()));
    }

    /**
     * Text glyph as a 48 dp square touch target, with a tooltip and content description from the
     * same label.
     */
    private TextView icon(LinearLayout parent, String label, String description, Task action) {
        var view = NativeChrome.text(activity, label, 25, NativeChrome.INK, false);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setContentDescription(description);
        view.setTooltipText(description);
        view.setFocusable(true);
        view.setBackground(NativeChrome.feedback(activity,
                NativeChrome.surface(activity, 0, 0, 24), 24));
        view.setOnClickListener(v -> safe(action));
        parent.addView(view, dp(48), dp(48));
        return view;
    }

    /**
     * Builds a bottom sheet and stores it in child. It hides the keyboard, wraps the content in a
     * ScrollView and applies FLAG_SECURE. Size and offset are set after show(), when window
     * attributes take effect. Width is min(490 dp, screen width minus 20 dp); on a 360 dp wide
     * screen that gives 340 dp. Callers add options to the returned layout.
     */
    private LinearLayout sheet(String heading) {
        keyboardOff();
        var scrollView = new ScrollView(activity);
        var layout = NativeChrome.stack(activity);
        pad(layout, 14, 12);
        layout.setBackground(NativeChrome.gradient(activity, -14149062, -15528160, -10468232, 22));
        scrollView.addView(layout);
        var head = NativeChrome.row(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(head);
        var text = NativeChrome.text(activity, heading, 19, NativeChrome.INK, true);
        pad(text, 7, 0);
        head.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        icon(head, "×", "Fermer le menu", () -> child.dismiss());
        child = new AlertDialog.Builder(activity).create();
        child.setView(scrollView, 0, 0, 0, 0);
        var sheetWindow = Objects.requireNonNull(child.getWindow());
        sheetWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        sheetWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sheetWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        child.show();
        int width = Math.min(dp(490), activity.getResources().getDisplayMetrics().widthPixels - dp(20));
        sheetWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        var params = sheetWindow.getAttributes();
        params.y = dp(10);
        sheetWindow.setAttributes(params);
        return layout;
    }

    /**
     * owner captures the sheet being built, so a row always closes its own sheet even after child
     * points elsewhere. The action runs only if the dialog is still current, and through safe().
     */
    private void option(LinearLayout parent, String mark, String label, Task action) {
        var row = NativeChrome.row(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(49));
        row.setFocusable(true);
        row.setBackground(NativeChrome.feedback(activity,
                NativeChrome.surface(activity, 1144203591, 0, 13), 13));
        put(parent, row, 4);
        var bullet = NativeChrome.text(activity, mark, 19, -1658113, false);
        bullet.setGravity(Gravity.CENTER);
        bullet.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(bullet, dp(44), dp(44));
        var text = NativeChrome.text(activity, label, 16, NativeChrome.INK, false);
        pad(text, 3, 9);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var owner = child;
        row.setOnClickListener(v -> {
            owner.dismiss();
            if (current()) {
                safe(action);
            }
        });
    }

    private ImageButton voiceButton(LinearLayout row, String description, Task action) {
        var button = new ImageButton(activity);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        pad(button, 11, 11);
        button.setBackground(NativeChrome.feedback(activity,
                NativeChrome.surface(activity, 0, 0, 24), 24));
        button.setContentDescription(description);
        button.setOnClickListener(view -> safe(action));
        row.addView(button, dp(48), dp(48));
        return button;
    }

    /**
     * Syncs the mic and speaker icons, tints and descriptions with the voice engine. Sending is
     * disabled and faded to half alpha while a request runs or dictation listens.
     */
    private void voiceUI() {
        showActivity();
        if (voice == null) {
            return;
        }
        boolean listening = voice.listening();
        boolean speaking = voice.speaking();
        boolean autoRead = voice.autoRead();
        mic.setImageResource(listening ? R.drawable.voice_stop : R.drawable.voice_mic);
        mic.setColorFilter(listening ? PINK : NativeChrome.INK);
        mic.setContentDescription(listening ? "Terminer la dictée" : "Dicter un message");
        mic.setTooltipText(mic.getContentDescription());
        speaker.setImageResource(speaking ? R.drawable.voice_stop : R.drawable.voice_speaker);
        speaker.setColorFilter(speaking ? PINK : autoRead ? ICE : NativeChrome.MUTED);
        speaker.setBackground(NativeChrome.feedback(activity,
                NativeChrome.surface(activity, autoRead ? -13623228 : 0, autoRead ? -9418613 : 0, 24), 24));
        speaker.setContentDescription(speaking ? "Arrêter la lecture"
                : "Mode vocal " + (autoRead ? "activé" : "désactivé"));
        speaker.setTooltipText(speaker.getContentDescription());
        send.setEnabled(!working && !listening);
        send.setAlpha(!working && !listening ? 1.0f : 0.5f);
    }

    /**
     * Per-portal vocabulary text from the log; it biases dictation and corrects recognised
     * alternatives.
     */
    private String dictionary() {
        return state.log.optString("vocabulary", "");
    }

    private void editVocabulary() {
        keyboardOff();
        var layout = NativeChrome.stack(activity);
        pad(layout, 18, 12);
        layout.setBackgroundColor(PAPER);
        line(layout, "Ajoutez un nom par ligne. Pour corriger une confusion habituelle, écrivez les deux formes avec le signe =.",
                15, NativeChrome.INK, false, 0);
        line(layout, "Exemple\nZinguerie Dupont\nO vé ache = OVH", 15, ICE, false, 8);
        var words = edit("Vos mots et corrections", dictionary(), 5300, true);
        words.setMinLines(3);
        words.setMaxLines(7);
        put(layout, words, 12);
        line(layout, "40 lignes maximum. Ces mots sont propres à ce portail. Le moteur de dictée peut recevoir les termes suggérés. Évitez les informations confidentielles.",
                13, NativeChrome.MUTED, false, 8);
        var scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        // The positive button is given null here and its listener is replaced after show(), so
        // invalid input leaves the dialog open with an error instead of the default auto-dismiss.
        child = new AlertDialog.Builder(activity)
                .setTitle("Mon vocabulaire")
                .setView(scrollView)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Enregistrer", null)
                .create();
        Objects.requireNonNull(child.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        child.show();
        var dialog = child;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> safe(() -> {
            String value = words.getText().toString().trim();
            try {
                // Used only as a validator: it throws IllegalArgumentException on a malformed
                // line, and the raw trimmed text is what gets stored.
                AnimaDictation.vocabulary(value);
            } catch (IllegalArgumentException invalid) {
                words.setError("Vérifiez les lignes. Un mot ou une expression de 64 caractères maximum de chaque côté du signe =.");
                return;
            }
            // Re-checked after validation because the account may have changed while the dialog
            // was open; nothing is written then.
            if (!current()) {
                return;
            }
            state.log.put("vocabulary", value);
            state.save();
            dialog.dismiss();
            say("Vocabulaire enregistré pour ce portail.");
        }));
    }

    private void modes() {
        var labels = new ArrayList<>(Arrays.asList(
                "Guides hors connexion",
                "GitHub Copilot",
                "Copilot avec lecture du Web",
                "Mon métier",
                "Mes brouillons"));
        // Item positions carry the meaning: 0 offline guides, 1 Copilot, 2 Copilot with web, 3
        // trade profile, 4 drafts. Choices 1 and 2 need a login, and 2 also needs the service's
        // web flag. Picking a mode persists the "local" flag right away.
        child = new AlertDialog.Builder(activity).setTitle("Comment vous aider ?")
                .setItems(labels.toArray(new String[0]), (dialog, index) -> safe(() -> {
                    if (index == 3) {
                        go("profile");
                        return;
                    }
                    if (index == 4) {
                        go("drafts");
                        return;
                    }
                    if (index > 0 && login.isEmpty()) {
                        go("github");
                        return;
                    }
                    if (index == 2 && !canWeb) {
                        say("La lecture du Web est indisponible pour le moment.");
                        return;
                    }
                    remote = index > 0;
                    web = index == 2;
                    state.log.put("local", !remote);
                    save();
                    update();
                    say(web ? "Anima pourra consulter des pages publiques pour cette question. N’indiquez aucun lien privé." : "");
                })).show();
    }

    /**
     * Rebuilds only the chat content, without resetting scroll or notice the way go() does.
     */
    private void conversationRefresh() {
        body.removeAllViews();
        conversation();
        update();
    }

    private String pendingLabel = "";
    private String partialAnswer = "";
    private TextView liveAnswer;

    private void update() {
        subtitle.setText(state.portalLabel());
        composer.setVisibility(page.equals("chat") ? View.VISIBLE : View.GONE);
        // For example remote with web gives "Copilot + Web  ⌄"; offline with no login gives
        // "Connexion IA  ⌄", which the click handler turns into the GitHub page.
        modeLabel.setText((remote ? web ? "Copilot + Web" : "Copilot"
                                : login.isEmpty() ? "Connexion IA" : "Hors ligne") + "  ⌄");
        voiceUI();
    }

    /**
     * Puts text into the composer with the caret at the end and returns to the chat; used by
     * "Modifier" on a user bubble and the guide question button.
     */
    private void prompt(String text) {
        input.setText(text);
        input.setSelection(input.length());
        go("chat");
        input.requestFocus();
    }

    /**
     * The stream text is always kept in partialAnswer, so a chat redraw during the request can
     * show it again. The header and text view are created once per request (call() nulls
     * liveAnswer) and again whenever body was cleared, detected by the parent check.
     */
    private void previewAnswer(String answer) {
        partialAnswer = answer;
        if (!page.equals("chat")) {
            return;
        }
        if (liveAnswer == null || liveAnswer.getParent() != body) {
            line(body, "Anima", 16, PINK, true, 8);
            liveAnswer = line(body, "", 17, NativeChrome.INK, false, 9);
            liveAnswer.setLineSpacing(0, 1.21f);
        }
        pendingLabel = "Anima rédige…";
        showActivity();
        liveAnswer.setText(readable(answer));
    }

    private void conversation() {
        var history = state.turns();
        // An empty history centres a welcome block, with a connect button when no login exists.
        // Otherwise turns are drawn in order and any in-progress streamed answer is appended at
        // the end.
        body.setGravity(history.length() == 0 ? Gravity.CENTER_VERTICAL : Gravity.TOP);
        if (history.length() == 0) {
            var portrait = new ImageView(activity);
            portrait.setImageBitmap(avatar);
            var portraitParams = new LinearLayout.LayoutParams(dp(82), dp(82));
            portraitParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(portrait, portraitParams);
            line(body, "Comment puis-je vous aider ?", 25, NativeChrome.INK, true, 17)
                    .setGravity(Gravity.CENTER);
            if (login.isEmpty()) {
                line(body, "Reliez votre compte GitHub pour discuter avec Anima.", 16,
                                NativeChrome.MUTED, false, 10)
                        .setGravity(Gravity.CENTER);
                var connect = button(body, "Connecter GitHub Copilot", true,
                        () -> go("github"));
                var connectParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                connectParams.gravity = Gravity.CENTER_HORIZONTAL;
                connectParams.topMargin = dp(18);
                connect.setLayoutParams(connectParams);
            }
            return;
        }
        for (var index = 0; index < history.length(); index++) {
            bubble(history.optJSONObject(index));
        }
        if (working && !partialAnswer.isEmpty()) {
            previewAnswer(partialAnswer);
        }
        bottom();
    }

    private void copy(String text) {
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("Anima", text));
        // From Android 13 the system shows its own clipboard confirmation, so the toast is only
        // shown on older versions.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(activity, "Texte copié", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders a small Markdown subset line by line. A line starting with ``` toggles code mode and
     * is dropped; code lines are monospace. "# " to "###### " headings lose the marks and become
     * bold at 1.09×, "- " or "* " bullets become "•  ", and **x** becomes bold x. For example "-
     * voir **devis**" shows "•  voir devis" with devis bold. split(-1) keeps trailing empty lines,
     * and an unclosed fence keeps the rest monospace.
     */
    private CharSequence readable(String source) {
        var value = new SpannableStringBuilder();
        var bold = Pattern.compile("\\*\\*([^*\\n]+)\\*\\*");
        boolean code = false;
        var lines = source.split("\\n", -1);
        for (var raw : lines) {
            if (raw.startsWith("```")) {
                code = !code;
                continue;
            }
            if (value.length() > 0) {
                value.append('\n');
            }
            var start = value.length();
            if (code) {
                value.append(raw);
                value.setSpan(new TypefaceSpan("monospace"), start, value.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                continue;
            }
            var heading = raw.matches("^#{1,6}\\s+.+");
            var text = raw.replaceFirst("^#{1,6}\\s+", "").replaceFirst("^([-*])\\s+", "•  ");
            Matcher match = bold.matcher(text);
            int cursor = 0;
            while (match.find()) {
                value.append(text, cursor, match.start());
                var marked = value.length();
                value.append(match.group(1));
                value.setSpan(new StyleSpan(Typeface.BOLD), marked, value.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cursor = match.end();
            }
            value.append(text, cursor, text.length());
            if (heading) {
                value.setSpan(new StyleSpan(Typeface.BOLD), start, value.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                value.setSpan(new RelativeSizeSpan(1.09f), start, value.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return value;
    }

    /**
     * User turns are drawn as right-aligned selectable cards with an edit link. Answers get an
     * avatar header, rendered Markdown, copy, optional sources and an options menu. Null entries
     * in the history are skipped.
     */
    private void bubble(JSONObject turn) {
        if (turn == null) {
            return;
        }
        var text = turn.optString("text");
        if (turn.optBoolean("user")) {
            var row = NativeChrome.stack(activity);
            row.setGravity(Gravity.END);
            row.setPadding(dp(40), 0, 0, 0);
            put(body, row, 19);
            var card = NativeChrome.text(activity, text, 17, NativeChrome.INK, false);
            card.setLineSpacing(0, 1.12f);
            pad(card, 16, 12);
            card.setBackground(NativeChrome.gradient(activity, -10470773, -12179613, -8366433, 21));
            card.setTextIsSelectable(true);
            row.addView(card, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A shared page address is shown under the message; otherwise a turn flagged reviewed
            // is labelled as a shared excerpt.
            var shared = turn.optString("analysisUrl");
            if (!shared.isEmpty()) {
                line(row, shared, 13, ICE, false, 5);
            } else if (turn.optBoolean("reviewed")) {
                line(row, "Extrait partagé", 13, ICE, false, 5);
            }
            card.setContentDescription("Vous. " + text);
            var edit = NativeChrome.text(activity, "Modifier", 12, NativeChrome.MUTED, false);
            edit.setGravity(Gravity.CENTER);
            edit.setMinHeight(dp(44));
            pad(edit, 9, 0);
            edit.setOnClickListener(v -> prompt(text));
            row.addView(edit, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        var row = NativeChrome.stack(activity);
        put(body, row, 8);
        var head = NativeChrome.row(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(head);
        var mark = new ImageView(activity);
        mark.setImageBitmap(avatar);
        head.addView(mark, dp(28), dp(28));
        var name = NativeChrome.text(activity, "Anima", 16, -1066753, true);
        pad(name, 8, 0);
        head.addView(name);
        var card = line(row, "", 17, NativeChrome.INK, false, 9);
        card.setText(readable(text));
        card.setLineSpacing(0, 1.21f);
        card.setTextIsSelectable(true);
        var tools = NativeChrome.row(activity);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        put(row, tools, 2);
        var copy = NativeChrome.text(activity, "Copier", 13, NativeChrome.MUTED, false);
        pad(copy, 6, 0);
        copy.setMinHeight(dp(46));
        copy.setGravity(Gravity.CENTER);
        copy.setOnClickListener(v -> copy(text));
        tools.addView(copy);
        var sources = turn.optJSONArray("sources");
        if (sources != null && sources.length() > 0) {
            var source = NativeChrome.text(activity, "Sources", 13, ICE, false);
            pad(source, 12, 0);
            source.setMinHeight(dp(46));
            source.setGravity(Gravity.CENTER);
            source.setOnClickListener(v -> sourceMenu(sources));
            tools.addView(source);
        }
        icon(tools, "⋯", "Options de la réponse", () -> replyTools(turn));
        var shared = turn.optString("reviewUrl");
        // The review button appears only when the stored address equals its public form from
        // AnimaAnalysis.publicUrl. Tapping it stores the analysis objective first, so fromBrowser
        // can reuse it when the excerpt comes back.
        if (!shared.isEmpty() && shared.equals(AnimaAnalysis.publicUrl(shared))) {
            button(row, "Ouvrir la page pour choisir un extrait", false, () -> {
                state.log.put("objective", turn.optString("objective"));
                browse(shared, "");
            });
        }
    }

    /**
     * Lists at most the first 8 entries, skipping nulls and any address AnimaClient.link rejects,
     * and shows the title with the host on a second line. Opening one still goes through the
     * reviewLink confirmation.
     */
    private void sourceMenu(JSONArray sources) {
        var layout = sheet("Sources");
        for (var i = 0; i < Math.min(8, sources.length()); i++) {
            var source = sources.optJSONObject(i);
            if (source == null) {
                continue;
            }
            var url = source.optString("url");
            if (AnimaClient.link(url)) {
                option(layout, "↗", source.optString("title") + "\n" + URI.create(url).getHost(),
                        () -> reviewLink(url, ""));
            }
        }
    }

    /**
     * Options for one answer: listen, edit as a draft, save to memory, send to the PC when
     * allowed, up to 5 distinct links found in the text, and its related guides.
     */
    private void replyTools(JSONObject turn) {
        var text = turn.optString("text");
        var layout = sheet("Cette réponse");
        option(layout, "▷", "Écouter cette réponse", () -> {
            awaitingQuestion = false;
            voice.read(spokenText(text));
        });
        option(layout, "✎", "Modifier comme brouillon", () -> draft(text));
        option(layout, "◇", "Garder en mémoire", () -> AnimaMemory.edit(activity, state, text));
        if (canPC()) {
            option(layout, "↗", "Confier au PC", () -> transfer(text));
        }
        var matcher = Pattern.compile("https://[^\\s<>\"\\[\\]]+").matcher(text);
        var links = new LinkedHashSet<String>();
        // Stops after 5 accepted links. Trailing punctuation and closing brackets are trimmed, so
        // a link followed by ")." keeps only the address. LinkedHashSet drops repeats while
        // keeping first-seen order.
        while (matcher.find() && links.size() < 5) {
            var link = matcher.group().replaceFirst("[.,;:!?)}»]+$", "");
            if (AnimaBrowser.safe(link) && links.add(link)) {
                option(layout, "↗", "Ouvrir " + URI.create(link).getHost(), () -> reviewLink(link, ""));
            }
        }
        var first = true;
        // Guide ids no longer in the library are skipped. The heading and the destination button
        // are added only for the first guide that resolves.
        for (var id : AnimaGuide.strings(turn.optJSONArray("guides"))) {
            var article = library.articles.get(id);
            if (article == null) {
                continue;
            }
            if (first) {
                line(layout, "GUIDES ASSOCIÉS", 12, PINK, true, 16);
            }
            option(layout, "☷", article.title(), () -> article(article));
            if (first && !article.action().isEmpty()) {
                destination(layout, article.action());
            }
            first = false;
        }
    }

    private void guides() {
        title(body, "Guides illustrés");
        line(body, "Disponibles même hors connexion. Cherchez une fonction ou décrivez ce que vous souhaitez faire.", 15, NativeChrome.MUTED, false, 7);
        var searchBox = put(body, edit("Rechercher dans les guides", search, 160, false), 12);
        var listBox = put(body, NativeChrome.stack(activity), 7);
        // Rebuilds the result list from the shared search field on every keystroke, with up to 150
        // matches ranked for this screen; the initial run() shows results before any typing.
        final Runnable refresh = () -> {
            listBox.removeAllViews();
            var found = library.find(search, screen, 150);
            if (found.isEmpty()) {
                line(listBox, "Essayez un autre mot, par exemple « devis », « photo » ou « messages ».", 16, NativeChrome.INK, false, 12);
            }
            for (var article : found) {
                var card = button(listBox, article.category() + "   ›   " + article.title(), false, () -> article(article));
                card.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                pad(card, 16, 14);
            }
        };
        watch(searchBox, value -> {
            search = value;
            refresh.run();
        });
        refresh.run();
    }

    /**
     * Sets page to "guide" directly instead of going through go(), so it draws its own back link
     * to the guide list; the system back button still returns to the chat.
     */
    private void article(AnimaGuide.Article article) {
        page = "guide";
        body.setGravity(Gravity.TOP);
        keyboardOff();
        update();
        body.removeAllViews();
        scroll.scrollTo(0, 0);
        button(body, "‹  Tous les guides", false, () -> go("guides"));
        var card = panel(false);
        line(card, article.category() + "   /   Guide local", 14, PINK, true, 0);
        title(card, article.title());
        line(card, article.summary(), 17, NativeChrome.INK, false, 12);
        if (!article.image().isEmpty()) {
            image(card, article);
        }
        var index = 0;
        for (var step : article.steps()) {
            line(card, (++index) + ".  " + step, 17, NativeChrome.INK, false, 14);
        }
        if (!article.action().isEmpty()) {
            destination(card, article.action());
        }
        for (var id : article.related()) {
            var related = library.articles.get(id);
            if (related != null) {
                button(body, related.title(), false, () -> article(related));
            }
        }
        button(body, "Poser une question sur ce guide", false,
                () -> prompt(article.title() + " — "));
    }

    /**
     * inSampleSize 2 halves both dimensions, a quarter of the pixels, which is enough for the
     * inline preview. A missing or unreadable asset leaves the guide without its picture.
     */
    private void image(LinearLayout parent, AnimaGuide.Article article) {
        try (InputStream stream = activity.getAssets().open(article.image())) {
            var options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            var bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null) {
                return;
            }
            var view = put(parent, new ImageView(activity), 14);
            view.setImageBitmap(bitmap);
            view.setAdjustViewBounds(true);
            view.setMaxHeight(dp(290));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setFocusable(true);
            view.setContentDescription("Agrandir · " + article.title());
            view.setOnClickListener(v -> safe(() -> zoom(article)));
            button(parent, "Agrandir l’illustration", false, () -> zoom(article));
            if (!article.caption().isEmpty()) {
                line(parent, article.caption(), 14, NativeChrome.MUTED, false, 6);
            }
        } catch (IOException ignored) {
            // The guide text stays usable without its illustration.
        }
    }

    /**
     * Decodes the full-size image for the zoom dialog. Width toggles between base and twice base,
     * and height follows the bitmap ratio. With a base of 300 px and an 800×600 bitmap, the image
     * is 300×225, then 600×450 after a tap. The base width is screen width minus 72 dp, but never
     * less than 240 dp.
     */
    private void zoom(AnimaGuide.Article article) throws Exception {
        final Bitmap bitmap;
        try (InputStream stream = activity.getAssets().open(article.image())) {
            bitmap = BitmapFactory.decodeStream(stream);
        }
        if (bitmap == null) {
            return;
        }
        var scroller = new ScrollView(activity);
        var horizontal = new HorizontalScrollView(activity);
        var view = new ImageView(activity);
        view.setImageBitmap(bitmap);
        view.setContentDescription(article.caption());
        view.setAdjustViewBounds(true);
        horizontal.addView(view);
        scroller.addView(horizontal);
        child = new AlertDialog.Builder(activity)
                .setTitle(article.title())
                .setView(scroller)
                .setPositiveButton("Fermer", null)
                .show();
        var baseWidth = Math.max(dp(240), activity.getResources().getDisplayMetrics().widthPixels - dp(72));
        var zoom = new int[]{1};
        final Runnable apply = () -> view.setLayoutParams(new FrameLayout.LayoutParams(
                baseWidth * zoom[0],
                Math.round(baseWidth * zoom[0] * (float) bitmap.getHeight() / bitmap.getWidth())));
        apply.run();
        view.setOnClickListener(v -> {
            zoom[0] = zoom[0] == 1 ? 2 : 1;
            apply.run();
        });
        Toast.makeText(activity, "Touchez l’image pour changer le zoom.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Standard cancel-or-confirm dialog with FLAG_SECURE; the confirmed task runs through safe().
     */
    private void confirm(String title, String message, String action, Task task) {
        child = new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(message)
                .setNegativeButton("Annuler", null)
                .setPositiveButton(action, (dialog, ignored) -> safe(task))
                .create();
        if (child.getWindow() != null) {
            child.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        child.show();
    }

    /**
     * Handing work to the PC needs a connected account with an origin, and either the business
     * activity itself or a main portal that reports elite access.
     */
    private boolean canPC() {
        return state.connected && !state.origin.isEmpty()
                && (activity instanceof BusinessActivity
                || activity instanceof MainActivity portal && portal.animaElite());
    }

    /**
     * Shows a destination button only for actions with a known route, hiding "business" without PC
     * access and multisite actions outside a multisite portal. Routing is delegated to the main
     * activity when it is ready, and the dialog closes on success.
     */
    private void destination(LinearLayout parent, String action) {
        if (AnimaGuide.route(action).isEmpty()) {
            return;
        }
        if (action.equals("business") && !canPC()) {
            return;
        }
        if (action.startsWith("multisite-")
                && (!(activity instanceof MainActivity portal) || !portal.animaMulti())) {
            return;
        }
        button(parent, "Ouvrir · " + AnimaGuide.actions.get(action), true, () -> {
                    if (child != null && child.isShowing()) {
                        child.dismiss();
                    }
                    if (action.equals("website")) {
                        reviewLink("https://corvane.example/", "");
                    } else if (activity instanceof MainActivity portal && portal.animaReady()) {
                        if (portal.animaRoute(action)) {
                            dismiss();
                        } else {
                            say("Connectez votre compte et choisissez un portail autorisé dans Anima Nexus.");
                        }
                    } else {
                        say("Revenez à l’accueil du portail puis rouvrez Anima. Votre travail en cours reste intact.");
                    }
                });
    }

    /**
     * Addresses that AnimaClient.link rejects are dropped without feedback; accepted ones still
     * need the user to confirm.
     */
    private void reviewLink(String url, String initialSelection) {
        if (!AnimaClient.link(url)) {
            return;
        }
        confirm("Ouvrir cette page ?", url, "Ouvrir", () -> browse(url, initialSelection));
    }

    private void createImage() {
        if (!state.connected || login.isEmpty()) {
            go("github");
            say("Reliez votre compte GitHub Copilot pour créer une image.");
            return;
        }
        if (working) {
            say("Attendez la réponse en cours.");
            return;
        }
        // Image creation runs in its own activity; this dialog only checks the account and that no
        // reply is pending.
        activity.startActivity(new Intent(activity, AnimaImageActivity.class));
    }

    /**
     * Refused while a reply is pending, because dismissing now would orphan it. The log is saved
     * before the dialog closes and the in-app browser opens.
     */
    private void browse(String url, String selectedText) {
        if (working) {
            say("Attendez la réponse avant d’ouvrir le navigateur.");
            return;
        }
        save();
        dismiss();
        AnimaBrowser.open(activity, url, selectedText);
    }

    /**
     * Entry point when the in-app browser returns a page to analyse. Exactly one of url and
     * selection may be non-empty: equality of the two emptiness checks rejects both-empty and
     * both-set. The url must equal its public form, and the selection is capped at 10000 chars. A
     * fresh dialog is created and shown, then analysis starts; without a GitHub link the GitHub
     * page is posted, so that it is drawn after the show listener's chat page.
     */
    static void fromBrowser(Activity owner, String url, String selection) {
        if (!url.equals(AnimaAnalysis.publicUrl(url))
                || url.isEmpty() == selection.trim().isEmpty()
                || selection.length() > 10000) {
            return;
        }
        try {
            var dialog = new AnimaChat(owner);
            dialog.show();
            // The composer text is captured before analyze(), because online() clears the input;
            // it is put back afterwards if it differs from the objective.
            var draft = dialog.input.getText().toString().trim();
            var objective = dialog.state.log.optString("objective");
            if (objective.isEmpty()) {
                var history = dialog.state.turns();
                // Only the newest user turn is examined, because the loop breaks at the first one.
                // It becomes the objective only if it was live, not an excerpt, asked for an
                // inspection and did not target an unsafe address.
                for (var index = history.length() - 1; index >= 0; index--) {
                    var turn = history.optJSONObject(index);
                    if (turn == null || !turn.optBoolean("user")) {
                        continue;
                    }
                    var text = turn.optString("text");
                    if (turn.optBoolean("live") && !turn.optBoolean("reviewed")
                            && AnimaAnalysis.inspect(text)
                            && !AnimaAnalysis.target(text, "", "").unsafe()) {
                        objective = text;
                    }
                    break;
                }
            }
            if (objective.isEmpty()) {
                objective = "Analyse cette page. Explique son contenu, ses points forts et les améliorations prioritaires.";
            }
            if (!dialog.state.connected || dialog.login.isEmpty()) {
                dialog.main.post(() -> {
                    dialog.go("github");
                    dialog.say("Reliez GitHub Copilot, puis revenez sur la page pour lancer l’analyse.");
                });
                return;
            }
            dialog.remote = true;
            dialog.analyze(objective, url, selection, false);
            if (!draft.isEmpty() && !draft.equals(objective)) {
                dialog.input.setText(draft);
                dialog.save();
            }
        } catch (Exception ignored) {
            Toast.makeText(owner, "Impossible d’ouvrir Anima.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the in-progress text, templates based on the saved trade, and saved drafts newest
     * first. Each delete button captures its index and removes that entry after confirmation.
     */
    private void drafts() {
        title(body, "Mes brouillons");
        var job = profile.optString("profession");
        line(body, "Préparez un texte à relire avant de l’utiliser dans une page, un e-mail ou une conversation sur le PC.",
                16, NativeChrome.MUTED, false, 8);
        if (!state.log.optString("draft").isEmpty()) {
            button(body, "Reprendre le texte en cours", true, () -> editDraft(state.log.optString("draft")));
        }
        button(body, "Écrire un nouveau texte", false, () -> draft(""));
        button(body, "Préparer un devis", false, () -> draft(AnimaGuide.draft("devis", job, "")));
        button(body, "Relancer un client", false, () -> draft(AnimaGuide.draft("relance", job, "")));
        button(body, "Présenter une réalisation", false,
                () -> draft(AnimaGuide.draft("publication", job, "")));
        if (canPC()) {
            button(body, "Préparer une tâche pour mon assistant sur PC", false,
                    () -> draft(AnimaGuide.draft("pc", job, "[objectif]")));
        }
        var saved = state.log.optJSONArray("drafts");
        if (saved == null || saved.length() == 0) {
            return;
        }
        line(body, "TEXTES ENREGISTRÉS", 13, PINK, true, 19);
        for (var index = saved.length() - 1; index >= 0; index--) {
            var text = saved.optString(index);
            var card = panel(false);
            var preview = line(card, text, 16, NativeChrome.INK, false, 0);
            preview.setMaxLines(3);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            button(card, "Modifier ce texte", false, () -> draft(text));
            var remove = index;
            button(card, "Supprimer", false, () -> confirm("Supprimer ce brouillon ?",
                    "Ce texte sera retiré de la liste de ce portail.", "Supprimer", () -> {
                        saved.remove(remove);
                        save();
                        go("drafts");
                    }));
        }
    }

    /**
     * Opens the editor directly when nothing is in progress or the same text is reopened;
     * otherwise asks before replacing.
     */
    private void draft(String text) {
        var current = state.log.optString("draft");
        if (current.isEmpty() || current.equals(text)) {
            editDraft(text);
        } else {
            confirm("Remplacer le texte en cours ?",
                    "Vous pouvez d’abord l’enregistrer dans Mes brouillons.", "Remplacer", () -> editDraft(text));
        }
    }

    /**
     * Draft editor, with page set to "draft" outside go(). The store consumer is also called once
     * right away, so an opened template becomes the current draft even before any edit.
     */
    private void editDraft(String seed) {
        page = "draft";
        body.setGravity(Gravity.TOP);
        update();
        body.removeAllViews();
        scroll.scrollTo(0, 0);
        say("");
        button(body, "‹  Mes brouillons", false, () -> go("drafts"));
        title(body, "Votre texte");
        var draftInput = put(body, edit("Écrire votre texte", seed, 32000, true), 12);
        draftInput.setMinLines(6);
        draftInput.setGravity(Gravity.TOP | Gravity.START);
        Consumer<String> store = value -> {
            try {
                state.log.put("draft", value);
                draft = value;
                delayed();
            } catch (JSONException ignored) {}
        };
        watch(draftInput, store);
        store.accept(draftInput.getText().toString());
        // Saving requires non-blank text that is not already in the list, and at most 25 saved
        // drafts.
        button(body, "Enregistrer dans mes brouillons", true, () -> {
            if (draft.trim().isEmpty()) {
                say("Saisissez d’abord un texte.");
                return;
            }
            var saved = state.log.optJSONArray("drafts");
            if (saved == null) {
                saved = new JSONArray();
            }
            for (var index = 0; index < saved.length(); index++) {
                if (draft.equals(saved.optString(index))) {
                    say("Ce texte est déjà enregistré.");
                    return;
                }
            }
            if (saved.length() >= 25) {
                say("Vous avez 25 brouillons. Supprimez un ancien texte pour faire de la place.");
                return;
            }
            saved.put(draft);
            state.log.put("drafts", saved);
            save();
            say("Brouillon enregistré sur ce téléphone.");
        });
        // An empty address with the draft as selected text opens the browser for inserting that
        // text.
        button(body, "Utiliser dans le navigateur", false, () -> browse("", draft));
        button(body, "Copier le texte", false, () -> confirm("Copier ce texte ?",
                "Il sera disponible dans le presse-papiers du téléphone.", "Copier", () -> {
                    var clip = ClipData.newPlainText("Brouillon Anima", draft);
                    // From Android 13 the clip is flagged sensitive with the IS_SENSITIVE extra,
                    // so the system clipboard preview hides its content.
                    if (Build.VERSION.SDK_INT >= 33) {
                        var sensitive = new PersistableBundle();
                        sensitive.putBoolean("android.content.extra.IS_SENSITIVE", true);
                        clip.getDescription().setExtras(sensitive);
                    }
                    activity.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(clip);
                    say("Texte copié.");
                }));
        if (canPC()) {
            button(body, "Confier au PC", false, () -> transfer(draft));
        }
        button(body, "Effacer le texte en cours", false, () -> confirm("Effacer ce texte ?",
                "Les copies enregistrées restent dans Mes brouillons.", "Effacer", () -> {
                    draftInput.setText("");
                    go("drafts");
                }));
    }

    /**
     * Asks for the task text in a dialog whose positive button is overridden after show(), so
     * errors keep it open. The limit is in UTF-8 bytes, not chars: 3000 "é" is 6000 bytes and
     * passes, 4500 is 9000 and fails. Access is checked again on confirm. After state.transfer the
     * PC activity is opened or told directly, and otherwise the user is told where to find the
     * draft.
     */
    private void transfer(String seed) {
        if (!canPC()) {
            say("Choisissez un portail Elite avec accès à Anima Business.");
            return;
        }
        var taskInput = edit("Tâche à préparer sur le PC", seed, 32000, true);
        taskInput.setMinLines(3);
        taskInput.setMaxLines(8);
        child = new AlertDialog.Builder(activity)
                .setTitle("Confier à Anima Business")
                .setMessage("Relisez la demande. Dans Business, choisissez votre ordinateur et votre agent, puis touchez « Insérer le brouillon Anima ». Vous déciderez ensuite de l’envoi.")
                .setView(taskInput)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Préparer", null)
                .create();
        if (child.getWindow() != null) {
            child.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        child.show();
        child.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> safe(() -> {
            var task = taskInput.getText().toString().trim();
            if (task.isEmpty() || task.getBytes(StandardCharsets.UTF_8).length > 8000) {
                taskInput.setError("Saisissez une demande de 8 000 octets maximum.");
                return;
            }
            if (!canPC()) {
                taskInput.setError("Vérifiez votre accès Elite.");
                return;
            }
            state.transfer(task);
            child.dismiss();
            if (activity instanceof BusinessActivity business) {
                business.animaDraftReady();
                dismiss();
                return;
            }
            if (activity instanceof MainActivity portal && portal.animaReady()
                    && portal.animaRoute("business")) {
                dismiss();
            } else {
                say("Brouillon disponible pendant 15 minutes. Ouvrez Anima Business depuis le portail.");
            }
        }));
    }

    /**
     * Edits the trade sent as context. The value is saved locally first, with pending set to the
     * connection state. When connected, the server's reply clears pending and may replace the
     * value; offline, the edit stays local only.
     */
    private void profession() {
        title(body, "Mon métier");
        line(body, "Anima adapte ses exemples et ses brouillons à votre activité. Indiquez une spécialité, sans coordonnées de client.",
                16, NativeChrome.MUTED, false, 8);
        var input = put(body, edit("Ex. couverture et zinguerie", profile.optString("profession"), 100, false), 14);
        line(body, state.connected
                        ? "Ce métier est propre à cet espace. Chaque portail peut avoir une activité différente."
                        : "Le métier reste sur ce téléphone tant que vous utilisez cet espace hors connexion.",
                15, NativeChrome.MUTED, false, 9);
        if (profile.optBoolean("pending")) {
            line(body, "Modification locale à synchroniser. Touchez Enregistrer une fois connecté.", 15, PINK, true, 9);
        }
        button(body, "Enregistrer", true, () -> {
            var value = input.getText().toString().trim();
            if (working) {
                say("Une demande est en cours.");
                return;
            }
            profile.put("profession", value).put("pending", state.connected);
            state.profile(profile);
            if (!state.connected) {
                say("Métier enregistré sur ce téléphone.");
                return;
            }
            call("save", new JSONObject().put("profession", value), response -> {
                profile.put("profession", response.optString("profession", value)).put("pending", false);
                state.profile(profile);
                if (page.equals("profile")) {
                    go("profile");
                }
                say("Métier enregistré pour cet espace.");
            });
        });
        line(body, "Vous pouvez laisser le champ vide pour retirer votre métier.", 14, NativeChrome.MUTED, false, 9);
    }

    /**
     * Fetches the service profile on a background thread. The tier is stored only when the
     * response's origin matches this portal. The server profession replaces the local one only
     * when no request runs and no local edit is pending. Afterwards the GitHub page or empty chat
     * is redrawn, or only the header is updated.
     */
    private void loadProfile() {
        if (checking) {
            return;
        }
        checking = true;
        showActivity();
        new Thread(() -> {
            try {
                var response = AnimaClient.run(state, "profile", new JSONObject());
                main.post(() -> {
                    if (!current()) {
                        return;
                    }
                    checking = false;
                    showActivity();
                    safe(() -> {
                        if (response.has("tier") && state.origin.equals(response.optString("origin"))) {
                            state.p.edit().putString(state.scope + "tier", Nexus.tier(response)).apply();
                        }
                        available = response.optBoolean("live");
                        oauth = response.optBoolean("oauth");
                        canWeb = response.optBoolean("web");
                        if (!working && !profile.optBoolean("pending")) {
                            profile.put("profession", response.optString("profession"));
                            state.profile(profile);
                        }
                        if (page.equals("github") && !working) {
                            go("github");
                        } else if (page.equals("chat") && state.turns().length() == 0
                                && !input.hasFocus()) {
                            conversationRefresh();
                        } else {
                            update();
                        }
                    });
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    checking = false;
                    showActivity();
                    if (current() && page.equals("github")) {
                        say("Profil indisponible. Réessayez lorsque la connexion sera rétablie.");
                    }
                });
            }
        }, "anima-profile").start();
    }

    /**
     * Runs one service action on a background thread; a second call while working only shows a
     * notice. "ask" streams partial text to previewAnswer; other actions run as a single call.
     * Results and failures apply only when requestGeneration still equals generation, and done runs
     * inside safe(), so a throwing handler shows the generic message.
     */
    private void call(String action, JSONObject request, Result done) {
        if (working) {
            say("Une demande est déjà en cours.");
            return;
        }
        // The status label is chosen by action and by the request's content, for example "ask"
        // with a pageExcerpt field shows the excerpt analysis label.
        pendingLabel = switch (action) {
            case "proofread" -> "Relecture de la dictée…";
            case "save" -> "Enregistrement du profil…";
            case "ask" -> request.has("pageExcerpt") ? "Analyse de votre extrait…"
                    : request.has("analysisUrl") ? "Lecture de la page publique et analyse…"
                    : request.optString("web").equals("1")
                            ? "Recherche sur le Web et préparation de la réponse…"
                            : "Anima prépare votre réponse…";
            case "poll" -> "Vérification de l’autorisation GitHub…";
            default -> "Connexion sécurisée en cours…";
        };
        partialAnswer = "";
        liveAnswer = null;
        notice = "";
        working = true;
        update();
        int requestGeneration = ++generation;
        // The session at request time is kept, so an authorisation failure resets the GitHub link
        // only if the account was not relinked meanwhile.
        var session = AnimaGitHub.session(state);
        new Thread(() -> {
            try {
                var response = action.equals("ask")
                        ? AnimaClient.stream(state, request,
                        partial -> main.post(() -> {
                            if (current() && working && requestGeneration == generation) {
                                previewAnswer(partial);
                            }
                        }))
                        : AnimaClient.run(state, action, request);
                main.post(() -> {
                    if (!current() || requestGeneration != generation) {
                        return;
                    }
                    working = false;
                    update();
                    say("");
                    if (action.equals("ask") || action.equals("proofread")) {
                        refreshQuota();
                    }
                    safe(() -> done.accept(response));
                });
            } catch (Exception failure) {
                main.post(() -> {
                    if (!current() || requestGeneration != generation) {
                        return;
                    }
                    working = false;
                    update();
                    // A service Failure carries a user-facing message; any other exception gets
                    // the generic connection text.
                    var permanent = failure instanceof AnimaClient.Failure problem
                            ? problem.getMessage()
                            : "Connexion indisponible. Réessayez ou consultez les guides locaux.";
                    var needsAuthorization = failure instanceof AnimaClient.Failure problem
                            && problem.needsAuthorization(action);
                    if (action.equals("ask") || action.equals("proofread")) {
                        refreshQuota();
                    }
                    if (action.equals("poll") && !(failure instanceof AnimaClient.Failure)) {
                        // A connection problem keeps the issued code and polls again later.
                        main.postDelayed(poll, Math.max(10, interval) * 1000L);
                        say("Connexion interrompue. Nouvelle vérification du code en cours…");
                        return;
                    }
                    // A service-side poll failure drops the pairing code, and the GitHub page is
                    // redrawn to offer a new one.
                    if (action.equals("poll")) {
                        deviceCode = "";
                        pairCode = "";
                        if (page.equals("github")) {
                            go("github");
                        }
                    }
                    // A failed question is put back into an empty composer so the user can resend
                    // it.
                    if (action.equals("ask") && page.equals("chat")) {
                        if (input.length() == 0) {
                            input.setText(request.optString("question"));
                        }
                        go("chat");
                    }
                    // Marks the account for re-authorisation, turns off web mode, drops the
                    // partial answer and moves to the GitHub page.
                    if (needsAuthorization && session.equals(AnimaGitHub.session(state))) {
                        renewGitHub = true;
                        web = false;
                        partialAnswer = "";
                        liveAnswer = null;
                        go("github");
                    }
                    say(permanent);
                });
            }
        }, "anima-" + action).start();
    }

    /**
     * One Runnable instance so removeCallbacks(poll) cancels any scheduled poll.
     */
    private final Runnable poll = this::pollGitHub;
    private boolean renewGitHub;
    /**
     * applyingVersion stops the input watcher from discarding versions during applyVersion's own
     * setText. awaitingQuestion marks a read answer that ended in a question; followQuestions is
     * the per-discussion choice to reopen the mic then.
     */
    private boolean applyingVersion;
    private boolean awaitingQuestion;
    private boolean followQuestions;
    /**
     * Candidate texts for the composer in first-added order, without duplicates; the first is
     * applied and the rest are offered in the versions menu.
     */
    private final LinkedHashSet<String> versions = new LinkedHashSet<>();

    /**
     * One step of device-flow polling. Past the deadline the codes are dropped. While another
     * request runs it reschedules without calling. A pending reply reschedules, and any other
     * reply completes the link with its token. The interval only grows and is capped by the
     * server's hint at 60: with 5, a hint of 10 gives 10, a hint of 3 keeps 5 and a hint of 90
     * gives 60.
     */
    private void pollGitHub() {
        if (!current() || deviceCode.isEmpty()) {
            return;
        }
        if (SystemClock.elapsedRealtime() >= expires) {
            deviceCode = "";
            pairCode = "";
            if (page.equals("github")) {
                go("github");
            }
            say("Le code a expiré. Demandez un nouveau code.");
            return;
        }
        if (working) {
            main.postDelayed(poll, interval * 1000L);
            return;
        }
        safe(() -> call("poll", new JSONObject().put("deviceCode", deviceCode), response -> {
            if (response.optBoolean("pending")) {
                interval = Math.max(interval, Math.min(60, response.optInt("interval", interval)));
                main.postDelayed(poll, interval * 1000L);
            } else {
                connected(response.getString("token"), response);
            }
        }));
    }

    /**
     * Starts a fresh quota read and clears the old data first, so the meter shows its loading
     * state. Without a login nothing is fetched. Up to 12 entries with a non-blank string name are
     * kept. The result is applied only if no newer read began and the GitHub session is unchanged.
     */
    private void refreshQuota() {
        int request = ++quotaGeneration;
        quotas = new JSONArray();
        quotaAt = "";
        quotaProblem = "";
        readingQuota = !login.isEmpty();
        drawQuota();
        if (!readingQuota) {
            return;
        }
        var session = AnimaGitHub.session(state);
        new Thread(() -> {
            JSONArray found = new JSONArray();
            String problem = "La consultation du solde a échoué. Vérifiez votre connexion et réessayez.";
            try {
                JSONArray raw = AnimaClient.run(state, "quota", new JSONObject().put("token", state.token()))
                        .getJSONArray("quotas");
                for (int index = 0; index < raw.length() && found.length() < 12; index++) {
                    JSONObject quota = raw.optJSONObject(index);
                    if (quota != null && quota.opt("name") instanceof String
                            && !quota.optString("name").trim().isEmpty()) {
                        found.put(quota);
                    }
                }
                problem = "";
            } catch (AnimaClient.Failure failure) {
                problem = failure.getMessage();
            } catch (Exception ignored) {}
            final String message = problem;
            main.post(() -> {
                if (current() && request == quotaGeneration && session.equals(AnimaGitHub.session(state))) {
                    readingQuota = false;
                    quotas = found;
                    quotaProblem = message;
                    quotaAt = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
                    drawQuota();
                }
            });
        }, "anima-quota").start();
    }

    /**
     * Returns the remaining share in 0–100, or -1 when unlimited or unknown. A missing percent is
     * derived: remaining 30 of total 120 gives 25.0. Values outside 0–100 become -1.
     */
    static double percent(JSONObject quota) {
        if (quota.optBoolean("unlimited")) {
            return -1.0;
        }
        double value = quota.optDouble("percent", -1.0);
        if (value < 0.0 && quota.optDouble("remaining", -1.0) >= 0.0 && quota.optDouble("total", 0.0) > 0.0) {
            value = quota.optDouble("remaining") * 100.0 / quota.optDouble("total");
        }
        return value >= 0.0 && value <= 100.0 ? value : -1.0;
    }

    /**
     * Formats the remaining share with French decimals: 0.05 gives "< 0,1 % restants", 99.95 gives
     * "> 99,9 % restants", 42.26 gives "42,3 % restants" and 0 gives "0 % restants".
     */
    static String amount(JSONObject quota) {
        double percent = percent(quota);
        if (quota.optBoolean("unlimited")) {
            return "Illimité";
        }
        if (percent < 0.0) {
            return "Solde non communiqué";
        }
        return (percent > 0.0 && percent < 0.1 ? "< 0,1"
                : percent < 100.0 && percent > 99.9 ? "> 99,9"
                : new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.FRANCE)).format(percent))
                + " % restants";
    }

    /**
     * Accepts an ISO date-time with offset, converted to the device time zone's local date, or a
     * plain ISO date. It formats the date as day, full French month name and year, and returns an
     * empty string when parsing fails.
     */
    static String resetDate(String value) {
        LocalDate date;
        try {
            date = OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
        } catch (Exception notOffset) {
            try {
                date = LocalDate.parse(value);
            } catch (Exception notDate) {
                return "";
            }
        }
        try {
            return date.format(DateTimeFormatter.ofPattern("d MMMM uuuu", Locale.FRANCE));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Draws one quota. Compact mode, used in the meter, shows a one-line label and the bar and
     * updates the meter's description. The full mode adds the amount left, the renewal date and an
     * overage warning. The bar runs 0–1000 for tenth-percent steps: 42.26 % gives 423. It turns
     * PINK at 15 % or less and is absent when the share is unknown.
     */
    private void gauge(LinearLayout parent, JSONObject quota, boolean compact) {
        String label = quota.optString("name") + " · " + amount(quota);
        if (compact) {
            label = "Solde  ·  " + amount(quota);
        }
        var heading = line(parent, label, compact ? 13 : 16, NativeChrome.INK, true, 0);
        if (compact) {
            heading.setMaxLines(1);
            heading.setEllipsize(TextUtils.TruncateAt.END);
        }
        double percent = percent(quota);
        if (percent >= 0.0) {
            var bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(1000);
            bar.setProgress((int) Math.round(10.0 * percent));
            bar.setProgressTintList(ColorStateList.valueOf(percent <= 15.0 ? PINK : ICE));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(-10136711));
            bar.setContentDescription(label);
            put(parent, bar, 0).getLayoutParams().height = dp(12);
        }
        if (compact) {
            meter.setContentDescription(label + ". Voir le détail et actualiser");
            return;
        }
        double remaining = quota.optDouble("remaining", -1.0);
        double total = quota.optDouble("total", -1.0);
        NumberFormat numbers = NumberFormat.getNumberInstance(Locale.FRANCE);
        if (!quota.optBoolean("unlimited") && remaining >= 0.0) {
            line(parent, numbers.format(remaining)
                    + (total > 0.0 ? " sur " + numbers.format(total) : "") + " disponibles", 15, ICE, false, 5);
        }
        String reset = resetDate(quota.optString("reset"));
        if (!reset.isEmpty()) {
            line(parent, "Renouvellement prévu le " + reset, 14, NativeChrome.MUTED, false, 6);
        }
        if (quota.optBoolean("overage")) {
            line(parent, "Le dépassement est activé. Des frais supplémentaires peuvent s’appliquer.", 14,
                    PINK, false, 6);
        }
    }

    private String quotaStatus() {
        return readingQuota ? "Consultation du solde Copilot…" : "Solde Copilot indisponible · Détails";
    }

    /**
     * Redraws the meter from the first quota, or a loading or "see quota" placeholder. If the
     * quota page is open it is rebuilt through go(), which also resets its scroll and notice.
     */
    private void drawQuota() {
        showActivity();
        meter.removeAllViews();
        meter.setVisibility(login.isEmpty() ? View.GONE : View.VISIBLE);
        if (!login.isEmpty()) {
            if (quotas.length() > 0) {
                gauge(meter, quotas.optJSONObject(0), true);
            } else {
                line(meter, readingQuota ? "Solde en cours…" : "Voir le quota", 13, ICE, false, 0);
                meter.setContentDescription(quotaStatus());
            }
        }
        if (page.equals("quota")) {
            go("quota");
        }
    }

    /**
     * Detailed quota page. An empty list shows the loading text, the stored failure message or a
     * "no balance" note, in that order. The refresh button is hidden while a read is running.
     */
    private void quotaDetails() {
        title(body, "Mon utilisation Copilot");
        if (login.isEmpty()) {
            button(body, "Relier GitHub Copilot", true, () -> go("github"));
            return;
        }
        line(body, "Compte GitHub · " + login, 16, ICE, true, 8);
        line(body, "GitHub partage ces limites entre vos appareils et vos outils. Le coût dépend de la demande et du modèle. Le solde ne garantit donc pas un nombre précis de messages ou d’images.",
                15, NativeChrome.MUTED, false, 10);
        if (quotas.length() == 0) {
            line(body, readingQuota ? quotaStatus()
                            : !quotaProblem.isEmpty() ? quotaProblem
                            : "GitHub ne communique aucun solde. Vous pouvez essayer une question dans la discussion.",
                    16, PINK, false, 15);
        } else {
            for (int index = 0; index < quotas.length(); index++) {
                gauge(panel(false), quotas.optJSONObject(index), false);
            }
            line(body, "Dernière consultation à " + quotaAt
                    + " · Les données GitHub peuvent être décalées.", 14, NativeChrome.MUTED, false, 10);
        }
        if (!readingQuota) {
            button(body, "Actualiser mon solde", true, this::refreshQuota);
        }
        button(body, "Mon accès GitHub", false, () -> go("github"));
    }

    /**
     * Account page. It needs a connected Anima account first, then shows the linked login and its
     * actions, what is sent, the service state, device-code pairing when the service supports
     * OAuth, and pasting a token. The token button is primary only when OAuth is unavailable.
     */
    private void github() {
        title(body, "GitHub Copilot");
        line(body, "Chaque utilisateur relie son propre compte GitHub disposant de Copilot. Les guides illustrés restent disponibles sans compte GitHub.",
                16, NativeChrome.MUTED, false, 9);
        if (!state.connected) {
            line(body, "Connectez d’abord votre compte Anima dans Nexus.", 16, PINK, true, 12);
            destination(body, "connect");
            return;
        }
        if (!login.isEmpty()) {
            line(body, (renewGitHub ? "Autorisation à renouveler · " : "Compte enregistré · ") + login, 17, ICE, true, 14);
            button(body, "Voir mon utilisation Copilot", false, () -> go("quota"));
            button(body, "Discuter avec Copilot", true, () -> {
                remote = true;
                state.log.put("local", false);
                save();
                go("chat");
            });
            button(body, "Déconnecter GitHub", false, () -> confirm("Retirer cet accès ?",
                    "Le jeton sera effacé sur ce téléphone pour ce compte Anima. Vous pouvez aussi le révoquer dans GitHub.",
                    "Déconnecter", () -> {
                        generation++;
                        working = false;
                        state.disconnect();
                        login = "";
                        renewGitHub = false;
                        refreshQuota();
                        remote = false;
                        web = false;
                        go("github");
                    }));
        }

        var privacy = panel(false);
        line(privacy, "Ce qui est transmis", 17, NativeChrome.INK, true, 0);
        line(privacy, "Le téléphone chiffre le jeton GitHub. Pour répondre, il le transmet par HTTPS au service dédié de Corvane qui interroge GitHub Copilot. Le serveur ne conserve pas le jeton pour une prochaine demande.",
                15, NativeChrome.MUTED, false, 8);
        line(privacy, "Avec Copilot, votre question, le métier enregistré, le nom de la rubrique et jusqu’à six messages en ligne de cette discussion servent de contexte. Les fichiers, e-mails et écrans ne sont pas joints automatiquement.",
                15, NativeChrome.MUTED, false, 8);

        if (checking) {
            line(body, "Vérification du service…", 15, ICE, false, 12);
        } else if (!available) {
            line(body, "Le service en ligne n’est pas confirmé pour le moment.", 15, PINK, false, 12);
        }
        if (oauth) {
            if (deviceCode.isEmpty()) {
                button(body, "Connecter GitHub", true, () ->
                        call("pair", new JSONObject(), this::paired));
            } else {
                line(body, pairCode, 25, NativeChrome.INK, true, 18).setTextIsSelectable(true);
                line(body, "Saisissez ce code uniquement sur github.com/login/device. Vérifiez le nom du compte et les autorisations avant de confirmer.",
                        15, NativeChrome.MUTED, false, 8);
                button(body, "Ouvrir GitHub", true, () ->
                        external("https://github.com/login/device"));
                // Cancelling bumps generation so a poll already in flight is ignored, and removes
                // the scheduled poll before redrawing.
                button(body, "Annuler cette connexion", false, () -> {
                    generation++;
                    working = false;
                    deviceCode = "";
                    pairCode = "";
                    main.removeCallbacks(poll);
                    go("github");
                });
            }
        }
        button(body, "Utiliser un jeton GitHub", !oauth, this::tokenPrompt);
        line(body, "Dans GitHub, créez un jeton personnel à autorisations fines. Accordez uniquement la lecture de « Copilot Requests », sans accès aux dépôts privés. Choisissez une durée limitée.", 15, NativeChrome.MUTED, false, 10);
        button(body, "Créer un jeton sur github.com", false,
                () -> external("https://github.com/settings/personal-access-tokens/new"));
        button(body, "Vérifier la connexion au service", false, this::loadProfile);
    }

    /**
     * Opens only two exact GitHub addresses in an external browser and ignores any other string,
     * so callers cannot send arbitrary links through it.
     */
    private void external(String url) {
        if (!url.equals("https://github.com/login/device")
                && !url.equals("https://github.com/settings/personal-access-tokens/new")) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * Masked token entry without suggestions. The field is emptied right after its text is read
     * and again on dismiss, so the token does not stay in the view. The format is checked locally
     * before the connect call.
     */
    private void tokenPrompt() {
        var token = edit("Jeton GitHub", "", 512, false);
        token.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        token.setTransformationMethod(PasswordTransformationMethod.getInstance());
        child = new AlertDialog.Builder(activity).setTitle("Relier mon compte GitHub")
                .setMessage("Collez votre jeton personnel ici. Il sera vérifié par le service sécurisé Corvane puis chiffré sur ce téléphone. Ne le collez jamais dans la discussion.")
                .setView(token)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Vérifier", (dialog, ignored) -> safe(() -> {
                    var candidate = token.getText().toString().trim();
                    token.setText("");
                    if (!AnimaClient.validToken(candidate)) {
                        say("Ce format de jeton est incorrect.");
                        return;
                    }
                    call("connect", new JSONObject().put("token", candidate),
                            result -> connected(candidate, result));
                }))
                .create();
        if (child.getWindow() != null) {
            child.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        child.setOnDismissListener(ignored -> token.setText(""));
        child.show();
    }

    /**
     * Validates the pairing reply: the exact verification address, a 4–24 char code and a 12–512
     * char device code; any mismatch throws and becomes the generic message in safe(). The
     * interval is clamped to 5–60 s, default 5, and the lifetime to 1–900 s, default 600. An
     * interval of 2 becomes 5, and expiresIn 1800 becomes 900 s. The first poll waits one
     * interval.
     */
    private void paired(JSONObject response) throws Exception {
        if (!"https://github.com/login/device".equals(response.optString("verificationUri"))
                || !response.optString("code").matches("[A-Za-z0-9-]{4,24}")
                || !response.optString("deviceCode").matches("[A-Za-z0-9._~-]{12,512}")) {
            throw new IOException();
        }
        pairCode = response.getString("code");
        deviceCode = response.getString("deviceCode");
        interval = Math.min(60, Math.max(5, response.optInt("interval", 5)));
        expires = SystemClock.elapsedRealtime()
                + Math.min(900, Math.max(1, response.optInt("expiresIn", 600))) * 1000L;
        go("github");
        main.postDelayed(poll, interval * 1000L);
    }

    /**
     * Completes linking from either path. The returned login must be 1–100 chars from a limited
     * set before AnimaGitHub.connect stores the account. Copilot mode is then switched on, pairing
     * state is dropped and the quota is read.
     */
    private void connected(String token, JSONObject response) throws Exception {
        var githubLogin = response.optString("login");
        if (!githubLogin.matches("[A-Za-z0-9._-]{1,100}")) {
            throw new IOException();
        }
        AnimaGitHub.connect(state, token, githubLogin, response);
        login = githubLogin;
        renewGitHub = false;
        remote = true;
        available = true;
        canWeb = response.optBoolean("web", canWeb);
        state.log.put("local", false);
        save();
        deviceCode = "";
        pairCode = "";
        main.removeCallbacks(poll);
        go("chat");
        refreshQuota();
        say("Compte GitHub relié · " + githubLogin + ". Posez une question pour utiliser Copilot.");
    }

    /**
     * Closing during a request asks first, since the pending reply would be discarded by the
     * generation bump on dismiss.
     */
    private void leave() {
        if (working) {
            confirm("Quitter pendant la demande ?",
                    "Vous risquez de perdre la réponse en cours. Votre message restera dans la discussion.",
                    "Quitter", this::dismiss);
        } else {
            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on any page other than the chat returns to the chat instead of closing.
        if (page.equals("chat")) {
            leave();
        } else {
            go("chat");
        }
    }

    /**
     * Switching away from the chat stops speech and cancels the pending mic reopen. Every switch
     * clears the body, scroll, notice and keyboard, adds a back link except on the chat, and draws
     * the page; an unknown target draws the chat.
     */
    private void go(String target) {
        if (!target.equals("chat")) {
            awaitingQuestion = false;
            voice.stop();
        }
        page = target;
        body.setGravity(Gravity.TOP);
        keyboardOff();
        body.removeAllViews();
        scroll.scrollTo(0, 0);
        say("");
        update();
        if (!target.equals("chat")) {
            button(body, "‹  Revenir à la discussion", false, () -> go("chat"));
        }
        switch (target) {
            case "drafts" -> drafts();
            case "github" -> github();
            case "guides" -> guides();
            case "profile" -> profession();
            case "quota" -> quotaDetails();
            default -> conversation();
        }
    }

    /**
     * Sends the composer text after a chain of checks whose order matters. It requires a non-empty
     * text of at most 3000 code points, rejects token prefixes and private-key headers, asks when
     * a site name is missing, handles memory commands, then navigation, then unsafe addresses.
     * Only after these does it route to offline guides, Copilot with optional web, or page
     * analysis.
     */
    private void ask() throws Exception {
        if (working || voice.listening()) {
            return;
        }
        awaitingQuestion = false;
        if (voice.speaking()) {
            voice.stop();
        }
        String question = input.getText().toString().trim();
        if (question.isEmpty()) {
            say("Écrivez une question ou décrivez le travail à préparer.");
            return;
        }
        // Counts code points, so an emoji is one character toward the 3000 limit.
        if (question.codePointCount(0, question.length()) > 3000) {
            say("Limitez la demande à 3 000 caractères.");
            return;
        }
        if (question.matches("(?is).*(github_pat_|gh[pousr]_[a-z0-9]{12,}|-----BEGIN [A-Z ]*PRIVATE KEY-----).*")) {
            say("Retirez le secret du message. Les jetons se renseignent dans GitHub Copilot.");
            return;
        }
        if (AnimaNavigation.missingSite(question)) {
            missingSite();
            return;
        }
        // Memory commands are handled locally. For "Anima, retiens que je travaille le samedi",
        // group 1 is "je travaille le samedi" and it goes to the memory editor instead of the
        // service.
        var memory = Pattern.compile("(?isu)^(?:anima[, ]+)?"
                        + "(?:retiens|souviens.toi|mémorise|memorise|garde en mémoire)"
                        + "(?:\\s+que)?[ :,]+(.+)$")
                .matcher(question);
        if (memory.matches()) {
            AnimaMemory.edit(activity, state, memory.group(1).trim());
            return;
        }
        AnimaAnalysis.Target requested = AnimaAnalysis.target(question, state.origin,
                state.log.optString("analysisUrl"), state.log.optBoolean("excerptContext"));
        // Requests that both inspect a page and combine sources skip navigation, so "open and
        // analyse" is not reduced to opening the page.
        boolean sourceRequest = AnimaAnalysis.inspect(question) && AnimaAnalysis.combined(question);
        if (!sourceRequest && navigate(question)) {
            return;
        }
        if (requested.unsafe()) {
            say("Retirez le lien privé ou ses paramètres confidentiels. Pour une page privée, utilisez Extrait dans le navigateur Anima.");
            return;
        }
        // A follow-up on a shared excerpt without a new address stays on that excerpt.
        boolean excerptFollow = state.log.optBoolean("excerptContext") && requested.follow()
                && requested.url().isEmpty();
        if (requested.url().isEmpty() && !excerptFollow) {
            if (!remote) {
                local(question);
                return;
            }
            if (!state.connected || login.isEmpty()) {
                go("github");
                return;
            }
            if (web) {
                confirm("Autoriser cette recherche Web ?",
                        "Anima peut lire les pages publiques indiquées et l’accueil public du portail actif. Il ne consulte pas votre CMS privé. Sans adresse, la recherche peut transmettre des termes de cette question à Bing. Retirez les données privées et les liens confidentiels. Cette autorisation vaut pour une question.\n\n" + question,
                        "Rechercher", () -> online(question, true));
            } else {
                online(question, false);
            }
            return;
        }
        if (!state.connected || login.isEmpty()) {
            go("github");
            say("Reliez GitHub Copilot pour analyser cette page.");
            return;
        }
        if (!remote) {
            say("Vous êtes en mode hors connexion. Choisissez GitHub Copilot pour transmettre cette demande.");
            return;
        }
        // A follow-up on a page already reported unavailable is stopped unless the question names
        // an address or that page's host, and the user is pointed to the excerpt tool instead.
        if (requested.follow() && state.log.optBoolean("unavailable")
                && !requested.url().isEmpty()
                && !question.contains("://")
                && !question.contains(URI.create(requested.url()).getHost())) {
            say("La page ne fournit pas son texte public. Utilisez « Ouvrir la page pour choisir un extrait », puis « Extrait ».");
            return;
        }

        analyze(question, requested.url(), "", requested.follow() || excerptFollow);
    }

    /**
     * Sends the composer text for proofreading after confirmation. The text is compared with the
     * field again before sending and after the reply, so edits made meanwhile are never
     * overwritten. The original and the proposal are both added to versions, so the user can
     * switch back.
     */
    private void proofread() {
        if (working || voice.listening()) {
            return;
        }
        String text = input.getText().toString();
        if (text.trim().isEmpty()) {
            say("Dictez ou écrivez un message avant la relecture.");
            return;
        }
        if (login.isEmpty()) {
            go("github");
            return;
        }
        if (text.matches("(?is).*(github_pat_|gh[pousr]_[a-z0-9]{12,}|-----BEGIN [A-Z ]*PRIVATE KEY-----).*")) {
            say("Retirez les identifiants confidentiels avant la relecture.");
            return;
        }
        confirm("Relire avec Copilot ?",
                "Le texte du champ sera transmis à votre compte Copilot. La relecture peut consommer du quota. Vérifiez les noms, montants et négations avant d’accepter la proposition.",
                "Relire", () -> {
                    if (!current() || !text.equals(input.getText().toString())) {
                        return;
                    }
                    call("proofread", new JSONObject().put("token", state.token()).put("question", text), response -> {
                        String proposal = response.getString("answer").trim();
                        // A reply is rejected when the user left the chat, changed the text, or
                        // the proposal is empty or longer than 6000 chars.
                        if (!page.equals("chat") || !text.equals(input.getText().toString())
                                || proposal.isEmpty() || proposal.length() > 6000) {
                            say("Le texte est resté inchangé.");
                            return;
                        }
                        if (text.equals(proposal)) {
                            say("Copilot ne propose aucun changement.");
                            return;
                        }
                        confirm("Vérifiez la proposition",
                                "Votre texte\n" + text + "\n\nProposition\n" + proposal
                                        + "\n\nVérifiez les noms, les nombres et le sens de la phrase.", "Utiliser",
                                () -> {
                                    if (current() && text.equals(input.getText().toString())) {
                                        versions.add(text);
                                        versions.add(proposal);
                                        applyVersion(proposal, proposal.length());
                                        say("Texte modifié. Vous pouvez retrouver l’original dans Versions.");
                                    }
                                });
                    });
                });
    }

    /**
     * While speaking, the speaker button only stops playback; otherwise it opens the voice menu.
     */
    private void speakerTap() {
        if (voice.speaking()) {
            awaitingQuestion = false;
            voice.stop();
            voiceUI();
            return;
        }
        voiceMenu();
    }

    private void voiceMenu() {
        var layout = sheet("Mode vocal");
        option(layout, "◎", "Réglages de dictée", voice::chooseDictation);
        line(layout, voice.dictationLabel(), 13, NativeChrome.MUTED, false, 3);
        option(layout, "✎", "Mon vocabulaire", this::editVocabulary);
        line(layout, voice.autoRead() ? "Lecture automatique activée" : "Lecture automatique désactivée",
                15, ICE, true, 6);
        line(layout, "Anima peut lire ses nouvelles réponses. Pour répondre, touchez le micro près du message. La dictée reste modifiable avant l’envoi.",
                15, NativeChrome.MUTED, false, 8);
        // Turning auto-read off also ends follow mode and stops speech; turning it on only changes
        // the setting.
        option(layout, "▷", voice.autoRead() ? "Désactiver la lecture" : "Lire les nouvelles réponses", () -> {
            boolean autoRead = voice.autoRead();
            voice.setAutoRead(!autoRead);
            if (autoRead) {
                followQuestions = false;
                awaitingQuestion = false;
                voice.stop();
            }
            voiceUI();
            say(!autoRead ? "Lecture vocale activée." : "Lecture vocale désactivée.");
        });
        option(layout, "♫", "Choisir et écouter une voix", voice::chooseVoice);
        String voiceName = voice.voiceLabel();
        if (voiceName != null && !voiceName.trim().isEmpty()) {
            line(layout, voiceName, 13, NativeChrome.MUTED, false, 6);
        }
        line(layout, "RÉPONDRE AUX QUESTIONS", 12, PINK, true, 17);
        line(layout, "Pour cette discussion, le micro peut se rouvrir après une question lue par Anima. Dictez une première fois pour autoriser le micro. Vous validez toujours l’envoi.",
                14, NativeChrome.MUTED, false, 6);
        // Enabling follow mode also turns auto-read on, because the mic only reopens after an
        // answer has been read aloud.
        option(layout, "◎", followQuestions ? "Ne plus rouvrir le micro" : "Rouvrir le micro après une question", () -> {
            boolean wasFollowing = followQuestions;
            followQuestions = !wasFollowing;
            awaitingQuestion = false;
            if (!wasFollowing) {
                voice.setAutoRead(true);
            }
            voiceUI();
            say(followQuestions
                    ? "Réponse vocale activée pour cette discussion. Utilisez le micro une première fois."
                    : "Réouverture du micro désactivée.");
        });
    }

    /**
     * Fenced blocks are replaced by the spoken announcement; a block left open runs to the end of
     * the text. The Markdown marks are then removed through readable(), and the plain string is
     * trimmed.
     */
    private String spokenText(String text) {
        // Code blocks are announced instead of read aloud.
        return readable(text.replaceAll("(?s)```.*?(?:```|$)", " Extrait de code à consulter à l’écran. "))
                .toString()
                .trim();
    }

    /**
     * Speaks a new answer only on the focused chat page with auto-read on. With follow mode, an
     * answer ending in "?" followed only by spaces, closing quotes, brackets or "!" sets
     * awaitingQuestion, so "Quel devis ?»" counts.
     */
    private void speakAnswer(String text) {
        if (!current() || !page.equals("chat") || !voice.autoRead() || !root.hasWindowFocus()) {
            return;
        }
        var spoken = spokenText(text);
        awaitingQuestion = followQuestions
                && spoken.matches("(?s).*\\?[\\s»”’\"!)\\]]*$");
        voice.onAnswer(spoken);
    }

    private void switchThread(String id) throws Exception {
        if (working) {
            say("Attendez la fin de la demande avant de changer de conversation.");
            return;
        }
        // Invalidate the running request and drop the pending save before switching threads.
        generation++;
        // The new thread starts with web mode off, no partial answer and no dictation versions,
        // and its own stored input is loaded into the composer.
        voice.stop();
        awaitingQuestion = false;
        web = false;
        partialAnswer = "";
        liveAnswer = null;
        main.removeCallbacks(persist);
        state.selectThread(id);
        clearVersions();
        input.setText(state.log.optString("input"));
        input.setSelection(input.length());
        go("chat");
    }

    /**
     * Ten threads are kept; creating an eleventh asks first, and a null id asks AnimaState to
     * create a thread.
     */
    private void newThread() throws Exception {
        if (state.threads().length() >= 10) {
            confirm("Créer une conversation ?",
                    "La plus ancienne sera supprimée de ce portail sur ce téléphone. Les dix dernières conversations sont conservées.",
                    "Créer", () -> switchThread(null));
        } else {
            switchThread(null);
        }
    }

    /**
     * Newest threads first; the selected one is marked with a check.
     */
    private void threads() throws Exception {
        var layout = sheet("Mes conversations");
        line(layout, "Les dix dernières conversations créées sur ce portail sont conservées sur ce téléphone.", 15,
                NativeChrome.MUTED, false, 8);
        option(layout, "＋", "Nouvelle conversation", this::newThread);
        var saved = state.threads();
        for (var index = saved.length() - 1; index >= 0; index--) {
            var thread = saved.getJSONObject(index);
            var id = thread.getString("id");
            option(layout, state.thread().equals(id) ? "✓" : "›", state.threadTitle(thread),
                    () -> switchThread(id));
        }
    }

    private void allTools() {
        var layout = sheet("Outils Anima");
        if (!page.equals("chat")) {
            option(layout, "‹", "Discussion", () -> go("chat"));
        }
        option(layout, "＋", "Nouvelle conversation", this::newThread);
        option(layout, "☷", "Mes conversations", this::threads);
        option(layout, "◇", "Mémoire d’Anima", () -> AnimaMemory.edit(activity, state));
        option(layout, "♫", "Mode vocal", this::voiceMenu);
        // Proofreading is offered only when the composer has text and GitHub is linked.
        if (input.length() > 0 && !login.isEmpty()) {
            option(layout, "✧", "Relire avec l’IA", this::proofread);
        }
        option(layout, "✧", "Créer une image", this::createImage);
        option(layout, "◎", "Navigateur", () -> browse("", ""));
        option(layout, "✎", "Mes brouillons", () -> go("drafts"));
        if (canPC()) {
            option(layout, "↗", "Confier une tâche au PC",
                    () -> draft(AnimaGuide.draft("pc", profile.optString("profession"), "[objectif]")));
        }
        option(layout, "☷", "Guides illustrés", () -> go("guides"));
        // "Comprendre cet écran" appears only for screens with a known guide action, and opens the
        // best match for an empty query on this screen.
        if (AnimaGuide.actions.containsKey(screen)) {
            option(layout, "?", "Comprendre cet écran", () -> {
                var matches = library.find("", screen, 1);
                if (!matches.isEmpty()) {
                    article(matches.get(0));
                } else {
                    go("guides");
                }
            });
        }
        option(layout, "◇", "Mon métier", () -> go("profile"));
        option(layout, "⚙", "GitHub Copilot", () -> go("github"));
        if (!login.isEmpty()) {
            option(layout, "◷", "Utilisation Copilot", () -> go("quota"));
        }
        // Clearing bumps generation and resets working, so a pending reply for the erased
        // discussion is dropped.
        if (state.turns().length() > 0) {
            option(layout, "↺", "Effacer la discussion", () -> confirm(
                    "Effacer cette discussion ?",
                    "Les messages de ce portail seront effacés sur ce téléphone. Vos brouillons et votre métier seront conservés.",
                    "Effacer", () -> {
                        generation++;
                        working = false;
                        voice.stop();
                        state.clearThread();
                        input.setText("");
                        save();
                        go("chat");
                    }));
        }
    }

    /**
     * The null check is for input-watcher callbacks that can run before dictationBar exists.
     */
    private void clearVersions() {
        versions.clear();
        if (dictationBar != null) {
            dictationBar.setVisibility(View.GONE);
        }
    }

    /**
     * The Versions shortcut needs at least two candidates; the bar is shown only when it has at
     * least one shortcut.
     */
    private void showVersions() {
        dictationBar.removeAllViews();
        if (versions.size() > 1) {
            smallAction("Versions (" + versions.size() + ")", this::versionMenu);
        }
        if (!login.isEmpty()) {
            smallAction("Relire avec l’IA", this::proofread);
        }
        dictationBar.setVisibility(dictationBar.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    private void smallAction(String label, Task action) {
        var view = NativeChrome.text(activity, label, 13, ICE, true);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(44));
        view.setFocusable(true);
        view.setOnClickListener(v -> safe(action));
        dictationBar.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Sets the composer text without triggering the watcher's version reset. The finally block
     * resets the guard even if setText throws, and the caret is clamped to the new length.
     */
    private void applyVersion(String value, int cursor) {
        applyingVersion = true;
        try {
            input.setText(value);
            input.setSelection(Math.min(input.length(), cursor));
        } finally {
            applyingVersion = false;
        }
        showVersions();
    }

    private void versionMenu() {
        var layout = sheet("Versions de la dictée");
        line(layout, "Touchez la formulation à garder. Vous pourrez la modifier avant l’envoi.", 14,
                NativeChrome.MUTED, false, 4);
        for (var version : versions) {
            option(layout, version.equals(input.getText().toString()) ? "✓" : "›", version,
                    () -> applyVersion(version, version.length()));
        }
    }

    /**
     * Returns true once the request is treated as navigation, even while a confirmation is still
     * open; false lets ask() go on. A parsed destination whose non-empty address fails
     * AnimaBrowser.safe falls back to a normal question. Searches and flagged addresses are
     * confirmed, and others open directly.
     */
    private boolean navigate(String request) {
        var destination = AnimaNavigation.parse(request, state.origin);
        if (destination == null) {
            return false;
        }
        var url = destination.search() ? AnimaBrowser.destination(destination.address()) : destination.address();
        if (!url.isEmpty() && !AnimaBrowser.safe(url)) {
            return false;
        }
        Task open = () -> {
            if (!current()) {
                return;
            }
            input.setText("");
            web = false;
            save();
            browse(url, "");
        };
        if (destination.search()) {
            confirm("Rechercher ce site ?",
                    "Je ne connais pas son adresse exacte. Rechercher « " + destination.address()
                            + " » sur Bing dans le navigateur Anima ?", "Rechercher", open);
        } else if (destination.confirm()) {
            confirm("Ouvrir cette adresse ?", url, "Ouvrir", open);
        } else {
            safe(open);
        }
        return true;
    }

    private void insertSpeech(String text) {
        insertVersions(Collections.singletonList(text));
    }

    /**
     * Turns every recognised alternative into a full candidate text by replacing the selection, or
     * appending when there is none. A space is added on the left unless the previous char is a
     * space or one of ’'(-/ or the speech starts with , . ), and on the right unless the next char
     * is a space or , . ). Candidates over 6000 chars are skipped. With "Bonjour" and the caret at
     * 7, "merci" gives "Bonjour merci" and the caret moves to 13.
     */
    private void insertVersions(List<String> recognized) {
        if (recognized.isEmpty()) {
            return;
        }
        String whole = input.getText().toString();
        int chosenStart = input.getSelectionStart(), chosenEnd = input.getSelectionEnd();
        int start = chosenStart >= 0 && chosenEnd >= 0 ? Math.min(chosenStart, chosenEnd) : whole.length();
        int end = chosenStart >= 0 && chosenEnd >= 0 ? Math.max(chosenStart, chosenEnd) : whole.length();
        clearVersions();
        int first = 0;
        for (var value : recognized) {
            var spoken = value.trim();
            if (spoken.isEmpty()) {
                continue;
            }
            var left = start > 0 && !Character.isWhitespace(whole.charAt(start - 1))
                    && "’'(-/".indexOf(whole.charAt(start - 1)) < 0 && ",.)".indexOf(spoken.charAt(0)) < 0 ? " " : "";
            var right = end < whole.length() && !Character.isWhitespace(whole.charAt(end))
                    && ",.)".indexOf(whole.charAt(end)) < 0 ? " " : "";
            var addition = left + spoken + right;
            var result = whole.substring(0, start) + addition + whole.substring(end);
            if (result.length() > 6000) {
                continue;
            }
            if (versions.isEmpty()) {
                first = start + addition.length();
            }
            versions.add(result);
        }
        // If every candidate was empty or too long, nothing is inserted, and the message asks to
        // shorten the text.
        if (versions.isEmpty()) {
            say("Le texte est trop long. Raccourcissez le message avant de dicter.");
            return;
        }
        var selected = versions.iterator().next();
        applyVersion(selected, first);
        // A dictated navigation request without a site opens the site picker immediately.
        if (AnimaNavigation.missingSite(selected)) {
            say("Quel site souhaitez-vous ouvrir ?");
            missingSite();
        } else {
            say(versions.size() > 1
                    ? "Vérifiez la dictée. Touchez Versions pour comparer."
                    : "Dictée prête. Relisez puis touchez la flèche pour envoyer.");
        }
    }

    /**
     * Offers the concrete addresses parsed from the current versions, except the fixed suggestion
     * listed below them. It also offers the portal's own site when its origin passes
     * AnimaBrowser.safe, and free entry, which prefills the command and opens the keyboard.
     */
    private void missingSite() {
        var layout = sheet("Quel site ouvrir ?");
        line(layout, "Le nom du site manque. Choisissez une destination ou précisez son adresse.", 15, NativeChrome.MUTED, false, 6);
        for (var version : versions) {
            var parsed = AnimaNavigation.parse(version, state.origin);
            if (parsed != null && !parsed.search() && !parsed.address().isEmpty()
                    && !parsed.address().equals("https://www.ovhcloud.com/fr/")) {
                option(layout, "↗", parsed.address(), () -> applyVersion(version, version.length()));
            }
        }
        option(layout, "↗", "OVHcloud · www.ovhcloud.com", () -> suggestSite("OVH"));
        if (AnimaBrowser.safe(state.origin)) {
            option(layout, "◇", "Mon site · " + URI.create(state.origin).getHost(), () -> suggestSite(state.origin));
        }
        option(layout, "✎", "Saisir une autre adresse", () -> {
            input.setText("Ouvre le site ");
            input.setSelection(input.length());
            input.requestFocus();
            activity.getSystemService(InputMethodManager.class).showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * The current text is kept as a version before the command is applied, so the user can return
     * to it from Versions.
     */
    private void suggestSite(String site) {
        String command = "Ouvre le site " + site;
        versions.add(input.getText().toString());
        versions.add(command);
        applyVersion(command, command.length());
        say("Vérifiez le site puis touchez la flèche pour l’ouvrir.");
    }

    /**
     * Offline answer: the best of up to 3 matching guides is written as title, summary and
     * numbered steps, with all matched ids kept for the options menu. Any analysis context is
     * cleared first, so the next question is not treated as a page follow-up. Afterwards the view
     * scrolls to the top of the last child, the start of the answer.
     */
    private void local(String question) throws Exception {
        clearAnalysis();
        var found = library.find(question, screen, 3);
        state.add(new JSONObject().put("user", true).put("text", question));
        final String answer;
        if (found.isEmpty()) {
            answer = "Je n’ai pas trouvé de guide précis. Essayez le nom d’une fonction, par exemple « devis » ou « messages ». Pour une question ouverte, connectez GitHub Copilot.";
        } else {
            var article = found.get(0);
            var value = new StringBuilder(article.title());
            value.append("\n\n").append(article.summary());
            var index = 0;
            for (var step : article.steps()) {
                value.append("\n\n").append(++index).append(". ").append(step);
            }
            answer = value.toString();
        }
        var guideIds = new JSONArray();
        for (var article : found) {
            guideIds.put(article.id());
        }
        state.add(new JSONObject().put("text", answer).put("guides", guideIds));
        input.setText("");
        go("chat");
        speakAnswer(answer);
        scroll.post(() -> {
            if (body.getChildCount() > 0) {
                scroll.scrollTo(0, body.getChildAt(body.getChildCount() - 1).getTop());
            }
        });
    }

    private void online(String question, boolean enableWeb) throws Exception {
        online(question, enableWeb, "", "", false);
    }

    /**
     * Removes every log key that marks an ongoing page or excerpt analysis; online() and local()
     * call it before each new question.
     */
    private void clearAnalysis() {
        state.log.remove("objective");
        state.log.remove("analysisUrl");
        state.log.remove("excerptContext");
        state.log.remove("unavailable");
        state.log.remove("reviewId");
    }

    private void analyze(String question, String url, String excerpt, boolean following) throws Exception {
        online(question, true, url, excerpt, following);
    }

    /**
     * Builds and sends a Copilot request. The web flag is sent as "1" unless this is a follow-up
     * on a stored excerpt with no new excerpt. A new excerpt gets a fresh reviewId, a follow-up
     * reuses the stored one, and other requests have none. The user turn is stored before sending,
     * and the answer turn is added when the reply arrives.
     */
    private void online(String question, boolean enableWeb, String analysisUrl,
                        String pageExcerpt, boolean followingPage) throws Exception {
        if (working) {
            return;
        }
        var token = state.token();
        if (token.isEmpty()) {
            go("github");
            return;
        }

        boolean excerptRequest = !pageExcerpt.isEmpty()
                || followingPage && state.log.optBoolean("excerptContext");
        boolean sourceRequest = !analysisUrl.isEmpty();
        var request = new JSONObject()
                .put("question", question)
                .put("token", token)
                .put("screen", screen)
                .put("history", state.history(followingPage && excerptRequest).toString())
                .put("web", enableWeb && (!excerptRequest || !pageExcerpt.isEmpty()) ? "1" : "0");
        if (sourceRequest) {
            request.put("analysisUrl", analysisUrl);
        }
        if (!pageExcerpt.isEmpty()) {
            request.put("pageExcerpt", pageExcerpt);
        }
        if (followingPage && excerptRequest && pageExcerpt.isEmpty()) {
            request.put("pageFollow", "1");
        }
        var relevantMemory = AnimaMemory.selected(state, question);
        if (!relevantMemory.isEmpty()) {
            request.put("memory", relevantMemory);
        }
        // A follow-up keeps the stored objective of the analysis.
        String objective = followingPage
                ? state.log.optString("objective", question) : question;
        String reviewId = !excerptRequest ? ""
                : followingPage ? state.log.optString("reviewId") : UUID.randomUUID().toString();
        clearAnalysis();
        boolean storeAnalysis = sourceRequest || excerptRequest;
        if (storeAnalysis) {
            state.log.put("objective", objective)
                    .put("analysisUrl", analysisUrl)
                    .put("excerptContext", excerptRequest)
                    .put("reviewId", reviewId);
        }
        // Web permission covers a single question, so the flag is dropped as soon as the request
        // is built.
        web = false;
        update();
        boolean reviewed = excerptRequest;
        var questionTurn = new JSONObject()
                .put("user", true).put("text", question).put("reviewed", reviewed)
                .put("reviewId", reviewId)
                .put("analysisUrl", analysisUrl);
        state.add(questionTurn);
        input.setText("");
        go("chat");

        call("ask", request, response -> {
            String answer = response.getString("answer");
            // Answers that are blank or longer than 64000 chars throw, which safe() reports as the
            // unavailable message.
            if (answer.trim().isEmpty() || answer.length() > 64000) {
                throw new IOException();
            }
            // Keeps up to 3 guide ids from the reply that exist in the library; if none qualify,
            // the 2 best local matches for the question are used.
            var guideIds = new LinkedHashSet<String>();
            for (var id : AnimaGuide.strings(response.optJSONArray("guides"))) {
                if (library.articles.containsKey(id) && guideIds.size() < 3) {
                    guideIds.add(id);
                }
            }
            for (var article : guideIds.isEmpty()
                    ? library.find(question, screen, 2) : List.<AnimaGuide.Article>of()) {
                guideIds.add(article.id());
            }
            var sources = new JSONArray();
            var rawSources = response.optJSONArray("sources");
            if (rawSources != null) {
                // At most 8 sources, each reduced to url and title and kept only if
                // AnimaClient.link accepts the address.
                for (var index = 0; index < rawSources.length() && sources.length() < 8; index++) {
                    var source = rawSources.optJSONObject(index);
                    if (source == null) continue;
                    var sourceUrl = source.optString("url");
                    if (AnimaClient.link(sourceUrl)) {
                        sources.put(new JSONObject().put("url", sourceUrl)
                                .put("title", source.optString("title")));
                    }
                }
            }
            var analysisStatus = response.optString("analysisStatus");
            boolean unavailable = analysisStatus.equals("unavailable");
            state.log.put("unavailable", unavailable);
            questionTurn.put("live", !unavailable);
            var answerTurn = new JSONObject().put("text", answer)
                    .put("live", !unavailable).put("reviewed", reviewed)
                    .put("reviewId", reviewId)
                    .put("guides", new JSONArray(guideIds))
                    .put("sources", sources);
            // When the page could not be read, or only partly, the answer carries the address and
            // objective, so bubble() offers to open the page and pick an excerpt.
            if (sourceRequest && (unavailable || analysisStatus.equals("limited"))) {
                answerTurn.put("reviewUrl", analysisUrl).put("objective", objective);
            }
            state.add(answerTurn);
            if (page.equals("chat")) {
                // Captured before go("chat") rebuilds the body, because the rebuild resets the
                // scroll to the top.
                final int anchor = scroll.getScrollY();
                boolean anchorAnswer = liveAnswer != null && liveAnswer.getParent() == body;
                go("chat");
                speakAnswer(answer);
                // After a streamed answer keep the previous position, otherwise show the last message.
                scroll.post(() -> {
                    if (body.getChildCount() > 0) {
                        scroll.scrollTo(0, anchorAnswer
                                ? anchor : body.getChildAt(body.getChildCount() - 1).getTop());
                    }
                });
            } else {
                say("Votre réponse est disponible dans Discussion.");
            }
        });
    }

    /**
     * Like Runnable but allowed to throw, so JSON and I/O errors in actions reach safe() instead
     * of being wrapped at each call site.
     */
    private interface Task {
        void run() throws Exception;
    }

    /**
     * Callback for a service reply; it may throw, and call() runs it inside safe().
     */
    private interface Result {
        void accept(JSONObject response) throws Exception;
    }
}
