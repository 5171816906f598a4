/*
 * Drives BusinessActivity under Robolectric. Each test stores a device grant in the portal's
 * preferences, builds the activity, then waits with StandIns.await until the screen shows the text
 * it expects. The static helpers walk the view tree depth-first: they flatten visible text, find a
 * view by text or content description, or find the first view of a type. The click helper then
 * presses the nearest clickable ancestor and runs the main looper. BusinessJobsTest reuses these
 * helpers, so changing how they match affects both classes.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.StandIns.await;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Business jobs through BusinessActivity, against the Business stand-in (stubs/host/standin/BusinessDesk). The Business
 * tests wait with the main looper's clock moved 700 ms a round, the screen's active poll.
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessActivityTest {
    /** Stores a device grant as the sign-in does, with the portal in Business mode. */
    static void remember(String grant) {
        SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());
        // commit is synchronous, so the identity and purge flag are stored before
        // RememberedPortal.save reads the same preferences; the assert fails the test at once if
        // the grant is not kept.
        prefs.edit().putString("identity", "camille|self").putBoolean("purge", false).commit();
        assertTrue(RememberedPortal.save(prefs, grant, true));
    }

    /** Signs a new Business account in on this device. */
    static void signIn() throws Exception {
        // StandIns.call opens an account through the Accounts service and answers with JSON whose
        // remember field is the grant stored on this device.
        remember(new JSONObject((String) StandIns.call("Accounts", "open", "Camille", "elite", true, "", ""))
                .getString("remember"));
    }

    static String texts(View view) {
        // A hidden or gone view drops its whole subtree, so text inside a closed panel never
        // matches.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Each TextView adds its text and a newline, so a label and its subtitle can be matched
        // together as "title\nsubtitle". EditText and Button are TextViews, so typed text and
        // button labels are included too.
        StringBuilder out = new StringBuilder(view instanceof TextView text ? text.getText() + "\n" : "");
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        return out.toString();
    }

    static View find(View view, String text) {
        // Matches a substring of the shown text or an exact content description, and ignores
        // visibility. The first hit in depth-first order wins, so a short text can match an
        // earlier view holding a longer one.
        if (view instanceof TextView label && label.getText().toString().contains(text)
                || text.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Returns the first view of the type in depth-first order, or null; the tests use it to
        // reach the message editor as the first EditText.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            T found = first(group.getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the view showing that text, or the row holding it. */
    static void click(View root, String text) {
        // If no view matches, find returns null and the walk up throws, so a missing label fails
        // the test at this step.
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Runs the tasks the click posted, so the UI already shows its effect when the caller
        // reads it.
        ShadowLooper.idleMainLooper();
    }

    static View screen(Activity activity) { return activity.getWindow().getDecorView(); }

    /**
     * The most recent dialog; callers open it with the click just before.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static BusinessActivity open() throws InterruptedException {
        // setup runs create, start and resume; the wait then lets the first load finish, seen when
        // the agent name appears on screen.
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        await(700, () -> texts(screen(activity)).contains("Ava"));
        return activity;
    }

    @Test public void signInRestoresTheAccountAndListsItsComputers() throws Exception {
        signIn();
        BusinessActivity activity = open();
        assertTrue(texts(screen(activity)).contains("PC du bureau"));
        // The computer chip opens the computer list, whose rows put each name over its status.
        click(screen(activity), "PC du bureau");
        String computers = texts(dialog());
        assertTrue(computers.contains("PC du bureau\nEn ligne") && computers.contains("Portable de Camille\nHors ligne"));
    }

    @Test public void sentMessageComesBackWithTheReplyAfterThePendingReceipt() throws Exception {
        signIn();
        BusinessActivity activity = open();
        first(screen(activity), EditText.class).setText("Résume le devis du jour");
        click(screen(activity), "Envoyer le message");
        String pending = activity.getString(R.string.request_pending);
        // The pending-receipt notice appears first, then the reply quoting the request with its
        // word count: « Résume le devis du jour » has 5 words.
        await(700, () -> texts(screen(activity)).contains(pending));
        await(700, () -> texts(screen(activity)).contains("Ava a traité ta demande « Résume le devis du jour » (5 mots)."));
    }

    @Test public void sectionsOpenOnTheOnlineComputerAndTheOfflineOneRefusesThem() throws Exception {
        signIn();
        BusinessActivity activity = open();
        click(screen(activity), "Menu Anima Business");
        click(dialog(), "Décisions");
        // The Decisions section loads while the online computer is selected.
        await(700, () -> texts(dialog()).contains("Envoyer le devis DEV-2025-00001"));
        click(dialog(), "Fermer");
        click(screen(activity), "PC du bureau");
        // Choosing the offline computer replaces the conversation with the offline notice.
        click(dialog(), "Portable de Camille");
        String offline = activity.getString(R.string.offline_computer);
        await(700, () -> texts(screen(activity)).contains(offline));
        click(screen(activity), "Menu Anima Business");
        click(dialog(), "Projets");
        // With the offline computer selected, choosing a section closes the menu without opening a
        // section dialog, and the notice stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(screen(activity)).contains(offline));
    }

    @Test public void revokedGrantEndsTheScreenAskingForSignIn() throws Exception {
        // A grant not obtained from the Accounts call; the screen must finish on its own and
        // return RESULT_AUTH.
        remember("ab".repeat(32));
        BusinessActivity activity = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        await(700, activity::isFinishing);
        assertEquals(BusinessActivity.RESULT_AUTH, shadowOf(activity).getResultCode());
    }
}
