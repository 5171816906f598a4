/*
 * Tracks when account access ends and posts a single renewal notification. accept() and revoked()
 * keep a server-issued proof and end time in Watch prefs and schedule a persisted job for that
 * moment. When the job runs it sends the stored proof to Nexus, and applyAnswer() then re-arms for
 * a later end time, clears everything on an invalid answer, or records expiry and notifies once.
 * The SHOWN flag, read through expired(), is what the rest of the app sees.
 */
package tech.calnolix.portal;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import org.json.JSONObject;

public final class AccountExpiry extends JobService {
    /**
     * JOB is used as the job id, the notification id and the PendingIntent request code.
     */
    private static final int JOB = 8304;
    private static final String PROOF = "expiryProof";
    private static final String UNTIL = "expiryAt";
    private static final String SHOWN = "expiryShown";
    private static final String CHANNEL = "account_expiry";
    static final String MESSAGE = "Votre période d’accès au compte Anima est terminée. Abonnez-vous à 10 €/mois ou contactez Example Studio pour renouveler.";
    static final String URL = "https://portal.example/compte-anima/";

    /**
     * If starting the browser throws, for example when no activity can handle it, a toast gives
     * the address instead.
     */
    static void open(Activity activity) {
        try {
            activity.startActivity(PortalShop.browser(activity, URL));
        } catch (RuntimeException error) {
            Toast.makeText(activity, "Ouvrez portal.example/compte-anima/ dans votre navigateur.",
                    Toast.LENGTH_LONG).show();
        }
    }

    static boolean expired(Context context) {
        return Watch.prefs(context).getBoolean(SHOWN, false);
    }

    static void clearPortalNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Cancels every active notification except the untagged one with id JOB, which is the
        // expiry notice.
        for (StatusBarNotification active : manager.getActiveNotifications()) if (active.getId() != JOB
                || active.getTag() != null) manager.cancel(active.getTag(), active.getId());
    }

    static void clear(Context context) {
        // Removes the stored proof, end time and expired flag, the pending job and any shown
        // notice.
        Watch.prefs(context).edit().remove(PROOF).remove(UNTIL).remove(SHOWN).apply();
        context.getSystemService(JobScheduler.class).cancel(JOB);
        context.getSystemService(NotificationManager.class).cancel(JOB);
    }

    private static boolean valid(String proof) {
        // Accepts only even-length lowercase hex of 88 to 512 characters.
        return proof != null && proof.matches("(?:[a-f0-9]{2}){44,256}");
    }

    static void accept(Activity activity, JSONObject result) {
        long until = result.optLong("accountUntil", 0);
        String proof = result.optString("reminder", "");
        // An unusable answer clears state only when a proof had been stored.
        if (until <= 0 || until > 253402300799L || !valid(proof)) {
            if (Watch.prefs(activity).contains(PROOF)) clear(activity);
            return;
        }
        SharedPreferences prefs = Watch.prefs(activity);
        // Re-arms when access had expired, the end time changed or the stored proof is unusable;
        // otherwise it only makes sure a job is still pending.
        if (expired(activity) || prefs.getLong(UNTIL, -1) != until || !valid(prefs.getString(PROOF, "")))
            arm(activity, proof, until);
        else resume(activity);
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("expiryAsked", false)
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The flag is saved before asking, so the permission prompt appears at most once.
            prefs.edit().putBoolean("expiryAsked", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 74);
        }
    }

    static void revoked(Context context, String proof) {
        // With a valid proof the job is re-armed for immediate running; otherwise an existing
        // proof is rechecked at once, unless expiry was already recorded.
        if (valid(proof) && !expired(context)) arm(context, proof, 0);
        else if (Watch.prefs(context).contains(PROOF) && !expired(context)) schedule(context, 0);
    }

    static void resume(Context context) {
        SharedPreferences prefs = Watch.prefs(context);
        if (!prefs.contains(PROOF)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Only schedules when no job is pending, running at once if expiry was already recorded
        // and at the stored end time otherwise.
        if (scheduler.getPendingJob(JOB) == null)
            schedule(context, expired(context) ? 0 : prefs.getLong(UNTIL, 0));
    }

    private static void arm(Context context, String proof, long until) {
        // Storing a new proof clears the expired flag and cancels any shown notice before
        // scheduling.
        Watch.prefs(context).edit().putString(PROOF, proof).putLong(UNTIL, until)
                .remove(SHOWN).apply();
        context.getSystemService(NotificationManager.class).cancel(JOB);
        schedule(context, until);
    }

    private static void schedule(Context context, long until) {
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, AccountExpiry.class))
                .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(Math.max(0, until * 1000 - System.currentTimeMillis()))
                .setBackoffCriteria(60_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /**
     * The job the worker thread reports to; onStopJob clears it so a late answer for a stopped job
     * is discarded.
     */
    private volatile JobParameters current;

    @Override public boolean onStartJob(JobParameters job) {
        String proof = Watch.prefs(this).getString(PROOF, "");
        // Returning false reports no work, so nothing runs without a usable proof.
        if (!valid(proof)) return false;
        current = job;
        new Thread(() -> {
            JSONObject result = null;
            try {
                // Any exception leaves result null, which asks for a retry below.
                result = Nexus.call(proof, "expiry", "", "");
            } catch (Exception ignored) {
            }
            JSONObject finished = result;
            new Handler(getMainLooper()).post(() -> {
                if (current != job) return;
                current = null;
                // The answer is used only if the stored proof is unchanged; a network failure then
                // reschedules with backoff, while a changed proof ends the job without a retry.
                boolean stored = proof.equals(Watch.prefs(this).getString(PROOF, ""));
                jobFinished(job, stored && finished == null);
                if (stored && finished != null) applyAnswer(this, finished);
            });
        }).start();
        // Returning true keeps the job open until jobFinished is called from the worker's
        // main-thread post.
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) {
        if (current == job) current = null;
        // Returning true asks the scheduler to run the stopped job again.
        return true;
    }

    static void applyAnswer(Context context, JSONObject result) {
        long until = result.optLong("accountUntil", 0);
        String proof = result.optString("reminder", "");
        if (until <= 0 || until > 253402300799L || !valid(proof)) {
            clear(context);
            return;
        }
        if (!Boolean.TRUE.equals(result.opt("expired"))) {
            // The next check is at least 60 seconds away, so an end time already in the past
            // reschedules for one minute from now instead of looping.
            arm(context, proof, Math.max(until, System.currentTimeMillis() / 1000 + 60));
            return;
        }
        // Expiry is announced only once until arm() clears the flag.
        if (expired(context)) return;
        Watch.prefs(context).edit().putBoolean(SHOWN, true).apply();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Échéance du compte Anima", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent tap = PendingIntent.getActivity(context, JOB,
                new Intent(context, MainActivity.class).setAction("open.renew"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.notice).setContentTitle("Renouveler mon accès Anima")
                .setContentText(MESSAGE).setStyle(new Notification.BigTextStyle().bigText(MESSAGE))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(tap).setAutoCancel(true).build();
        // The flag is already set even when notifications are not permitted, so the notice is then
        // skipped for good.
        if (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            manager.notify(JOB, notification);
    }
}
