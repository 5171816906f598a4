/*
 * Robolectric tests of BusinessActivity's voice features: dictation through the shadowed
 * SpeechRecognizer and spoken replies through the shadowed TextToSpeech. Each test opens the
 * screen with open(), which signs in and polls until the editor is enabled. The tests then drive
 * the UI by finding views by content description or visible text, taking the first match.
 * assertPhase checks that the NativeVoiceFeedback view is visible and that its first TextView
 * shows the expected string resource.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.BusinessActivityTest.first;
import static tech.calnolix.portal.BusinessActivityTest.signIn;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.speechService;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BusinessVoiceTest {
    @Test public void dictationGoesFromStartingToIdleAndPutsTheTextInTheEditor() throws Exception {
        // No on-device recognition: the online recognizer must not be told to prefer offline.
        speechService();
        BusinessActivity activity = open();
        EditText editor = first(activity.getWindow().getDecorView(), EditText.class);
        NativeVoiceFeedback feedback = first(activity.getWindow().getDecorView(), NativeVoiceFeedback.class);
        // The feedback view stays hidden until dictation is started.
        assertEquals(View.GONE, feedback.getVisibility());

        // The phase is checked right after the tap, before any recognizer callback fires, so the
        // starting label must be set when the tap is handled.
        described(activity, "Dicter un message").performClick();
        assertPhase(feedback, R.string.dictation_starting);
        ShadowSpeechRecognizer mic = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The default passed is true, so a missing extra reads as true and fails; the intent must
        // carry EXTRA_PREFER_OFFLINE explicitly set to false.
        assertFalse(mic.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
        mic.triggerOnReadyForSpeech(new Bundle());
        mic.triggerOnRmsChanged(4f);
        // Recognizer callbacks may post their UI changes to the main looper, so it is drained
        // before each phase assertion.
        ShadowLooper.idleMainLooper();
        assertPhase(feedback, R.string.dictation_recording);
        mic.triggerOnEndOfSpeech();
        ShadowLooper.idleMainLooper();
        assertPhase(feedback, R.string.dictation_transcribing);
        Bundle result = new Bundle();
        result.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("Prépare le devis du client")));
        // The recognized text is a single string, so the editor is expected to hold exactly it;
        // the feedback view hides once results arrive.
        mic.triggerOnResults(result);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, feedback.getVisibility());
        assertEquals("Prépare le devis du client", editor.getText().toString());
    }

    @Test public void aCompletedReplyIsSpokenOnlyOnceSpokenRepliesAreOnForThatAgent() throws Exception {
        // Registers a France-locale voice that needs no network with the shadow before any engine
        // exists, so the engine created later can list it.
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-local", Locale.FRANCE,
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        BusinessActivity activity = open();
        // Off (nothing chosen for this agent yet): the reply arrives and no engine even starts.
        send(activity, "Bonjour, qui es-tu ?");
        // A null latest instance proves no TextToSpeech was constructed while spoken replies were
        // off.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        activity.onNavigate("voice");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test fires the engine's init callback with SUCCESS itself and then drains the looper
        // so the dialog that follows is shown.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        Dialog choice = ShadowDialog.getLatestDialog();
        withText(choice.getWindow().getDecorView(), "Revenir au choix automatique").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(choice.isShowing());

        send(activity, "Et demain ?");
        // The first reply was sent before this engine existed, so exactly one spoken entry means
        // only the second reply was read aloud.
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        assertEquals(1, spoken.size());
        assertFalse(spoken.get(0).isBlank());
    }

    /**
     * Signs in an elite account on the stand-in and remembers its Business grant as the portal does,
     * then opens the Business screen until its editor takes text.
     */
    private static BusinessActivity open() throws Exception {
        signIn();
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        // Polls until the first EditText exists and is enabled; a disabled editor means the screen
        // is not yet ready for input.
        await(100, () -> {
            EditText editor = first(activity.getWindow().getDecorView(), EditText.class);
            return editor != null && editor.isEnabled();
        });
        return activity;
    }

    /** Sends a message to the current agent and waits until its reply is complete and spoken. */
    private static void send(BusinessActivity activity, String text) throws InterruptedException {
        first(activity.getWindow().getDecorView(), EditText.class).setText(text);
        described(activity, "Envoyer le message").performClick();
        // Polls until newsSafe returns true before the caller checks what was spoken.
        await(100, activity::newsSafe);
    }

    private static void assertPhase(NativeVoiceFeedback feedback, int text) {
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(feedback.getContext().getString(text),
                first(feedback, TextView.class).getText().toString());
    }

    /**
     * Matches by content description; get(0) throws if nothing matches, which fails the test.
     */
    private static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Matches by visible text within the given root, such as a dialog's decor view; get(0) throws
     * if nothing matches.
     */
    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
