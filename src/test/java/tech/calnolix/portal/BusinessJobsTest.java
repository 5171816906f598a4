/*
 * Runs the Business features end to end: threads, agent choice, stop, attachments, computer
 * choice, leaving the screen, each menu section and the access level. Helpers from
 * BusinessActivityTest sign in, open the screen and press its views, and await steps the looper
 * clock until the expected text shows. Many saves answer with a pending receipt that the screen
 * checks later, and several tests follow that round trip. Some tests call NativeMobileApi directly
 * to read back what reached the computer. Reflection reads BusinessActivity's private pendingSend
 * to catch a send between its receipt and first poll. NativeAttachmentPicker is also tested
 * directly for staging limits, draft budgets and file-name cleaning.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.BusinessActivityTest.click;
import static tech.calnolix.portal.BusinessActivityTest.dialog;
import static tech.calnolix.portal.BusinessActivityTest.find;
import static tech.calnolix.portal.BusinessActivityTest.first;
import static tech.calnolix.portal.BusinessActivityTest.open;
import static tech.calnolix.portal.BusinessActivityTest.screen;
import static tech.calnolix.portal.BusinessActivityTest.signIn;
import static tech.calnolix.portal.BusinessActivityTest.texts;
import static tech.calnolix.portal.StandIns.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Business jobs of BusinessActivity and the panels it opens (conversations, attachments, stop,
 * the team, the PC's sections), against the Business stand-in, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessJobsTest {
    /** Sends text to the current agent and waits for the assistant's reply to it. */
    private static void send(View screen, String text, String reply) throws InterruptedException {
        // Types into the first EditText, sends, then waits in 700 ms clock steps until the reply
        // text is on screen.
        first(screen, EditText.class).setText(text);
        click(screen, "Envoyer le message");
        await(700, () -> texts(screen).contains(reply));
    }

    private static List<View> described(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // With the content-description flag, findViewsWithText collects every view whose
        // description contains the text, ignoring case, in tree order.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    /**
     * Returns the EditText at that index in depth-first order, so forms are addressed by field
     * position; an index past the last field throws.
     */
    private static EditText field(View root, int index) {
        List<EditText> fields = new ArrayList<>();
        collect(root, fields);
        return fields.get(index);
    }

    /** The view whose whole text is label. */
    static View exact(View view, String label) {
        // Unlike find, needs the whole text to be equal, so a tab labelled "Clients" is not
        // confused with "Clients et factures".
        if (view instanceof TextView text && text.getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = exact(group.getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText field) fields.add(field);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), fields);
        }
    }

    private static void confirm() {
        // Presses the positive button of the latest AlertDialog and runs what it posts, so its
        // effect, such as finishing the activity, is visible right after.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a section from the Business menu and returns its dialog. */
    private static View section(Activity activity, String entry) {
        // The section dialog replaces the menu dialog, so the second dialog() call returns the
        // section, not the menu.
        click(screen(activity), "Menu Anima Business");
        click(dialog(), entry);
        return dialog();
    }

    @Test public void followUpStaysInItsThreadWhichReopensFromTheConversationList() throws Exception {
        signIn();
        View screen = screen(open());
        // « Bonjour » is one word, so the reply ends with (1 mot); the follow-up has 5 words.
        send(screen, "Bonjour", "« Bonjour » (1 mot).");
        send(screen, "Et la suite du devis", "« Et la suite du devis » (5 mots).");
        click(screen, "Nouvelle conversation et historique");
        // A new conversation clears the screen, so the first thread's text is gone.
        click(dialog(), "Nouvelle conversation");
        assertFalse(texts(screen).contains("« Bonjour »"));
        // The thread joins the list at the next full reload of the workspace.
        await(700, () -> {
            // Each round reopens the list and lets the clock move on, until the reload adds the
            // earlier thread.
            click(screen, "Nouvelle conversation et historique");
            return texts(dialog()).contains("Bonjour");
        });
        // Reopening the earlier thread shows both replies, so the follow-up was filed in that
        // thread and not in a new one.
        click(dialog(), "Bonjour");
        await(700, () -> texts(screen).contains("« Bonjour » (1 mot).") && texts(screen).contains("(5 mots)."));
    }

    @Test public void choosingAnotherAgentSendsTheNextMessageToIt() throws Exception {
        signIn();
        View screen = screen(open());
        click(screen, "Agent Ava, choisir un agent");
        click(dialog(), "Auréa");
        // Picking another agent changes the header line, and the reply then names that agent, not
        // the first one.
        assertTrue(texts(screen).contains("VOTRE MANAGER IA"));
        send(screen, "Répartis le travail", "Auréa a traité ta demande « Répartis le travail »");
    }

    @Test public void stopInterruptsTheReplyTheAgentIsWriting() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View screen = screen(activity);
        first(screen, EditText.class).setText("Prépare le planning");
        click(screen, "Envoyer le message");
        // Small clock steps, so the stop comes before the next poll would see the reply finished.
        BooleanSupplier running = () -> {
            View stop = find(screen, "Arrêter la demande en cours");
            return stop != null && stop.isShown();
        };
        // Polls every 50 ms of clock time until the stop button is shown, so the stop is pressed
        // while the reply is still running.
        await(50, running);
        click(screen, "Arrêter la demande en cours");
        // Waits until the stop button has gone and newsSafe returns true before checking the
        // thread.
        await(700, () -> !running.getAsBoolean() && activity.newsSafe());
        // The request stays in the thread, but no reply text arrived after the stop.
        assertTrue(texts(screen).contains("Prépare le planning"));
        assertFalse(texts(screen).contains("a traité ta demande"));
    }

    @Test public void attachedFileReachesThePcAndARemovedOneIsDeleted() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View screen = screen(activity);
        // Two documents: the first is 5 zero bytes and the second is "Releve de mars", 14 ASCII
        // bytes.
        Uri removed = Uri.parse("content://documents.example/1"), kept = Uri.parse("content://documents.example/2");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(removed, () -> new ByteArrayInputStream(new byte[5]));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(kept,
                () -> new ByteArrayInputStream("Releve de mars".getBytes(StandardCharsets.UTF_8)));
        click(screen, "Joindre des fichiers");
        // The attach button must start an ACTION_OPEN_DOCUMENT picker for a result; returning both
        // URIs in ClipData acts like a multi-select.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked(removed, kept));
        // Each staged file gets a remove button described with its shown name, and both files show
        // as "document".
        await(700, () -> described(screen, "Retirer « document »").size() == 2);
        described(screen, "Retirer « document »").get(0).performClick();
        File[] staged = {};
        // Polls the cache directory for up to about a second of real time, since the loop sleeps
        // instead of running the looper. After the first file is removed, one copy must remain,
        // the 14-byte one.
        for (int i = 0; i < 100 && (staged = staging(activity)).length != 1; i++) Thread.sleep(10);
        assertEquals(1, staged.length);
        assertEquals(14, staged[0].length());
        // The reply lists the attachment with its size, so the 14 bytes reached the computer.
        send(screen, "Range ce relevé", "pièces jointes : document (14 octets)).");
        // After the send, the staged copy is deleted from the cache directory.
        for (int i = 0; i < 100 && staging(activity).length > 0; i++) Thread.sleep(10);
        assertEquals(0, staging(activity).length);
    }

    private static File[] staging(android.content.Context activity) {
        // listFiles returns null when the directory cannot be listed; the empty array keeps
        // callers' length checks simple.
        File[] files = activity.getCacheDir().listFiles((parent, name) -> name.startsWith("anima-attachment-"));
        return files == null ? new File[0] : files;
    }

    @Test public void chosenComputerIsRememberedForTheNextVisit() throws Exception {
        signIn();
        BusinessActivity activity = open();
        click(screen(activity), "PC du bureau");
        click(dialog(), "Portable de Camille");
        String offline = activity.getString(R.string.offline_computer);
        await(700, () -> texts(screen(activity)).contains(offline));
        // A second activity instance opens on the offline computer, so the choice was stored and
        // not held only in the first instance.
        BusinessActivity again = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        await(700, () -> texts(screen(again)).contains(offline));
        assertTrue(texts(screen(again)).contains("Portable de Camille"));
    }

    @Test public void anotherSignInOnThisPhoneClosesTheScreenOnReturn() throws Exception {
        signIn();
        ActivityController<BusinessActivity> controller = Robolectric.buildActivity(BusinessActivity.class).setup();
        await(700, () -> texts(screen(controller.get())).contains("Ava"));
        // A second sign-in stores a new grant while the screen is up. Pausing and resuming then
        // must finish the screen.
        signIn();
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test public void leavingWithAnUnsentDraftAsksFirst() throws Exception {
        signIn();
        BusinessActivity activity = open();
        first(screen(activity), EditText.class).setText("Brouillon à garder");
        click(screen(activity), "Retour à Anima Portal");
        // An unsent draft makes the back control show a confirm dialog instead of finishing; only
        // its positive button ends the screen.
        assertFalse(activity.isFinishing());
        assertEquals("Revenir au portail", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test public void accountEntryShowsTheSignedInAccount() throws Exception {
        signIn();
        BusinessActivity activity = open();
        click(screen(activity), "Menu Anima Business");
        click(dialog(), "Mon compte UX Anima");
        // The account dialog's message starts with the account name on its own line, and
        // confirming it finishes the screen.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Camille\n"));
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test public void portalSignOutWipesTheBusinessChoicesAndStagedFiles() throws Exception {
        signIn();
        BusinessActivity activity = open();
        Uri file = Uri.parse("content://documents.example/note");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(new byte[3]));
        // Stages a 3-byte file with no earlier attachments and a remaining budget of 10 bytes.
        NativeAttachmentPicker.stage(activity, picked(file), List.of(), 10);
        SharedPreferences choices = activity.getSharedPreferences("anima_native_ui", Activity.MODE_PRIVATE);
        assertEquals(1, staging(activity).length);
        // Opening the screen has already written entries to the anima_native_ui preferences.
        assertFalse(choices.getAll().isEmpty());
        MainActivity portal = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A logout from the portal's MainActivity must delete the staged copy and empty those
        // preferences once the main looper runs.
        assertTrue(portal.go("logout"));
        ShadowLooper.idleMainLooper();
        assertEquals(0, staging(activity).length);
        assertTrue(choices.getAll().isEmpty());
    }

    @Test public void shortcutPrefillsTheEditor() throws Exception {
        signIn();
        View screen = screen(open());
        // The shortcut fills the editor with its prompt text but does not send it.
        click(screen, "Planifier avec l’agent");
        assertEquals("Aide-moi à planifier mes prochaines tâches.", first(screen, EditText.class).getText().toString());
    }

    @Test public void fullAccessChosenBeforeSendingIsTheThreadsAccess() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View screen = screen(activity);
        click(screen, "Sur demande");
        click(dialog(), "Accès complet");
        // Full access is chosen before the first message, and the reply check uses the word count:
        // « Nettoie le bureau » has 3 words.
        send(screen, "Nettoie le bureau", "« Nettoie le bureau » (3 mots).");
        NativeMobileApi api = new NativeMobileApi(activity);
        // Reads the first computer back through the API; the first thread listed carries
        // permission "full".
        assertEquals("full", api.snapshot(api.listDevices().get(0)).threads().get(0).permission());
    }

    @Test public void newAgentIsSavedThroughItsPendingReceiptAndStartsAConversation() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View team = section(activity, "Mon équipe IA");
        await(700, () -> texts(team).contains("Auréa"));
        click(team, "Créer un agent");
        await(700, () -> texts(team).contains("Créer mon agent"));
        click(team, "Créer mon agent");
        // Saving without a name shows the validation message and keeps the form open.
        assertTrue(texts(team).contains("Donne un nom à cet assistant."));
        field(team, 0).setText("Léa");
        click(team, "Créer mon agent");
        // The save answers with a pending receipt, so the form offers a check button, and checking
        // it confirms the creation.
        await(700, () -> texts(team).contains("Vérifier l’enregistrement"));
        click(team, "Vérifier l’enregistrement");
        await(700, () -> texts(team).contains("Assistant créé sur l’ordinateur"));
        click(team, "Démarrer une conversation");
        View screen = screen(activity);
        // Starting a conversation makes the new agent current, and the next reply comes from it.
        assertTrue(texts(screen).contains("Léa"));
        send(screen, "Présente-toi", "Léa a traité ta demande « Présente-toi »");
    }

    @Test public void existingAgentIsRoutedToAnotherProvider() throws Exception {
        signIn();
        BusinessActivity activity = open();
        View team = section(activity, "Mon équipe IA");
        await(700, () -> texts(team).contains("Rédige et relit vos textes."));
        click(team, "Rédige et relit vos textes.");
        click(team, "Modifier le fournisseur et le compte IA");
        await(700, () -> texts(team).contains("Fournisseur · GitHub Copilot"));
        click(team, "Fournisseur · GitHub Copilot");
        // Chooses the second entry of the provider list; reopening the agent later shows which
        // provider was stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        click(team, "Enregistrer sur le PC");
        await(700, () -> texts(team).contains("Vérifier l’enregistrement"));
        click(team, "Vérifier l’enregistrement");
        // The update also goes through the receipt check before the team list is shown again.
        await(700, () -> texts(team).contains("Assistant mis à jour sur l’ordinateur"));
        click(team, "Voir mon équipe");
        await(700, () -> texts(team).contains("Rédige et relit vos textes."));
        click(team, "Rédige et relit vos textes.");
        click(team, "Modifier le fournisseur et le compte IA");
        await(700, () -> texts(team).contains("Fournisseur · Modèles locaux"));
    }

    @Test public void projectsListTheComputersProjects() throws Exception {
        signIn();
        View projects = section(open(), "Projets");
        // Each project row shows the project name over its summary line.
        await(700, () -> texts(projects).contains("Site de la boulangerie\n2 tâches ouvertes · En cours"));
        assertTrue(texts(projects).contains("Catalogue printemps\nRelecture · En pause"));
    }

    @Test public void automationIsCreatedThroughItsPendingReceiptAndListed() throws Exception {
        signIn();
        View automations = section(open(), "Automatisations");
        // The empty-state text proves the list loaded before the form is opened.
        await(700, () -> texts(automations).contains("Aucune automatisation sur ce PC."));
        click(automations, "Créer une automatisation");
        await(700, () -> texts(automations).contains("Enregistrer l’automatisation"));
        // Field 0 is the name and field 1 the instruction; the defaults give one run with the
        // current agent.
        field(automations, 0).setText("Relance des devis");
        field(automations, 1).setText("Relance les clients sans réponse");
        click(automations, "Enregistrer l’automatisation");
        await(700, () -> texts(automations).contains("Vérifier l’enregistrement"));
        click(automations, "Vérifier l’enregistrement");
        // After the receipt check, the saved automation shows as active with its agent, schedule
        // and instruction.
        await(700, () -> texts(automations).contains("Active\nAva · une fois · Relance les clients sans réponse"));
        click(automations, "Voir les automatisations");
        await(700, () -> texts(automations).contains("Relance des devis\nActive"));
    }

    @Test public void limitedRepeatIsCheckedOnThePhoneBeforeItIsSent() throws Exception {
        signIn();
        View automations = section(open(), "Automatisations");
        click(automations, "Créer une automatisation");
        await(700, () -> texts(automations).contains("Enregistrer l’automatisation"));
        field(automations, 0).setText("Sauvegarde");
        field(automations, 1).setText("Copie les devis");
        ((Spinner) described(automations, "Répétition").get(0)).setSelection(1);
        EditText count = field(automations, 2);
        count.setText("1");
        click(automations, "Enregistrer l’automatisation");
        // A count of 1 is refused on the phone with the 2 to 10000 range and no receipt appears. A
        // count of 5 is saved and shows in the summary as 5 launches every 60 min.
        assertEquals("Saisis une valeur entre 2 et 10000.", String.valueOf(count.getError()));
        count.setText("5");
        click(automations, "Enregistrer l’automatisation");
        await(700, () -> texts(automations).contains("Vérifier l’enregistrement"));
        click(automations, "Vérifier l’enregistrement");
        await(700, () -> texts(automations).contains("Ava · toutes les 60 min · 5 lancements · Copie les devis"));
    }

    @Test public void quoteOpensWithItsLinesAndNoteBesideTheClients() throws Exception {
        signIn();
        View crm = section(open(), "Clients et factures");
        click(crm, "Devis");
        await(700, () -> texts(crm).contains("DEV-2025-00001"));
        click(crm, "DEV-2025-00001");
        // Opening a quote loads its note and its line rows.
        await(700, () -> texts(crm).contains("Règlement à 30 jours."));
        assertTrue(texts(crm).contains("Maquette du site\n1 · 900,00"));
        assertTrue(texts(crm).contains("Pages supplémentaires\n3 · 450,00"));
        click(crm, "Retour à la liste");
        click(crm, "Retour aux clients et factures");
        // exact is used because find would match the earlier text "Clients et factures" before the
        // tab.
        exact(crm, "Clients").performClick();
        ShadowLooper.idleMainLooper();
        await(700, () -> texts(crm).contains("Boulangerie Martin\ncontact@boulangerie.example · Client"));
    }

    @Test public void mailOpensTheFirstBoxAndAMessageWhichIsThenRead() throws Exception {
        signIn();
        View mail = section(open(), "Anima Mail");
        await(700, () -> texts(mail).contains("Devis reçu\nNon lu · contact@boulangerie.example · 2025-03-04"));
        // Opening Anima Mail selects the first box, and a message without subject shows a
        // placeholder title.
        assertTrue(texts(mail).contains("Contact\nBoîte de réception") && texts(mail).contains("Sans objet"));
        click(mail, "Devis reçu");
        await(700, () -> texts(mail).contains("Merci pour le devis, nous validons la maquette."));
        click(mail, "Retour à la boîte");
        // Once the message has been opened, its row no longer carries the unread flag.
        await(700, () -> texts(mail).contains("Devis reçu\ncontact@boulangerie.example · 2025-03-04"));
    }

    @Test public void authorisedDecisionLeavesTheListAndAnUnacceptableOneOnlyOffersRefusal() throws Exception {
        signIn();
        View decisions = section(open(), "Décisions");
        await(700, () -> texts(decisions).contains("Supprimer le dossier « Brouillons »"));
        click(decisions, "Supprimer le dossier « Brouillons »");
        // The deletion decision shows no authorise button, so it can only be refused.
        assertFalse(texts(decisions).contains("Autoriser"));
        click(decisions, "Retour aux décisions");
        await(700, () -> texts(decisions).contains("Envoyer le devis DEV-2025-00001"));
        click(decisions, "Envoyer le devis DEV-2025-00001");
        // Authorising asks for confirmation. Afterwards the list keeps the deletion decision and
        // drops the authorised one.
        click(decisions, "Autoriser");
        confirm();
        await(700, () -> texts(decisions).contains("Supprimer le dossier « Brouillons »"));
        assertFalse(texts(decisions).contains("Envoyer le devis DEV-2025-00001"));
    }

    /**
     * Sends a first message and runs the main thread one task at a time, up to the send's pending
     * receipt and before its first poll; returns the receipt.
     */
    private static String pendingReceipt(BusinessActivity activity) throws Exception {
        View screen = screen(activity);
        first(screen, EditText.class).setText("Bonjour");
        find(screen, "Envoyer le message").performClick();
        // Runs main-looper tasks one at a time so the loop stops as soon as pendingSend is set,
        // before a poll could redeem the receipt. An idle looper means work is still off the main
        // thread, so it sleeps 10 ms, for at most 500 rounds.
        for (int i = 0; i < 500 && pending(activity) == null; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // pendingSend is read reflectively and its receiptId accessor is called with
        // setAccessible; if pendingSend never got set, getClass throws here.
        Method receipt = pending(activity).getClass().getDeclaredMethod("receiptId");
        receipt.setAccessible(true);
        return (String) receipt.invoke(pending(activity));
    }

    private static Object pending(BusinessActivity activity) throws Exception {
        // Reads BusinessActivity's private pendingSend field; null means no send is waiting for
        // its receipt.
        Field pending = BusinessActivity.class.getDeclaredField("pendingSend");
        pending.setAccessible(true);
        return pending.get(activity);
    }

    @Test public void pendingSendWhoseReceiptIsUnknownIsDroppedAsUndelivered() throws Exception {
        signIn();
        BusinessActivity activity = open();
        String receipt = pendingReceipt(activity);
        // The service no longer knows the receipt (here: another client redeemed it first).
        NativeMobileApi api = new NativeMobileApi(activity);
        // Redeeming the receipt here leaves the screen's own check with an unknown receipt. The
        // screen then shows delivery_unknown and clears pendingSend.
        api.completedThread(api.listDevices().get(0), receipt);
        String unknown = activity.getString(R.string.delivery_unknown);
        await(700, () -> texts(screen(activity)).contains(unknown));
        assertNull(pending(activity));
    }

    @Test public void pendingSendIsGivenUpAfterThreeMinutesWithoutAsking() throws Exception {
        signIn();
        BusinessActivity activity = open();
        String receipt = pendingReceipt(activity);
        // Moves the clock three minutes without redeeming; the screen then gives up on the send
        // with the delivery_unknown notice.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        String unknown = activity.getString(R.string.delivery_unknown);
        await(700, () -> texts(screen(activity)).contains(unknown));
        assertNull(pending(activity));
        NativeMobileApi api = new NativeMobileApi(activity);
        // The receipt still redeems afterwards, so the screen gave up without asking the service
        // for it.
        assertFalse(api.completedThread(api.listDevices().get(0), receipt).isEmpty());
    }

    @Test public void pendingReceiptIsRedeemedOnceAndABusyThreadRefusesAFollowUp() throws Exception {
        signIn();
        NativeMobileApi api = new NativeMobileApi(RuntimeEnvironment.getApplication());
        NativeMobileApi.Device pc = api.listDevices().get(0);
        String receipt = null;
        try {
            // createExchange does not return here: the send answers with a pending receipt, thrown
            // as PendingCommandException, and fail() guards that.
            api.createExchange(pc, "ava", "Bonjour", null, List.of());
            fail();
        } catch (NativeMobileApi.PendingCommandException pending) {
            assertFalse(pending.sessionExpired());
            receipt = pending.receiptId();
        }
        // The first redemption gives the thread id; a second one for the same receipt fails with a
        // plain ApiException and status 404.
        String thread = api.completedThread(pc, receipt);
        assertFalse(thread.isEmpty());
        try {
            api.completedThread(pc, receipt);
            fail();
        } catch (NativeMobileApi.ApiException unknown) {
            assertFalse(unknown instanceof NativeMobileApi.PendingCommandException);
            assertEquals(404, unknown.status());
        }
        try {
            // While the reply is still running, a follow-up is refused with 409 and the service's
            // message.
            api.send(pc, thread, "Encore", null, List.of());
            fail();
        } catch (NativeMobileApi.ApiException busy) {
            assertEquals(409, busy.status());
            assertEquals("Attends la fin de la réponse en cours.", busy.getMessage());
        }
        NativeMobileApi.Conversation read = api.conversation(pc, thread);
        // The first read reports running and the next reports idle; after that, a follow-up with
        // full access is accepted.
        assertEquals("running", read.status());
        assertEquals("idle", api.conversation(pc, thread).status());
        assertNotNull(api.send(pc, thread, "Encore", "full", List.of()));
    }

    private static Intent picked(Uri... uris) {
        // The first URI creates the ClipData with an empty label and the others are added as
        // items, as a multi-select picker returns them; at least one URI is needed.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    @Test public void stagingKeepsThreeReadableFilesWithinTheSizeLimits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri[] files = new Uri[6];
        for (int i = 0; i < files.length; i++) {
            files[i] = Uri.parse("content://documents.example/" + i);
            // File 0 is empty, file 1 is one byte over MAX_FILE_BYTES, and files 2 to 5 hold 2 to
            // 5 bytes.
            byte[] bytes = new byte[i == 0 ? 0 : i == 1 ? NativeAttachmentPicker.MAX_FILE_BYTES + 1 : i];
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(files[i], () -> new ByteArrayInputStream(bytes));
        }
        NativeAttachmentPicker.Selection first = NativeAttachmentPicker.stage(app,
                picked(files[2], files[3], Uri.parse("file:///sdcard/Download/a.pdf")), List.of(), 10);
        assertEquals(List.of(2, 3), first.added().stream().map(NativeAttachmentPicker.Attachment::size).toList());
        NativeAttachmentPicker.Selection next = NativeAttachmentPicker.stage(app,
                picked(files[3], files[0], files[1], files[4], files[5]), first.added(), NativeAttachmentPicker.MAX_DRAFT_BYTES);
        assertEquals(List.of(4), next.added().stream().map(NativeAttachmentPicker.Attachment::size).toList());
        assertEquals(List.of("Le fichier « document » est vide.", "Chaque fichier doit faire au plus 5 Mo.",
                "Vous pouvez joindre jusqu’à trois fichiers par message."), next.warnings());
        // Three copies are on disk: files 2, 3 and 4.
        assertEquals(3, staging(app).length);
        // A 5-byte file against a 4-byte budget is refused with the make-room warning, and the
        // staged count stays 3.
        NativeAttachmentPicker.Selection over = NativeAttachmentPicker.stage(app, picked(files[5]), List.of(), 4);
        assertTrue(over.added().isEmpty());
        assertEquals(List.of("Retirez des pièces jointes de vos brouillons pour faire de la place."), over.warnings());
        assertTrue(NativeAttachmentPicker.stage(app, picked(Uri.parse("file:///sdcard/a.pdf")), List.of(), 10)
                .warnings().contains("Aucun document lisible n’a été sélectionné."));
        assertEquals(3, staging(app).length);
        NativeAttachmentPicker.Drafts drafts = new NativeAttachmentPicker.Drafts();
        // The first selection, 2 plus 3 bytes, goes under key k; then file 2's new staging is
        // added to the same key.
        assertTrue(drafts.add("k", first.added()).isEmpty());
        List<NativeAttachmentPicker.Attachment> again = NativeAttachmentPicker.stage(app, picked(files[2]), List.of(), 10).added();
        // The second add hands back the list it was given, and the remaining budget still
        // subtracts only the first 5 bytes.
        assertEquals(again, drafts.add("k", again));
        assertEquals(NativeAttachmentPicker.MAX_DRAFT_BYTES - 5, drafts.remainingBytes());
    }

    @Test public void fileNamesAreMadeSafeAndKeepTheirType() {
        // Characters such as : and ? become _, and leading and trailing spaces and dots are
        // trimmed.
        assertEquals("rapport_final_.pdf", NativeAttachmentPicker.safeName("  rapport:final?.pdf . "));
        // The right-to-left override character is replaced by _.
        assertEquals("a_b.txt", NativeAttachmentPicker.safeName("a\u202Eb.txt"));
        // A reserved device name as the base, even with a superscript digit, gets a "document-"
        // prefix.
        assertEquals("document-con.backup.txt", NativeAttachmentPicker.safeName("con.backup.txt"));
        assertEquals("document-COM\u00b9.log", NativeAttachmentPicker.safeName("COM\u00b9.log"));
        // A name with nothing left after trimming becomes "document".
        assertEquals("document", NativeAttachmentPicker.safeName("..."));
        // Long names are cut before the extension, keeping 78 é or 39 emoji; the emoji cut leaves
        // whole characters and the .pdf or .txt extension stays.
        assertEquals("é".repeat(78) + ".pdf", NativeAttachmentPicker.safeName("é".repeat(200) + ".pdf"));
        assertEquals("\ud83d\ude00".repeat(39) + ".txt", NativeAttachmentPicker.safeName("\ud83d\ude00".repeat(50) + ".txt"));
    }
}
