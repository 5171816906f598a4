package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {
    /** Runs one background pass as the job does and waits until the observers were told. */
    private static void pass(AtomicInteger told) throws Exception {
        int before = told.get();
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
        MailSync.observe(told::incrementAndGet);

        MailWire.send(account, note);
        pass(told);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertTrue(MailAccess.status(app, account.id()).startsWith("Dernière relève"));

        MailWire.send(account, note);
        pass(told);
        Notification alert = shadowOf(manager).getNotification(account.id(), 3);
        assertEquals("1 nouveau message", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(account.id(), shadowOf(alert.contentIntent).getSavedIntent().getStringExtra("mailAccount"));
    }
}
