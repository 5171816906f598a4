/*
 * Stand-in for the DNS that the central Anima Business service manages for an account (part of
 * BusinessDesk's stand-in): either the sub-domain included with the account (always connected,
 * its main records protected) or the zone of the user's own OVHcloud account, which is not
 * rebuilt (its consent is taken as given at the first status check after dns-connect). It answers
 * the requests NativeDnsClient builds, in the shapes it checks, from the records it keeps: pages
 * of five records, a revision per record, saves and deletes that are idempotent by requestId and
 * refused on a stale revision, and publication (immediate for the included sub-domain, on
 * dns-refresh for the own account).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one zone's records in memory and answers each request through answer(), which checks the
 * operation in a fixed order: connection operations first, then a refusal unless connected, then
 * dns-zones, then a 404 unless the request names this zone, and only then the record operations.
 * The constructor seeds three records for the included sub-domain and six for an own zone, with
 * ids counting up from 1. A save whose record id is 0 adds a record, and any other id must match
 * an existing one. A successful save or delete stores its reply under its requestId, and a repeat
 * of that requestId gets the stored reply before any check.
 */
final class BusinessDns {
    private static final int PAGE = 5;
    private final String zone;
    private final boolean included;
    private final List<JSONObject> records = new ArrayList<>();
    private final Map<String, JSONObject> requests = new HashMap<>();
    private boolean connected, consent;
    private long nextId = 1;

    BusinessDns(String zone, boolean included) throws Exception {
        this.zone = zone;
        this.included = included;
        connected = included;
        add("A", "", "192.0.2.10", 3600, !included);
        add("MX", "", "10 mail." + zone + ".", 3600, !included);
        add("TXT", "", "v=spf1 mx -all", 3600, true);
        if (!included) {
            add("CNAME", "www", zone + ".", 3600, true);
            add("A", "mail", "192.0.2.25", 3600, true);
            add("TXT", "_dmarc", "v=DMARC1; p=none", 3600, true);
        }
    }

    private void add(String type, String name, String target, int ttl, boolean editable) throws Exception {
        records.add(BusinessDesk.json("id", nextId++, "fieldType", type, "subDomain", name, "target", target,
                "ttl", ttl, "editable", editable));
    }

    /** 64 hex computed from the record's content, so any change gives a new revision. */
    private static String revision(JSONObject record) throws Exception {
        String content = record.getLong("id") + "|" + record.getString("fieldType") + "|" + record.getString("subDomain")
                + "|" + record.getString("target") + "|" + record.getInt("ttl");
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    JSONObject answer(JSONObject request) throws Exception {
        String operation = request.optString("operation");
        switch (operation) {
            case "dns-status":
                if (consent) connected = true;
                return BusinessDesk.json("ok", true, "connected", connected, "pending", consent && !connected,
                        "writable", connected, "account", connected ? BusinessDesk.json("name", zone) : null);
            case "dns-connect":
                if (included) throw refusal(409, "Le sous-domaine inclus n’a pas besoin d’autorisation.");
                consent = true;
                return BusinessDesk.json("ok", true, "url", "https://api.eu.ovhcloud.com/auth/?credentialToken=" + Accounts.hex(24));
            case "dns-disconnect":
                if (included) throw refusal(409, "Le sous-domaine inclus reste connecté.");
                connected = consent = false;
                return BusinessDesk.json("ok", true);
            default:
        }
        if (!connected) throw refusal(409, "Connectez d’abord ce service DNS.");
        if ("dns-zones".equals(operation)) return BusinessDesk.json("ok", true, "zones", new JSONArray().put(zone));
        if (!zone.equals(request.optString("zone"))) {
            throw new BusinessDesk.Refusal(404, "MOBILE_DNS_ZONE_UNKNOWN", "Cette zone DNS n’est pas sur votre compte.");
        }
        switch (operation) {
            case "dns-records": {
                int offset = request.getInt("offset");
                JSONArray page = new JSONArray();
                for (int i = offset; i < Math.min(records.size(), offset + PAGE); i++) {
                    page.put(new JSONObject(records.get(i).toString()).put("revision", revision(records.get(i))));
                }
                return BusinessDesk.json("ok", true, "zone", zone, "records", page, "total", records.size(),
                        "offset", offset, "nextOffset", offset + PAGE < records.size() ? offset + PAGE : null);
            }
            case "dns-save":
            case "dns-delete": {
                String requestId = request.getString("requestId");
                if (requests.containsKey(requestId)) return requests.get(requestId);
                JSONObject change = "dns-save".equals(operation) ? request.getJSONObject("record") : null;
                long id = change == null ? request.getLong("id") : change.getLong("id");
                JSONObject record = null;
                for (JSONObject item : records) if (item.getLong("id") == id) record = item;
                if (id != 0 && record == null) throw refusal(404, "Cet enregistrement n’existe plus.");
                if (record != null && !record.getBoolean("editable")) throw refusal(403, "Cet enregistrement est protégé.");
                if (record != null && !revision(record).equals(request.getString("expectedRevision"))) {
                    throw refusal(409, "Cet enregistrement a changé entre-temps. Actualisez la zone.");
                }
                if (change == null) {
                    records.remove(record);
                } else {
                    String type = change.getString("fieldType"), name = change.getString("subDomain"),
                            target = change.getString("target");
                    int ttl = change.getInt("ttl");
                    if (!type.matches("A|AAAA|CNAME|TXT|MX|CAA|SRV|NS") || !name.matches("[a-z0-9_*.-]{0,200}")
                            || target.isEmpty() || target.length() > 4096 || ttl < 0 || ttl > 604800
                            || record != null && !record.getString("fieldType").equals(type)) {
                        throw refusal(422, "Cet enregistrement DNS n’est pas valide.");
                    }
                    if (record == null) add(type, name, target, ttl, true);
                    else record.put("subDomain", name).put("target", target).put("ttl", ttl);
                }
                JSONObject reply = BusinessDesk.json("ok", true, "refreshPending", !included);
                requests.put(requestId, reply);
                return reply;
            }
            case "dns-refresh":
                return BusinessDesk.json("ok", true, "published", true, "refreshPending", false);
            default:
                throw new BusinessDesk.Refusal(501, "MOBILE_COMMAND_UNKNOWN", "Opération DNS inconnue.");
        }
    }

    private static BusinessDesk.Refusal refusal(int status, String message) {
        return new BusinessDesk.Refusal(status, "MOBILE_DNS_REFUSED", message);
    }
}
