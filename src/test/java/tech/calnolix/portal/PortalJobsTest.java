/*
 * Drives MainActivity's portal jobs through the same entry points users reach. tap() passes the
 * Dashboard's WebViewClient an /action/<name> link as a main-frame gesture, home() presses the
 * bar's first button, and new intents play the part of notice taps. After each step the main
 * looper is idled so posted work runs, and await() covers work that finishes off the main thread.
 * Results are checked in the activity's model, in Watch's preferences, in started or stopped
 * services, and in the dialogs and toasts shown.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.launch;
import static tech.calnolix.portal.StandIns.shown;
import static tech.calnolix.portal.StandIns.signedIn;
import static tech.calnolix.portal.StandIns.start;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The portal's jobs as the shell, the notices and the dock reach them from MainActivity: the shop, checkout and
 * site editor screens, the alerts toggle and alert taps, news, sign-out, Anima's dock, the editor's leave guard
 * and the update check, against the stand-ins (stubs/host/standin).
 */
@RunWith(RobolectricTestRunner.class)
public class PortalJobsTest {
    /**
     * Watch's preferences, where the pairing token, identity, watch and pause flags are written
     * and checked.
     */
    private final SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());

    /** The web screen under the panel's bar. */
    private static View screen(MainActivity activity) { return ((ViewGroup) shown(activity)).getChildAt(1); }

    /** The bar's way home. */
    private static void home(MainActivity activity) {
        ((ViewGroup) ((ViewGroup) shown(activity)).getChildAt(0)).getChildAt(0).performClick();
        // Idling runs whatever the click posted, so shown() reflects the new screen when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the shell's link to …/action/<name>: the navigation the Dashboard's page makes. */
    private static void tap(MainActivity activity, String action) {
        // Valid only while the Dashboard is shown; the cast fails over a web screen.
        Dashboard dashboard = (Dashboard) shown(activity);
        WebResourceRequest link = new WebResourceRequest() {
            // Only the path after /action/ names the job; the rest of the request reports a plain
            // top-level GET made with a user gesture.
            @Override public Uri getUrl() { return Uri.parse("https://appassets.androidplatform.net/action/" + action); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // By the WebViewClient contract, true means the link was handled here instead of being
        // loaded.
        assertTrue(shadowOf(dashboard).getWebViewClient().shouldOverrideUrlLoading(dashboard, link));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects every TextView's text in the tree, depth first, so whole strings can be matched.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView text) out.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        return out;
    }

    @Test public void alertOfAnotherPortalOrAnEndedAccountOpensTheAlertsPage() throws Exception {
        JSONObject user = signedIn("https://studio.example");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // An alert for the same account but for another portal, autre, opens the alerts page on
        // the dashboard instead of the chat.
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("open." + "b".repeat(64))
                .putExtra("path", Watch.CHAT).putExtra("identity", user.getString("sub") + "|autre"));
        assertEquals("alerts", activity.animaScreen());
        assertTrue(shown(activity) instanceof Dashboard);
        // Once the account has ended, even an alert for the stored identity opens the alerts page.
        StandIns.call("Accounts", "renew", user.getString("sub"), String.valueOf(System.currentTimeMillis() / 1000 - 60));
        AccountExpiry.applyAnswer(activity, Nexus.call(prefs.getString("expiryProof", ""), "expiry", "", ""));
        // Returns to the home page first, so the second alert starts from the dashboard.
        activity.go("page-home");
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("open." + "c".repeat(64))
                .putExtra("path", Watch.CHAT).putExtra("identity", prefs.getString("identity", "")));
        assertEquals("alerts", activity.animaScreen());
        assertTrue(shown(activity) instanceof Dashboard);
    }

    @Test public void shellActionsOpenTheShopCheckoutAndSiteEditor() throws Exception {
        signedIn("https://studio.example");
        MainActivity activity = start();
        Map<String, Class<?>> screens = Map.of("shop", PortalShop.class, "checkout", NexusCheckout.class,
                "multisite-create", Multisite.class, "multisite-sites", Multisite.class);
        for (Map.Entry<String, Class<?>> action : screens.entrySet()) {
            tap(activity, action.getKey());
            // The job keeps busy set while it prepares its screen; the check waits until it
            // clears.
            await(() -> !activity.model.optBoolean("busy"));
            assertTrue(action.getKey(), action.getValue().isInstance(screen(activity)));
            // Checkout reports its screen as nexus; every other action reports its own name.
            assertEquals(action.getKey().equals("checkout") ? "nexus" : action.getKey(), activity.animaScreen());
            home(activity);
            assertTrue(shown(activity) instanceof Dashboard);
        }
    }

    @Test public void alertsTogglePairsThenStartsAndStopsTheWatch() throws Exception {
        JSONObject user = signedIn("https://studio.example");
        MainActivity activity = start();
        // Not paired yet: the portal's pairing page opens.
        tap(activity, "watch-on");
        await(() -> "alerts".equals(activity.animaScreen()));
        home(activity);
        // Stores the token PortalEvents hands out for this origin, so the next watch-on starts
        // Watch instead of opening pairing.
        prefs.edit().putString("token", (String) StandIns.call("PortalEvents", "pair", user.getString("origin"))).apply();
        tap(activity, "watch-on");
        assertTrue(activity.model.getBoolean("watch"));
        assertEquals(Watch.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // watch-off stops the service and leaves alertsPaused set in the preferences.
        tap(activity, "watch-off");
        assertFalse(activity.model.getBoolean("watch"));
        assertTrue(prefs.getBoolean("alertsPaused", false));
        assertEquals(Watch.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void newsReadFromTheShellIsRemembered() throws Exception {
        String id = (String) StandIns.call("StudioFeed", "publish", "Agenda", "Les rendez-vous arrivent dans le portail.");
        MainActivity activity = start();
        // The feed is fetched in the background; the read tap comes only once the item is there.
        await(() -> StudioNews.get(activity).feed().items.containsKey(id));
        tap(activity, "news-read/" + id);
        assertTrue(StudioNews.get(activity).read(id));
        assertTrue(activity.model.getJSONObject("news").getJSONArray("read").toString().contains(id));
    }

    @Test public void signOutRevokesAndWipesTheAccount() throws Exception {
        JSONObject user = signedIn("https://studio.example");
        String nexus = user.getString("nexus"), origin = user.getString("origin");
        String token = (String) StandIns.call("PortalEvents", "pair", origin);
        // A paired token with watch on means sign-out must stop Watch and revoke the pairing as
        // well as the Nexus key.
        prefs.edit().putString("token", token).putBoolean("watch", true).apply();
        MainActivity activity = start();
        tap(activity, "logout");
        await(() -> !activity.model.optBoolean("signedIn"));
        assertTrue(shown(activity) instanceof Dashboard);
        // The Nexus key, the remembered grant, the pairing token and the identity are all removed.
        assertFalse(Nexus.saved(prefs) || RememberedPortal.saved(prefs) || prefs.contains("token") || prefs.contains("identity"));
        assertEquals(Watch.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The servers forget this phone: the Nexus key and the pairing no longer answer.
        await(() -> {
            // Revocation lands asynchronously: only a Nexus.Revoked ends the wait, and any other
            // failure keeps polling.
            try { Nexus.call(nexus, "list", "", ""); return false; }
            catch (Exception revoked) { return revoked instanceof Nexus.Revoked; }
        });
        // Likewise, only Watch.Denied shows the pairing is gone.
        await(() -> {
            try { Watch.request(origin, token, "since=0"); return false; }
            catch (Exception denied) { return denied instanceof Watch.Denied; }
        });
    }

    @Test public void animaDockShowsOverWebScreensAndOpensTheChat() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ImageButton button = null;
        // The dock button is an ImageButton child of the content root; the loop keeps the last one
        // found.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i) instanceof ImageButton b) button = b;
        // It is hidden over the dashboard and becomes visible once the connect web screen is up.
        assertEquals(View.GONE, button.getVisibility());
        tap(activity, "connect");
        // 100 ms of looper time lets the connect screen and the dock's visibility change take
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("connect", activity.animaScreen());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat instanceof AnimaChat && chat.isShowing());
        // Closing the activity closes its chat.
        controller.pause().stop().destroy();
        assertFalse(chat.isShowing());
    }

    @Test public void newsCardShowsOnlyOverTheIdleDashboard() throws Exception {
        signedIn("https://studio.example");
        String first = (String) StandIns.call("StudioFeed", "publish", "Nouveautés", "Le portail affiche les avis clients.");
        // Focus is given at launch, since cards are offered only once the window has it.
        ActivityController<MainActivity> controller = launch().windowFocusChanged(true);
        MainActivity activity = controller.get();
        // Cards are offered on the news loop's 1.8 s beat, once the window has the focus.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(texts(card.getWindow().getDecorView()).contains("Nouveautés"));
        ArrayList<View> read = new ArrayList<>();
        card.getWindow().getDecorView().findViewsWithText(read, "J’ai lu", View.FIND_VIEWS_WITH_TEXT);
        // J’ai lu marks the item read and closes the card.
        read.get(0).performClick();
        assertTrue(StudioNews.get(activity).read(first));
        assertFalse(card.isShowing());

        // Over a web screen no card opens, even for a message that arrived since.
        tap(activity, "shop");
        await(() -> "shop".equals(activity.animaScreen()));
        String second = (String) StandIns.call("StudioFeed", "publish", "Modèles", "De nouveaux modèles sont en ligne.");
        // Advances 65 seconds of looper time, then waits until the feed holds the second item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        await(() -> StudioNews.get(activity).feed().items.containsKey(second));
        // Two seconds cover a card beat, and still no card opens while the shop is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        home(activity);
        // Back on the idle dashboard, the next beat offers the pending card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing() && texts(card.getWindow().getDecorView()).contains("Modèles"));
        // Leaving the activity takes its card away.
        controller.pause();
        assertFalse(card.isShowing());
    }

    @Test public void leavingTheSiteEditorAsksThePageThenTheUser() throws Exception {
        signedIn("https://studio.example");
        MainActivity activity = start();
        tap(activity, "multisite-sites");
        await(() -> !activity.model.optBoolean("busy"));
        // screen() returns the WebView under the bar, here the Multisite editor.
        Multisite editor = (Multisite) screen(activity);
        // The page went on into the editor (Robolectric's WebView runs no page).
        editor.loadUrl("https://studio.example/multisite/edition/atelier");
        // home() first asks the page by evaluating script, and the callback given below answers
        // for the page.
        home(activity);
        // The page's beforeunload handler holds unsaved work: the user is asked, and stays.
        shadowOf(editor).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quitter l’éditeur ?", shadowOf(ask).getTitle().toString());
        // The negative button keeps the user in the editor.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same editor instance stays under the bar.
        assertSame(editor, screen(activity));
        // Nothing unsaved: the way home is taken at once.
        home(activity);
        // false from the page lets home() proceed with no dialog.
        shadowOf(editor).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shown(activity) instanceof Dashboard);
    }

    @Test public void manualUpdateCheckSaysItCannotVerify() throws Exception {
        MainActivity activity = start();
        // The start's silent automatic check may still hold the updater: the tap is repeated until heard.
        await(() -> {
            String said = ShadowToast.getTextOfLatestToast();
            // Taps again while no toast has shown or the automatic check is still running; the
            // loop ends only on the cannot-verify message.
            if (said == null || said.equals("Une vérification est déjà en cours.")) tap(activity, "update");
            return "Impossible de vérifier la mise à jour. Réessayez avec une connexion Internet.".equals(said);
        });
    }
}
