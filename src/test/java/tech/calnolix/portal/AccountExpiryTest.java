package tech.calnolix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountExpiryTest {
    @Test public void jobRecordsAnEndedAccountAndNotifiesOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        JSONObject user = new JSONObject((String) StandIns.call("Accounts", "open", "Léa", "lite", false, "https://studio.example", "1"));
        Nexus.Revoked revoked = assertThrows(Nexus.Revoked.class, () -> Nexus.call(user.getString("nexus"), "list", "", ""));
        AccountExpiry.revoked(app, revoked.reminder);
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(8304));
        for (int run = 0; run < 2; run++) {
            AccountExpiry job = Robolectric.setupService(AccountExpiry.class);
            assertTrue(job.onStartJob(null));
            StandIns.await(() -> shadowOf(job).getIsJobFinished());
            assertTrue(AccountExpiry.expired(app));
            assertEquals(1 - run, shadowOf(notifications).size());
            notifications.cancelAll();
        }
    }
}
