package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.BusinessActivityTest.click;
import static tech.calnolix.portal.BusinessActivityTest.first;
import static tech.calnolix.portal.BusinessActivityTest.texts;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.signedIn;
import static tech.calnolix.portal.StandIns.speechService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowViewRootImpl;

/** The assistant's jobs, from the portal's "anima" action, against the assistant stand-in (stubs/host/standin/AssistantService). */
@RunWith(RobolectricTestRunner.class)
public class AnimaChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity portal;

    /** GitHub Copilot linked as a pasted token links it, without its dialog. */
    private void linked() throws Exception {
        signedIn("https://atelier.example");
        String token = "github_pat_" + UUID.randomUUID().toString().replace("-", "");
        AnimaState state = new AnimaState(app);
        JSONObject reply = AnimaClient.run(state, "connect", new JSONObject().put("token", token));
        AnimaGitHub.connect(state, token, reply.getString("login"), reply);
    }

    /** The portal's "anima" action, once the chat's first profile and quota reads are over. */
    private View open() throws Exception {
        portal = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(700, () -> !portal.model.optBoolean("busy"));
        assertTrue(portal.go("anima"));
        ShadowLooper.idleMainLooper();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof AnimaChat && chat.isShowing());
        View root = chat.getWindow().getDecorView();
        // The window manager gives the shown dialog the focus.
        ((ShadowViewRootImpl) Shadow.extract(root.getViewRootImpl())).callWindowFocusChanged(true);
        await(700, () -> !texts(root).matches("(?s).*(Chargement du profil|Solde en cours).*"));
        return root;
    }

    private static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Types in the composer and sends. */
    private static void ask(View chat, String question) {
        field(chat, "Écrire à Anima…").setText(question);
        click(chat, "Envoyer le message");
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText edit && (hint == null || hint.contentEquals(edit.getHint()))) return edit;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            EditText found = field(group.getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    private JSONArray turns() throws Exception { return new AnimaState(app).turns(); }

    /** Clicks the button with exactly that label. */
    private static void press(View view, String label) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(View::isClickable).findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
    }

    private boolean answered(int count) {
        try { return turns().length() == count; } catch (Exception e) { throw new RuntimeException(e); }
    }

    @Test public void offlineQuestionIsAnsweredFromTheGuidesWithoutAnAccount() throws Exception {
        View chat = open();
        ask(chat, "Comment créer un devis pour un client ?");
        JSONArray turns = turns();
        assertEquals(2, turns.length());
        assertTrue(turns.getJSONObject(1).getString("text").startsWith("Créer un devis\n\n"));
        assertEquals("devis-creer", turns.getJSONObject(1).getJSONArray("guides").getString(0));
        assertTrue(texts(chat).contains("Créer un devis"));
        assertEquals("", field(chat, "Écrire à Anima…").getText().toString());
    }

    @Test public void copilotAnswerStreamsFromTheServiceWithItsGuides() throws Exception {
        linked();
        View chat = open();
        assertTrue(texts(chat).contains("Copilot  ⌄"));
        ask(chat, "Comment émettre une facture ?");
        await(700, () -> answered(2));
        JSONObject answer = turns().getJSONObject(1);
        assertTrue(answer.getString("text").startsWith("Pour « Comment émettre une facture ? » : Émettre une facture."));
        assertEquals("factures", answer.getJSONArray("guides").getString(0));
        await(700, () -> texts(chat).contains("Solde  ·  99,7 % restants"));
    }

    @Test public void webQuestionGoesOutOnlyOnceConfirmedAndForThatQuestionOnly() throws Exception {
        linked();
        View chat = open();
        click(chat, "Copilot  ⌄");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(chat).contains("Copilot + Web  ⌄"));
        ask(chat, "Quelles nouveautés pour WordPress cette année ?");
        assertTrue(texts(dialog()).contains("Autoriser cette recherche Web ?"));
        assertEquals(0, turns().length());
        click(dialog(), "Rechercher");
        await(700, () -> answered(2));
        assertTrue(texts(chat).contains("Copilot  ⌄"));
    }

    @Test public void pageNamedByItsAddressIsReadAndAnalysed() throws Exception {
        linked();
        View chat = open();
        String page = "https://shop.example/modeles/flash/atelier-lumiere/";
        ask(chat, "Analyse la page " + page);
        await(700, () -> answered(2));
        JSONObject answer = turns().getJSONObject(1);
        assertTrue(answer.getString("text").startsWith("La page « "));
        assertEquals(page, answer.getJSONArray("sources").getJSONObject(0).getString("url"));
        assertEquals(page, turns().getJSONObject(0).getString("analysisUrl"));
        assertTrue(texts(chat).contains("Sources"));
    }

    @Test public void memoryCommandOpensTheEditorAndItsTopicNoteGoesWithMatchingQuestions() throws Exception {
        View chat = open();
        ask(chat, "Anima, retiens que mes devis de toiture précisent le type de tuile");
        View editor = dialog();
        assertEquals("mes devis de toiture précisent le type de tuile", field(editor, null).getText().toString());
        click(editor, "Si le sujet correspond");
        click(editor, "Enregistrer");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, turns().length());
        AnimaState state = new AnimaState(app);
        assertEquals("mes devis de toiture précisent le type de tuile", AnimaMemory.selected(state, "Prépare un devis de toiture"));
        assertEquals("", AnimaMemory.selected(state, "Bonjour, quelle heure est-il ?"));
    }

    @Test public void navigationRequestOpensTheSiteInTheAnimaBrowser() throws Exception {
        View chat = open();
        ask(chat, "Ouvre le site de Wikipédia");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent visit = shadowOf(portal).getNextStartedActivity();
        AnimaBrowser browser = Robolectric.buildActivity(AnimaBrowser.class, visit).setup().get();
        WebView web = first(browser.getWindow().getDecorView(), WebView.class);
        assertEquals("https://fr.wikipedia.org/", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void guideFoundBySearchOpensItsDestinationThroughThePortal() throws Exception {
        signedIn("https://atelier.example");
        View chat = open();
        click(chat, "Menu Anima");
        click(dialog(), "Guides illustrés");
        field(chat, "Rechercher dans les guides").setText("facture");
        click(chat, "Émettre une facture");
        click(chat, "Ouvrir · Factures");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent billing = shadowOf(portal).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billing.getComponent().getClassName());
        assertEquals("invoices", billing.getStringExtra("section"));
    }

    @Test public void understandThisScreenOpensTheGuideOfTheScreenShown() throws Exception {
        View chat = open();
        click(chat, "Menu Anima");
        click(dialog(), "Comprendre cet écran");
        String page = texts(chat);
        assertTrue(page.contains("Utiliser l’accueil du portail") && page.contains("Ouvrir · Accueil"));
    }

    @Test public void draftTemplateIsSavedThenHandedToThePcThroughBusiness() throws Exception {
        signedIn("https://atelier.example");
        View chat = open();
        click(chat, "Menu Anima");
        click(dialog(), "Mes brouillons");
        click(chat, "Préparer un devis");
        click(chat, "Enregistrer dans mes brouillons");
        assertTrue(texts(chat).contains("Brouillon enregistré sur ce téléphone."));
        click(chat, "Confier au PC");
        click(dialog(), "Préparer");
        assertTrue(AnimaState.hasTransfer(app));
        String task = new AnimaState(app).transfer();
        assertTrue(task.startsWith("Devis à compléter"));
        assertEquals(task, new AnimaState(app).log.getJSONArray("drafts").getString(0));
        Intent business = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals(BusinessActivity.class.getName(), business.getComponent().getClassName());
        BusinessActivity desk = Robolectric.buildActivity(BusinessActivity.class, business).setup().get();
        View screen = desk.getWindow().getDecorView();
        await(700, () -> texts(screen).contains("Insérer le brouillon Anima") && texts(screen).contains("Ava"));
        click(screen, "Insérer le brouillon Anima");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(task, first(screen, EditText.class).getText().toString());
        assertFalse(AnimaState.hasTransfer(app));
    }

    @Test public void professionIsSavedForThisPortalAtTheService() throws Exception {
        signedIn("https://atelier.example");
        View chat = open();
        click(chat, "Menu Anima");
        click(dialog(), "Mon métier");
        field(chat, "Ex. couverture et zinguerie").setText("Couverture et zinguerie");
        click(chat, "Enregistrer");
        await(700, () -> texts(chat).contains("Métier enregistré pour cet espace."));
        assertEquals("Couverture et zinguerie",
                AnimaClient.run(new AnimaState(app), "profile", new JSONObject()).getString("profession"));
    }

    @Test public void deviceCodeSignInLinksGitHubOnceConfirmed() throws Exception {
        signedIn("https://atelier.example");
        View chat = open();
        click(chat, "Connexion IA  ⌄");
        click(chat, "Connecter GitHub");
        await(700, () -> texts(chat).matches("(?s).*\n[0-9A-F]{4}-[0-9A-F]{4}\n.*"));
        click(chat, "Ouvrir GitHub");
        assertEquals("https://github.com/login/device", shadowOf(portal).getNextStartedActivity().getDataString());
        // The stand-in confirms at the second poll; polls come every 5 s.
        await(700, () -> texts(chat).contains("Compte GitHub relié · "));
        assertFalse(new AnimaState(app).login().isEmpty());
        assertTrue(texts(chat).contains("Copilot  ⌄"));
    }

    @Test public void githubPageWithoutAnAccountLeadsToCompteAnima() throws Exception {
        View chat = open();
        click(chat, "Connexion IA  ⌄");
        assertTrue(texts(chat).contains("Connectez d’abord votre compte Anima dans Nexus."));
        click(chat, "Ouvrir · Compte Anima");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("connect", portal.animaScreen());
    }

    @Test public void pastedTokenIsCheckedThenLinksGitHub() throws Exception {
        signedIn("https://atelier.example");
        View chat = open();
        click(chat, "Connexion IA  ⌄");
        click(chat, "Utiliser un jeton GitHub");
        field(dialog(), "Jeton GitHub").setText("court");
        click(dialog(), "Vérifier");
        assertTrue(texts(chat).contains("Ce format de jeton est incorrect."));
        click(chat, "Utiliser un jeton GitHub");
        field(dialog(), "Jeton GitHub").setText("github_pat_" + UUID.randomUUID().toString().replace("-", ""));
        click(dialog(), "Vérifier");
        await(700, () -> texts(chat).contains("Compte GitHub relié · "));
        assertFalse(new AnimaState(app).login().isEmpty());
    }

    @Test public void quotaPageShowsEveryAllowanceOfTheAccount() throws Exception {
        linked();
        View chat = open();
        click(chat, "Solde  ·  100 % restants");
        String page = texts(chat);
        assertTrue(page.contains("Requêtes premium · 100 % restants\n300 sur 300 disponibles\nRenouvellement prévu le 1 "));
        assertTrue(page.contains("Images · 100 % restants") && page.contains("Discussion · Illimité"));
    }

    @Test public void askKeepsSecretsOverlongTextAndPrivateLinksOnThePhone() throws Exception {
        View chat = open();
        String secret = "Retirez le secret du message. Les jetons se renseignent dans GitHub Copilot.";
        String[][] refused = {{"", "Écrivez une question ou décrivez le travail à préparer."},
                {"a".repeat(3001), "Limitez la demande à 3 000 caractères."},
                {"Mon jeton est ghp_abcdefghijklmnop123", secret},
                {"-----BEGIN OPENSSH PRIVATE KEY-----\nb3BlbnNzaA==", secret},
                {"Analyse https://example.org/account/settings", "Retirez le lien privé ou ses paramètres confidentiels."}};
        for (String[] question : refused) {
            ask(chat, question[0]);
            assertTrue(question[0], texts(chat).contains(question[1]));
        }
        assertEquals(0, turns().length());
        // A site to open without its name: the choices, then an address to type.
        ask(chat, "Ouvre le site, stp !");
        assertTrue(texts(dialog()).contains("OVHcloud · www.ovhcloud.com"));
        click(dialog(), "Saisir une autre adresse");
        assertEquals("Ouvre le site ", field(chat, "Écrire à Anima…").getText().toString());
    }

    @Test public void unreadablePageOffersAnExcerptAndHoldsBackFollowUps() throws Exception {
        linked();
        View chat = open();
        ask(chat, "Analyse la page https://absent.example/tarifs");
        await(700, () -> answered(2));
        assertEquals("https://absent.example/tarifs", turns().getJSONObject(1).getString("reviewUrl"));
        ask(chat, "Que penses-tu de son contenu ?");
        assertTrue(texts(chat).contains("La page ne fournit pas son texte public."));
        assertEquals(2, turns().length());
        press(chat, "Ouvrir la page pour choisir un extrait");
        assertEquals(AnimaBrowser.class.getName(), shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void newConversationStartsEmptyAndTheFormerOneComesBack() throws Exception {
        View chat = open();
        ask(chat, "Comment créer un devis ?");
        click(chat, "Menu Anima");
        click(dialog(), "Nouvelle conversation");
        ask(chat, "Comment émettre une facture ?");
        assertFalse(texts(chat).contains("Créer un devis"));
        click(chat, "Menu Anima");
        click(dialog(), "Mes conversations");
        click(dialog(), "Comment créer un devis ?");
        assertTrue(texts(chat).contains("Créer un devis") && !texts(chat).contains("Émettre une facture"));
    }

    @Test public void proofreadProposalReplacesTheTextAndKeepsTheOriginalAsAVersion() throws Exception {
        linked();
        View chat = open();
        field(chat, "Écrire à Anima…").setText("bonjour ,je viens demain");
        click(chat, "Menu Anima");
        click(dialog(), "Relire avec l’IA");
        press(dialog(), "Relire");
        await(() -> texts(dialog()).contains("Proposition\nBonjour, je viens demain."));
        press(dialog(), "Utiliser");
        assertEquals("Bonjour, je viens demain.", field(chat, "Écrire à Anima…").getText().toString());
        click(chat, "Versions (2)");
        assertTrue(texts(dialog()).contains("bonjour ,je viens demain"));
    }

    @Test public void disconnectingGitHubForgetsItsTokenOnThePhone() throws Exception {
        linked();
        View chat = open();
        click(chat, "Menu Anima");
        click(dialog(), "GitHub Copilot");
        press(chat, "Déconnecter GitHub");
        press(dialog(), "Déconnecter");
        assertEquals("", new AnimaState(app).token());
        assertFalse(texts(chat).contains("Compte enregistré"));
    }

    /** Native graphics: the preview checks the JPEG type that BitmapFactory reports. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void imageIsMadeFromTheConfirmedTextAndItsOriginalJpegExported() throws Exception {
        linked();
        View chat = open();
        click(chat, "Menu Anima");
        click(dialog(), "Créer une image");
        AnimaImageActivity studio = Robolectric.buildActivity(AnimaImageActivity.class,
                shadowOf(portal).getNextStartedActivity()).setup().get();
        View screen = studio.getWindow().getDecorView();
        field(screen, null).setText("Un atelier de couvreur à l’aube, tons violets");
        press(screen, "Créer une image");
        assertTrue(texts(dialog()).contains("Un atelier de couvreur à l’aube, tons violets"));
        click(dialog(), "Générer");
        await(() -> texts(screen).contains("Ton image est prête."));
        press(screen, "Enregistrer le JPEG original");
        Intent pick = shadowOf(studio).getNextStartedActivityForResult().intent;
        assertEquals("image/jpeg", pick.getType());
        Uri file = Uri.parse("content://documents/anima.jpg");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(file, saved);
        shadowOf(studio).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        await(() -> texts(screen).contains("Image enregistrée dans le dossier choisi."));
        byte[] jpeg = saved.toByteArray();
        assertTrue(jpeg.length > 4 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
    }

    @Test public void answerIsReadAloudOnRequestAndNewAnswersOnceAutoReadIsOn() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-local", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
        View chat = open();
        ask(chat, "Comment créer un devis ?");
        click(chat, "Options de la réponse");
        click(dialog(), "Écouter cette réponse");
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(engine).getLastSpokenText().startsWith("Créer un devis"));

        click(chat, "Mode vocal désactivé");
        click(dialog(), "Lire les nouvelles réponses");
        ask(chat, "Comment émettre une facture ?");
        assertTrue(shadowOf(engine).getLastSpokenText().startsWith("Émettre une facture"));
    }

    @Test public void dictationThroughTheAndroidServiceFillsTheComposerWithCorrectedVersions() throws Exception {
        speechService();
        View chat = open();
        click(chat, "Dicter un message");
        click(dialog(), "Service Android");
        click(dialog(), "Choisir et dicter");
        press(dialog(), "Autoriser");
        ShadowLooper.idleMainLooper();
        ShadowSpeechRecognizer mic = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("fr-FR", mic.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("o v h cloud et git hub copilote")));
        mic.triggerOnResults(heard);
        ShadowLooper.idleMainLooper();
        assertEquals("OVHcloud et GitHub Copilot", field(chat, "Écrire à Anima…").getText().toString());
        assertTrue(texts(chat).contains("Versions (2)"));
    }
}
