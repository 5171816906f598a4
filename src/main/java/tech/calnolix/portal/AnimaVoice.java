/*
 * Runs French dictation through the platform SpeechRecognizer and reads answers aloud through
 * TextToSpeech for one activity, with settings kept under a scope prefix in shared preferences.
 * Dictation goes from toggleDictation through an optional settings dialog and a consent dialog for
 * the system service. It then passes through a headless permission fragment and on to startMic,
 * whose recognition callbacks feed Listener.alternatives. Reading goes from read or onAnswer
 * through speak, which starts the engine lazily, then to play, which splits text into chunks, and
 * on to nextChunk and complete until answerFinished. A generation counter, bumped by halt and by
 * every new session, invalidates stale callbacks. close() tears everything down when the scope or
 * the activity ends.
 */
package tech.calnolix.portal;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Registers for lifecycle events of every activity of the application but acts only on the
 * activity it was built with. These registrations, and the preference listener, stay in place
 * until close() runs, either directly or because that activity is destroyed.
 */
final class AnimaVoice implements Application.ActivityLifecycleCallbacks {
    /**
     * Callbacks into the UI. tell() and update() deliver status and change notices only while
     * active(). The default methods let an implementation handle only plain dictated text and
     * ignore partials, playback ends and alternatives.
     */
    interface Listener {
        void status(String text);
        void dictated(String text);
        void changed();

        default void partial(String text) {
        }

        default void interrupted() {
        }

        default void answerFinished() {
        }

        /**
         * Supplies glossary phrases for each new recognition request. request() trims, filters and
         * de-duplicates them, so an implementation may return raw user terms.
         */
        default List<String> bias() {
            return Collections.emptyList();
        }

        /**
         * Falls back to the best candidate only, and the scores are ignored. An empty list
         * delivers nothing, so dictated() is never called with a missing text.
         */
        default void alternatives(List<String> texts, float[] scores) {
            if (!texts.isEmpty()) {
                dictated(texts.get(0));
            }
        }

        /**
         * This is the overload the class calls. By default it drops the unformatted text and
         * forwards to the two-argument form.
         */
        default void alternatives(List<String> texts, float[] scores, String unformatted) {
            alternatives(texts, scores);
        }
    }

    /**
     * REGIONS and COUNTRIES are parallel arrays. region() and the settings radio group both rely
     * on index i meaning the same region in each, so entries must be added to both in the same
     * position.
     */
    private static final String[] REGIONS = {"fr-FR", "fr-BE", "fr-CH", "fr-CA", "fr-LU"};
    private static final String[] COUNTRIES = {"France", "Belgique", "Suisse", "Canada", "Luxembourg"};
    /**
     * Shared by the speech engine output and the audio focus request, so that focus is requested
     * for the same usage the speech is played with.
     */
    private static final AudioAttributes AUDIO = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private final Activity activity;
    private final AnimaState state;
    private final Listener events;
    /**
     * All timeouts, deferred starts and engine callbacks are posted here, so every piece of state
     * is touched on the main thread. close() removes everything still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Prefix for the dictation keys "mode", "language" and "format". Because it includes
     * state.scope, each scope keeps its own dictation and voice choices.
     */
    private final String dict;
    private final String enabledKey;
    private final String voiceKey;
    private final String networkKey;
    /**
     * Any preference change re-checks active() and closes this object once the scope is no longer
     * active. It is kept in a field because the preference store does not hold registered
     * listeners strongly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed = (changedPreferences, key) -> checkScope();

    /**
     * The single dialog owned here, which may be the settings, consent or voice dialog.
     * canListenNow() and onAnswer() refuse to start while it is showing.
     */
    private AlertDialog dialog;
    /**
     * Non-null from recognizer creation until releaseMic(), including the wait for the final
     * transcript.
     */
    private SpeechRecognizer mic;
    /**
     * Set while a runtime permission request is pending. permissionReady is set when the grant
     * arrived while the activity was in the background, and onActivityResumed then starts the
     * microphone.
     */
    private Permission permission;
    private boolean closed;
    private boolean foreground = true;
    /**
     * Bumped by halt() and by each startMic(). Recognition callbacks, deferred starts and audio
     * focus listeners capture the value and do nothing once it has changed.
     */
    private int generation;
    private boolean permissionReady;
    /**
     * Latest partial transcript. incomplete() offers it as a fallback candidate when no final
     * result arrives.
     */
    private String preview = "";
    /**
     * True once a final transcript has been requested. A further toggle or a second timeout then
     * cancels instead of asking again.
     */
    private boolean finishing;
    /**
     * Consent to use the system recognizer. It lasts for the life of this object and is cleared
     * when the user saves the on-device mode.
     */
    private boolean systemAllowed;
    /**
     * Set after the engine rejected the extended options. The next request is then built without
     * them, until the settings are saved again.
     */
    private boolean compatibility;
    /**
     * Set once a session has actually started listening. listenAgain() refuses without it, so an
     * automatic restart never becomes the first use.
     */
    private boolean dictatedOnce;

    private TextToSpeech tts;
    /**
     * True after the engine reported successful initialisation and the progress listener was
     * installed. pending holds the one task to run at that point, and a newer request replaces an
     * older one.
     */
    private boolean ready;
    private Runnable pending;
    /**
     * Bumped on every engine creation and disposal, so that an initialisation callback from a
     * disposed engine is ignored.
     */
    private int engineEpoch;
    /**
     * Id of the chunk now being spoken, where empty means nothing is playing. automatic marks
     * playback started by onAnswer, which ends with answerFinished().
     */
    private String utterance = "";
    private boolean automatic;
    private AudioFocusRequest focus;
    /**
     * Chunks of the current text that are still waiting to be spoken. It is cleared by
     * endPlayback.
     */
    private final ArrayDeque<String> queue = new ArrayDeque<>();

    /**
     * Posted for 180 s when listening starts and re-posted for 20 s by waitForText. The first
     * firing while recording asks for the final text, and a firing while already finishing gives
     * up and falls back to the preview.
     */
    private final Runnable timeout = () -> {
        if (live() && mic != null) {
            if (!finishing) {
                finishListening();
            } else {
                incomplete("Le service vocal n’a pas rendu de transcription finale.");
            }
        }
    };

    /**
     * Posted for 12 s when the engine is created. If the engine has not reported by then, it is
     * treated as a failed engine.
     */
    private final Runnable initTimeout = () -> {
        if (!ready && tts != null) {
            engineFailed();
        }
    };

    /**
     * Posted for 300 s per chunk. It only has an effect if that chunk is still marked as playing,
     * because endPlayback both clears the id and removes this callback.
     */
    private final Runnable playbackTimeout = () -> {
        if (!utterance.isEmpty()) {
            playFailed();
        }
    };

    /**
     * Both registrations happen at once, so every instance must end with close() or with the
     * destruction of its activity. With a hypothetical scope "s1.", the keys become
     * "s1.dictation.", "s1.voice.auto", "s1.voice.choice" and "s1.voice.network".
     */
    AnimaVoice(Activity activity, AnimaState state, Listener events) {
        this.activity = activity;
        this.state = state;
        this.events = events;
        dict = state.scope + "dictation.";
        enabledKey = state.scope + "voice.auto";
        voiceKey = state.scope + "voice.choice";
        networkKey = state.scope + "voice.network";
        state.p.registerOnSharedPreferenceChangeListener(changed);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * A reader for another screen, with no scope: nothing is registered and no setting is read, so
     * only engine(), voices(), networkId(), play(), control(), speaking(), stop() and close() may
     * be used. Status notices still go to events.
     */
    AnimaVoice(Activity activity, Listener events) {
        this.activity = activity;
        this.events = events;
        state = null;
        dict = enabledKey = voiceKey = networkKey = "";
    }

    /**
     * Becomes false for good once closed is set, the scope is inactive, or the activity is
     * finishing or destroyed. Foreground state is left to live().
     */
    private boolean active() {
        return !closed && (state == null || state.active()) && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    private boolean live() {
        return active() && foreground;
    }

    /**
     * Called on every preference change. close() returns early after the first call, so repeated
     * changes are harmless.
     */
    private void checkScope() {
        if (!active()) {
            close();
        }
    }

    private void tell(String text) {
        if (active()) {
            events.status(text);
        }
    }

    private void update() {
        if (active()) {
            events.changed();
        }
    }

    /**
     * Also true while waiting for the final transcript after stopListening.
     */
    boolean listening() {
        return mic != null;
    }

    /**
     * Also true while the engine is still starting with a queued task, so no listening can begin
     * before a requested reading has even started.
     */
    boolean speaking() {
        return !utterance.isEmpty() || pending != null;
    }

    /**
     * Blocks a new session while recording or speaking, during either phase of the permission
     * flow, and while any owned dialog is visible.
     */
    boolean canListenNow() {
        return live() && !listening() && !speaking() && permission == null && !permissionReady
                && (dialog == null || !dialog.isShowing());
    }

    boolean autoRead() {
        return active() && state.p.getBoolean(enabledKey, false);
    }

    /**
     * Turning auto-read off stops everything in progress, including a manual reading or a
     * dictation, because stop() halts both.
     */
    void setAutoRead(boolean enabled) {
        if (!active()) {
            return;
        }
        state.p.edit().putBoolean(enabledKey, enabled).apply();
        if (!enabled) {
            stop();
        }
        update();
    }

    /**
     * An empty or missing saved name means select() picks the first on-device voice.
     */
    String voiceLabel() {
        String name = active() ? state.p.getString(voiceKey, "") : "";
        return name.isEmpty() ? "Français · choix automatique" : name;
    }

    /**
     * halt() plus the interrupted and changed notices. halt() alone is used where another action
     * follows at once and the UI should not see an interruption.
     */
    void stop() {
        halt();
        if (active()) {
            events.interrupted();
        }
        update();
    }

    /**
     * The generation bump makes every captured callback from the previous session a no-op.
     * Clearing the fragment's owner makes a late permission result ignored, and the fragment then
     * removes itself.
     */
    private void halt() {
        generation++;
        pending = null;
        permissionReady = false;
        if (permission != null) {
            permission.owner = null;
            permission = null;
        }
        releaseMic();
        endPlayback();
    }

    /**
     * The field is cleared before dismissing, so the dialog's own dismiss listener sees another
     * value and leaves the field alone.
     */
    private void dismiss() {
        AlertDialog old = dialog;
        dialog = null;
        if (old != null && old.isShowing()) {
            old.dismiss();
        }
    }

    /**
     * Idempotent. halt() runs before disposeEngine() because endPlayback only calls tts.stop()
     * while tts is still set. The final removeCallbacksAndMessages also drops queued playback
     * completions and deferred starts.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        halt();
        dismiss();
        disposeEngine();
        if (state != null) {
            state.p.unregisterOnSharedPreferenceChangeListener(changed);
        }
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        main.removeCallbacksAndMessages(null);
    }

    /**
     * A pause during the permission flow does not cancel it, because the system permission prompt
     * itself pauses the activity. Any other pause stops recording and playback.
     */
    @Override
    public void onActivityPaused(Activity current) {
        if (current != activity) {
            return;
        }
        foreground = false;
        if (permission == null && !permissionReady) {
            stop();
        }
    }

    /**
     * Stopping always ends everything, including a pending permission request, because halt()
     * detaches it, and it closes any dialog.
     */
    @Override
    public void onActivityStopped(Activity current) {
        if (current != activity) {
            return;
        }
        foreground = false;
        stop();
        dismiss();
    }

    /**
     * Completes a permission grant that arrived while the activity was not in the foreground. The
     * flag is cleared first so that startMic's canListenNow() check can pass.
     */
    @Override
    public void onActivityResumed(Activity current) {
        if (current == activity && active()) {
            foreground = true;
            if (permissionReady) {
                permissionReady = false;
                startMic(false);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity current) {
        if (current == activity) {
            close();
        }
    }

    @Override
    public void onActivityCreated(Activity current, Bundle state) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity current, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity current) {
    }

    private boolean allowed() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing or unknown stored tag gives an indexOf of -1, which is clamped to 0, so fr-FR is
     * used.
     */
    private int region() {
        return Math.max(Arrays.asList(REGIONS).indexOf(state.p.getString(dict + "language", "fr-FR")), 0);
    }

    /**
     * Any stored mode other than "system", including no stored mode at all, means on-device
     * recognition.
     */
    private boolean offline() {
        return !"system".equals(state.p.getString(dict + "mode", "local"));
    }

    /**
     * On-device recognition needs API 31. An exception from the availability check counts as
     * unavailable.
     */
    private boolean localAvailable() {
        try {
            return Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(activity);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * For example, a stored "fr-CA" with mode "system" gives "Canada · Service Android", with " ·
     * mode compatible" added after an options rejection. It is empty once inactive.
     */
    String dictationLabel() {
        return active()
                ? COUNTRIES[region()] + " · " + (offline() ? "Sur ce téléphone" : "Service Android")
                + (compatibility ? " · mode compatible" : "") : "";
    }

    private TextView note(LinearLayout root, String text, boolean title) {
        TextView view = NativeChrome.text(activity, text, title ? 19 : 15,
                title ? 0xfff7f3ff : 0xffcbc0e6, title);
        view.setPadding(0, NativeChrome.dp(activity, title ? 13 : 7),
                0, NativeChrome.dp(activity, 6));
        root.addView(view);
        return view;
    }

    /**
     * Each button gets a generated id because the save handler finds the checked button through
     * getCheckedRadioButtonId. It is checked only after being added, so the group keeps a single
     * selection.
     */
    private RadioButton radio(RadioGroup group, String label, boolean checked) {
        RadioButton button = new RadioButton(activity);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(0xfff7f3ff);
        button.setMinHeight(NativeChrome.dp(activity, 48));
        button.setButtonTintList(ColorStateList.valueOf(0xffd2adff));
        group.addView(button);
        button.setChecked(checked);
        return button;
    }

    void chooseDictation() {
        settings(false);
    }

    /**
     * When then is true, the dialog is part of starting a dictation and saving goes straight on to
     * the microphone. Otherwise saving only reports the new setting.
     */
    private void settings(boolean then) {
        if (!live()) {
            return;
        }
        halt();
        dismiss();
        update();
        // Read once here for the explanatory note. The save handler checks again, because an
        // engine can be installed while the dialog is open.
        boolean localAvailable = localAvailable();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = NativeChrome.stack(activity);
        scroll.addView(root);
        root.setPadding(
                NativeChrome.dp(activity, 18), NativeChrome.dp(activity, 6),
                NativeChrome.dp(activity, 18), NativeChrome.dp(activity, 16));
        root.setBackground(NativeChrome.gradient(
                activity, 0xff291c3d, 0xff140f20, 0x66b990ff, 22));
        note(root, "Dictée en français", true);
        note(root,
                "Choisissez votre accent et le service qui transcrit votre voix. "
                        + "Vous pourrez corriger le texte avant de l’envoyer. Un appui "
                        + "long sur le micro rouvre ces réglages.", false);
        RadioGroup service = new RadioGroup(activity);
        root.addView(service);
        RadioButton local = radio(service, "Sur ce téléphone", offline());
        RadioButton system = radio(service, "Service Android", !offline());
        note(root, localAvailable
                ? "La dictée locale nécessite le français installé sur le téléphone."
                : "La dictée locale n’est pas disponible sur cet appareil. "
                + "Elle nécessite Android 12 ou plus et un moteur local compatible.", false);
        note(root, "Le service Android peut mieux reconnaître certaines phrases. "
                + "Il peut transmettre votre voix et les termes de votre "
                + "vocabulaire à son fournisseur. Une autorisation vous sera "
                + "demandée avant utilisation.", false);
        note(root, "Région", true);
        RadioGroup regions = new RadioGroup(activity);
        root.addView(regions);
        for (int index = 0; index < REGIONS.length; index++) {
            radio(regions, COUNTRIES[index], index == region());
        }
        // The checkbox is built on every version but shown only from API 33. On older versions its
        // unchanged value, taken from the stored setting with a default of true, is saved back.
        CheckBox formatting = new CheckBox(activity);
        formatting.setChecked(state.p.getBoolean(dict + "format", true));
        formatting.setText("Ponctuation automatique");
        formatting.setTextColor(0xfff7f3ff);
        formatting.setMinHeight(NativeChrome.dp(activity, 48));
        formatting.setButtonTintList(ColorStateList.valueOf(0xffd2adff));
        // Formatting options are only offered from Android 13.
        if (Build.VERSION.SDK_INT >= 33) {
            root.addView(formatting);
            note(root, "Selon le moteur, vous pourrez choisir entre la version ponctuée "
                    + "et le texte brut. Désactivez la ponctuation pour "
                    + "privilégier plusieurs transcriptions.", false);
        }
        note(root, "Parlez naturellement. Le délai de pause et les variantes disponibles "
                + "dépendent du moteur vocal.", false);
        if (compatibility) {
            note(root, "Certaines options ont été ignorées par ce moteur. Enregistrer "
                    + "relancera un essai avec toutes les options.", false);
        }
        // Re-checks live() because the activity may have gone to the background while the dialog
        // was open.
        control(root, then ? "Choisir et dicter" : "Enregistrer", true, () -> {
            if (!live()) {
                return;
            }
            // Keeps the dialog open and scrolls up to the service choice, without saving anything.
            if (local.isChecked() && !localAvailable()) {
                Toast.makeText(activity,
                        "Choisissez le service Android ou activez un moteur local compatible.",
                        Toast.LENGTH_LONG).show();
                scroll.smoothScrollTo(0, 0);
                return;
            }
            // indexOfChild maps the checked button back to its REGIONS index. It gives -1 when no
            // button is checked, and the guard below then returns without saving.
            int index = regions.indexOfChild(regions.findViewById(regions.getCheckedRadioButtonId()));
            if (index < 0 || index >= REGIONS.length || (!local.isChecked() && !system.isChecked())) {
                return;
            }
            state.p.edit()
                    .putString(dict + "mode", system.isChecked() ? "system" : "local")
                    .putString(dict + "language", REGIONS[index])
                    .putBoolean(dict + "format", formatting.isChecked())
                    .apply();
            // Saving clears compatibility mode, so the next request tries the extended options
            // again. It also clears dictatedOnce, so listenAgain waits for a manual start.
            compatibility = false;
            dictatedOnce = false;
            if (local.isChecked()) {
                // Choosing on-device recognition withdraws consent for the system service, so
                // switching back asks again.
                systemAllowed = false;
            }
            dismiss();
            update();
            if (then) {
                startAfterDialog();
            } else {
                tell("Dictée enregistrée · " + dictationLabel());
            }
        });
        control(root, "Annuler", false, this::dismiss);
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings. The transparent
        // window background lets the gradient of the content show.
        AlertDialog created = new AlertDialog.Builder(activity).setView(scroll).create();
        dialog = created;
        if (created.getWindow() != null) {
            created.getWindow().addFlags(android.view.WindowManager.LayoutParams
                    .FLAG_SECURE);
            created.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // Clears the field only if it still points at this dialog, so a newer dialog stored in the
        // meantime is not lost.
        created.setOnDismissListener(instance -> {
            if (dialog == created) {
                dialog = null;
            }
        });
        created.show();
    }

    /**
     * A tap while recording asks for the final text, and a tap while already waiting for it
     * cancels. A tap while idle starts a session, or opens the settings first when no mode has
     * ever been saved. Taps are ignored during the permission flow.
     */
    void toggleDictation() {
        if (!live()) {
            return;
        }
        if (mic != null) {
            if (finishing) {
                stop();
                tell("Dictée annulée.");
            } else {
                finishListening();
            }
        } else if (permission == null && !permissionReady) {
            halt();
            dismiss();
            update();
            if (!state.p.contains(dict + "mode")) {
                settings(true);
            } else {
                startMic(false);
            }
        }
    }

    /**
     * finishing and the shorter timeout are set before stopListening. Even if the engine never
     * answers, the next timeout therefore ends the session with the preview, and a thrown
     * exception ends it at once.
     */
    private void finishListening() {
        finishing = true;
        try {
            waitForText();
            mic.stopListening();
        } catch (RuntimeException ignored) {
            incomplete("La dictée a été interrompue.");
        }
    }

    /**
     * Used for automatic restarts. It passes explicit=true, so startMic never opens a dialog or a
     * permission request, and it requires microphone access to be already granted.
     */
    void listenAgain() {
        if (canListenNow() && dictatedOnce && allowed()) {
            startMic(true);
        } else if (live()) {
            tell("Touchez le micro pour reprendre la dictée.");
        }
    }

    /**
     * Asks for up to 5 free-form results with partial results, preferring offline recognition when
     * local is true. Without advanced, nothing else is set, which is the compatible request.
     */
    static Intent request(String tag, boolean local, boolean advanced,
                          boolean formatting, List<String> glossary) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, local);
        if (!advanced) {
            return intent;
        }
        // Extended options: the silence lengths are 2400 ms before speech counts as complete and
        // 1700 ms before it possibly does. Formatting and biasing follow from API 33.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2400L)
                .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1700L);
        if (Build.VERSION.SDK_INT >= 33) {
            if (formatting) {
                intent.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                        RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY);
            }
            // Each phrase is trimmed before the length check, and the first occurrence wins among
            // duplicates. The counting uses the set, so 150 phrases with 60 duplicates still give
            // 90 terms. The loop stops as soon as the 100th unique term is added.
            ArrayList<String> limited = new ArrayList<>();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            if (glossary != null) {
                for (String phrase : glossary) {
                    if (phrase == null) {
                        continue;
                    }
                    phrase = phrase.trim();
                    // Skip links, addresses, tokens and multi-line entries; keep at most 100 terms.
                    if (!phrase.isEmpty() && phrase.length() <= 100
                            && !phrase.matches("(?is).*(?:https?://|@|github_pat_|gh[pousr]_|[\\r\\n]).*")
                            && seen.add(phrase) && seen.size() == 100) {
                        break;
                    }
                }
            }
            limited.addAll(seen);
            if (!limited.isEmpty()) {
                // The biasing list is attached only when at least one term survived.
                // Device-context biasing is switched off on every extended request from API 33.
                intent.putStringArrayListExtra("android.speech.extra.BIASING_STRINGS", limited);
            }
            intent.putExtra("android.speech.extra.ENABLE_BIASING_DEVICE_CONTEXT", false);
        }
        return intent;
    }

    /**
     * formatting is set when formatting was requested. In that case a result of exactly two
     * entries is read as a formatted and raw pair. Any other shape goes through the general path.
     */
    static Candidates parse(Bundle results, boolean formatting) {
        ArrayList<String> all = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        float[] rawScores = results == null ? null
                : results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
        List<String> output = new ArrayList<>();
        float[] scores = new float[5];
        String unformatted = "";
        if (all != null) {
            // With formatting, the engine returns the formatted text followed by the raw text.
            if (formatting && all.size() == 2) {
                // For example, ["Bonjour, ça va ?", "bonjour ça va"] gives texts ["Bonjour, ça va
                // ?"] and raw "bonjour ça va". A blank formatted entry falls back to the raw text,
                // with raw left empty.
                String formatted = clean(all.get(0));
                String raw = clean(all.get(1));
                if (formatted.isEmpty()) {
                    formatted = raw;
                }
                if (!formatted.isEmpty()) {
                    output.add(formatted);
                    scores[0] = score(rawScores, 0);
                    if (!formatted.equals(raw)) {
                        unformatted = raw;
                    }
                }
            } else {
                // Blank and repeated entries are skipped, but each kept text takes the score at
                // its original index. For example, ["a", "", "a", "b"] with scores [0.9, 0.1, 0.5,
                // 0.4] gives texts ["a", "b"] and scores [0.9, 0.4].
                for (int index = 0; index < all.size() && output.size() < 5; index++) {
                    String text = clean(all.get(index));
                    if (!text.isEmpty() && !output.contains(text)) {
                        scores[output.size()] = score(rawScores, index);
                        output.add(text);
                    }
                }
            }
        }
        // The scores are trimmed to the number of texts, so the two arrays always have equal
        // length, possibly zero.
        return new Candidates(output, Arrays.copyOf(scores, output.size()), unformatted);
    }

    /**
     * A missing array, a missing index or a value outside 0..1 gives -1, which marks an unknown
     * confidence.
     */
    private static float score(float[] values, int index) {
        float value = values != null && index < values.length ? values[index] : -1f;
        return value >= 0f && value <= 1f ? value : -1f;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The preview is read before stop(), because stop() clears it through releaseMic. The partial
     * text is offered as a single candidate with unknown confidence, so the user can still check
     * it and send it.
     */
    private void incomplete(String message) {
        String text = preview;
        stop();
        if (!live()) {
            return;
        }
        if (!text.isEmpty()) {
            events.alternatives(Collections.singletonList(text), new float[]{-1f}, "");
            tell(message + " Vérifiez la transcription partielle avant l’envoi.");
        } else {
            tell(message);
        }
    }

    /**
     * The next startMic builds the request without the extended options.
     */
    private void unsupported() {
        compatibility = true;
        incomplete("Le moteur n’accepte pas toutes les options. "
                + "Retouchez le micro pour utiliser le mode compatible.");
    }

    /**
     * Posting lets the dialog finish dismissing first, so canListenNow() no longer sees it
     * showing. The captured generation drops the start if anything halted in between.
     */
    private void startAfterDialog() {
        int id = generation;
        main.post(() -> {
            if (generation == id) {
                startMic(false);
            }
        });
    }

    /**
     * The gates run in order: idle state, engine availability, consent for the system service,
     * runtime permission, then recognizer creation. With explicit true, the session never opens a
     * dialog or a permission request and simply gives up.
     */
    private void startMic(boolean explicit) {
        if (!canListenNow()) {
            return;
        }
        boolean local = offline();
        if (local && !localAvailable()) {
            tell("La dictée locale est indisponible. "
                    + "Maintenez le micro pour choisir le service Android.");
            events.interrupted();
            if (!explicit) {
                settings(true);
            }
            return;
        }
        if (!local && !SpeechRecognizer.isRecognitionAvailable(activity)) {
            tell("Aucun service de dictée disponible. "
                    + "Activez la reconnaissance vocale dans les réglages Android.");
            events.interrupted();
            return;
        }
        // The consent dialog is stored in dialog so that other starts are blocked while it shows.
        // Cancelling it, by button or by back, ends the session through stop().
        if (!local && !systemAllowed) {
            if (explicit) {
                tell("Touchez le micro pour autoriser le service de dictée.");
                events.interrupted();
                return;
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Autoriser le service vocal Android ?")
                    .setMessage("Votre voix et les termes proposés pour la reconnaissance, "
                            + "dont votre vocabulaire personnalisé, peuvent être "
                            + "transmis au fournisseur vocal Android. Cette autorisation vaut "
                            + "pour cette discussion ouverte, y compris si vous activez "
                            + "la reprise du micro après une question. Vous validez "
                            + "toujours l’envoi du texte.")
                    .setNegativeButton("Annuler", (instance, which) -> stop())
                    .setPositiveButton("Autoriser", (instance, which) -> {
                        systemAllowed = true;
                        startAfterDialog();
                    })
                    .setOnCancelListener(instance -> stop())
                    .show();
            return;
        }
        // The fragment asks for the permission when it resumes and then calls back into
        // complete(), which restarts startMic or sets permissionReady.
        if (!allowed()) {
            if (explicit) {
                return;
            }
            try {
                permission = new Permission();
                permission.owner = this;
                activity.getFragmentManager().beginTransaction()
                        .add(permission, "anima.micro")
                        .commit();
            } catch (RuntimeException error) {
                failMic("Impossible de demander l’accès au microphone. Réessayez.");
            }
            return;
        }

        // The recognizer is created after a new generation is taken. Its callbacks compare against
        // this id, so a halt or a newer session silences them.
        boolean advanced = !compatibility;
        try {
            int id = ++generation;
            Intent intent = request(REGIONS[region()], local, advanced,
                    state.p.getBoolean(dict + "format", true), events.bias());
            // True only when the request really carried the formatting extra. parse then expects
            // the formatted and raw pair.
            boolean formatting = Build.VERSION.SDK_INT >= 33
                    && intent.hasExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING);
            if (local) {
                if (Build.VERSION.SDK_INT < 31) {
                    failMic("La dictée locale nécessite Android 12 ou plus.");
                    return;
                }
                mic = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity);
            } else {
                mic = SpeechRecognizer.createSpeechRecognizer(activity);
            }
            mic.setRecognitionListener(new RecognitionListener() {
                // Callbacks act only while in the foreground, in this same session, with the
                // recognizer still held.
                private boolean valid() {
                    return live() && generation == id && mic != null;
                }

                @Override
                public void onReadyForSpeech(Bundle params) {
                    if (valid()) {
                        tell("Je vous écoute… Touchez le micro pour terminer.");
                    }
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onRmsChanged(float value) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    // The end of speech switches from the 180 s recording cap to the 20 s wait for
                    // the final transcript.
                    if (valid()) {
                        waitForText();
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    if (!valid()) {
                        return;
                    }
                    Candidates matches = parse(results, formatting);
                    if (matches.texts().isEmpty()) {
                        incomplete("Je n’ai pas entendu de phrase complète.");
                        return;
                    }
                    // The recognizer is released and the UI updated before the candidates are
                    // delivered, so the listener already sees listening() as false and may start
                    // something new.
                    releaseMic();
                    update();
                    if (live()) {
                        events.alternatives(matches.texts(), matches.scores(), matches.raw());
                    }
                }

                @Override
                public void onError(int error) {
                    if (!valid()) {
                        return;
                    }
                    // A client error with the extra options means the engine rejected them.
                    if (advanced && error == SpeechRecognizer.ERROR_CLIENT) {
                        unsupported();
                        return;
                    }
                    String message;
                    switch (error) {
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                        case SpeechRecognizer.ERROR_NETWORK:
                            message = "La dictée a perdu la connexion. Réessayez dans un instant.";
                            break;
                        case SpeechRecognizer.ERROR_AUDIO:
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            message = "Micro indisponible. Terminez votre appel ou l’enregistrement "
                                    + "en cours, puis réessayez.";
                            break;
                        case SpeechRecognizer.ERROR_SERVER:
                        case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                            message = "Le service vocal Android ne répond plus. "
                                    + "Réessayez dans un instant.";
                            break;
                        case SpeechRecognizer.ERROR_CLIENT:
                        case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
                        case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
                            message = "Vérifiez le service de reconnaissance vocale et "
                                    + "les langues installées dans les réglages Android.";
                            break;
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                        case SpeechRecognizer.ERROR_NO_MATCH:
                            message = "Je n’ai pas compris toute la phrase.";
                            break;
                        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                            message = "Autorisez le microphone dans les réglages Android "
                                    + "d’Anima Portal.";
                            break;
                        case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                            message = "Le service de dictée reçoit trop de demandes. "
                                    + "Patientez avant de réessayer.";
                            break;
                        case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                        case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                            message = "Installez la langue choisie dans Android ou maintenez "
                                    + "le micro pour changer de région ou de moteur.";
                            break;
                        default:
                            message = "La dictée est indisponible. Réessayez dans un instant.";
                            break;
                    }
                    // A missing permission ends the session without offering the partial text.
                    // Every other error goes through incomplete, which does offer it.
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        failMic(message);
                    } else {
                        incomplete(message);
                    }
                }

                @Override
                public void onPartialResults(Bundle partial) {
                    if (!valid()) {
                        return;
                    }
                    Candidates matches = parse(partial, formatting);
                    if (!matches.texts().isEmpty()) {
                        // The best partial candidate is kept as the fallback for incomplete().
                        preview = matches.texts().get(0);
                        events.partial(preview);
                    }
                }

                @Override
                public void onEvent(int type, Bundle params) {
                }
            });
            // The overall cap is posted before startListening, so even a recognizer that never
            // calls back is released.
            main.postDelayed(timeout, 180000L);
            tell("Ouverture du micro…");
            update();
            mic.startListening(intent);
            // Reached only when startListening did not throw.
            dictatedOnce = true;
        } catch (IllegalArgumentException error) {
            // An argument rejection counts as an unsupported option only when the extended options
            // were sent. The compatible request has nothing left to drop, so it fails outright.
            if (advanced) {
                unsupported();
            } else {
                failMic("Le moteur vocal n’accepte pas cette configuration.");
            }
        } catch (RuntimeException error) {
            failMic("Impossible d’ouvrir la dictée. Vérifiez le microphone et le service vocal Android.");
        }
    }

    /**
     * Replaces any pending timeout with the 20 s one. It can run twice, once on end of speech and
     * once on a tap, and each call restarts the wait.
     */
    private void waitForText() {
        finishing = true;
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, 20000L);
        tell("Transcription en cours… Touchez à nouveau pour annuler.");
        update();
    }

    /**
     * The partial preview is cleared and the listener gets an empty partial so that the UI can
     * clear it. cancel and destroy are tried separately, so a failure in the first still destroys
     * the recognizer.
     */
    private void releaseMic() {
        main.removeCallbacks(timeout);
        finishing = false;
        SpeechRecognizer old = mic;
        mic = null;
        if (!preview.isEmpty()) {
            preview = "";
            if (active()) {
                events.partial("");
            }
        }
        if (old != null) {
            try {
                old.cancel();
            } catch (RuntimeException ignored) {
            }
            try {
                old.destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * The message is sent after stop(), so it is not followed by the interruption notices.
     */
    private void failMic(String message) {
        stop();
        tell(message);
    }

    /**
     * Runs the task at once when the engine is ready. Otherwise the task replaces any earlier
     * pending one and the engine is created only once, with the 12 s init timeout. The init
     * callback is moved onto the main thread and ignored after close or disposal.
     */
    void engine(Runnable then) {
        if (!live()) {
            return;
        }
        if (ready) {
            then.run();
            return;
        }
        pending = then;
        update();
        if (tts != null) {
            return;
        }
        int id = ++engineEpoch;
        try {
            main.postDelayed(initTimeout, 12000L);
            tts = new TextToSpeech(activity.getApplicationContext(), initialised -> main.post(() -> {
                if (closed || id != engineEpoch) {
                    return;
                }
                main.removeCallbacks(initTimeout);
                if (initialised != TextToSpeech.SUCCESS) {
                    engineFailed();
                    return;
                }
                try {
                    tts.setAudioAttributes(AUDIO);
                    // Progress callbacks are posted to the main thread. complete() then drops any
                    // callback whose id is not the current utterance.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String id) {
                        }

                        @Override
                        public void onDone(String id) {
                            main.post(() -> complete(id, true));
                        }

                        @Override
                        public void onError(String id) {
                            main.post(() -> complete(id, false));
                        }

                        @Override
                        public void onStop(String id, boolean interrupted) {
                            main.post(() -> complete(id, false));
                        }
                    });
                    // ready is set before the pending task runs, because the task calls play(),
                    // which refuses without a ready engine.
                    ready = true;
                    Runnable next = pending;
                    pending = null;
                    if (next != null && live()) {
                        next.run();
                    }
                    update();
                } catch (RuntimeException error) {
                    engineFailed();
                }
            }));
        } catch (RuntimeException error) {
            engineFailed();
        }
    }

    /**
     * The epoch bump invalidates an init callback still in flight. The next engine() call creates
     * a fresh instance.
     */
    private void disposeEngine() {
        main.removeCallbacks(initTimeout);
        engineEpoch++;
        ready = false;
        TextToSpeech old = tts;
        tts = null;
        if (old != null) {
            try {
                old.shutdown();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * stop() runs before disposal, so playback is stopped on the old engine and audio focus is
     * released.
     */
    private void engineFailed() {
        stop();
        disposeEngine();
        tell("Activez un moteur de synthèse vocale avec une voix française "
                + "dans les réglages Android.");
    }

    /**
     * The name is lowercased and must contain a gender word bounded by non-letters. "voix_femme"
     * matches and "femmes" does not. Failing that, the engine's feature set decides.
     */
    static boolean feminine(Voice voice) {
        String name = voice.getName().toLowerCase(Locale.ROOT);
        if (name.matches(".*(?:^|[^a-z])(?:female|feminine|féminine|femme)(?:[^a-z]|$).*")) {
            return true;
        }
        Set<String> features = voice.getFeatures();
        return features != null
                && (features.contains("female") || features.contains("gender=female"));
    }

    /**
     * Keeps installed voices whose locale language is French and which have a non-empty name. The
     * sort puts voices without a network requirement first, so select() with no saved name picks
     * the top entry.
     */
    static List<Voice> french(Collection<Voice> source) {
        List<Voice> result = new ArrayList<>();
        if (source != null) {
            for (Voice voice : source) {
                if (voice == null || voice.getLocale() == null
                        || !"fr".equals(voice.getLocale().getLanguage())
                        || voice.getName() == null || voice.getName().isEmpty()
                        || (voice.getFeatures() != null
                        && voice.getFeatures().contains(
                        TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))) {
                    continue;
                }
                result.add(voice);
            }
        }
        // Local voices first, then feminine, then France, then best quality, then by name.
        result.sort(Comparator
                .comparing(Voice::isNetworkConnectionRequired)
                .thenComparing(voice -> !feminine(voice))
                .thenComparing(voice -> !"FR".equals(voice.getLocale().getCountry()))
                .thenComparing(Comparator.comparingInt(Voice::getQuality).reversed())
                .thenComparing(Voice::getName));
        return result;
    }

    /**
     * When the engine lists no French voices, the current default voice is tried through the same
     * filter. Any engine exception gives an empty list.
     */
    List<Voice> voices() {
        try {
            List<Voice> result = french(tts.getVoices());
            return result.isEmpty() && tts.getVoice() != null
                    ? french(Collections.singletonList(tts.getVoice())) : result;
        } catch (RuntimeException error) {
            return Collections.emptyList();
        }
    }

    /**
     * An empty name picks the first on-device voice in the given order. A saved name must match
     * exactly. null means no usable voice, for example when the saved voice was uninstalled.
     */
    static Voice select(List<Voice> voices, String name) {
        for (Voice candidate : voices) {
            if (name.isEmpty() ? !candidate.isNetworkConnectionRequired()
                    : name.equals(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Two lines: country, an optional "féminine" marker and the online or local mode, then the
     * engine's voice name.
     */
    private static String label(Voice voice) {
        String country = voice.getLocale().getDisplayCountry(Locale.FRENCH);
        return (country.isEmpty() ? "Français" : country)
                + " · " + (feminine(voice) ? "féminine · " : "")
                + (voice.isNetworkConnectionRequired() ? "en ligne" : "sur le téléphone")
                + "\n" + voice.getName();
    }

    /**
     * The column of a voice choice in scroll, framed, with its title and introduction.
     */
    LinearLayout voicePanel(ScrollView scroll, String title, String text) {
        LinearLayout root = NativeChrome.stack(activity);
        scroll.addView(root);
        root.setPadding(
                NativeChrome.dp(activity, 19), NativeChrome.dp(activity, 18),
                NativeChrome.dp(activity, 19), NativeChrome.dp(activity, 18));
        root.setBackground(NativeChrome.gradient(
                activity, 0xff291c3d, 0xff140f20, 0x66b990ff, 22));
        root.addView(NativeChrome.text(activity, title, 21, 0xfff7f3ff, true));
        TextView intro = NativeChrome.text(activity, text, 15, 0xffcbc0e6, false);
        intro.setPadding(0, NativeChrome.dp(activity, 10), 0, NativeChrome.dp(activity, 8));
        root.addView(intro);
        return root;
    }

    /**
     * One radio button a voice; selection[0] holds the checked one.
     */
    void voiceList(LinearLayout root, List<Voice> voices, Voice[] selection) {
        RadioGroup group = new RadioGroup(activity);
        root.addView(group);
        for (Voice voice : voices) {
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            option.setText(label(voice));
            option.setTextSize(15);
            option.setTextColor(0xfff7f3ff);
            option.setMinHeight(NativeChrome.dp(activity, 58));
            option.setButtonTintList(ColorStateList.valueOf(0xffd2adff));
            group.addView(option);
            // Identity comparison is enough here because selection and the buttons come from
            // the same list.
            option.setChecked(voice == selection[0]);
            option.setOnClickListener(ignored -> {
                // Switching to another voice stops a sample that is still playing.
                if (selection[0] != voice) {
                    stop();
                }
                selection[0] = voice;
            });
        }
    }

    /**
     * The -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each button spans the width of the
     * column.
     */
    TextView control(LinearLayout root, String text, boolean primary, Runnable click) {
        TextView button = NativeChrome.action(activity, text, primary);
        button.setOnClickListener(ignored -> click.run());
        LinearLayout.LayoutParams parameters =
                new LinearLayout.LayoutParams(-1, -2);
        parameters.topMargin = NativeChrome.dp(activity, 8);
        root.addView(button, parameters);
        return button;
    }

    /**
     * The engine must be ready before voices can be listed, so the dialog opens from the engine's
     * pending task.
     */
    void chooseVoice() {
        if (!live()) {
            return;
        }
        stop();
        dismiss();
        engine(this::showVoices);
    }

    private void showVoices() {
        List<Voice> voices = voices();
        String saved = state.p.getString(voiceKey, "");
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = voicePanel(scroll, "La voix d’Anima", voices.isEmpty()
                        ? "Installez une voix française dans les réglages de synthèse "
                        + "vocale Android, puis rouvrez Anima."
                        : "Le choix automatique privilégie une voix locale indiquée "
                        + "comme féminine. Android ne précise pas toujours le genre. "
                        + "Écoutez un extrait pour choisir.\n\nAvec une voix en ligne, "
                        + "le fournisseur vocal peut recevoir le texte, y compris les "
                        + "réponses lues automatiquement.");
        // A one-element array so that the click handlers can change the current choice. It starts
        // at the saved voice, or at the automatic pick when no name is saved.
        Voice[] selection = {select(voices, saved)};
        if (!voices.isEmpty()) {
            control(root, "Écouter un extrait", false, () -> {
                if (selection[0] == null) {
                    Toast.makeText(activity, "Sélectionnez une voix.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // halt() rather than stop(), so playing a sample does not send an interruption to
                // the listener.
                halt();
                play(selection[0],
                        "Bonjour, je suis Anima, votre assistant. Comment puis-je vous aider aujourd’hui ?",
                        false);
            });
            control(root, "Arrêter l’extrait", false, this::stop);
            control(root, "Utiliser cette voix", true, () -> {
                if (selection[0] == null || !live()) {
                    return;
                }
                stop();
                // An online voice is stored together with the engine it was chosen on. A local
                // voice stores an empty network id.
                state.p.edit()
                        .putString(voiceKey, selection[0].getName())
                        .putString(networkKey, selection[0].isNetworkConnectionRequired()
                                ? networkId(selection[0]) : "")
                        .apply();
                dismiss();
                update();
                tell("Voix choisie pour cet espace.");
            });
            control(root, "Revenir au choix automatique", false, () -> {
                if (!live()) {
                    return;
                }
                stop();
                state.p.edit()
                        .remove(voiceKey)
                        .remove(networkKey)
                        .apply();
                dismiss();
                update();
            });
            voiceList(root, voices, selection);
        }
        control(root, "Fermer", false, this::dismiss);
        AlertDialog created = new AlertDialog.Builder(activity).setView(scroll).create();
        dialog = created;
        if (created.getWindow() != null) {
            created.getWindow().addFlags(android.view.WindowManager.LayoutParams
                    .FLAG_SECURE);
            created.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        created.setOnDismissListener(instance -> {
            if (dialog == created) {
                dialog = null;
            }
            // A sample still playing stops with the dialog; automatic reading goes on.
            if (!closed && !automatic && !utterance.isEmpty()) {
                stop();
            }
        });
        created.show();
    }

    /**
     * A manual reading is not continuous, so it never triggers answerFinished.
     */
    void read(String text) {
        if (live()) {
            stop();
            speak(text, false);
        }
    }

    /**
     * Combines the default engine and the voice name. If the default engine changes later, speak()
     * refuses the online voice until it is chosen again.
     */
    String networkId(Voice voice) {
        return tts.getDefaultEngine() + "|" + voice.getName();
    }

    /**
     * Uses the same gates as canListenNow except speaking(), because speak() halts any current
     * reading before starting.
     */
    void onAnswer(String text) {
        if (live() && autoRead() && !listening() && permission == null && !permissionReady
                && (dialog == null || !dialog.isShowing())) {
            speak(text, true);
        }
    }

    /**
     * The voice is chosen only after the engine is ready, since voices() needs a live engine. The
     * saved name is read at that moment.
     */
    private void speak(String text, boolean continuous) {
        halt();
        engine(() -> {
            Voice voice = select(voices(), state.p.getString(voiceKey, ""));
            // An online voice is used only if it was chosen for the current engine.
            if (voice == null || (voice.isNetworkConnectionRequired()
                    && !networkId(voice).equals(state.p.getString(networkKey, "")))) {
                stop();
                tell("Choisissez une voix française disponible dans le menu vocal. "
                        + "Vous pouvez en installer une dans les réglages Android.");
            } else {
                play(voice, text, continuous);
            }
        });
    }

    /**
     * Fenced code blocks, including an unclosed one running to the end, and links are replaced by
     * spoken placeholders, then whitespace is collapsed. Each chunk stays within the engine's
     * input limit, capped at 1600.
     */
    static List<String> chunks(String text) {
        String clean = text.replaceAll("(?s)```.*?(?:```|$)", " Extrait de code à consulter à l’écran. ")
                .replaceAll("https?://\\S+", " lien à consulter à l’écran ")
                .replaceAll("\\s+", " ")
                .trim();
        ArrayList<String> result = new ArrayList<>();
        int limit = Math.min(1600, TextToSpeech.getMaxSpeechInputLength() - 1);
        while (!clean.isEmpty()) {
            int end = Math.min(clean.length(), limit);
            if (end < clean.length()) {
                // Prefer cutting after a sentence, else after a word, without splitting a surrogate pair.
                int sentence = clean.lastIndexOf(". ", end - 1);
                if (sentence < end / 3) {
                    sentence = clean.lastIndexOf(' ', end - 1);
                }
                if (sentence >= end / 3) {
                    end = sentence + 1;
                }
                if (Character.isHighSurrogate(clean.charAt(end - 1))) {
                    end--;
                }
            }
            result.add(clean.substring(0, end).trim());
            clean = clean.substring(end).trim();
        }
        return result;
    }

    void play(Voice voice, String text, boolean continuous) {
        if (!live() || !ready || tts == null) {
            return;
        }
        try {
            // The queue is empty here, because speak() and the sample button both call halt()
            // first, which clears it.
            queue.addAll(chunks(text));
            if (queue.isEmpty()) {
                stop();
                tell("Aucun texte à lire.");
                return;
            }
            if (tts.setVoice(voice) != TextToSpeech.SUCCESS) {
                playFailed();
                return;
            }
            // The focus listener captures the generation, so a focus loss reported after a later
            // halt does nothing. Any negative change, including a duck, stops playback because
            // pausing when ducked is requested.
            int id = generation;
            AudioManager audio = activity.getSystemService(AudioManager.class);
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(AUDIO)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(change -> {
                        if (id == generation && change < 0) {
                            stop();
                        }
                    }, main)
                    .build();
            if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                stop();
                tell("Le son est utilisé par une autre application. Réessayez après votre appel.");
                return;
            }
            // Set only once focus is granted, so complete() knows whether to signal
            // answerFinished.
            automatic = continuous;
            nextChunk();
        } catch (RuntimeException error) {
            playFailed();
        }
    }

    private void nextChunk() {
        if (!live()) {
            stop();
            return;
        }
        // Each chunk gets a fresh id, so callbacks from an earlier chunk or a flushed one fail the
        // id check in complete(). QUEUE_FLUSH replaces anything the engine still had queued.
        utterance = UUID.randomUUID().toString();
        main.removeCallbacks(playbackTimeout);
        main.postDelayed(playbackTimeout, 300000L);
        try {
            if (tts.speak(queue.removeFirst(), TextToSpeech.QUEUE_FLUSH, null, utterance)
                    != TextToSpeech.SUCCESS) {
                playFailed();
            } else {
                update();
            }
        } catch (RuntimeException error) {
            playFailed();
        }
    }

    /**
     * Ignores callbacks that arrive after stop or that belong to an older chunk. A failed chunk
     * aborts the whole reading. The final chunk ends playback, and only automatic readings that
     * still have auto-read enabled report answerFinished.
     */
    private void complete(String id, boolean finished) {
        if (!live() || utterance.isEmpty() || !utterance.equals(id)) {
            return;
        }
        if (!finished) {
            playFailed();
        } else if (!queue.isEmpty()) {
            nextChunk();
        } else {
            // Read before endPlayback(), because endPlayback clears automatic.
            boolean continuous = automatic && autoRead();
            endPlayback();
            update();
            if (continuous && live()) {
                events.answerFinished();
            }
        }
    }

    /**
     * tts.stop() is called only when a chunk was marked as playing. Audio focus is abandoned even
     * if stopping threw.
     */
    private void endPlayback() {
        main.removeCallbacks(playbackTimeout);
        boolean active = !utterance.isEmpty();
        utterance = "";
        automatic = false;
        queue.clear();
        if (active && tts != null) {
            try {
                tts.stop();
            } catch (RuntimeException ignored) {
            }
        }
        AudioFocusRequest oldFocus = focus;
        focus = null;
        if (oldFocus != null) {
            try {
                activity.getSystemService(AudioManager.class).abandonAudioFocusRequest(oldFocus);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void playFailed() {
        stop();
        tell("Lecture indisponible. Essayez une autre voix française "
                + "ou vérifiez votre moteur vocal Android.");
    }

    /**
     * Headless fragment used to receive the permission result. owner links it to the voice object,
     * and requested makes sure the prompt is shown once even though onResume runs again after the
     * prompt closes.
     */
    public static final class Permission extends Fragment {
        private AnimaVoice owner;
        private boolean requested;

        @Override
        public void onResume() {
            super.onResume();
            // A fragment whose owner was detached by halt() has nothing left to do and removes
            // itself.
            if (owner == null) {
                remove();
            } else if (!requested) {
                requested = true;
                try {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 481);
                } catch (RuntimeException error) {
                    complete(false);
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
            // Only the request code used in onResume is handled. A grant needs exactly one result,
            // and that result must be granted.
            if (request == 481) {
                complete(results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED);
            }
        }

        /**
         * The fragment detaches and removes itself first. It ignores the result if the voice
         * object has since moved on to another request or has none pending.
         */
        private void complete(boolean granted) {
            AnimaVoice current = owner;
            owner = null;
            remove();
            if (current == null || current.permission != this) {
                return;
            }
            current.permission = null;
            if (!granted) {
                current.tell("Autorisez le microphone dans les réglages Android d’Anima "
                        + "Portal pour dicter un message.");
                current.stop();
            } else if (current.live()) {
                current.startMic(false);
            } else {
                // Resume the request once the activity is back in the foreground.
                current.permissionReady = true;
            }
        }

        private void remove() {
            FragmentManager manager = getFragmentManager();
            if (manager != null && !manager.isDestroyed()) {
                // Allows state loss because the result can arrive after the activity has saved its
                // state.
                manager.beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    /**
     * texts and scores are parallel arrays, with -1 for an unknown confidence. raw holds the
     * unformatted text only when formatting changed it, and is empty otherwise.
     */
    static final record Candidates(
            List<String> texts,
            float[] scores,
            String raw
    ) {
    }
}
