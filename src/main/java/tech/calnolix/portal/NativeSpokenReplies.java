/*
 * Reads finished Business replies aloud through TextToSpeech for one activity. Each account, PC
 * and assistant has its own setting in the "anima-spoken-replies" preferences: off, on with the
 * automatic voice, or on with a chosen voice. configure opens the voice choice for one assistant,
 * once the engine is ready. speak reads a reply only when that assistant's replies are on, through
 * play, which splits the text into chunks, then nextChunk and complete until the last one ends.
 * The engine, audio focus and utterance handling follow AnimaVoice, whose voice helpers are reused.
 * A generation counter, bumped by stop, invalidates stale audio focus callbacks. close() tears
 * everything down when the activity ends.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class NativeSpokenReplies {
    /**
     * Shared by the speech engine output and the audio focus request, as in AnimaVoice.
     */
    private static final AudioAttributes AUDIO = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Engine callbacks and timeouts are posted here, so every piece of state is touched on the main
     * thread. close() removes everything still queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private boolean closed;
    private int generation;

    private TextToSpeech tts;
    /**
     * True once the engine reported success and the progress listener is installed. pending holds
     * the one task to run at that point, and a newer request replaces an older one.
     */
    private boolean ready;
    private Runnable pending;
    private int engineEpoch;
    /**
     * Id of the chunk now being spoken, where empty means nothing is playing.
     */
    private String utterance = "";
    private AudioFocusRequest focus;
    private final ArrayDeque<String> queue = new ArrayDeque<>();

    private final Runnable initTimeout = () -> {
        if (!ready && tts != null) {
            engineFailed();
        }
    };

    private final Runnable playbackTimeout = () -> {
        if (!utterance.isEmpty()) {
            playFailed();
        }
    };

    NativeSpokenReplies(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("anima-spoken-replies", Context.MODE_PRIVATE);
    }

    private boolean live() {
        return !closed && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void tell(String text) {
        if (live()) {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefix of one assistant's keys "on", "voice" and "network", for example
     * "a1/pc1/ava.voice".
     */
    private static String scope(String accountId, String installationId, String assistantId) {
        return accountId + "/" + installationId + "/" + assistantId + ".";
    }

    /**
     * Also true while the engine is still starting with a queued task.
     */
    boolean isSpeaking() {
        return !utterance.isEmpty() || pending != null;
    }

    /**
     * The generation bump makes a focus callback from the stopped reading a no-op.
     */
    void stop() {
        generation++;
        pending = null;
        endPlayback();
    }

    /**
     * Idempotent. stop() runs before disposeEngine() because endPlayback only calls tts.stop()
     * while tts is still set.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        stop();
        dismiss();
        disposeEngine();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing unless replies are on for this assistant, or while the voice choice is open.
     * The voice is chosen once the engine is ready, and an online voice only if it was chosen for
     * the current engine.
     */
    void speak(String accountId, String installationId, String assistantId, String text) {
        String scope = scope(accountId, installationId, assistantId);
        if (!live() || !prefs.getBoolean(scope + "on", false)
                || (dialog != null && dialog.isShowing())) {
            return;
        }
        stop();
        engine(() -> {
            Voice voice = AnimaVoice.select(voices(), prefs.getString(scope + "voice", ""));
            if (voice == null || (voice.isNetworkConnectionRequired()
                    && !networkId(voice).equals(prefs.getString(scope + "network", "")))) {
                tell("Choisissez une voix française disponible dans le mode vocal. "
                        + "Vous pouvez en installer une dans les réglages Android.");
            } else {
                play(voice, text);
            }
        });
    }

    /**
     * The engine must be ready before voices can be listed, so the dialog opens from the engine's
     * pending task.
     */
    void configure(String accountId, String installationId, String assistantId, String assistantName) {
        if (!live()) {
            return;
        }
        stop();
        dismiss();
        String scope = scope(accountId, installationId, assistantId);
        engine(() -> showVoices(scope, assistantName));
    }

    /**
     * Runs the task at once when the engine is ready. Otherwise the task replaces any earlier
     * pending one and the engine is created only once, with the 12 s init timeout. The init
     * callback is moved onto the main thread and ignored after close or disposal.
     */
    private void engine(Runnable then) {
        if (!live()) {
            return;
        }
        if (ready) {
            then.run();
            return;
        }
        pending = then;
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
                    // complete() drops any callback whose id is not the current utterance.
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
                    ready = true;
                    Runnable next = pending;
                    pending = null;
                    if (next != null && live()) {
                        next.run();
                    }
                } catch (RuntimeException error) {
                    engineFailed();
                }
            }));
        } catch (RuntimeException error) {
            engineFailed();
        }
    }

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

    private void engineFailed() {
        stop();
        disposeEngine();
        tell("Activez un moteur de synthèse vocale avec une voix française "
                + "dans les réglages Android.");
    }

    /**
     * When the engine lists no French voices, its current default voice is tried through the same
     * filter. Any engine exception gives an empty list.
     */
    private List<Voice> voices() {
        try {
            List<Voice> result = AnimaVoice.french(tts.getVoices());
            return result.isEmpty() && tts.getVoice() != null
                    ? AnimaVoice.french(Collections.singletonList(tts.getVoice())) : result;
        } catch (RuntimeException error) {
            return Collections.emptyList();
        }
    }

    /**
     * An online voice is stored with the engine it was chosen on, so a later change of the default
     * engine makes speak() refuse it until it is chosen again.
     */
    private String networkId(Voice voice) {
        return tts.getDefaultEngine() + "|" + voice.getName();
    }

    private void control(LinearLayout root, String text, boolean primary, Runnable click) {
        TextView button = NativeChrome.action(activity, text, primary);
        button.setOnClickListener(ignored -> click.run());
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.topMargin = NativeChrome.dp(activity, 8);
        root.addView(button, parameters);
    }

    private void showVoices(String scope, String assistantName) {
        List<Voice> voices = voices();
        boolean on = prefs.getBoolean(scope + "on", false);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = NativeChrome.stack(activity);
        scroll.addView(root);
        root.setPadding(
                NativeChrome.dp(activity, 19), NativeChrome.dp(activity, 18),
                NativeChrome.dp(activity, 19), NativeChrome.dp(activity, 18));
        root.setBackground(NativeChrome.gradient(
                activity, 0xff291c3d, 0xff140f20, NativeChrome.BORDER, 22));
        root.addView(NativeChrome.text(activity, "Mode vocal · " + assistantName, 21, NativeChrome.INK, true));
        TextView intro = NativeChrome.text(activity, (on
                        ? "Les réponses de cet agent sont lues à voix haute sur ce téléphone."
                        : "Les réponses de cet agent ne sont pas lues à voix haute.")
                        + "\n\n" + (voices.isEmpty()
                        ? "Installez une voix française dans les réglages de synthèse "
                        + "vocale Android, puis rouvrez ce choix."
                        : "Le choix automatique privilégie une voix locale indiquée "
                        + "comme féminine. Écoutez un extrait pour choisir.\n\nAvec une voix "
                        + "en ligne, le fournisseur vocal peut recevoir le texte des réponses."),
                15, NativeChrome.MUTED, false);
        intro.setPadding(0, NativeChrome.dp(activity, 10), 0, NativeChrome.dp(activity, 8));
        root.addView(intro);
        // A one-element array so that the click handlers can change the current choice. It starts
        // at the saved voice, or at the automatic pick when no name is saved.
        Voice[] selection = {AnimaVoice.select(voices, prefs.getString(scope + "voice", ""))};
        if (!voices.isEmpty()) {
            control(root, "Écouter un extrait", false, () -> {
                if (selection[0] == null) {
                    Toast.makeText(activity, "Sélectionnez une voix.", Toast.LENGTH_SHORT).show();
                    return;
                }
                stop();
                play(selection[0], "Bonjour, je suis " + assistantName
                        + ". Voici comment je lirai mes réponses sur ce téléphone.");
            });
            control(root, "Utiliser cette voix", true, () -> {
                if (selection[0] == null || !live()) {
                    return;
                }
                prefs.edit()
                        .putBoolean(scope + "on", true)
                        .putString(scope + "voice", selection[0].getName())
                        .putString(scope + "network", selection[0].isNetworkConnectionRequired()
                                ? networkId(selection[0]) : "")
                        .apply();
                dismiss();
                tell("Les réponses de cet agent seront lues avec cette voix.");
            });
            control(root, "Revenir au choix automatique", false, () -> {
                prefs.edit()
                        .putBoolean(scope + "on", true)
                        .remove(scope + "voice")
                        .remove(scope + "network")
                        .apply();
                dismiss();
                tell("Les réponses de cet agent seront lues avec la voix automatique.");
            });
            RadioGroup group = new RadioGroup(activity);
            root.addView(group);
            for (Voice voice : voices) {
                RadioButton option = new RadioButton(activity);
                option.setId(View.generateViewId());
                option.setText(voice.getName() + (AnimaVoice.feminine(voice) ? " · féminine" : "")
                        + (voice.isNetworkConnectionRequired() ? " · en ligne" : " · sur le téléphone"));
                option.setTextSize(15);
                option.setTextColor(NativeChrome.INK);
                option.setMinHeight(NativeChrome.dp(activity, 58));
                option.setButtonTintList(ColorStateList.valueOf(NativeChrome.ACCENT));
                group.addView(option);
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
        if (on) {
            control(root, "Ne plus lire les réponses", false, () -> {
                prefs.edit().putBoolean(scope + "on", false).apply();
                dismiss();
            });
        }
        control(root, "Fermer", false, this::dismiss);
        AlertDialog created = new AlertDialog.Builder(activity).setView(scroll).create();
        dialog = created;
        if (created.getWindow() != null) {
            created.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            created.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // A sample still playing stops with the dialog.
        created.setOnDismissListener(instance -> {
            if (dialog == created) {
                dialog = null;
            }
            stop();
        });
        created.show();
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

    private void play(Voice voice, String text) {
        if (!live() || !ready || tts == null) {
            return;
        }
        try {
            // The queue is empty here, because every caller stops first, which clears it.
            queue.addAll(AnimaVoice.chunks(text));
            if (queue.isEmpty()) {
                return;
            }
            if (tts.setVoice(voice) != TextToSpeech.SUCCESS) {
                playFailed();
                return;
            }
            // The focus listener captures the generation, so a focus loss reported after a later
            // stop does nothing. Any negative change, including a duck, stops playback because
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
            nextChunk();
        } catch (RuntimeException error) {
            playFailed();
        }
    }

    /**
     * Each chunk gets a fresh id, so callbacks from an earlier or flushed chunk fail the id check
     * in complete(). QUEUE_FLUSH replaces anything the engine still had queued.
     */
    private void nextChunk() {
        if (!live()) {
            stop();
            return;
        }
        utterance = UUID.randomUUID().toString();
        main.removeCallbacks(playbackTimeout);
        main.postDelayed(playbackTimeout, 300000L);
        try {
            if (tts.speak(queue.removeFirst(), TextToSpeech.QUEUE_FLUSH, null, utterance)
                    != TextToSpeech.SUCCESS) {
                playFailed();
            }
        } catch (RuntimeException error) {
            playFailed();
        }
    }

    /**
     * A failed chunk aborts the whole reading, and the final chunk ends playback.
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
            endPlayback();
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
}
