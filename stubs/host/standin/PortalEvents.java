/*
 * Stand-in for <portal>/studio/portal-events.php, which Watch polls on https://studio.example and on
 * https://portal.example (the owner's central portal, whose "nexus" events are paid orders): the
 * events of the last day that a paired device token has not fetched yet, the ones still active, and
 * the token's revocation. A portal's pairing page (not served here) and what its visitors do are
 * pair() and raise(), which tests call through the system class loader.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalEvents {
    private record Event(String id, String type, String tier, long at) {}

    private static final Map<String, String> ORIGINS = new HashMap<>();
    private static final Map<String, List<Event>> EVENTS = new HashMap<>();

    private PortalEvents() {}

    static void register() {
        StandIn.route("studio.example", "/studio/portal-events.php", PortalEvents::serve);
        StandIn.route("portal.example", "/studio/portal-events.php", PortalEvents::serve);
    }

    /** What the portal's pairing page does: a device token for the portal at origin. */
    public static synchronized String pair(String origin) {
        String token = Accounts.hex(32);
        ORIGINS.put(token, origin);
        EVENTS.put(token, new ArrayList<>());
        return token;
    }

    /**
     * An event on the paired token's portal: type as Watch reads it (video, audio, voice, text,
     * form, missed, nexus, test), tier "elite" or "lite" for an order, else "". Returns its id.
     */
    public static synchronized String raise(String token, String type, String tier) {
        String id = Accounts.hex(32);
        EVENTS.get(token).add(new Event(id, type, tier, System.currentTimeMillis() / 1000));
        return id;
    }

    private static synchronized void serve(StandIn.Call call) throws Exception {
        String token = String.valueOf(call.header("X-Portal-Device"));
        List<Event> events = ("https://" + call.host).equals(ORIGINS.get(token)) ? EVENTS.get(token) : null;
        if (!call.method().equals("POST") || events == null) {
            call.json(401, new JSONObject().put("ok", false));
            return;
        }
        if (call.field("action").equals("revoke")) {
            ORIGINS.remove(token);
            EVENTS.remove(token);
            call.json(200, new JSONObject().put("ok", true));
            return;
        }
        long since = Long.parseLong(call.field("since")), now = System.currentTimeMillis() / 1000;
        events.removeIf(event -> event.at < now - 86400);
        JSONArray active = new JSONArray(), fresh = new JSONArray();
        for (Event event : events) {
            active.put(event.id);
            if (event.at >= since) fresh.put(new JSONObject().put("id", event.id).put("type", event.type)
                    .put("tier", event.tier));
        }
        call.json(200, new JSONObject().put("ok", true).put("time", now).put("active", active).put("events", fresh));
    }
}
