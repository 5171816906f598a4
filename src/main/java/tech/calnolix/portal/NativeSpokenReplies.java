/*
 * Reads finished Business replies aloud through TextToSpeech for one activity. Each account, PC
 * and assistant has its own setting in the "anima-spoken-replies" preferences: off, on with the
 * automatic voice, or on with a chosen voice. configure opens the voice choice for one assistant,
 * once the engine is ready. speak reads a reply only when that assistant's replies are on. The
 * engine, audio focus and utterance handling are AnimaVoice's own, through a reader without scope
 * whose status notices show as toasts.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.Voice;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

final class NativeSpokenReplies {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final AnimaVoice reader;
    private AlertDialog dialog;

    NativeSpokenReplies(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("anima-spoken-replies", Context.MODE_PRIVATE);
        reader = new AnimaVoice(activity, new AnimaVoice.Listener() {
            @Override
            public void status(String text) {
                tell(text);
            }

            @Override
            public void dictated(String text) {
            }

            @Override
            public void changed() {
            }
        });
    }

    private void tell(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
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
        return reader.speaking();
    }

    void stop() {
        reader.stop();
    }

    void close() {
        dismiss();
        reader.close();
    }

    /**
     * Does nothing unless replies are on for this assistant, or while the voice choice is open.
     * The voice is chosen once the engine is ready, and an online voice only if it was chosen for
     * the current engine.
     */
    void speak(String accountId, String installationId, String assistantId, String text) {
        String scope = scope(accountId, installationId, assistantId);
        if (!prefs.getBoolean(scope + "on", false) || (dialog != null && dialog.isShowing())) {
            return;
        }
        stop();
        reader.engine(() -> {
            Voice voice = AnimaVoice.select(reader.voices(), prefs.getString(scope + "voice", ""));
            if (voice == null || (voice.isNetworkConnectionRequired()
                    && !reader.networkId(voice).equals(prefs.getString(scope + "network", "")))) {
                tell("Choisissez une voix française disponible dans le mode vocal. "
                        + "Vous pouvez en installer une dans les réglages Android.");
            } else {
                reader.play(voice, text, false);
            }
        });
    }

    /**
     * The engine must be ready before voices can be listed, so the dialog opens from the engine's
     * pending task.
     */
    void configure(String accountId, String installationId, String assistantId, String assistantName) {
        stop();
        dismiss();
        String scope = scope(accountId, installationId, assistantId);
        reader.engine(() -> showVoices(scope, assistantName));
    }

    private void showVoices(String scope, String assistantName) {
        List<Voice> voices = reader.voices();
        boolean on = prefs.getBoolean(scope + "on", false);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = reader.voicePanel(scroll, "Mode vocal · " + assistantName, (on
                        ? "Les réponses de cet agent sont lues à voix haute sur ce téléphone."
                        : "Les réponses de cet agent ne sont pas lues à voix haute.")
                        + "\n\n" + (voices.isEmpty()
                        ? "Installez une voix française dans les réglages de synthèse "
                        + "vocale Android, puis rouvrez ce choix."
                        : "Le choix automatique privilégie une voix locale indiquée "
                        + "comme féminine. Écoutez un extrait pour choisir.\n\nAvec une voix "
                        + "en ligne, le fournisseur vocal peut recevoir le texte des réponses."));
        // A one-element array so that the click handlers can change the current choice. It starts
        // at the saved voice, or at the automatic pick when no name is saved.
        Voice[] selection = {AnimaVoice.select(voices, prefs.getString(scope + "voice", ""))};
        if (!voices.isEmpty()) {
            reader.control(root, "Écouter un extrait", false, () -> {
                if (selection[0] == null) {
                    Toast.makeText(activity, "Sélectionnez une voix.", Toast.LENGTH_SHORT).show();
                    return;
                }
                stop();
                reader.play(selection[0], "Bonjour, je suis " + assistantName
                        + ". Voici comment je lirai mes réponses sur ce téléphone.", false);
            });
            reader.control(root, "Utiliser cette voix", true, () -> {
                if (selection[0] == null) {
                    return;
                }
                prefs.edit()
                        .putBoolean(scope + "on", true)
                        .putString(scope + "voice", selection[0].getName())
                        .putString(scope + "network", selection[0].isNetworkConnectionRequired()
                                ? reader.networkId(selection[0]) : "")
                        .apply();
                dismiss();
                tell("Les réponses de cet agent seront lues avec cette voix.");
            });
            reader.control(root, "Revenir au choix automatique", false, () -> {
                prefs.edit()
                        .putBoolean(scope + "on", true)
                        .remove(scope + "voice")
                        .remove(scope + "network")
                        .apply();
                dismiss();
                tell("Les réponses de cet agent seront lues avec la voix automatique.");
            });
            reader.voiceList(root, voices, selection);
        }
        if (on) {
            reader.control(root, "Ne plus lire les réponses", false, () -> {
                prefs.edit().putBoolean(scope + "on", false).apply();
                dismiss();
            });
        }
        reader.control(root, "Fermer", false, this::dismiss);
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
}
