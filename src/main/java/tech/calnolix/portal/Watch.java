/*
 * Keeps a phone listening for portal events as a foreground Android service. onStartCommand starts
 * two loops on separate single-thread executors: poll reschedules itself with a variable delay,
 * and ownerOrders runs on a fixed 30-second delay. Both loops POST to the portal's events endpoint
 * through request. poll hands each reply to consume, which skips event ids already recorded in
 * preferences, cancels notifications that are no longer active and raises one alert per event
 * type; ownerOrders only turns order events into alerts. Both workers and onDestroy synchronize on
 * LOCK and check the volatile stopped flag, so nothing is written or rescheduled after teardown,
 * and Boot restarts the service after a reboot or app update.
 */
package tech.calnolix.portal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Watch extends Service {
    /**
     * Static and package-visible. It guards preference writes, notification changes and the wake
     * lock, which are touched from both worker threads and from onDestroy.
     */
    static final Object LOCK = new Object();
    /**
     * These portal-relative paths are passed as the "path" extra of notification intents. The
     * status notification uses an empty path instead.
     */
    static final String CHAT = "/studio/chat.php";
    static final String FORM = "/studio/portal-inbox.php";
    static final String VIDEO = "/visio/admin.php";
    static final String AUDIO = "/vocal/anima/admin/";
    static final String PAIR = "/studio/portal-pair.php";
    static final String STATS = "/studio/portal-stats.php";

    /**
     * Each executor has one thread, so a request that hangs in poll for its full timeouts never
     * delays ownerOrders, and the reverse is also true.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService ownerWorker = Executors.newSingleThreadScheduledExecutor();
    private NotificationManager nm;
    private PowerManager.WakeLock wake;
    /**
     * Set only in onStartCommand, which runs on the main thread. It keeps repeated start commands
     * from launching a second pair of loops.
     */
    private boolean running;
    /**
     * Volatile because worker threads read it outside LOCK, for example at the top of ownerOrders
     * and in poll's finally block, after onDestroy sets it.
     */
    private volatile boolean stopped;
    /**
     * Counts consecutive poll failures to lengthen the retry delay. A successful consume resets it
     * to zero.
     */
    private int failures;
    private String last = "";

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("portal", Context.MODE_PRIVATE);
    }

    /**
     * Both the user toggle and a stored token are required. If the token was removed after a
     * Denied reply, the regular poll stays off even while "watch" is still true.
     */
    static boolean enabled(Context c) {
        return prefs(c).getBoolean("watch", false)
            && prefs(c).contains("token");
    }

    /**
     * The service must stay alive for either loop. For example, with "watch" false,
     * "nexusOwnerWatch" true and "alertsPaused" false, the result is true and only ownerOrders
     * does real work.
     */
    static boolean needed(Context c) {
        SharedPreferences preferences = prefs(c);
        return enabled(c)
            || (preferences.getBoolean("nexusOwnerWatch", false)
                && !preferences.getBoolean("alertsPaused", false));
    }

    static void start(Context context) {
        context.startForegroundService(new Intent(context, Watch.class));
    }

    /**
     * Request code 0 is shared by every notification. Because PendingIntent matching ignores
     * extras but compares the action, each id produces its own "open." action, which stops
     * FLAG_UPDATE_CURRENT from overwriting another alert's path.
     */
    private PendingIntent open(String path, String action) {
        Intent intent = new Intent(this, MainActivity.class)
            .setAction("open." + action)
            .putExtra("path", path)
            .putExtra("identity", prefs(this).getString("identity", ""));
        return PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification status(String text) {
        // The "stop" action is handled at the top of onStartCommand. It turns off both watch
        // modes, so needed returns false and the service stops.
        Intent stop = new Intent(this, Watch.class).setAction("stop");
        PendingIntent pauseIntent = PendingIntent.getService(this, 0, stop,
            PendingIntent.FLAG_IMMUTABLE);
        Notification.Action pause = new Notification.Action.Builder(
            null, "Arrêter", pauseIntent).build();
        return new Notification.Builder(this, "availability")
            .setSmallIcon(R.drawable.notice)
            .setContentTitle("Anima Portal · Veille")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open("", "home"))
            .addAction(pause)
            .build();
    }

    private void state(String text) {
        // The second test also catches writers that set "status" directly, such as the Denied
        // branch of poll and the Boot receiver, so the notification text follows the stored status
        // again.
        if (!text.equals(last) || !text.equals(prefs(this).getString("status", ""))) {
            last = text;
            prefs(this).edit().putString("status", text).apply();
            // Id 1 is the same id passed to startForeground, so this replaces the text of the
            // foreground notification rather than adding a new one.
            nm.notify(1, status(text));
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        nm = getSystemService(NotificationManager.class);
        // On later runs, creating an existing channel does not reset the importance, sound or
        // vibration the user has changed. Only the first creation applies these settings.
        nm.createNotificationChannel(new NotificationChannel("availability",
            "État de la veille", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel calls = new NotificationChannel("calls",
            "Visioconférences et direct audio", NotificationManager.IMPORTANCE_HIGH);
        calls.enableVibration(true);
        calls.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build());
        nm.createNotificationChannel(calls);
        NotificationChannel messages = new NotificationChannel("messages",
            "Messages et demandes", NotificationManager.IMPORTANCE_HIGH);
        messages.enableVibration(true);
        nm.createNotificationChannel(messages);
        wake = getSystemService(PowerManager.class)
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AnimaPortal:Availability");
        // Not reference-counted, so a single release drops the lock however many times poll
        // re-acquired it. Each acquire also carries its own 120-second timeout.
        wake.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a START_STICKY service, so the null check
        // is needed.
        if (intent != null && "stop".equals(intent.getAction())) {
            prefs(this).edit().putBoolean("watch", false)
                .putBoolean("alertsPaused", true).apply();
        }
        // When nothing needs the service, it returns START_NOT_STICKY so the system does not
        // recreate it.
        if (!needed(this)) { stopSelf(); return START_NOT_STICKY; }
        if (!running) {
            // After startForegroundService, the service has to call startForeground promptly. It
            // does so before the first request runs.
            startForeground(1, status("Connexion au portail…"));
            running = true;
            ((PortalApplication) getApplication()).watch(true);
            worker.execute(this::poll);
            // Initial delay 0, so owner orders are checked right away. After that, each check
            // starts 30 seconds after the previous one ends.
            ownerWorker.scheduleWithFixedDelay(this::ownerOrders, 0, 30, TimeUnit.SECONDS);
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        ((PortalApplication) getApplication()).watch(false);
        // Because stopped is set under LOCK, a worker already inside a locked section finishes
        // before teardown, and any later one sees stopped and returns without writing.
        synchronized (LOCK) {
            stopped = true;
            worker.shutdownNow();
            ownerWorker.shutdownNow();
            if (wake.isHeld()) wake.release();
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    static JSONObject request(
        String origin, String token, String body
    ) throws Exception {
        // Origins that carry a port, path or uppercase letters fail this check, and so do tokens
        // that are not 64 lowercase hex characters. In those cases Denied is thrown, which callers
        // treat as a revoked pairing.
        if (!origin.matches("https://[a-z0-9.-]+")
            || !token.matches("[a-f0-9]{64}")) {
            throw new Denied();
        }
        URL url = new URL(origin + "/studio/portal-events.php");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are not followed with the device token header. A 3xx status falls through
            // to the non-200 IOException below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Portal-Device", token);
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only a 401 whose JSON body has "ok" exactly false counts as Denied. Any other 401
            // ends as a plain IOException and is retried.
            if (status == 401
                && connection.getContentType() != null
                && connection.getContentType().startsWith("application/json")) {
                try (InputStream in = connection.getErrorStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Reads at most 1024 bytes, one at a time. A longer body is cut off and fails
                    // to parse as JSON, which ends as an ordinary failure rather than Denied.
                    for (int value; in != null && output.size() < 1024
                        && (value = in.read()) != -1;
                    ) output.write(value);
                    JSONObject denied = in == null ? null
                        : new JSONObject(output.toString("UTF-8"));
                    if (Boolean.FALSE.equals(denied == null ? null : denied.opt("ok"))) {
                        throw new Denied();
                    }
                }
            }
            if (status != HttpsURLConnection.HTTP_OK) throw new IOException();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1;) {
                    // Caps the reply at 131072 bytes. For example, with 130000 bytes already
                    // buffered, a 4096-byte read would reach 134096, so the whole reply is
                    // rejected.
                    if (response.size() + read > 131072) {
                        throw new IOException();
                    }
                    response.write(buffer, 0, read);
                }
            }
            JSONObject data = new JSONObject(response.toString("UTF-8"));
            // getBoolean throws if "ok" is missing, and "ok" false becomes IOException, so callers
            // only ever receive replies marked successful.
            if (!data.getBoolean("ok")) {
                throw new IOException();
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    private void poll() {
        SharedPreferences p = prefs(this);
        String token = p.getString("token", "");
        String origin = p.getString("origin", "");
        // Seven seconds is the normal polling interval. The failure branch raises it through the
        // backoff.
        int delay = 7;
        try {
            synchronized (LOCK) {
                if (stopped || !enabled(this)) return;
                // While "awake" is set, each cycle renews a 120-second partial wake lock. Since
                // cycles run about every 7 seconds, the lock stays held continuously.
                if (p.getBoolean("awake", false)) wake.acquire(120_000);
                else if (wake.isHeld()) wake.release();
            }
            // The network call runs outside LOCK, so onDestroy is never blocked by the 9-second
            // connect and 12-second read timeouts.
            JSONObject data = request(origin, token,
                "since=" + p.getLong("since", 0));
            synchronized (LOCK) {
                // If the pairing token changed while the request was in flight, this reply belongs
                // to the old pairing and is dropped.
                if (stopped || !enabled(this)
                    || !token.equals(p.getString("token", ""))) return;
                // When alerts cannot be shown, consume is skipped and "since" is not advanced. The
                // same events are fetched again once notifications are allowed.
                if (!nm.areNotificationsEnabled()
                    || nm.getNotificationChannel("calls").getImportance()
                        == NotificationManager.IMPORTANCE_NONE
                    || nm.getNotificationChannel("messages").getImportance()
                        == NotificationManager.IMPORTANCE_NONE) {
                    state("Autorisez les notifications dans Android.");
                    return;
                }
                consume(data, p);
                failures = 0;
                state("À l’écoute · " + origin.substring(8));
                p.edit().putLong("last", System.currentTimeMillis()).apply();
            }
        } catch (Exception e) {
            synchronized (LOCK) {
                if (stopped || !enabled(this)
                    || !token.equals(p.getString("token", ""))) return;
                if (e instanceof Denied) {
                    // Removing the token makes enabled return false. The service stops only if
                    // owner watch does not need it, and Boot or the app can start it again later.
                    p.edit().remove("token").putBoolean("watch", false)
                        .putString("status",
                            "Association expirée ou révoquée. Reconnectez-vous.")
                        .apply();
                    MailAccess.clearPortalAlerts(this);
                    alert("expired", "Associez à nouveau votre téléphone",
                        "", "", false);
                    if (!needed(this)) stopSelf();
                    return;
                }
                // The backoff grows by 5 seconds per failure up to 60. For example, three failures
                // give 15 seconds, and twelve or more give 60.
                delay = Math.min(60, 5 * ++failures);
                state("Portail indisponible · nouvelle tentative automatique");
            }
        } finally {
            // This runs after the early returns as well. When the service is needed only for owner
            // watch, poll keeps waking every 7 seconds and returning at once.
            if (!stopped && needed(this) && !worker.isShutdown())
                worker.schedule(this::poll, delay, TimeUnit.SECONDS);
        }
    }

    private void consume(JSONObject data, SharedPreferences p) throws Exception {
        // "seen" maps each event id to the server time it was handled. Entries more than 86400
        // below the current server "time" are pruned so the map stays bounded.
        JSONObject seen = new JSONObject(p.getString("seen", "{}"));
        long now = data.getLong("time");
        java.util.Iterator<String> old = seen.keys();
        while (old.hasNext()) if (seen.optLong(old.next()) < now - 86400) old.remove();
        java.util.Set<String> active = new java.util.HashSet<>();
        JSONArray activeIds = data.getJSONArray("active");
        for (int i = 0; i < activeIds.length(); i++) active.add(activeIds.getString(i));
        // Cancels alerts that the server no longer lists as active, using tag id and notification
        // id 2, the same pair alert uses.
        for (String id : p.getStringSet("active", Collections.emptySet())) {
            if (!active.contains(id)) nm.cancel(id, 2);
        }
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String id = event.getString("id");
            String type = event.getString("type");
            // Malformed or already-handled ids are skipped without being recorded.
            if (!id.matches("[a-f0-9]{64}") || seen.has(id)) continue;
            switch (type) {
                case "video" -> alert(id, "Demande de visioconférence",
                    "Ouvrir le salon pour répondre", VIDEO, true);
                case "audio" -> alert(id, "Un participant rejoint votre direct",
                    "Ouvrir le direct audio", AUDIO, true);
                case "voice" -> alert(id, "Nouveau message vocal",
                    "Écouter et répondre", CHAT, false);
                case "text" -> alert(id, "Nouveau message",
                    "Lire et répondre", CHAT, false);
                case "form" -> alert(id, "Nouvelle demande de contact",
                    "Lire le formulaire", FORM, false);
                case "missed" -> alert(id, "Demande vidéo terminée",
                    "Consulter les salons", VIDEO, false);
                case "nexus" -> {
                    // Order events only alert for the fixed portal origin when the stored identity
                    // ends in "|self". Otherwise they are still marked seen, so they are never
                    // reconsidered.
                    if ("https://portal.example".equals(p.getString("origin", ""))
                            && p.getString("identity", "").endsWith("|self")) {
                        orderAlert(p, id, event);
                    }
                }
                case "test" -> alert(id, "Les alertes sont actives",
                    "Votre portail communique avec ce téléphone.", "", false);
                // An unknown type skips seen.put, so the same id is considered again if the server
                // sends it again.
                default -> { continue; }
            }
            seen.put(id, now);
        }
        // "since" moves to the server's own time, and the stored active set is replaced, so the
        // next reply is compared only against this one.
        p.edit().putString("seen", seen.toString())
            .putStringSet("active", active).putLong("since", now).apply();
    }

    private void orderAlert(
        SharedPreferences p, String id, JSONObject event
    ) throws Exception {
        // The set is copied because the set returned by getStringSet must not be modified. It is
        // shared by poll and ownerOrders, so an order seen by both loops alerts only once.
        Set<String> notified = new java.util.LinkedHashSet<>(
            p.getStringSet("nexusNotified", Collections.emptySet()));
        if (!notified.add(id)) return;
        alert(id, "Nouvelle commande " + Nexus.editionName(Nexus.tier(event)),
            "Paiement confirmé. Ouvrir les demandes de rattachement.",
            "/studio/nexus-demandes.php", false);
        while (notified.size() > 512) notified.remove(notified.iterator().next());
        p.edit().putStringSet("nexusNotified", notified).apply();
    }

    private void ownerOrders() {
        SharedPreferences p = prefs(this);
        if (stopped || !needed(this) || !p.getBoolean("nexusOwnerWatch", false)) {
            return;
        }
        try {
            // The owner key must match after the request returns. If the Nexus subject changes
            // meanwhile, the reply is discarded.
            String owner = Nexus.subject(p) + "|self";
            JSONObject device = Nexus.archived(p,
                "https://portal.example", owner);
            String token = device.optString("token");
            if (token.isEmpty()) return;
            JSONObject data = request("https://portal.example", token,
                "since=" + p.getLong("nexusSince", device.optLong("since")));
            synchronized (LOCK) {
                if (stopped || !needed(this)
                    || !p.getBoolean("nexusOwnerWatch", false)
                    || !owner.equals(Nexus.subject(p) + "|self")) return;
                JSONArray events = data.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if ("nexus".equals(event.optString("type"))
                            && event.optString("id").matches("[a-f0-9]{64}")) {
                        orderAlert(p, event.getString("id"), event);
                    }
                }
                p.edit().putLong("nexusSince", data.getLong("time")).apply();
                // When the regular watch is off, the status notification shows that only owner
                // orders are being watched.
                if (!enabled(this)) {
                    state("Commandes Anima Portal · veille propriétaire");
                }
            }
        } catch (Denied denied) {
            synchronized (LOCK) {
                if (stopped
                    || !p.getBoolean("nexusOwnerWatch", false)) return;
                // A rejected owner token ends owner watch and posts a one-off alert. The service
                // stops only if regular watch is not needed either.
                p.edit().remove("nexusOwnerWatch").apply();
                alert("owner-expired", "Alertes de commandes suspendues",
                    "Réassociez le téléphone au portail Nova Studio.", "", false);
                if (!needed(this)) stopSelf();
            }
        } catch (Exception ignored) {
            // The next scheduled retry executes independently.
        }
    }

    private void alert(
        String id, String title, String text, String path, boolean call
    ) {
        // Call alerts go to the high-importance "calls" channel and are removed after 90 seconds.
        // Every alert uses the event id as its tag with notification id 2, which lets consume
        // cancel it.
        Notification.Builder b = new Notification.Builder(this,
                call ? "calls" : "messages")
            .setSmallIcon(R.drawable.notice)
            .setContentTitle(title)
            .setContentText(text)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(call ? Notification.CATEGORY_CALL
                : Notification.CATEGORY_MESSAGE)
            .setContentIntent(open(path, id))
            .setAutoCancel(true);
        if (call) b.setTimeoutAfter(90_000);
        nm.notify(id, 2, b.build());
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Subclasses IOException so generic I/O handlers still catch it, while callers can tell a
     * revoked pairing apart from a transient failure.
     */
    static final class Denied extends IOException {}

    public static final class Boot extends android.content.BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
            // Mail scheduling runs on every boot or package update, whether or not the watch
            // service is needed.
            MailAccess.schedule(context);
            if (needed(context)) {
                try {
                    start(context);
                } catch (RuntimeException ignored) {
                    // Android may prevent this app from starting a foreground
                    // service in background; the visible status asks for launch.
                    prefs(context).edit().putString("status",
                        "Rouvrez l’application pour relancer la veille.").apply();
                }
            }
        }
    }
}
