/*
 * Runs MailSync background passes for a saved IMAP account and checks when they post a new-mail
 * notification. The first pass posts nothing even though a message is already waiting, and the
 * second alerts for one new message with a tap intent naming the account. Access is then ended
 * through AccountExpiry, after which a pass neither alerts nor lets MailActivity open. Renewing
 * access brings back both the alert and the activity.
 */
package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {
    /** Runs one background pass as the job does and waits until the observers were told. */
    private static void pass(AtomicInteger told) throws Exception {
        // The count is taken before starting so the wait detects this pass's own callback, and the
        // exact plus-one check fails a pass that notifies twice.
        int before = told.get();
        // The pass finishes off the calling thread, so the observer count is the only sign that it
        // has completed.
        Robolectric.setupService(MailSync.class).onStartJob(null);
        StandIns.await(() -> told.get() != before);
        assertEquals(before + 1, told.get());
    }

    @Test public void backgroundPassAlertsOnNewMailAndOpensThatAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns.signedIn("https://portal.example", "alice|self");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String email = "veille-" + System.nanoTime() + "@example.org";
        StandIns.call("MailServer", "user", email, email, "secret");
        MailData.Server server = new MailData.Server("localhost", 3993, "TLS", email, "secret");
        MailData.Account account = new MailBox(app).save(new MailData.Account("", "Alice", email, "IMAP", server,
                new MailData.Server("localhost", 3465, "TLS", email, "secret"), "", "-", "", true));
        MailData.Draft note = new MailData.Draft("", email, "", "", "Bonjour", "Premier", "", "", Collections.emptyList());
        AtomicInteger told = new AtomicInteger();
        // Registers the counter as an observer, and pass() relies on it to know a background pass
        // has ended.
        MailSync.observe(told::incrementAndGet);

        // The note is addressed to the account's own address, so each send lands in the inbox the
        // pass polls.
        MailWire.send(account, note);
        pass(told);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertTrue(MailAccess.status(app, account.id()).startsWith("Dernière relève"));

        MailWire.send(account, note);
        pass(told);
        // The notification is looked up with the account id as tag and id 3.
        Notification alert = shadowOf(manager).getNotification(account.id(), 3);
        assertEquals("1 nouveau message", alert.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(account.id(), tap.getStringExtra("mailAccount"));

        // Once access ends, no pass polls or alerts and the alert's tap does not open Mail; renewal brings both back.
        manager.cancelAll();
        String proof = "ab".repeat(44);
        long now = System.currentTimeMillis() / 1000;
        // Setting accountUntil to now with expired true ends access, which gates the next pass.
        AccountExpiry.applyAnswer(app, new JSONObject().put("accountUntil", now).put("reminder", proof).put("expired", true));
        MailWire.send(account, note);
        MailSync job = Robolectric.setupService(MailSync.class);
        job.onStartJob(null);
        // No observer call is expected while access has ended, so this waits for the job to finish
        // instead of using pass().
        StandIns.await(() -> shadowOf(job).getIsJobFinished());
        assertNull(shadowOf(manager).getNotification(account.id(), 3));
        // MailActivity started from the earlier tap intent finishes at once while access is over.
        assertTrue(Robolectric.buildActivity(MailActivity.class, tap).setup().get().isFinishing());
        // Renewing to one day ahead restores access, and the next pass alerts for the mail sent
        // while access was over.
        AccountExpiry.applyAnswer(app, new JSONObject().put("accountUntil", now + 86400).put("reminder", proof).put("expired", false));
        pass(told);
        assertEquals("1 nouveau message", shadowOf(manager).getNotification(account.id(), 3).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(Robolectric.buildActivity(MailActivity.class, tap).setup().get().isFinishing());
    }
}
