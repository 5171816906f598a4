package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BusinessVoiceTest {
    @Test public void dictationGoesFromStartingToIdleAndPutsTheTextInTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No on-device recognition: the online recognizer must not be told to prefer offline.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "voice.engine";
        service.serviceInfo.name = "voice.engine.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), service);
        BusinessActivity activity = open();
        EditText editor = find(activity.getWindow().getDecorView(), EditText.class);
        NativeVoiceFeedback feedback = find(activity.getWindow().getDecorView(), NativeVoiceFeedback.class);
        assertEquals(View.GONE, feedback.getVisibility());

        described(activity, "Dicter un message").performClick();
        assertPhase(feedback, R.string.dictation_starting);
        ShadowSpeechRecognizer mic = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertFalse(mic.getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true));
        mic.triggerOnReadyForSpeech(new Bundle());
        mic.triggerOnRmsChanged(4f);
        ShadowLooper.idleMainLooper();
        assertPhase(feedback, R.string.dictation_recording);
        mic.triggerOnEndOfSpeech();
        ShadowLooper.idleMainLooper();
        assertPhase(feedback, R.string.dictation_transcribing);
        Bundle result = new Bundle();
        result.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("Prépare le devis du client")));
        mic.triggerOnResults(result);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, feedback.getVisibility());
        assertEquals("Prépare le devis du client", editor.getText().toString());
    }

    @Test public void aCompletedReplyIsSpokenOnlyOnceSpokenRepliesAreOnForThatAgent() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-local", Locale.FRANCE,
                Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        BusinessActivity activity = open();
        // Off (nothing chosen for this agent yet): the reply arrives and no engine even starts.
        send(activity, "Bonjour, qui es-tu ?");
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());

        activity.onNavigate("voice");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        Dialog choice = ShadowDialog.getLatestDialog();
        withText(choice.getWindow().getDecorView(), "Revenir au choix automatique").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(choice.isShowing());

        send(activity, "Et demain ?");
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        assertEquals(1, spoken.size());
        assertFalse(spoken.get(0).isBlank());
    }

    /**
     * Signs in an elite account on the stand-in (through the system class loader, as the sandbox
     * must) and remembers its Business grant as the portal does, then opens the Business screen
     * until its editor takes text.
     */
    private static BusinessActivity open() throws Exception {
        JSONObject opened = new JSONObject((String) ClassLoader.getSystemClassLoader()
                .loadClass("standin.Accounts")
                .getMethod("open", String.class, String.class, boolean.class, String.class, String.class)
                .invoke(null, "voix", "elite", false, "https://portal.example", ""));
        SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());
        prefs.edit().putString("identity", opened.getString("sub")).commit();
        assertTrue(RememberedPortal.save(prefs, opened.getString("remember"), opened.getBoolean("business")));
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        until(() -> {
            EditText editor = find(activity.getWindow().getDecorView(), EditText.class);
            return editor != null && editor.isEnabled();
        });
        return activity;
    }

    /** Sends a message to the current agent and waits until its reply is complete and spoken. */
    private static void send(BusinessActivity activity, String text) throws InterruptedException {
        find(activity.getWindow().getDecorView(), EditText.class).setText(text);
        described(activity, "Envoyer le message").performClick();
        until(activity::newsSafe);
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int round = 0; round < 200 && !done.getAsBoolean(); round++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void assertPhase(NativeVoiceFeedback feedback, int text) {
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(feedback.getContext().getString(text),
                find(feedback, TextView.class).getText().toString());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
