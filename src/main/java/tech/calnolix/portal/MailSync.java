/*
 * Background mail polling. A pass polls every account of the signed-in store through MailBox.poll,
 * records each result with MailAccess.status, alerts for new unread mail when the account asks for
 * it, then tells the observers (the visible mail screen) on the main thread. Passes run one at a
 * time on a single worker: every 3 minutes while frequent mode is on (the app visible, or the
 * portal watch running), and as the periodic job that MailAccess.schedule sets up otherwise.
 */
package tech.calnolix.portal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class MailSync extends JobService {
    /** Notification id of new-mail alerts; the tag is the account id. */
    private static final int ALERT = 3;
    private static final Set<Runnable> OBSERVERS = new CopyOnWriteArraySet<>();
    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> frequent;

    static void observe(Runnable observer) { OBSERVERS.add(observer); }
    static void removeObserver(Runnable observer) { OBSERVERS.remove(observer); }

    /** On: a pass every 3 minutes, the first 3 minutes from now; off: no further in-app pass. */
    static synchronized void frequent(Context context, boolean on) {
        Context application = context.getApplicationContext();
        if (on && frequent == null) {
            frequent = WORKER.scheduleWithFixedDelay(() -> sync(application), 3, 3, TimeUnit.MINUTES);
        } else if (!on && frequent != null) {
            frequent.cancel(false);
            frequent = null;
        }
    }

    /**
     * Runs on WORKER only. A fresh MailBox each pass follows the current identity; a failure of one
     * account is recorded and the others still poll.
     */
    private static void sync(Context context) {
        if (MailAccess.identity(context).isEmpty() || !MailBox.hasStore(context)) return;
        try {
            MailBox box = new MailBox(context);
            for (MailData.Account account : box.accounts()) {
                try {
                    int fresh = box.poll(account);
                    MailAccess.status(context, account.id(), "Dernière relève à "
                            + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.FRANCE).format(new Date()));
                    if (fresh > 0 && account.notifyMail()) alert(context, account, fresh);
                } catch (Exception failure) {
                    String reason = failure.getMessage();
                    MailAccess.status(context, account.id(), "Relève échouée"
                            + (reason == null || reason.contains("\n") ? "" : " · " + reason));
                }
            }
        } catch (Exception unreadable) {
            // The store cannot be opened now (signed out meanwhile, key gone): the next pass retries.
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (Runnable observer : OBSERVERS) main.post(() -> {
            if (OBSERVERS.contains(observer)) observer.run();
        });
    }

    /** Tapping opens the mail screen on that account; nothing shows without the permission. */
    private static void alert(Context context, MailData.Account account, int fresh) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        MailAccess.channel(context);
        PendingIntent tap = PendingIntent.getActivity(context, account.id().hashCode(),
                new Intent(context, MailActivity.class).putExtra("mailAccount", account.id()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        context.getSystemService(NotificationManager.class).notify(account.id(), ALERT,
                new Notification.Builder(context, MailAccess.CHANNEL).setSmallIcon(R.drawable.notice)
                        .setContentTitle(fresh == 1 ? "1 nouveau message" : fresh + " nouveaux messages")
                        .setContentText(account.email()).setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setCategory(Notification.CATEGORY_EMAIL).setContentIntent(tap)
                        .setAutoCancel(true).build());
    }

    @Override public boolean onStartJob(JobParameters job) {
        WORKER.execute(() -> {
            sync(getApplicationContext());
            jobFinished(job, false);
        });
        // The job stays open until the pass calls jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters job) {
        // The next period runs the pass again.
        return false;
    }
}
