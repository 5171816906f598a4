/*
 * Ties Anima Mail to the portal session and to Android. identity is the signed-in portal (origin
 * and identity from Watch prefs), the scope of the mail vault; it is empty when signed out, while
 * a purge is under way or once the account's access has ended (AccountExpiry), which closes the
 * mail screens and skips the sync passes; the store is kept. status keeps the last background poll
 * result of each account, as MailSync writes it. schedule keeps the periodic MailSync job in step
 * with the session and the store, enableAlerts prepares the mail notification channel and
 * permission, and clearPortalAlerts removes the portal's own event alerts when its pairing ends.
 */
package tech.calnolix.portal;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/** Session, relève de fond et alertes d'Anima Mail. */
final class MailAccess {
    /** The notification channel of new-mail alerts. */
    static final String CHANNEL = "mail";
    /** Job id of the periodic MailSync job. */
    private static final int JOB = 8305;

    private MailAccess() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mail", Context.MODE_PRIVATE);
    }

    /** Origin and identity on two lines, so two portals never share a store; "" when signed out or expired. */
    static String identity(Context context) {
        SharedPreferences preferences = Watch.prefs(context);
        String origin = preferences.getString("origin", "");
        String identity = preferences.getString("identity", "");
        if (origin.isEmpty() || identity.isEmpty() || preferences.getBoolean("purge", false)
                || AccountExpiry.expired(context)) return "";
        return origin + "\n" + identity;
    }

    /** The last poll result of the account, "" before the first one. */
    static String status(Context context, String account) {
        return prefs(context).getString("status." + account, "");
    }

    static void status(Context context, String account, String text) {
        prefs(context).edit().putString("status." + account, text).apply();
    }

    /**
     * Polls every 15 minutes at best (Android's minimum), when a network is up, across reboots; the
     * job is cancelled while signed out or without a mail store, checked without opening it.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (identity(context).isEmpty() || !MailBox.hasStore(context)) {
            scheduler.cancel(JOB);
            return;
        }
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, MailSync.class))
                .setPeriodic(15 * 60_000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).build());
    }

    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Nouveaux e-mails", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** The permission prompt appears at most once: the flag is saved before asking. */
    static void enableAlerts(Activity activity) {
        channel(activity);
        SharedPreferences preferences = prefs(activity);
        if (Build.VERSION.SDK_INT >= 33 && !preferences.getBoolean("alertsAsked", false)
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            preferences.edit().putBoolean("alertsAsked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 75);
        }
    }

    /**
     * Cancels Watch's event alerts, posted with id 2 and the event id as tag; the watch status
     * (id 1) and the mail alerts stay.
     */
    static void clearPortalAlerts(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : manager.getActiveNotifications())
            if (active.getId() == 2) manager.cancel(active.getTag(), active.getId());
    }
}
