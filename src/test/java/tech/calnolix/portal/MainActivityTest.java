/*
 * Drives MainActivity under Robolectric through its start and its routes. It covers the signed-out
 * dashboard, a linked account with no active portal, a remembered grant that resumes the session,
 * the mail and business activities, the renewal state after expiry, an owner's order alert and the
 * renewal link. Each test prepares its account through StandIns and the shared preferences before
 * start() or launch() builds the activity. Results are read from the activity's JSON model, from
 * animaScreen(), and from animaRoute(), which returns whether a route was taken.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.launch;
import static tech.calnolix.portal.StandIns.owner;
import static tech.calnolix.portal.StandIns.shown;
import static tech.calnolix.portal.StandIns.signedIn;
import static tech.calnolix.portal.StandIns.start;

import android.content.Intent;
import android.content.SharedPreferences;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start and the dashboard's routes, against the central stand-ins (stubs/host/standin). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are Watch's preferences; the Nexus key, the remembered grant and the expiry proof used
     * below are stored and read here.
     */
    private final SharedPreferences prefs = Watch.prefs(RuntimeEnvironment.getApplication());

    @Test public void startsOnTheSignedOutDashboard() throws Exception {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof Dashboard);
        assertEquals("home", activity.animaScreen());
        // With no saved account, the model has no session, no connected account and no sections,
        // and the chat route is refused.
        assertFalse(activity.model.getBoolean("signedIn"));
        assertFalse(activity.model.getJSONObject("account").optBoolean("connected"));
        assertEquals(0, activity.model.getJSONArray("sections").length());
        assertFalse(activity.animaRoute("chat"));

        // A linked multisite account with no portal active yet: the shop, and no multisite tile.
        JSONObject user = new JSONObject((String) StandIns.call("Accounts", "open", "Léa", "elite", false, "https://atelier.example", ""));
        // Saving the device key under the account's sub is what lets the next start() see a linked
        // account.
        Nexus.save(prefs, user.getString("sub"), user.getString("nexus"));
        MainActivity linked = start();
        assertTrue(linked.model.getJSONObject("account").getBoolean("multisite"));
        // The linked account gets exactly one section, the shop, and the multisite-sites route is
        // refused.
        assertEquals(1, linked.model.getJSONArray("sections").length());
        assertEquals("shop", linked.model.getJSONArray("sections").getJSONObject(0).getString("key"));
        assertFalse(linked.animaRoute("multisite-sites"));
    }

    @Test public void rememberedGrantResumesThePortalSession() throws Exception {
        // signedIn returns the account whose remember value must still be in the preferences after
        // the chat opens.
        JSONObject user = signedIn("https://atelier.example");
        MainActivity activity = start();
        JSONObject model = activity.model;
        assertTrue(model.getBoolean("signedIn"));
        assertEquals("Léa", model.getJSONObject("account").getString("username"));
        assertEquals("Anima Portal Elite", model.getString("edition"));
        assertEquals(user.getString("origin"), model.getJSONObject("active").getString("origin"));
        assertTrue(activity.animaElite() && activity.animaMulti());

        // The chat needs a portal ticket: Compte Anima resumes the remembered grant with no page.
        assertTrue(activity.animaRoute("chat"));
        // animaRoute returns before the resume finishes; the chat screen appears later, so the
        // test polls for it.
        await(() -> "chat".equals(activity.animaScreen()));
        assertFalse(shown(activity) instanceof Dashboard);
        // Using the grant does not consume it: the stored value is unchanged.
        assertEquals(user.getString("remember"), RememberedPortal.read(prefs));
    }

    @Test public void mailAndBusinessRoutesOpenTheirActivities() throws Exception {
        signedIn("https://atelier.example");
        MainActivity activity = start();
        assertTrue(activity.animaRoute("mail"));
        // Mail is started plainly and business for a result, so each is taken from a different
        // queue of the activity's shadow.
        assertEquals(MailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.animaRoute("business"));
        assertEquals(BusinessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test public void expiredAccountGetsTheRenewalInsteadOfTheSections() throws Exception {
        JSONObject user = signedIn("https://atelier.example");
        // launch() keeps the controller, so later intents can be delivered to this same activity
        // through newIntent.
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertTrue(activity.model.getJSONArray("sections").length() > 0);
        // Access ends at the server; AccountExpiry's job asks with the proof the account list gave.
        StandIns.call("Accounts", "renew", user.getString("sub"), String.valueOf(System.currentTimeMillis() / 1000 - 60));
        // The expiry answer is fetched with the stored proof and applied at once, without waiting
        // for the job's schedule.
        AccountExpiry.applyAnswer(activity, Nexus.call(prefs.getString("expiryProof", ""), "expiry", "", ""));
        // Its notice brings the app back with the renewal.
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("open.renew"));
        // After the renewal intent, routes are refused, the model is marked expired and shows
        // AccountExpiry.MESSAGE, and the sections are emptied.
        assertFalse(activity.animaRoute("mail"));
        assertTrue(activity.model.getBoolean("expired"));
        assertEquals(AccountExpiry.MESSAGE, activity.model.getString("renewal"));
        assertEquals(0, activity.model.getJSONArray("sections").length());
    }

    @Test public void ownerOrderAlertOpensTheRequestsPageOnTheCentralPortal() throws Exception {
        // The owner's sub forms the identity extra, together with the portal id self after the
        // bar.
        JSONObject owner = owner("");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Watch's order alert: the requests page of the "self" portal, for the identity that posted it.
        controller.newIntent(new Intent(activity, MainActivity.class).setAction("open." + "a".repeat(64))
                .putExtra("path", Nexus.REQUESTS).putExtra("identity", owner.getString("sub") + "|self"));
        // Success means the nexus screen is shown and the model's notice stays empty.
        await(() -> "nexus".equals(activity.animaScreen()));
        assertEquals("", activity.model.getString("notice"));
    }

    @Test public void renewalOpensTheAccountPageInTheBrowser() throws Exception {
        // Registers an exported browser activity for https VIEW intents, so the package manager
        // can resolve the renewal link.
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browse";
        browser.activityInfo.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://example.invalid/"))
                        .addCategory(Intent.CATEGORY_BROWSABLE), browser);
        MainActivity activity = start();
        // go returns true, and the started intent carries AccountExpiry.URL as its data.
        assertTrue(activity.go("renew"));
        assertEquals(AccountExpiry.URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
