/*
 * Downloads, validates, caches and shows a feed of studio messages. parse accepts only a version-1
 * JSON document and builds a Feed: sanitized messages keyed by id in feed order, plus JavaScript
 * calls that pass them to a page in batches. One instance per application runs a polling loop on
 * the main thread while visible. The loop fetches off-thread with the ETag as If-None-Match and
 * reads the disk cache on first load. Results are applied through finish only if visibility did
 * not change meanwhile. The first unread message appears as a modal card on the foreground
 * activity, and dismissing it marks its id read in preferences.
 */
package tech.calnolix.portal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class StudioNews {
    /**
     * items keeps feed order and is keyed by message id; scripts holds ready-to-run
     * window.appendNews calls; tag is the checked ETag or "".
     */
    static final class Feed {
        final LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        final List<String> scripts = new ArrayList<>();
        final String tag;
        Feed(String value) { tag = value; }
    }

    static final String ENDPOINT = "https://studio.example/portal-android/news.php";
    /**
     * The cap of 2,097,152 bytes applies to the download, the cache body and parse input alike.
     */
    static final int LIMIT = 2_097_152;
    /**
     * Accepts a strong or W/ weak entity tag of 1 to 180 characters from ! and # through ~, so no
     * space or inner quote; anything else becomes "", and then no If-None-Match is sent.
     */
    static String tag(String value) {
        return value == null || !value.matches("(?:W/)?\"[!#-~]{1,180}\"") ? "" : value;
    }

    /**
     * Each check throws, so one bad field rejects the whole feed: the value must be a String,
     * UTF-8 encodable (no lone surrogates), not blank, at most limit code points and free of NUL.
     */
    private static String field(JSONObject item, String key, int limit) throws Exception {
        Object value = item.get(key);
        if(!(value instanceof String)) throw new IOException();
        String text = (String)value;
        if(!StandardCharsets.UTF_8.newEncoder().canEncode(text) || text.trim().isEmpty()
            || text.codePointCount(0, text.length()) > limit || text.indexOf(0) >= 0)
            throw new IOException();
        return text;
    }

    static Feed parse(byte[] bytes, String etag) throws Exception {
        if(bytes.length > LIMIT) throw new IOException();
        // The decoder reports errors, so malformed UTF-8 throws instead of turning into
        // replacement characters.
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        JSONTokener tokens = new JSONTokener(text);
        JSONObject root = (JSONObject)tokens.nextValue();
        // nextClean returning 0 means nothing follows the root object; version must be the Integer
        // 1, so 1.0 or "1" fail.
        if(tokens.nextClean() != 0 || !Integer.valueOf(1).equals(root.get("version")))
            throw new IOException();
        JSONArray messages = root.getJSONArray("messages");
        if(messages.length() > 500) throw new IOException();
        Feed feed = new Feed(tag(etag));
        JSONArray pending = new JSONArray();
        for(int index = 0; index < messages.length(); ++index) {
            JSONObject message = messages.getJSONObject(index);
            String id = field(message, "id", 32);
            Object stamp = message.get("publishedAt");
            // Ids must be 32 hex characters and unique; publishedAt must be an integer from 1 to
            // 253402300799.
            if(!id.matches("[a-f0-9]{32}") || feed.items.containsKey(id)
                || !((stamp instanceof Integer) || stamp instanceof Long)
                || message.getLong("publishedAt") < 1
                || message.getLong("publishedAt") > 253_402_300_799L) throw new IOException();
            // Only these four fields are copied, so any other keys from the server are dropped.
            JSONObject sanitized = new JSONObject().put("id", id).put("publishedAt", stamp)
                .put("title", field(message, "title", 100)).put("body", field(message, "body", 4_000));
            feed.items.put(id, sanitized);
            pending.put(sanitized);
            // Messages are handed to the page in batches of four; line separators are escaped for JavaScript.
            if(pending.length() == 4 || index == messages.length() - 1) {
                // With 10 messages, calls are emitted after indices 3, 7 and 9, carrying 4, 4 and
                // 2 items; an empty array yields no scripts.
                feed.scripts.add("window.appendNews("+pending.toString()
                    .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")+")");
                pending = new JSONArray();
            }
        }
        return feed;
    }

    /**
     * Reads the whole stream and throws as soon as the total would pass LIMIT.
     */
    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while((read = input.read(buffer)) != -1) {
            if(output.size()+read > LIMIT) throw new IOException();
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * pulse is the single runnable for the polling loop, so removeCallbacks(pulse) cancels every
     * pending tick.
     */
    private final Runnable pulse = this::tick;
    private final File cache;
    private final SharedPreferences seen;
    private Feed feed = new Feed("");
    private Activity foreground;
    private Dialog card;
    private String showing = "";
    /**
     * epoch rises on every visibility change so results of older fetches are ignored; next is the
     * elapsedRealtime before which no new fetch starts.
     */
    private long epoch, next;
    /**
     * busy is true while a fetch thread runs; fresh means the last fetch in this epoch succeeded,
     * offline that it failed; loaded is set once the cache has been read.
     */
    private boolean busy, fresh, visible, loaded, offline;

    /**
     * The client is built when Client is first used; it follows no redirects, keeps no cookies and
     * gives each call 15 seconds in total.
     */
    private static final class Client {
        static final OkHttpClient HTTP = new OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false).cookieJar(CookieJar.NO_COOKIES)
            .callTimeout(15, TimeUnit.SECONDS).build();
        private Client() {}
    }

    StudioNews(Context context) {
        cache = new File(context.getNoBackupFilesDir(), "studio-news-v1");
        seen = context.getSharedPreferences("studio_news_read_v1", Context.MODE_PRIVATE);
    }

    static StudioNews get(Activity activity) {
        return ((PortalApplication)activity.getApplication()).news;
    }

    /**
     * The cache holds the tag written by writeUTF followed by the raw body; an absent or invalid
     * file gives an empty Feed, which has no tag.
     */
    Feed cached() {
        try(DataInputStream input = new DataInputStream(new FileInputStream(cache))) {
            String tag = input.readUTF();
            return parse(read(input), tag);
        } catch(Exception ignored) { return new Feed(""); }
    }

    // Writes to a temporary file and atomically replaces the cache; on failure both are removed.
    void save(byte[] bytes, String tag) {
        File temp = new File(cache.getPath()+".tmp");
        try {
            try(FileOutputStream stream = new FileOutputStream(temp);
                DataOutputStream output = new DataOutputStream(stream)) {
                output.writeUTF(tag);
                output.write(bytes);
                output.flush();
                // The data is synced to disk before the rename, so the cache never points at an
                // unwritten file.
                stream.getFD().sync();
            }
            Files.move(temp.toPath(), cache.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        } catch(IOException ignored) {
            // Removing the cache too means the next start has no tag and downloads the full feed.
            try { Files.deleteIfExists(cache.toPath()); Files.deleteIfExists(temp.toPath()); }
            catch(IOException alsoIgnored) {}
        }
    }

    static Request request(Feed current) {
        Request.Builder builder = new Request.Builder().url(ENDPOINT).header("Accept", "application/json")
            .header("Cache-Control", "no-cache");
        if(!current.tag.isEmpty()) builder.header("If-None-Match", current.tag);
        return builder.build();
    }

    Feed receive(Feed current, Response response) throws Exception {
        // A 304 is trusted only when a tag was sent; otherwise it falls through and throws.
        if(response.code() == 304 && !current.tag.isEmpty()) return current;
        // contentLength is -1 when unknown and passes here; read then enforces the limit while
        // streaming.
        if(response.code() != 200 || response.body() == null || response.body().contentLength() > LIMIT)
            throw new IOException();
        byte[] body = read(response.body().byteStream());
        Feed downloaded = parse(body, response.header("ETag"));
        // The body is saved only after it parsed, so the cache always holds a valid feed together
        // with its checked tag.
        save(body, downloaded.tag);
        return downloaded;
    }

    void visible(boolean value) {
        // Resetting next and posting pulse starts a fetch at once when the page becomes visible;
        // the epoch bump discards any fetch still running.
        visible = value; ++epoch; fresh = false; next = 0;
        main.removeCallbacks(pulse);
        if(value) main.post(pulse);
    }

    void resume(Activity activity) { foreground = activity; main.post(pulse); }

    void pause(Activity activity) {
        // Only the activity that is currently in front clears it, since the next activity's resume
        // may already have run.
        if(foreground != activity) return;
        foreground = null; hideCard();
        if(activity instanceof MainActivity) ((MainActivity)activity).newsChanged();
    }

    /**
     * While a fetch runs, reload does nothing and the 60-second wait stays in force.
     */
    void reload() { if(!busy) { next = 0; main.post(pulse); } }

    private void tick() {
        // Ticks are posted from several places, and clearing them first keeps only one loop alive.
        main.removeCallbacks(pulse);
        if(!visible) return;
        long now = SystemClock.elapsedRealtime();
        if(!busy && now >= next) {
            // next is set before the thread starts, so at most one fetch begins per 60 seconds
            // even if every fetch fails at once.
            busy = true; next = now+60_000;
            long taskEpoch = epoch;
            // On the first run start is null, so the thread reads the disk cache off the main
            // thread.
            Feed start = loaded ? feed : null;
            new Thread(() -> {
                Feed current = start == null ? cached() : start;
                // This post is queued before the fetch result's post, so the cached feed is shown
                // first and then replaced.
                if(start == null) main.post(() -> { feed = current; loaded = true; changed(); });
                try(Response response = Client.HTTP.newCall(request(current)).execute()) {
                    Feed received = receive(current, response);
                    main.post(() -> finish(taskEpoch, received));
                } catch(Exception ignored) { main.post(() -> finish(taskEpoch, null)); }
            }, "studio-news").start();
            changed();
        }
        // The loop repeats every 1.8 s while visible, trying to show a card even between fetches.
        offer(); main.postDelayed(pulse, 1800);
    }

    private void finish(long taskEpoch, Feed result) {
        // busy is cleared even for stale results so the next tick can fetch again.
        busy = false;
        if(taskEpoch == epoch) {
            offline = result == null; fresh = result != null;
            if(result != null) feed = result;
            // If the shown message is no longer in the feed, its card is closed.
            if(!feed.items.containsKey(showing)) hideCard();
        }
        changed(); main.post(pulse);
    }

    private void changed() {
        Activity activity = foreground;
        if(activity instanceof MainActivity) ((MainActivity)activity).newsChanged();
    }

    Feed feed() { return feed; }

    boolean read(String id) { return seen.getBoolean(id, false); }

    void dismiss(String id) {
        if(id.matches("[a-f0-9]{32}")) seen.edit().putBoolean(id, true).apply();
        changed();
    }

    private static boolean quiet(Activity activity) {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // A missing AudioManager counts as quiet; any mode other than normal, such as a call,
        // suppresses cards.
        return audio == null || audio.getMode() == AudioManager.MODE_NORMAL;
    }

    /**
     * Builds the state for the page: fetch flags, the ids of read messages in feed order, and
     * whether this activity may open a message now.
     */
    JSONObject model(Activity activity, boolean defaultReady) throws JSONException {
        JSONArray ids = new JSONArray();
        for(String id : feed.items.keySet()) if(read(id)) ids.put(id);
        return new JSONObject().put("fresh", fresh).put("busy", busy).put("offline", offline)
            .put("canOpen", foreground == activity && activity.hasWindowFocus()
                && defaultReady && quiet(activity)).put("read", ids);
    }

    private void hideCard() {
        if(card != null) card.dismiss();
        card = null; showing = "";
    }

    private void offer() {
        Activity activity = foreground;
        // A card is offered only after a successful fetch, with none open, to a live, focused,
        // quiet activity whose focus is not in a text field.
        if(!fresh || card != null || activity == null || activity.isDestroyed() || activity.isFinishing()
                || !activity.hasWindowFocus() || !quiet(activity)
                || activity.getCurrentFocus() instanceof EditText) return;
        // && binds tighter than ||, so each activity type is asked newsSafe only for its own
        // class.
        boolean ready = activity instanceof MailActivity && ((MailActivity)activity).newsSafe()
            || activity instanceof BusinessActivity && ((BusinessActivity)activity).newsSafe()
            || activity instanceof BillingActivity && ((BillingActivity)activity).newsSafe()
            || activity instanceof MainActivity && ((MainActivity)activity).newsSafe();
        if(!ready) return;
        // Only the first unread message in feed order is shown; the rest wait for later ticks.
        for(String id : feed.items.keySet())
            if(!read(id)) { show(activity, id, feed.items.get(id)); return; }
    }

    private void show(Activity activity, String id, JSONObject article) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = NativeChrome.stack(activity);
        int pad = NativeChrome.dp(activity, 20);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackground(NativeChrome.gradient(activity, 0xFF2C1838, 0xFF151020,
            0x66B990FF, 22));
        layout.addView(NativeChrome.text(activity, "NOVA STUDIO     /     ACTUALITÉS", 14,
            0xFFD2ADFF, true));
        ScrollView scroll = new ScrollView(activity);
        LinearLayout content = NativeChrome.stack(activity);
        content.setPadding(0, pad, 0, pad);
        scroll.addView(content);
        content.addView(NativeChrome.text(activity, DateFormat
            .getDateInstance(DateFormat.LONG, Locale.FRANCE).format(new Date(article.optLong("publishedAt")
            * 1000)), 14, 0xFFCBC0E6, false));
        TextView title = NativeChrome.text(activity, article.optString("title"), 25, 0xFFF7F3FF, true);
        title.setPadding(0, 8, 0, pad);
        content.addView(title);
        TextView body = NativeChrome.text(activity, article.optString("body"), 18, 0xFFF7F3FF, false);
        body.setLineSpacing(0, 1.15f);
        body.setTextIsSelectable(true);
        content.addView(body);
        // -1 and -2 are match_parent and wrap_content; weight 1 lets the scroll area take the
        // spare height so the button stays visible.
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1));
        TextView dismiss = NativeChrome.action(activity, "J’ai lu", true);
        layout.addView(dismiss);
        dismiss.setOnClickListener(view -> { dismiss(id); hideCard(); });
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling, for example with back, also marks the message read.
        dialog.setOnCancelListener(x -> { dismiss(id); hideCard(); });
        Window window = dialog.getWindow();
        // Without a window the dialog is not shown and card stays null, so a later tick can try
        // again.
        if(window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        card = dialog; showing = id; dialog.show();
        // Width is the smaller of 510 dp and 92% of the screen: on a 1080 px screen at density 3
        // that is min(1530, 994) = 994 px; it is set after show.
        int target = Math.min(NativeChrome.dp(activity, 510),
            Math.round(activity.getResources().getDisplayMetrics().widthPixels * .92f));
        window.setLayout(target, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
