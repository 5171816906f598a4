/*
 * Stand-in for https://studio.example/portal-android/news.php, the studio's news feed that
 * StudioNews polls: version 1 with the messages the studio published, newest first (500 at most),
 * an ETag computed from the body, and 304 when If-None-Match names it. The studio's editor (not
 * served here) is publish(), which tests call through the system class loader.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioFeed {
    private static final List<JSONObject> MESSAGES = new ArrayList<>();

    private StudioFeed() {}

    static void register() {
        StandIn.route("studio.example", "/portal-android/news.php", StudioFeed::serve);
    }

    /** Publishes a message (title of 100 characters at most, body of 4000) and returns its id. */
    public static synchronized String publish(String title, String body) throws Exception {
        if (title.isBlank() || body.isBlank() || title.codePointCount(0, title.length()) > 100
                || body.codePointCount(0, body.length()) > 4000 || (title + body).indexOf(0) >= 0)
            throw new IllegalArgumentException();
        String id = Accounts.hex(16);
        MESSAGES.add(0, new JSONObject().put("id", id).put("publishedAt", System.currentTimeMillis() / 1000)
                .put("title", title).put("body", body));
        if (MESSAGES.size() > 500) MESSAGES.remove(500);
        return id;
    }

    private static synchronized void serve(StandIn.Call call) throws Exception {
        byte[] body = new JSONObject().put("version", 1).put("messages", new JSONArray(MESSAGES)).toString()
                .getBytes(StandardCharsets.UTF_8);
        String tag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 16) + "\"";
        if (tag.equals(call.header("If-None-Match"))) call.reply(304, null, new byte[0], "ETag", tag);
        else call.reply(200, "application/json", body, "ETag", tag);
    }
}
