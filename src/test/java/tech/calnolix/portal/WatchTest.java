/*
 * Robolectric tests that drive the Watch alerts service against the PortalEvents endpoint, which
 * is reached through StandIns.call. Each test writes the pairing (origin, token, identity, watch)
 * into Watch.prefs and raises events. It then starts the service and uses await to poll the shared
 * preferences or the shadow NotificationManager until the expected status or alert shows. Every
 * service is destroyed in a finally block before the next phase reuses the same preferences, which
 * ends its loops. Alerts are found by a tag: for portal events this is the id that raise returned,
 * and for pairing ends it is a fixed word such as "expired".
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.calnolix.portal.StandIns.await;
import static tech.calnolix.portal.StandIns.owner;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The alerts service against the portal events stand-in (stubs/host/standin/PortalEvents). */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write pairing state into these preferences and read the service's status and
     * bookkeeping ("since", "seen", "watch") back from them.
     */
    private final SharedPreferences prefs = Watch.prefs(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** A phone paired with a portal of origin, alerts on, for that portal identity ("sub|grant"). */
    private String paired(String origin, String identity) throws Exception {
        // pair returns the token for that origin; later raise and revoke calls name the pairing by
        // it.
        String token = (String) StandIns.call("PortalEvents", "pair", origin);
        // apply updates the in-memory preferences at once, so the service started right after
        // already sees this pairing, although the disk write may still be pending.
        prefs.edit().putString("origin", origin).putString("token", token).putString("identity", identity)
                .putBoolean("watch", true).apply();
        return token;
    }

    /** Starts the service as startForegroundService does; the caller destroys it, which ends its loops. */
    private ServiceController<Watch> start(String action) {
        // Start id 1 with a null action is the plain start; the stop scenario later sends a second
        // command, id 2, to the same controller through withIntent.
        return Robolectric.buildService(Watch.class, new Intent(app, Watch.class).setAction(action)).create().startCommand(0, 1);
    }

    /**
     * Reads the alert posted under this tag with notification id 2; null means nothing is showing
     * for that pair, so await can poll on it.
     */
    private Notification alert(String tag) { return shadowOf(notifications).getNotification(tag, 2); }

    @Test public void portalEventsBecomeAlertsThatOpenTheirPage() throws Exception {
        // A central origin with a "self" identity is what lets the nexus order below alert; the
        // second half switches to "léa|grant", where the lite order must stay silent.
        String token = paired(Nexus.CENTRAL, "léa|self");
        // raise takes the token, an event kind and, for nexus orders, a tier; its returned id
        // becomes the alert's tag and part of the tap action.
        String video = (String) StandIns.call("PortalEvents", "raise", token, "video", "");
        String text = (String) StandIns.call("PortalEvents", "raise", token, "text", "");
        String order = (String) StandIns.call("PortalEvents", "raise", token, "nexus", "elite");
        ServiceController<Watch> watch = start(null);
        try {
            // This status naming the portal host is treated as the point where the first poll's
            // alerts are already posted.
            await(() -> "À l’écoute · portal.example".equals(prefs.getString("status", "")));
            Notification call = alert(video);
            assertEquals("calls", call.getChannelId());
            assertEquals("Demande de visioconférence", call.extras.getString(Notification.EXTRA_TITLE));
            // getSavedIntent reads the Intent wrapped in the PendingIntent, so the tap target is
            // checked without firing it.
            Intent tap = shadowOf(call.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            // "open." plus the event id gives each alert its own action, so two events'
            // PendingIntents don't match under Intent.filterEquals, which ignores extras.
            assertEquals("open." + video, tap.getAction());
            assertEquals(Watch.VIDEO, tap.getStringExtra("path"));
            assertEquals("léa|self", tap.getStringExtra("identity"));
            assertEquals("messages", alert(text).getChannelId());
            assertEquals(Watch.CHAT, shadowOf(alert(text).contentIntent).getSavedIntent().getStringExtra("path"));
            // The owner's central portal alerts its paid orders, with their requests page.
            assertEquals("Nouvelle commande Anima Portal Elite", alert(order).extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Nexus.REQUESTS, shadowOf(alert(order).contentIntent).getSavedIntent().getStringExtra("path"));
        } finally { watch.destroy(); }

        // The next poll alerts only what it did not see yet, even when the server sends it again; orders
        // alert no other portal identity.
        notifications.cancelAll();
        // Setting since back to 0 makes the next poll receive the video and text events again, and
        // the identity change means the lite order must not alert.
        prefs.edit().putLong("since", 0).putString("identity", "léa|grant").apply();
        StandIns.call("PortalEvents", "raise", token, "nexus", "lite");
        String audio = (String) StandIns.call("PortalEvents", "raise", token, "audio", "");
        watch = start(null);
        try {
            await(() -> alert(audio) != null);
            // cancelAll cleared the first run, so one alert on the calls or messages channels
            // means only the new audio event was posted; order alerts fall outside this filter
            // anyway.
            assertEquals(1, shadowOf(notifications).getAllNotifications().stream().filter(n -> n.getChannelId().equals("calls")
                    || n.getChannelId().equals("messages")).count());
        } finally { watch.destroy(); }
    }

    @Test public void ownerOrdersAlertWhileAnotherPortalIsActiveUntilTheirPairingEnds() throws Exception {
        JSONObject owner = owner("https://studio.example");
        String sub = owner.getString("sub");
        String central = (String) StandIns.call("PortalEvents", "pair", Nexus.CENTRAL);
        prefs.edit().putString("token", central).putBoolean("watch", true).apply();
        // The owner moves to a portal of theirs that this phone is not paired with.
        Nexus.activate(prefs, "https://studio.example", sub + "|" + owner.getString("portal"), owner.getString("remember"), false);
        String order = (String) StandIns.call("PortalEvents", "raise", central, "nexus", "lite");
        ServiceController<Watch> watch = start(null);
        try {
            await(() -> "Commandes Anima Portal · veille propriétaire".equals(prefs.getString("status", "")));
            assertEquals("Nouvelle commande Anima Portal Lite", alert(order).extras.getString(Notification.EXTRA_TITLE));
        } finally { watch.destroy(); }
        // The order's tap intent is kept for the final step, after both pairings are gone.
        Intent tap = shadowOf(alert(order).contentIntent).getSavedIntent();

        // A revoked pairing of the active portal ends its own alerts, not the owner's orders.
        String mine = (String) StandIns.call("PortalEvents", "pair", "https://studio.example");
        prefs.edit().putString("token", mine).putBoolean("watch", true).apply();
        // Revokes the studio pairing at its portal before the service polls, so the next run meets
        // a revoked token.
        Watch.request("https://studio.example", mine, "action=revoke");
        ServiceController<Watch> paired = start(null);
        try {
            await(() -> alert("expired") != null);
            // Holding Watch.LOCK keeps the service's threads from changing their state while
            // isStoppedBySelf is read; the service must stay up because the central order watch
            // still runs.
            synchronized (Watch.LOCK) { assertFalse(shadowOf(paired.get()).isStoppedBySelf()); }
        } finally { paired.destroy(); }

        // With the central pairing revoked as well, nothing is left to watch, so the service is
        // expected to stop itself and drop the nexusOwnerWatch flag.
        Watch.request(Nexus.CENTRAL, central, "action=revoke");
        ServiceController<Watch> revoked = start(null);
        try {
            await(() -> shadowOf(revoked.get()).isStoppedBySelf());
            assertFalse(prefs.contains("nexusOwnerWatch"));
            assertEquals("Alertes de commandes suspendues", alert("owner-expired").extras.getString(Notification.EXTRA_TITLE));
        } finally { revoked.destroy(); }

        // The order's tap, with the other portal still active and the account not read yet, opens the
        // requests on the central portal through the self portal's ticket.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The tap switches the phone to the central origin and the owner's "self" identity before
        // opening the requests screen.
        await(() -> "nexus".equals(main.animaScreen()));
        assertEquals(Nexus.CENTRAL, prefs.getString("origin", ""));
        assertEquals(sub + "|self", prefs.getString("identity", ""));
    }

    @Test public void revokedPairingStopsTheWatchWithAnExpiredAlert() throws Exception {
        String token = paired("https://studio.example", "léa|grant");
        // The pairing is revoked before the first poll, so that poll is the one that finds it
        // gone.
        Watch.request("https://studio.example", token, "action=revoke");
        ServiceController<Watch> watch = start(null);
        try {
            await(() -> shadowOf(watch.get()).isStoppedBySelf());
            // The service clears the token and turns watch off, so later starts and boot
            // broadcasts no longer run the watch for this pairing.
            assertFalse(prefs.contains("token"));
            assertFalse(prefs.getBoolean("watch", true));
            assertEquals("Association expirée ou révoquée. Reconnectez-vous.", prefs.getString("status", ""));
            assertEquals("open.expired", shadowOf(alert("expired").contentIntent).getSavedIntent().getAction());
        } finally { watch.destroy(); }
    }

    @Test public void blockedNotificationsUnreachablePortalAndStopHoldTheAlerts() throws Exception {
        String token = paired("https://studio.example", "léa|grant");
        StandIns.call("PortalEvents", "raise", token, "form", "");
        // With Android notifications blocked, the service must not consume events.
        shadowOf(notifications).setNotificationsEnabled(false);
        ServiceController<Watch> watch = start(null);
        try {
            // Events wait, unseen, until Android lets the alerts show.
            await(() -> "Autorisez les notifications dans Android.".equals(prefs.getString("status", "")));
            // since stays 0 and no "seen" entry exists, so the form event is still fetched and
            // alerted once notifications are allowed.
            assertEquals(0, prefs.getLong("since", 0));
            assertFalse(prefs.contains("seen"));
        } finally { watch.destroy(); }

        // A portal that does not answer keeps the pairing and retries.
        prefs.edit().putString("origin", "https://shop.example").apply();
        watch = start(null);
        try {
            await(() -> "Portail indisponible · nouvelle tentative automatique".equals(prefs.getString("status", "")));
            assertTrue(prefs.contains("token") && prefs.getBoolean("watch", false));
            // The notice's "Arrêter" pauses both kinds of alerts and ends the service.
            watch.withIntent(new Intent(app, Watch.class).setAction("stop")).startCommand(0, 2);
            // alertsPaused is set as well as watch being cleared, which covers both the portal
            // alerts and the owner's order alerts.
            assertTrue(prefs.getBoolean("alertsPaused", false) && !prefs.getBoolean("watch", true));
            assertTrue(shadowOf(watch.get()).isStoppedBySelf());
        } finally { watch.destroy(); }
    }

    @Test public void bootRestartsTheWatchOnlyWhenNeeded() throws Exception {
        // With no pairing saved yet, a boot broadcast must start nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Idling the main looper runs the broadcast receiver before the started-service queue is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        paired("https://studio.example", "léa|grant");
        // After pairing, a package update is enough to restart the service, so the next started
        // service must be Watch.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Watch.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
